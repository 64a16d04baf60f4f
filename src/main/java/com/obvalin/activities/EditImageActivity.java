/*
 * Shows an image from a local file path with rounded corners, alongside a caption field, and
 * returns both to the caller. Send finishes with RESULT_OK and the extras "image" (the same path)
 * and "captions" (the trimmed text); back finishes without setting a result. When the caller
 * passes "required" as true, the send button starts hidden, and the text watcher shows it only
 * while the caption has non-blank text.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.obvalin.R;
import com.obvalin.plugin.RoundedCornerTransform;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Utils;

import java.io.File;

public class EditImageActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    private EditText etCaptions;
    private String image;
    private FloatingActionButton fabSend;
    /**
     * Read from the "required" extra; it decides whether the text watcher is attached at all.
     */
    private boolean isCaptionMandatory;

    private final int iBack = R.id.llBack;
    private final int iSend = R.id.fabSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Bundle
        image = getIntent().getExtras().getString("image");
        isCaptionMandatory = getIntent().getExtras().getBoolean("required");
        setContentView(R.layout.activity_edit_image);
        //Initialization
        ImageView ivImage = (ImageView) findViewById(R.id.ivImage);
        etCaptions = (EditText) findViewById(R.id.etCaptions);
        LinearLayout llBack = (LinearLayout) findViewById(R.id.llBack);
        fabSend = (FloatingActionButton) findViewById(R.id.fabSend);
        //Instantiation
        Picasso.get().load(new File(image)).transform(new RoundedCornerTransform()).placeholder(R.mipmap.image_placeholder).into(ivImage);
        if (isCaptionMandatory) { // if captions are mandatory for the task
            fabSend.hide();
            // Only attached when a caption is required, so for optional captions the button stays
            // visible and an empty caption can be sent.
            etCaptions.addTextChangedListener(this);
        }
        // clickListeners
        Utils.setOnClickListener(this, llBack, fabSend);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case iSend:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("image", image);
                bundle.putString("captions", etCaptions.getText().toString().trim());
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case iBack:
                // Finishing without setResult gives the caller RESULT_CANCELED.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Whitespace-only text counts as empty, matching the trim applied when the caption is
        // sent.
        if(editable.toString().trim().isEmpty()){
            fabSend.hide();
        }else{
            fabSend.show();
        }
    }


}
