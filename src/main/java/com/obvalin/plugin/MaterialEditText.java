package com.obvalin.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.obvalin.R;

/**
 * An EditText whose label floats above the text: once the field holds text or has focus, the
 * floating label (or the hint when no label was set) is drawn small above the value.
 */
public class MaterialEditText extends AppCompatEditText {

    private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int labelSpace;
    private boolean labelSpaceAdded;
    private CharSequence floatingLabelText;

    public MaterialEditText(Context context) {
        this(context, null);
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextStyle);
    }

    public MaterialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        labelPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        labelSpace = (int) (labelPaint.getTextSize() + 4 * getResources().getDisplayMetrics().density);
        if (getHint() != null) {
            addLabelSpace();
        }
    }

    public void setFloatingLabelText(CharSequence floatingLabelText) {
        this.floatingLabelText = floatingLabelText;
        addLabelSpace();
        invalidate();
    }

    /**
     * Makes room above the text for the label, once; a field with neither hint nor label keeps
     * its padding.
     */
    private void addLabelSpace() {
        if (!labelSpaceAdded) {
            labelSpaceAdded = true;
            setPadding(getPaddingLeft(), getPaddingTop() + labelSpace, getPaddingRight(), getPaddingBottom());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence label = floatingLabelText != null ? floatingLabelText : getHint();
        if (!labelSpaceAdded || label == null || (length() == 0 && !hasFocus())) {
            return;
        }
        labelPaint.setColor(ContextCompat.getColor(getContext(), hasFocus() ? R.color.accent : R.color.app_text_color_99));
        String text = label.toString();
        float x = getScrollX() + getPaddingLeft();
        float y = getScrollY() + getPaddingTop() - labelSpace + labelPaint.getTextSize();
        canvas.drawText(text, 0, text.length(), x, y, labelPaint);
    }
}
