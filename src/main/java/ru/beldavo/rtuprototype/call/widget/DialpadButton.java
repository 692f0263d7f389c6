/*
 * Draws a dial key with a digit at the left and two lines of letters to its right. The first
 * letter line sits just above the vertical center and the second starts at it, where an optional
 * icon is also drawn. init lays styled attributes over built-in defaults and then caches the text
 * widths. onDraw uses those widths to place the letters and the icon after the digit. Measuring
 * ignores the content and uses the suggested minimum size. A debug flag outlines the view, each
 * drawn element and the center line.
 */
package ru.beldavo.rtuprototype.call.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import ru.ibatelecom.phone.R;

public class DialpadButton extends View {
    private String mNumber;
    private float mNumberSize;
    private Paint mNumberPaint;
    private String mLettersEng;
    private String mLettersRus;
    /**
     * Cached text widths from the recalc methods; mNumberWidth also offsets the letters and icon
     * horizontally.
     */
    private float mLetters1Width;
    private float mLetters2Width;
    private float mNumberWidth;
    /**
     * Gap in pixels between the digit's right edge and the letters and icon.
     */
    private float mLettersLeftMargin;
    private float mLettersSize;
    private Paint mLettersPaint;
    private Drawable mVoicemailDrawable;
    private boolean mDebugOutline;
    private Paint mDebugPaint;
    /**
     * Has an effect only when a drawable came from android:src.
     */
    private boolean mVoicemailIconVisible;

    public DialpadButton(Context context) {
        super(context);
        init(null);
    }

    public DialpadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DialpadButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public DialpadButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * Paints first get fixed defaults (black, 15 px text, anti-aliased), so a view built in code
     * without attributes still draws; attributes then override sizes, color and margin.
     */
    private void init(AttributeSet attrs) {
        Context context = getContext();

        mNumberPaint = new Paint();
        mNumberPaint.setColor(Color.BLACK);
        mNumberPaint.setTextSize(15.0f);
                mNumberPaint.setStyle(Paint.Style.FILL);
        mNumberPaint.setAntiAlias(true);

        mLettersPaint = new Paint();
        mLettersPaint.setColor(Color.BLACK);
        mLettersPaint.setTextSize(15.0f);
        mLettersPaint.setStyle(Paint.Style.FILL);
        mLettersPaint.setAntiAlias(true);

        mDebugOutline = false;
        mDebugPaint = new Paint();
        mDebugPaint.setColor(Color.GREEN);
        mDebugPaint.setStyle(Paint.Style.STROKE);

        mLettersLeftMargin = 10.0f;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialpadButton);
            mNumber = a.getString(R.styleable.DialpadButton_number);
            mNumberSize = a.getDimension(R.styleable.DialpadButton_numberSize, 15.0f);
            mNumberPaint.setTextSize(mNumberSize);

            mLettersEng = a.getString(R.styleable.DialpadButton_letters1);
            mLettersRus = a.getString(R.styleable.DialpadButton_letters2);
            mLettersSize = a.getDimension(R.styleable.DialpadButton_lettersSize, 15.0f);
            mLettersPaint.setTextSize(mLettersSize);
            mLettersLeftMargin = a.getDimension(R.styleable.DialpadButton_lettersLeftMargin, 10.0f);

            int buttonTextColor = a.getColor(R.styleable.DialpadButton_buttonTextColor, Color.BLACK);
            mNumberPaint.setColor(buttonTextColor);
            mLettersPaint.setColor(buttonTextColor);

