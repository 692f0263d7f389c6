/*
 * Draws a signal-bar indicator whose border color, fill color and bar count come from styled
 * attributes, defaulting to white, bright holo blue and 4. update clamps a level and invalidates.
 * onDraw then fills that many bars from the left and outlines every bar.
 */
package ru.beldavo.rtuprototype.call.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ru.ibatelecom.phone.R;

/**
 * Signal-bar indicator with mBarCount bars of rising height, where the first mValue bars are
 * filled.
 */
public class QualityStatus extends View {

    private final int mBorderColor;
    private final int mFillerColor;
    private Paint mBorderPaint;
    private int mPadding;
    private int mBarCount;
    private Paint mFillerPaint;
    private int mValue;

    public QualityStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a=context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.QualityStatus,
                0, 0
        );
        try {
            mBorderColor = a.getColor(R.styleable.QualityStatus_borderColor, context.getResources().getColor(android.R.color.white));
            mFillerColor = a.getColor(R.styleable.QualityStatus_fillerColor, context.getResources().getColor(android.R.color.holo_blue_bright));
            mBarCount = a.getInteger(R.styleable.QualityStatus_n, 4);
        } finally {
            a.recycle();
        }

        init(context);
    }

    private void init(Context context) {
        mBorderPaint = new Paint();
        mBorderPaint.setColor(mBorderColor);
        mBorderPaint.setStyle(Paint.Style.STROKE);

        mFillerPaint = new Paint();
        mFillerPaint.setColor(mFillerColor);
        mFillerPaint.setStyle(Paint.Style.FILL);

        // -1 means no bars are filled until the first update.
        mValue = -1;

        // Gap of about one density unit, from horizontal dpi over 160: 320 xdpi gives 2 px.
        final float px = 1;
        float scale = (context.getResources().getDisplayMetrics().xdpi / 160f);
        mPadding = Math.round(px * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Width left after the gaps, split with integer division: width 100, 4 bars and gap 2 give
        // (100 - 6) / 4 = 23, so the bars start at x 0, 25, 50 and 75.
        int barWidth = (getWidth()- (mBarCount-1) * mPadding) / mBarCount;

        for(int i = 0; i < mBarCount; i++) {
            int xpos = barWidth*i+mPadding*i;
            // Bar i is (i+1)/mBarCount of the height, using integer division first.
            int barHeight = getHeight()/mBarCount*(i+1);
            int ypos = getHeight() - barHeight;

            // Bars count from 1 here, so mValue 2 fills the first two.
            if(i+1 <= mValue) {
                canvas.drawRect(xpos, ypos, xpos + barWidth, ypos + barHeight, mFillerPaint);
            }

            // The border is drawn after the fill so the outline stays on top.
            canvas.drawRect(xpos, ypos, xpos + barWidth, ypos + barHeight, mBorderPaint);
        }
    }

    public void update(int qualityLevel) {
        mValue = qualityLevel;
        // Clamped to 0..mBarCount, so out-of-range levels fill no bars or all of them.
        if(mValue<0) mValue=0;
        if(mValue>mBarCount) mValue=mBarCount;
        invalidate();
    }
}
