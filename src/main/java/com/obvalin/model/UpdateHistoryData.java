/*
 * Mutable holder for the result of an update. It carries a flag, whether data exists, and a
 * position, plus either a string with full-day task data or a list of fleet history entries,
 * depending on the constructor used.
 */
package com.obvalin.model;

import java.util.ArrayList;

public class UpdateHistoryData {
    public boolean flag;
    public boolean hasData;
    public int position;
    public String data;
    public FullDayTaskData fullDayTaskData;
    public ArrayList<FleetHistoryData> historyDatas;

    /**
     * historyDatas stays null with this constructor.
     */
    public UpdateHistoryData(boolean flag, boolean hasData, int position, String data, FullDayTaskData fullDayTaskData) {
        this.flag = flag;
        this.hasData = hasData;
        this.position = position;
        this.data = data;
        this.fullDayTaskData = fullDayTaskData;
    }
    /**
     * data and fullDayTaskData stay null with this constructor.
     */
    public UpdateHistoryData(boolean flag, boolean hasData, int position, ArrayList<FleetHistoryData> historyDatas) {
        this.flag = flag;
        this.hasData = hasData;
        this.position = position;
        this.historyDatas = historyDatas;
    }
}
