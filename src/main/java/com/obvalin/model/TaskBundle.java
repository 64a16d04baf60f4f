/*
 * Plain holder that groups a parent task list, the current task and a flag for whether any task is
 * in progress. The setters store the given references as they are, and nothing here keeps the
 * three values consistent with each other.
 */
package com.obvalin.model;

import java.util.ArrayList;

public class TaskBundle {

    private ArrayList<Task> parentTaskList;
    private boolean isAnyTaskInProgress;
    private Task currentTask;

    public ArrayList<Task> getParentTaskList() {
        return parentTaskList;
    }

    public void setParentTaskList(ArrayList<Task> parentTaskList) {
        this.parentTaskList = parentTaskList;
    }

    public boolean isAnyTaskInProgress() {
        return isAnyTaskInProgress;
    }

    public void setAnyTaskInProgress(boolean anyTaskInProgress) {
        isAnyTaskInProgress = anyTaskInProgress;
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(Task currentTask) {
        this.currentTask = currentTask;
    }
}
