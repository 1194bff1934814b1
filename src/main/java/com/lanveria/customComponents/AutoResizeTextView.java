/*
 * A TextView whose text size, from the layout or from setTextSize, serves as an upper limit.
 * Whenever the text or the view size changes, it shrinks the text one pixel at a time until a
 * single line fits the padded area.
 */
package com.lanveria.customComponents;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoResizeTextView extends TextView {
    /**
     * In pixels; reset by every public setTextSize call.
     */
    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
        fitText(getWidth(), getHeight());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText(w, h);
    }

    // shrinks the text from the size it was given until one line of it fits the view
    private void fitText(int width, int height) {
        int availableWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availableHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Before layout, width and height are 0, so nothing happens until onSizeChanged brings
        // real sizes.
        if (maxTextSize <= 0 || availableWidth <= 0 || availableHeight <= 0) {
            return;
        }
        String text = getText().toString();
        // A copy, so measuring does not change the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // For example, a 40px limit whose text measures 300px in a 200px area steps to 39, 38 and
        // so on until the text fits or the size reaches 1.
        while (size > 1 && (paint.measureText(text) > availableWidth || paint.getFontSpacing() > availableHeight)) {
            size--;
            paint.setTextSize(size);
        }
        // The super call keeps the override from resetting maxTextSize to this smaller size, and
        // the unit is pixels because size is.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
