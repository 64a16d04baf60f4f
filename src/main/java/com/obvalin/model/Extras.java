/*
 * A Parcelable wrapper around one HTML string. It can be read back from a Parcel or replaced with
 * setInvoice.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Extra data of a finished task; it holds the invoice as HTML.
 */
public class Extras implements Parcelable {

    public static final Creator<Extras> CREATOR = new Creator<Extras>() {
        @Override
        public Extras createFromParcel(Parcel in) {
            return new Extras(in);
        }

        @Override
        public Extras[] newArray(int size) {
            return new Extras[size];
        }
    };

    private String invoice_html;

    protected Extras(Parcel in) {
        invoice_html = in.readString();
    }

    public String getInvoice_html() {
        return invoice_html;
    }

    /**
     * Replaces the stored HTML. Passing null or "" makes hasInvoice false.
     */
    public void setInvoice(String invoiceHtml) {
        this.invoice_html = invoiceHtml;
    }

    /**
     * Both null and "" count as no invoice, but a string of only spaces counts as one.
     */
    public boolean hasInvoice() {
        return invoice_html != null && !invoice_html.isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(invoice_html);
    }
}
