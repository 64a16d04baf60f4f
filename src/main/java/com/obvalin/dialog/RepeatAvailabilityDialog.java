/*
 * Shows a dialog that lists the seven days after a starting date, lets the user toggle any of
 * them, and offers a choice between repeating for one week or every week. The Builder fills in the
 * activity, listener, purpose code and starting date, then build() runs init(), which inflates the
 * layout and labels the day views. Each day view's tag holds its selection state: day clicks flip
 * that tag, and both day clicks and radio changes rebuild the summary line. Done sends the summary
 * text, a weekly flag and the chosen dates to the listener.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("unused")
public class RepeatAvailabilityDialog implements View.OnClickListener,RadioGroup.OnCheckedChangeListener{

    private final static String TAG = "RepeatAvailabilityDialog";
    private Activity activity;
    private Dialog optionsDialog;
    /**
     * Passed back unchanged to the listener so the caller can tell which request this dialog
     * answers.
     */
    private int purposeCode;
    private String title, message, positiveButton, negativeButton;
    private Bundle backpack;
    /**
     * Base for every day offset: vDayN stands for this date plus N days. It is set by
     * Builder.setCalendar and read during build().
     */
    private Date startingDate;
    private Listener listener;
    /**
     * Position matters: getSelectedDays and setRepeatDayText take the day offset from each view's
     * place in the argument list, so vDay1 through vDay7 must be passed in that order.
     */
    private View vDay1,vDay2,vDay3,vDay4,vDay5,vDay6,vDay7;
    // Selection state stored in each day view's tag
    private final int selected = 1,unSelected = 0;
    private RadioGroup radioGroup;
    private AppCompatRadioButton rb7Days,rbForever;
    private TextView tvRepeatDays;
    private LinearLayout llRepeatDays;

    /**
     * Receives the purpose code and a newly built bundle of results, not the backpack.
     */
    public interface Listener {
        void performPositiveAction(int purposeCode, Bundle backpack);
    }

    public RepeatAvailabilityDialog() {

    }

    @SuppressWarnings("ConstantConditions")
    private RepeatAvailabilityDialog init() {
        try {

            optionsDialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            optionsDialog.setContentView(R.layout.dialog_repeat_availablity);
            Window window = optionsDialog.getWindow();
            // Together with FLAG_DIM_BEHIND, this darkens the screen behind the dialog to 60%.
            window.getAttributes().dimAmount = 0.6f;
            window.getAttributes().windowAnimations = R.style.CustomDialog;
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            optionsDialog.setCancelable(true);
            optionsDialog.setCanceledOnTouchOutside(true);
            TextView tvTitle = optionsDialog.findViewById(R.id.tvTitle);
            Button btnDone = optionsDialog.findViewById(R.id.btnDone);
            LinearLayout llClose = optionsDialog.findViewById(R.id.llClose);
            // Labels the day views from startingDate, so setCalendar must have run before build()
            // reaches this point.
            setDaysLayout();
            TextView tvFrequency = optionsDialog.findViewById(R.id.tvFrequency);
            radioGroup = optionsDialog.findViewById(R.id.radioGroup);
            radioGroup.setOnCheckedChangeListener(this);
            rb7Days = optionsDialog.findViewById(R.id.rb7Days);
            rbForever = optionsDialog.findViewById(R.id.rbForever);
            tvRepeatDays = optionsDialog.findViewById(R.id.tvDays);
            llRepeatDays = optionsDialog.findViewById(R.id.llRepeatDays);
            btnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionsDialog.dismiss();
                    AppManager.getInstance().logFirebaseEvent("sched_repeat_on_done");
                    Bundle bundle = new Bundle();
                    bundle.putString("repeat_availability_text",tvRepeatDays.getText().toString());
                    // The value is 1 only when Forever is checked, and 0 for the 7-day option or
                    // when nothing is checked.
                    bundle.putInt("every_week_status",rbForever.isChecked()? 1 : 0);
                    bundle.putStringArrayList("repeat_json",getSelectedDays(vDay1,vDay2,vDay3,vDay4,vDay5,vDay6,vDay7));
                    // The listener is null when the host does not implement Listener and
                    // listener() was never called; Done then only dismisses the dialog.
                    if (null != listener) {
                        listener.performPositiveAction(purposeCode, bundle);
                    }

                }
            });
            // The close control dismisses the dialog without calling the listener.
            llClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppManager.getInstance().logFirebaseEvent("sched_repeat_on_cross");
                    optionsDialog.dismiss();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "OPTIONS DIALOG: " + e.getMessage());
        }


        return this;
    }
    /**
     * Returns the selected days in view order as "yyyy-MM-dd HH:mm:ss" strings. Example: if only
     * vDay2 and vDay5 are selected, the list holds startingDate plus 2 days and startingDate plus
     * 5 days, each keeping startingDate's time of day, because only the DATE field is changed.
     */
    private ArrayList<String> getSelectedDays(View ...views){
        ArrayList<String> dates = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startingDate);
        int startIndex = 1;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        for(View view  : views){
            // The cast is safe to unbox because setDaysText has already tagged every day view with
            // unSelected.
            if(((Integer)view.getTag())==selected){
                // Resetting the calendar on each match keeps the offset absolute rather than
                // cumulative.
                calendar.setTime(startingDate);
                calendar.add(Calendar.DATE, startIndex);
                dates.add(format.format(calendar.getTime()));
            }
            startIndex++;
        }
        return  dates;
    }
    private void setDaysLayout(){
        vDay1 = optionsDialog.findViewById(R.id.vDay1);
        vDay2 = optionsDialog.findViewById(R.id.vDay2);
        vDay3 = optionsDialog.findViewById(R.id.vDay3);
        vDay4 = optionsDialog.findViewById(R.id.vDay4);
        vDay5 = optionsDialog.findViewById(R.id.vDay5);
        vDay7 = optionsDialog.findViewById(R.id.vDay7);
        vDay6 = optionsDialog.findViewById(R.id.vDay6);
        Utils.setOnClickListener(this,vDay1,vDay2,vDay3,vDay4,vDay5,vDay6,vDay7);
        setDaysText(vDay1,vDay2,vDay3,vDay4,vDay5,vDay6,vDay7);
    }
    /**
     * A single calendar moves forward one day per view, so view N shows startingDate plus N days,
     * matching the absolute offsets used elsewhere. Every tag is reset to unSelected here.
     */
    private void setDaysText(View ...views){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startingDate);
        // These formats use the default locale, while getSelectedDays uses Locale.ENGLISH, so the
        // labels are localized but the returned dates are not.
        SimpleDateFormat format1 = new SimpleDateFormat("EEE");
        SimpleDateFormat format2 = new SimpleDateFormat("MMM dd");
        for(View view  : views){
            TextView tvDay = view.findViewById(R.id.tvDay);
            TextView tvDate = view.findViewById(R.id.tvDate);
            calendar.add(Calendar.DATE, 1);
            tvDay.setText(format1.format(calendar.getTime()).toUpperCase());
            tvDate.setText(format2.format(calendar.getTime()));
            view.setTag(unSelected);
        }
    }

    /**
     * Either constructor creates the dialog and picks up the host as its listener if it implements
     * Listener. A later listener() call replaces that choice.
     */
    public static class Builder {

        private RepeatAvailabilityDialog optionsDialog;

        public Builder(Activity activity) {
            optionsDialog = new RepeatAvailabilityDialog();
            optionsDialog.activity = activity;
            if (activity instanceof Listener) {
                optionsDialog.listener = (Listener) activity;
            }
        }

        public Builder(Fragment fragment) {
            optionsDialog = new RepeatAvailabilityDialog();
            optionsDialog.activity = fragment.getActivity();
            if (fragment instanceof Listener) {
                optionsDialog.listener = (Listener) fragment;
            }
        }

        public Builder purpose(int purposeCode) {
            this.optionsDialog.purposeCode = purposeCode;
            return this;
        }

        private String getString(int resId) {
            return this.optionsDialog.activity.getString(resId);
        }

        public Builder listener(Listener listener) {
            this.optionsDialog.listener = listener;
            return this;
        }

        public Builder backpack(Bundle backpack) {
            this.optionsDialog.backpack = backpack;
            return this;
        }

        public Builder title(int resId) {
            return title(getString(resId));
        }

        public Builder title(String title) {
            this.optionsDialog.title = title;
            return this;
        }

        public Builder message(int resId) {
            return message(getString(resId));
        }

        public Builder message(String message) {
            this.optionsDialog.message = message;
            return this;
        }

        public Builder positiveButton(int resId) {
            return positiveButton(getString(resId));
        }

        public Builder positiveButton(String positiveButton) {
            this.optionsDialog.positiveButton = positiveButton;
            return this;
        }

        public Builder negativeButton(int resId) {
            return negativeButton(getString(resId));
        }

        public Builder negativeButton(String negativeButton) {
            this.optionsDialog.negativeButton = negativeButton;
            return this;
        }

        public RepeatAvailabilityDialog build() {
            this.optionsDialog.title = Utils.assign(this.optionsDialog.title, getString(R.string.empty));
            this.optionsDialog.message = Utils.assign(this.optionsDialog.message, getString(R.string.are_you_sure_text));
            this.optionsDialog.positiveButton = Utils.assign(this.optionsDialog.positiveButton, getString(R.string.yes_text));
            this.optionsDialog.negativeButton = Utils.assign(this.optionsDialog.negativeButton, getString(R.string.no_text));
            // init() runs here, so purpose, listener and setCalendar must all be called before
            // build().
            return this.optionsDialog.init();
        }

       /**
        * The quoted 'Z' is matched as a literal, so the time is read in the default time zone. If
        * parsing fails, startingDate keeps its earlier value and the builder is still returned.
        */
       public Builder setCalendar(String date) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                optionsDialog.startingDate = format.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return this;
        }
    }

    /**
     * Shows the dialog only when both the activity and the dialog exist. Exceptions from show()
     * are printed and not passed on.
     */
    public void show() {
        try {
            if (null != this.activity && null != optionsDialog) {
                this.optionsDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The colours and background are chosen from the tag before it flips. A day going from
     * selected to unselected gets the stroke colour and the plain oval; an unselected day gets the
     * accent colour and the selected oval.
     */
    @Override
    public void onClick(View view) {
        TextView tvDay = view.findViewById(R.id.tvDay);
        TextView tvDate = view.findViewById(R.id.tvDate);
        RelativeLayout rlDay = view.findViewById(R.id.rlDay);
        tvDay.setTextColor(ContextCompat.getColor(activity,((Integer)view.getTag()==selected)?R.color.repeat_day_stroke_color :R.color.accent ));
        tvDate.setTextColor(ContextCompat.getColor(activity,((Integer)view.getTag()==selected)?R.color.repeat_day_stroke_color :R.color.accent ));
        rlDay.setBackgroundResource(((Integer)view.getTag()==selected)?R.drawable.repeat_day_oval :R.drawable.repeat_day_oval_selected );
        view.setTag((Integer)view.getTag()==selected?unSelected:selected);
        setRepeatDayText(vDay1,vDay2,vDay3,vDay4,vDay5,vDay6,vDay7);
        AppManager.getInstance().logFirebaseEvent("sched_repeat_on_day_click");
    }
    /**
     * Builds the summary as the prefix, each selected weekday followed by ", ", and then a suffix
     * chosen by the radio button. Example: with Tue and Thu selected and 7 days checked, it
     * produces the prefix, then "Tue, Thu, ", the till text and the date seven days after the
     * start. With no radio checked, the text ends with ", ".
     */
    private void setRepeatDayText(View ...views){
        boolean anyDaySelected = false;
        StringBuilder dateFormat = new StringBuilder();
        dateFormat.append(activity.getString(R.string.repeat_this_day_on)+" ");
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE");
        SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("MMM dd");
        int startIndex = 1;
        for(View view  : views){
            if(((Integer)view.getTag())==selected){
                anyDaySelected = true;
                // The calendar is reset for each selected view so the offset comes from the view's
                // position alone.
                calendar.setTime(startingDate);
                calendar.add(Calendar.DATE, startIndex);
                dateFormat.append( simpleDateFormat.format(calendar.getTime())+", ");
            }
            startIndex++;
        }
        // Reset again so the "till" date is exactly seven days after the start, which is the date
        // shown on vDay7.
        calendar.setTime(startingDate);
        switch (radioGroup.getCheckedRadioButtonId()){
            case R.id.rb7Days:
                calendar.add(Calendar.DATE, 7);
                dateFormat.append(activity.getString(R.string.till)+" "+simpleDateFormat1.format(calendar.getTime()));
                break;
            case R.id.rbForever:
                dateFormat.append(activity.getString(R.string.every_week));
                break;
            default:
                break;
        }
        // When no day is selected, the summary panel is hidden and both radio buttons are
        // disabled.
        llRepeatDays.setVisibility(anyDaySelected? View.VISIBLE: View.GONE);
        enableRadioButtons(anyDaySelected);
        tvRepeatDays.setText(dateFormat.toString());
    }
    private void enableRadioButtons(boolean isEnable){
            rb7Days.setEnabled(isEnable);
            rbForever.setEnabled(isEnable);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        setRepeatDayText(vDay1,vDay2,vDay3,vDay4,vDay5,vDay6,vDay7);
        setDateVisibility(i==R.id.rb7Days, vDay1,vDay2,vDay3,vDay4,vDay5,vDay6,vDay7);
        AppManager.getInstance().logFirebaseEvent((i==R.id.rb7Days)?"sched_repeat_on_once":"sched_repeat_on_forever");
    }
    /**
     * Changes only each day's date label; the weekday label stays visible.
     */
    private void  setDateVisibility(boolean isVisible , View ...views){
        for(View view : views){
            ((TextView)view.findViewById(R.id.tvDate)).setVisibility(isVisible ? View.VISIBLE: View.GONE);
        }
    }

}
