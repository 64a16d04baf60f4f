/*
 * Shows key/value rows from AdditionalResponseModel.Datum items through data binding, formatting
 * each value by its type. Type 1 turns the stored value into a status label, type 2 formats it as
 * money, and other types show the raw string.
 */
package com.obvalin.adapter;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.databinding.LayoutAddtionalInfoBinding;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class AdditionalHistoryAdapter extends RecyclerView.Adapter<AdditionalHistoryAdapter.ViewHolder>
{
    private static final String TAG = AdditionalHistoryAdapter.class.getSimpleName();
    private Context context;
    /**
     * Replaced by the constructor argument, which may be null; getItemCount treats null as zero
     * rows.
     */
    private ArrayList<AdditionalResponseModel.Datum> arrayList = new ArrayList<>();

    public AdditionalHistoryAdapter(ArrayList<AdditionalResponseModel.Datum> arrayList)
    {
        this.arrayList = arrayList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The context is taken from the parent here because getValue needs it; binding always
        // follows view holder creation.
        context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_addtional_info, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        holder.addtionalInfoBinding.tvText.setText(arrayList.get(position).getKey());
        holder.addtionalInfoBinding.tvTextValue.setText(getValue(position));
    }

    @Override
    public int getItemCount()
    {
        return arrayList == null ? 0 : arrayList.size();
    }

    private String getValue(int position)
    {
        // The value is read as a string and converted only for the types handled below.
        int input_type = arrayList.get(position).getType();
        String val = arrayList.get(position).getValue();

        switch (input_type)
        {
            case 1:
                // Looks up the status whose value matches the stored string and shows its label.
                val = Constants.StatusType.getStatusByValue(val).StatusType;
                break;
            case 2:
                // Parses the value as a double, so "1500" is formatted with the money decimal
                // format and placed into the rupees string. A non-numeric value throws
                // NumberFormatException.
                val = context.getString(R.string.rupees_value_format, Utils.getMoneyDecimalFormat().format(Double.parseDouble(val)));
                break;
            default:
                break;
        }
        return val;
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        private LayoutAddtionalInfoBinding addtionalInfoBinding;

        public ViewHolder(View itemView)
        {
            super(itemView);
            // Binds the layout_addtional_info binding to the inflated row so both text views can
            // be set by field.
            addtionalInfoBinding = DataBindingUtil.bind(itemView);
        }
    }
}
