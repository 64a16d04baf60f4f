package com.obvalin.model.subtask;

import java.util.ArrayList;
import java.util.List;

/**
 * A table custom field: the column heads and the rows of cells, each row in column order.
 */
public class TableData {

    private List<Head> head;
    private List<List<Body>> body;

    public List<Head> getHead() {
        return head;
    }

    public List<List<Body>> getBody() {
        return body;
    }

    public void addBody(List<Body> row) {
        if (this.body == null) this.body = new ArrayList<>();
        this.body.add(row);
    }
}
