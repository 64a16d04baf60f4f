/*
 * Builds an expandable checklist row for a custom field in the signup form. render sets the label,
 * parses the field's checklist JSON into items, writes them back to the field's fleet_data as JSON
 * and hands them to a list adapter. Tapping the header slides the list open or shut and spins the
 * arrow icon half a turn. The constructor inflates the views and prepares the animations that
 * onClick plays, so it runs before both render and any tap.
 */
package com.obvalin.customview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.adapter.SignupTemplateChecklistAdapter;
import com.obvalin.appdata.Constants;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldCheckListItem;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SignupTemplateChecklist implements View.OnClickListener,
        CustomField.Listener {

    private CustomField customField;
    private View view;
    private VerificationActivity activity;
    private RelativeLayout rlCheckList;
    private ImageView ivCheckList;
    private TextView tvCustomFieldLabel;
    private RecyclerView rvCheckList;
    private Animation animationUp, animationDown;
    private RotateAnimation rotateAnimation;
    private ArrayList<CustomFieldCheckListItem> checkListItems;

    public SignupTemplateChecklist(Activity mContext) {
        // The activity must be a VerificationActivity, or this cast throws.
        this.activity = (VerificationActivity) mContext;
        LayoutInflater mInflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.view = mInflater.inflate(R.layout.layout_signup_template_checklist, null);

        this.rlCheckList = (RelativeLayout) view
                .findViewById(R.id.rlCheckList);
        this.ivCheckList = (ImageView) view
                .findViewById(R.id.ivChecklist);
        this.tvCustomFieldLabel = (TextView) view
                .findViewById(R.id.tvCustomFieldLabel);
        this.rvCheckList = (RecyclerView) view
                .findViewById(R.id.rvCheckList);
        setAnimations();
        // The header tap is wired once, here, rather than in render.
        Utils.setOnClickListener(this, rlCheckList);
    }

    private void setAnimations() {
        animationUp = AnimationUtils.loadAnimation(activity, R.anim.slide_up);
        animationDown = AnimationUtils.loadAnimation(activity, R.anim.slide_down);
        // Only the upward slide has an end action: the list is hidden after the slide finishes, so
        // the slide plays on a visible view first.
        animationUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rvCheckList.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // A half turn about the icon's centre (0.5 of its own width and height), lasting 250 ms at
        // constant speed.
        rotateAnimation = new RotateAnimation(0.0f, 180.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(250);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A RotateAnimation only changes how the view is drawn and is dropped when it
                // ends, so the real rotation property is flipped here to keep the arrow where the
                // animation left it. Because the animation adds to that property, an arrow at 180
                // is drawn turning from 180 to 360 and then settles at 0, which looks the same.
                if (ivCheckList.getRotation() == 180.0f) {
                    ivCheckList.setRotation(0.0f);
                } else {
                    ivCheckList.setRotation(180.0f);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    /**
     * Called to render particular option type to fill design for input option type
     * particular
     */
    public View render(CustomField customField) {
        this.customField = customField;
        // The field holds this helper as its listener.
        this.customField.setListener(this);
        String label = Utils.assign(this.customField.getDisplayName(), activity.getString(R.string.custom_field_text));
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(label);
        if (this.customField.isMandatory()) {
            int start = ssb.length();
            String star = "*";
            ssb.append(star);
            int end = ssb.length();
            ssb.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvCustomFieldLabel.setText(ssb);
        // The layout manager is set before setAdapter, so the list can lay out its rows.
        rvCheckList.setLayoutManager(new LinearLayoutManager(activity));
        setAdapter();
        return view;
    }

    private void setAdapter() {
        try {

            // A parse error throws into the catch below, which shows a parse-problem message. A
            // null result leaves the list without an adapter.
            checkListItems = getChecklist(customField);
            if (checkListItems != null) {
                // Saving before the adapter is built copies the parsed list into fleet_data, so
                // later renders read the same JSON from fleet_data instead of data. The adapter
                // then receives the same list instance that was saved.
                performSaveAction();
                SignupTemplateChecklistAdapter checkListAdapter = new SignupTemplateChecklistAdapter(activity, checkListItems, customField);

                rvCheckList.setAdapter(checkListAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(activity, activity.getString(R.string.parse_problem), rlCheckList, 0);
        }
    }

    private void performSaveAction() {
        Gson gson = new Gson();
        // The TypeToken keeps the generic element type, so Gson writes each element as a
        // CustomFieldCheckListItem.
        Type listType = new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
        }.getType();
        String jsonTemplate = gson.toJson(checkListItems, listType);
        customField.setFleet_data(jsonTemplate);
    }

    private ArrayList<CustomFieldCheckListItem> getChecklist(CustomField customField) throws Exception {

        ArrayList<CustomFieldCheckListItem> customFields = null;
        Log.e("ContentValues", "CustomField: " + customField.toString());
        Log.e("ContentValues", "CustomField Data: " + customField.getData());
        // A non-empty fleet_data takes precedence as the working copy; when it is null or empty,
        // the original data string is parsed instead. For example, fleet_data "" with data holding
        // a JSON array parses data. Gson returns null for null or empty input, which setAdapter
        // treats as no checklist.
        if (customField.getFleet_data() == null) {
            Gson gson = new Gson();

            Type type = new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
            }.getType();
            customFields = gson.fromJson(customField.getData(), type);
        } else if (customField.getFleet_data().equalsIgnoreCase("")) {
            Gson gson = new Gson();

            Type type = new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
            }.getType();
            customFields = gson.fromJson(customField.getData(), type);
        } else {
            Gson gson = new Gson();

            Type type = new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
            }.getType();
            customFields = gson.fromJson(customField.getFleet_data(), type);
        }


        return customFields;
    }

    @Override
    public void reflect(CustomField customField) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlCheckList:
                // Utils.isClickable gates the toggle, so a tap it rejects leaves both the list and
                // the arrow as they are.
                if (Utils.isClickable()) {

                    // isShown is false while the list is GONE. Closing starts the upward slide,
                    // whose listener hides the list when it ends; opening must make the list
                    // visible first so the downward slide can be seen.
                    if (rvCheckList.isShown()) {
                        rvCheckList.startAnimation(animationUp);
                    } else {
                        rvCheckList.setVisibility(View.VISIBLE);
                        rvCheckList.startAnimation(animationDown);
                    }
                    // The arrow spins on every accepted tap, whether opening or closing.
                    ivCheckList.startAnimation(rotateAnimation);
                }
                break;
        }
    }

    @Override
    public Constants.ActionEvent getStatus() {
        // Returns null, so a checklist field reports no upload state.
        return null;
    }

    @Override
    public Object getView() {
        // Returns this helper, not an Android View.
        return this;
    }

}
