package com.obvalin.model;

import java.util.ArrayList;

/**
 * The agent's tasks for one day: routed groups, other groups (a pickup with its deliveries, or a
 * single task), the offers still waiting, and the encoded route polylines.
 */
public class FullDayTaskData {

    private ArrayList<ArrayList<Task>> data;
    private ArrayList<ArrayList<Task>> routed_tasks;
    private ArrayList<ArrayList<NewTask>> new_tasks;
    private ArrayList<String> polylines;

    public ArrayList<ArrayList<Task>> getData() {
        return data;
    }

    public ArrayList<ArrayList<Task>> getRouted_tasks() {
        return routed_tasks;
    }

    public ArrayList<ArrayList<NewTask>> getNewTasks() {
        return new_tasks;
    }

    /**
     * The number of offers waiting (one per group of tasks offered together).
     */
    public int getNewTaskCount() {
        return new_tasks == null ? 0 : new_tasks.size();
    }

    public ArrayList<String> getPolylines() {
        return polylines;
    }
}
