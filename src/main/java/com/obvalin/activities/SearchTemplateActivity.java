/*
 * Keeps the full template array from the intent and a second list of the names that match the
 * search box. The adapter is bound once to that second list, and each text change rebuilds it in
 * place and notifies the adapter. The first filter, with an empty query, fills the list with every
 * template. Going back hides the keyboard and returns RESULT_CANCELED.
 */
package com.obvalin.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.obvalin.R;
import com.obvalin.adapter.TemplatesAdapter;
import com.obvalin.appdata.Keys;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lets the user search the task templates that CreateTaskActivity hands over and pick one; the
 * adapter returns the picked name under "selected_template" and closes the screen.
 */
public class SearchTemplateActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    /**
     * Every template handed in; it is never null after onCreate and is not changed while the
     * screen is open.
     */
    private String[] templates;
    /**
     * TemplatesAdapter shares this list by reference, so it must be cleared and refilled rather
     * than replaced, or the adapter would go on showing the old list.
     */
    private final ArrayList<String> shownTemplates = new ArrayList<>();
    private TemplatesAdapter templatesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_template);
        templates = getIntent().getStringArrayExtra(Keys.Extras.TEMPLATES_ARRAY);
        if (templates == null) {
            templates = new String[0];
        }
        RecyclerView rvTemplates = (RecyclerView) findViewById(R.id.rvTemplates);
        rvTemplates.setLayoutManager(new LinearLayoutManager(this));
        templatesAdapter = new TemplatesAdapter(this, shownTemplates);
        rvTemplates.setAdapter(templatesAdapter);
        EditText etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(this);
        findViewById(R.id.llBack).setOnClickListener(this);
        // An empty key is contained in every string, so at start this shows all non-null
        // templates.
        filter("");
    }

    /**
     * Shows every template whose name contains the query, ignoring case.
     */
    private void filter(String query) {
        // Trimming lets " Van " and "van" both match "Delivery Van"; a query of spaces alone
        // matches everything.
        String key = query.trim().toLowerCase(Locale.getDefault());
        shownTemplates.clear();
        for (String template : templates) {
            // Null entries in the array are skipped, so they never reach the adapter.
            if (template != null && template.toLowerCase(Locale.getDefault()).contains(key)) {
                shownTemplates.add(template);
            }
        }
        templatesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.llBack) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        Utils.hideSoftKeyboard(this);
        setResult(RESULT_CANCELED);
        Transition.exit(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filtering runs on every keystroke, deletions included, so the list always matches the
        // current text.
        filter(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
