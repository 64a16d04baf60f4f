package com.obvalin.model.subtask;

/**
 * A column of a table custom field: its label, its type (text, number, phone, location,
 * status) and whether the agent must or may fill it.
 */
public class Head {

    private String label;
    private String type;
    private int required;
    private int editable;

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isMandatory() {
        return required == 1;
    }

    public boolean isEditable() {
        return editable == 1;
    }
}
