package com.obvalin.model.subtask;

import com.google.gson.Gson;

/**
 * One cell of a table custom field. Its value is text, a number, or (for a location column) a
 * JSON object; editing keeps the typed text apart until it is saved.
 */
public class Body {

    private static final String LOCATION = "location";

    private Object val;
    private String head;
    private transient String updatedValue;
    private transient boolean editable;

    /**
     * The value as text: empty when there is none, JSON for a location object, and whole numbers
     * without a decimal part (1, not 1.0).
     */
    public String getVal(String type) {
        if (val == null) return "";
        if (val instanceof String) return (String) val;
        if (LOCATION.equalsIgnoreCase(type)) return new Gson().toJson(val);
        if (val instanceof Number) {
            double number = ((Number) val).doubleValue();
            if (number == Math.rint(number) && !Double.isInfinite(number)) {
                return String.valueOf((long) number);
            }
        }
        return String.valueOf(val);
    }

    public void setVal(String val) {
        this.val = val;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getUpdatedValue() {
        return updatedValue;
    }

    public void setUpdatedValue(String updatedValue) {
        this.updatedValue = updatedValue;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
