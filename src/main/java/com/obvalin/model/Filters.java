/*
 * Holds the task list's filter settings: a sort mode, selected task statuses, selected templates
 * and a search keyword. The Parcel constructor reads the sort mode, status list and template list
 * in the order writeToParcel writes them. The no-argument constructor leaves both lists null until
 * the setters run.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Filters implements Parcelable {

    public static final Parcelable.Creator<Filters> CREATOR = new Parcelable.Creator<Filters>() {
        @Override
        public Filters createFromParcel(Parcel in) {
            return new Filters(in);
        }

        @Override
        public Filters[] newArray(int size) {
            return new Filters[size];
        }
    };
    private int taskSorting;
    private ArrayList<String> taskStatusList;
    private ArrayList<Template> templateList;
    private String keyword;

    public Filters(Parcel in) {
        taskSorting = in.readInt();
        // readStringList and readTypedList fill an existing list, so each list is created empty
        // first.
        taskStatusList = new ArrayList<>();
        in.readStringList(taskStatusList);
        templateList = new ArrayList<>();
        in.readTypedList(templateList, Template.CREATOR);
    }

    public Filters() {
    }

    public int getTaskSorting() {
        return taskSorting;
    }

    public void setTaskSorting(int taskSorting) {
        this.taskSorting = taskSorting;
    }

    /**
     * Returns the stored list itself, so callers can change it in place.
     */
    public ArrayList<String> getTaskStatusList() {
        return taskStatusList;
    }

    /**
     * The list is stored as passed, not copied, so later changes by the caller show up here.
     */
    public void setTaskStatusList(ArrayList<String> taskStatusList) {
        this.taskStatusList = taskStatusList;
    }

    public ArrayList<Template> getTemplateList() {
        return templateList;
    }

    public void setTemplateList(ArrayList<Template> templateList) {
        this.templateList = templateList;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(taskSorting);
        dest.writeStringList(taskStatusList);
        dest.writeTypedList(templateList);
    }
}