            mVoicemailDrawable = a.getDrawable(R.styleable.DialpadButton_android_src);
            if (mVoicemailDrawable != null) {
                float iconHeight = a.getDimension(R.styleable.DialpadButton_iconHeight, 15.0f);
                // Scales to iconHeight while keeping the aspect ratio: a 24x24 drawable with
                // iconHeight 36 gets scale 1.5 and bounds 36x36, anchored at 0,0 so onDraw
                // positions it by translating the canvas.
                float scale = iconHeight / mVoicemailDrawable.getIntrinsicHeight();
                mVoicemailDrawable.setBounds(0, 0, (int) (mVoicemailDrawable.getIntrinsicWidth() * scale), (int) (mVoicemailDrawable.getIntrinsicHeight() * scale));
            }
            mDebugOutline = a.getBoolean(R.styleable.DialpadButton_debugOutline, false);
            // Recycling hands the TypedArray back, so it comes after every read above.
            a.recycle();
        }

        mVoicemailIconVisible = mVoicemailDrawable != null;

        // Widths are measured only after the paints have their final text sizes, otherwise they
        // would reflect the 15 px default.
        recalcDigitSize();
        recalcLetters1Size();
        recalcLetters2Size();
    }

    /**
     * Invalidates only, because the icon does not affect the measured size.
     */
    public void setVoiceMailIconVisibility(boolean b) {
        mVoicemailIconVisible = b;
        invalidate();
    }

    /**
     * Null text counts as zero width, so the letters then start right after the left padding.
     */
    private void recalcDigitSize() {
        if (mNumber != null) {
            mNumberWidth = mNumberPaint.measureText(mNumber);
        } else {
            mNumberWidth = 0.0f;
        }
    }

    private void recalcLetters1Size() {
        if (mLettersEng != null) {
            mLetters1Width = mLettersPaint.measureText(mLettersEng);
        } else {
            mLetters1Width = 0.0f;
        }
    }

    private void recalcLetters2Size() {
        if (mLettersRus != null) {
            mLetters2Width = mLettersPaint.measureText(mLettersRus);
        } else {
            mLetters2Width = 0.0f;
        }
    }

    /**
     * Changes the text and its cached width, which shifts the letters on the next draw.
     */
    public void setDigit(String digit) {
        mNumber = digit;
        recalcDigitSize();
    }

    public String getDigit() {
        return mNumber;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int minw = getSuggestedMinimumWidth();
        final int minh = getSuggestedMinimumHeight();

        int w = resolveMeasured(widthMeasureSpec, minw);
        int h = resolveMeasured(heightMeasureSpec, minh);

        setMeasuredDimension(w, h);
    }

    /**
     * For example, AT_MOST 200 with desired 48 gives 48, EXACTLY 200 gives 200, and UNSPECIFIED
     * gives 48.
     */
    private int resolveMeasured(int measureSpec, int desired) {
        int result;
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.AT_MOST:
                result = Math.min(specSize, desired);
                break;
            case MeasureSpec.UNSPECIFIED:
                result = desired;
                break;
            case MeasureSpec.EXACTLY:
            default:
                result = specSize;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(mDebugOutline) {
            canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, mDebugPaint);
        }

        RectF p = new RectF();
        // Vertical center of the padded area: height 100 with top padding 10 and bottom padding 0
        // gives 55.
        int centerY = (getHeight() + getPaddingTop() - getPaddingBottom()) / 2;

        // One letter line's height, descent minus the negative ascent; supBorder lies one line
        // above center and is the top of the first letter line.
        float centerSupY = mLettersPaint.descent() - mLettersPaint.ascent();
        float supBorder = centerY - centerSupY;

        if (mNumber != null) {
            float xpos = getPaddingLeft();
            float right = xpos + mNumberWidth - 1;
            // Centers the digit's ascent box on centerY: with ascent -20 the baseline lands at
            // centerY + 10 and the box top at centerY - 10.
            float ypos = centerY + mNumberPaint.ascent() / 2.0f;
            float bottom = centerY - mNumberPaint.ascent() / 2.0f;

            canvas.drawText(mNumber, xpos, bottom, mNumberPaint);
            if(mDebugOutline) {
                p.set(xpos, ypos, right, bottom);
                canvas.drawRect(p, mDebugPaint);
            }
        }

        if (mLettersEng != null) {

            float xpos = getPaddingLeft() + mNumberWidth + mLettersLeftMargin;
            float right = xpos + mLetters1Width;
            float yposLetter1 = supBorder;
            // drawText takes a baseline, so the line's top minus the negative ascent gives it.
            float bottom = yposLetter1 - mLettersPaint.ascent();

            canvas.drawText(mLettersEng, xpos, bottom, mLettersPaint);
            if(mDebugOutline) {
                p.set(xpos, yposLetter1, right, bottom);
                canvas.drawRect(p, mDebugPaint);
            }
        }

        if (mLettersRus != null) {
            float xpos = getPaddingLeft() + mNumberWidth + mLettersLeftMargin;
            float right = xpos + mLetters2Width;
            // One full line height below the first line's top, which equals centerY.
            float yposLetter2 = supBorder - mLettersPaint.ascent() + mLettersPaint.descent() ;
            float bottom = yposLetter2 - mLettersPaint.ascent();

            canvas.drawText(mLettersRus, xpos, bottom, mLettersPaint);

            if(mDebugOutline) {
                p.set(xpos, yposLetter2, right, bottom);
                canvas.drawRect(p, mDebugPaint);
            }
        }

        // In the layout editor the icon is drawn whenever a drawable exists, whatever the
        // visibility flag says.
        if ((mVoicemailIconVisible || isInEditMode()) && mVoicemailDrawable != null) {
            // Save and restore keep the translation from shifting the center line drawn
            // afterwards.
            canvas.save();
            canvas.translate(getPaddingLeft() + mNumberWidth + mLettersLeftMargin, supBorder + centerSupY);
            mVoicemailDrawable.draw(canvas);
            if(mDebugOutline) {
                canvas.drawRect(mVoicemailDrawable.getBounds(), mDebugPaint);
            }
            canvas.restore();
        }

        if (mDebugOutline) {
            canvas.drawLine(0, centerY, getWidth(), centerY, mDebugPaint);
        }
    }


}
