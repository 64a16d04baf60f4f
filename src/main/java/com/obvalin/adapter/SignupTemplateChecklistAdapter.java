/*
 * Shares the checklist item list with its caller and binds each item's text and checked state to a
 * checkbox, which is disabled when the field is read-only. On each click it copies the box's state
 * into that item and serialises the whole list with Gson into the field's fleet_data.
 */
package com.obvalin.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.model.CustomField;
import com.obvalin.model.CustomFieldCheckListItem;

import java.util.ArrayList;

/**
 * Shows one checkbox per item of a signup template checklist. Each tap writes the whole checklist
 * back into the field's fleet_data, which the template submits later.
 */
public class SignupTemplateChecklistAdapter extends RecyclerView.Adapter<SignupTemplateChecklistAdapter.ViewHolder> {

    private final ArrayList<CustomFieldCheckListItem> checkListItems;
    private final CustomField customField;

    public SignupTemplateChecklistAdapter(VerificationActivity activity, @NonNull ArrayList<CustomFieldCheckListItem> checkListItems, CustomField customField) {
        this.checkListItems = checkListItems;
        this.customField = customField;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_checklist_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final CustomFieldCheckListItem checkListItem = checkListItems.get(position);
        holder.cbCheckListItem.setText(checkListItem.getValue());
        holder.cbCheckListItem.setChecked(checkListItem.getCheck());
        // A disabled box takes no clicks, so a read-only field never reaches the listener.
        holder.cbCheckListItem.setEnabled(!customField.isReadOnly());
        holder.cbCheckListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The box has already toggled by the time onClick runs; setCheck takes a String,
                // so the state is stored as "true" or "false".
                checkListItem.setCheck(String.valueOf(holder.cbCheckListItem.isChecked()));
                // The whole list, not just this item, is written on every click, so fleet_data
                // always holds every item's current state; the TypeToken keeps the element type
                // for Gson.
                customField.setFleet_data(new Gson().toJson(checkListItems, new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
                }.getType()));
            }
        });
    }

    @Override
    public int getItemCount() {
        return checkListItems.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatCheckBox cbCheckListItem;

        public ViewHolder(View itemView) {
            super(itemView);
            cbCheckListItem = (AppCompatCheckBox) itemView.findViewById(R.id.cbCheckListItem);
        }
    }
}
