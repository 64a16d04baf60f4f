/*
 * Lists every AppLanguage by its display name in enum order. Tapping a row logs an analytics event
 * with the shown name, then passes that name and the language's code to SettingsActivity. The
 * context given to the constructor must be a SettingsActivity, because the click handler casts to
 * it. Rows are drawn from a copy of the names, and a row's position also indexes appLanguages
 * because both follow the order of values().
 */
package com.obvalin.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.SettingsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;

import java.util.ArrayList;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder>{
    private Context context;
/**
 * The field initialiser runs getLanguageList once, which logs the event once. That run
 * also sets appLanguages, so its order matches the names shown.
 */
private ArrayList<String> mArrayList = getLanguageList();
    /**
     * Runs after mArrayList's initialiser, so the copy holds the names in the same order as
     * appLanguages.
     */
    private ArrayList<String> mFilteredList = new ArrayList<>(mArrayList);
    /**
     * This field has no initialiser, so the array set while mArrayList was being initialised is
     * kept. Adding "= null" here would run afterwards, wipe the array, and make every tap fail at
     * the lookup.
     */
    private Constants.AppLanguage[] appLanguages;
    private Constants.AppLanguage language;
    private AppManager appManager;
    public LanguageAdapter(Context context) {
        this.context = context;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_row,parent,false);
        return new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        viewHolder.tvLanguage.setText(mFilteredList.get(position));

        viewHolder.llLanguageRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position captured at bind time indexes the enum array directly. This is
                // correct only while the row order still matches values().
                language = appLanguages[position];

                final Bundle valueBundle = new Bundle();
                // Appending "" turns the TextView's CharSequence into a String for the bundle.
                valueBundle.putString("language_selected", viewHolder.tvLanguage.getText() + "");
                AppManager.getInstance().logFirebaseEvent("setting_select_language_selected", valueBundle);

                ((SettingsActivity) context).onLanguageSelected(viewHolder.tvLanguage.getText().toString(),language.code);
            }
        });
    }
    @Override
    public int getItemCount() {
        return mFilteredList.size();
    }
    public class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout llLanguageRow;
        private TextView tvLanguage;

        public ViewHolder(View itemView) {
            super(itemView);
            llLanguageRow = ((LinearLayout) itemView.findViewById(R.id.layout_language_row));
            tvLanguage = (TextView) itemView.findViewById(R.id.tvLanguage);
        }
    }


    /**
     * Stores the AppManager instance, logs the screen event, fills appLanguages, and builds the
     * names in enum order. Each call logs again and reassigns the array.
     */
    public ArrayList<String> getLanguageList() {
            appManager = AppManager.getInstance();
        AppManager.getInstance().logFirebaseEvent("setting_select_language");

            appLanguages = Constants.AppLanguage.values();
            int numberOfLanguages = appLanguages.length;
            ArrayList<String> languageNames = new ArrayList<>();
            for (int i = 0; i < numberOfLanguages; i++) {
                languageNames.add(appLanguages[i].name);
            }
            return languageNames;
        }

    /**
     * Carries the shown language name and its AppLanguage code, the same pair the click handler
     * passes to SettingsActivity.
     */
    public interface LanguageSelected {
        void onLanguageSelected(String language,String code);
    }


    }
