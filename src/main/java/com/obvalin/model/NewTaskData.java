package com.obvalin.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Task offers waiting for the agent. Each entry is one offer: the tasks that go together (a
 * pickup with its deliveries, or a single task).
 */
public class NewTaskData {

    private ArrayList<ArrayList<NewTask>> new_tasks;

    public ArrayList<ArrayList<NewTask>> getNewTasks() {
        return new_tasks;
    }

    /**
     * Keeps each offer list as it is when it already is an ArrayList, so later changes made
     * through the caller's lists still show here.
     */
    public void setNewTasks(List<? extends List<NewTask>> newTasks) {
        if (newTasks == null) {
            this.new_tasks = null;
            return;
        }
        ArrayList<ArrayList<NewTask>> offers = new ArrayList<>();
        for (List<NewTask> offer : newTasks) {
            offers.add(offer instanceof ArrayList ? (ArrayList<NewTask>) offer : new ArrayList<>(offer));
        }
        this.new_tasks = offers;
    }
}
