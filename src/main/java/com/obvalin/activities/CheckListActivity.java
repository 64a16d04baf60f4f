/*
 * Shows a custom field's checklist in a list and returns the edited list to the caller. The field
 * and its task arrive as parcelables keyed by their class names, either in the launch extras or,
 * after recreation, in saved state. init reads them, then setAdapter parses the field's JSON into
 * items that CheckListAdapter is given to show. On back or the back button, performBackAction
 * writes that same list back into the field's data as JSON and finishes with RESULT_OK carrying
 * the field.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.adapter.CheckListAdapter;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldCheckListItem;
import com.obvalin.model.Task;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CheckListActivity extends BaseActivity implements View.OnClickListener {

    private final int iBack = R.id.llBack;
    private final String TAG = CheckListActivity.class.getName();
    private CustomField customField;
    private Task currentTask;
    private ArrayList<CustomFieldCheckListItem> checkListItems;
    private RecyclerView rvCheckList;
    private CheckListAdapter checkListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_list);
        init(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == iBack) {
            performBackAction();
        }
    }

    /**
     * Saved state wins over launch extras, so a recreated screen keeps the field and task stored
     * by onSaveInstanceState instead of rereading the intent. The title is set last, after the
     * adapter, from the field's display name.
     */
    private void init(Bundle bundle) {
        Log.e(TAG, "init");
        if (bundle == null) {
            bundle = getIntent().getExtras();
        }
        if (bundle != null) {
            customField = bundle.getParcelable(CustomField.class.getName());
            currentTask = bundle.getParcelable(Task.class.getName());
        }

        TextView tvTitle = findViewById(R.id.tvTitle);
        findViewById(iBack).setOnClickListener(this);

        rvCheckList = findViewById(R.id.rvCheckList);
        rvCheckList.setLayoutManager(new LinearLayoutManager(this));
        setAdapter();
        tvTitle.setText(customField.getDisplayName());
    }

    public void performBackAction() {
        // While the adapter's status is true, leaving is refused with a wait message, no result is
        // set and the screen stays open.
        if (checkListAdapter != null && checkListAdapter.getStatus()) {
            Utils.snackBar(this, getString(R.string.please_wait_while_updating_data_text), findViewById(R.id.rlParent), 02
            );
            return;
        }
        Type type = new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
        }.getType();
        // The list is written to data even when it was parsed from fleet data, so the caller reads
        // the edits from getData.
        String dataString = new Gson().toJson(checkListItems, type);
        customField.setData(dataString);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable(CustomField.class.getName(), customField);
        Log.e(TAG, "CustomField Sent: " + customField.toString());
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        Transition.exit(this);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    private void setAdapter() {
        try {
            checkListItems = getChecklist(customField);
            // Gson yields null for null or empty JSON; then no adapter is attached and the list
            // stays blank.
            if (checkListItems != null) {
                checkListAdapter = new CheckListAdapter(this, checkListItems);
                rvCheckList.setAdapter(checkListAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(this, getString(R.string.parse_problem), findViewById(R.id.rlParent), 0);
        }
    }

    private ArrayList<CustomFieldCheckListItem> getChecklist(CustomField customField) {
        Log.e(TAG, "CustomField: " + customField.toString());
        Log.e(TAG, "CustomField Data: " + customField.getData());
        // Fleet data takes precedence when it is non-null and non-empty; a null or empty value
        // falls back to the field's data. Both paths parse a JSON array of
        // CustomFieldCheckListItem.
        if (customField.getFleet_data() == null) {
            return new Gson().fromJson(customField.getData(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
            }.getType());
        } else if (customField.getFleet_data().equalsIgnoreCase("")) {
            return new Gson().fromJson(customField.getData(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
            }.getType());
        } else {
            return new Gson().fromJson(customField.getFleet_data(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
            }.getType());
        }
    }

    public CustomField getCurrentTaskCustomField() {
        return customField;
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read in init, which is how both values survive recreation.
        outState.putParcelable(Task.class.getName(), currentTask);
        outState.putParcelable(CustomField.class.getName(), customField);
        super.onSaveInstanceState(outState);
    }
}
