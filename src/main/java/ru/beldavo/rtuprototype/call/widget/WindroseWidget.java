/*
 * Draws and drives a drag-to-choose control. A touch that starts inside the centre handle grabs
 * it, and moving drags it, kept within the ring of targets, while marking the non-empty target it
 * overlaps. Lifting the finger reports that target through OnTriggerListener and snaps the handle
 * back. Ring radius, target positions and hit size are recomputed from the view size and the
 * largest target image on every use, so a resize needs no extra handling. ping runs an expanding
 * ring through mPingPhase, which onDraw reads together with the grab state.
 */
package ru.beldavo.rtuprototype.call.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Incoming-call control: a handle in the centre and up to four targets on a circle around it
 * (index 0 east, 1 north, 2 west, 3 south). Dragging the handle from the centre onto a target
 * and releasing it there triggers that target's index. Empty (@null) slots are not targets.
 */
public class WindroseWidget extends View {

    /**
     * Handle ids passed to onGrabbed, onReleased and onGrabbedStateChange. There is only the one
     * handle.
     */
    public static final int NO_HANDLE = 0;
    public static final int CENTER_HANDLE = 1;

    public interface OnTriggerListener {
        void onGrabbed(View v, int handle);
        void onReleased(View v, int handle);
        void onTrigger(View v, int target);
        void onGrabbedStateChange(View v, int handle);
        void onFinishFinalAnimation();
    }

    private OnTriggerListener mListener;
    /**
     * Entry i is drawn at an angle of i times 90 degrees, and a null entry leaves that slot empty.
     */
    private Drawable[] mTargets = new Drawable[0];
    /**
     * May be shorter than mTargets, which onDraw checks before using an entry.
     */
    private Drawable[] mTargetBkgs = new Drawable[0];
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private final float mHandleRadius;

    private boolean mGrabbed = false;
    // handle position relative to the centre
    private float mHandleX = 0;
    private float mHandleY = 0;
    /**
     * Index of the target under the handle, or -1. ACTION_UP reads it to decide whether anything
     * triggers.
     */
    private int mActiveTarget = -1;
    // 0..1 while the attention ring runs, -1 otherwise
    private float mPingPhase = -1;

    public WindroseWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        // Grab radius and drawn handle size of 32 dp, for example 64 px at density 2.
        mHandleRadius = 32 * mDensity;
        mPaint.setStrokeWidth(2 * mDensity);
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        mListener = listener;
    }

    public void setTargetResources(int arrayRes) {
        mTargets = loadDrawables(arrayRes);
        invalidate();
    }

    public void setTargetBkgResources(int arrayRes) {
        mTargetBkgs = loadDrawables(arrayRes);
        invalidate();
    }

    private Drawable[] loadDrawables(int arrayRes) {
        TypedArray array = getResources().obtainTypedArray(arrayRes);
        Drawable[] drawables = new Drawable[array.length()];
        for (int i = 0; i < drawables.length; i++) {
            Drawable drawable = array.getDrawable(i);
            // mutate: the alpha set while drawing must not leak into other users of the image
            drawables[i] = drawable != null ? drawable.mutate() : null;
        }
        array.recycle();
        return drawables;
    }

    /**
     * Sends one ring out from the handle towards the targets. Skipped while the handle is held.
     */
    public void ping() {
        // Only one ring runs at a time: mPingPhase stays at 0 or above until onAnimationEnd resets
        // it.
        if (mGrabbed || mPingPhase >= 0) {
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(800);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPingPhase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mPingPhase = -1;
                invalidate();
            }
        });
        animator.start();
    }

    private float getTargetSize() {
        int size = 0;
        for (Drawable d : mTargets) {
            if (d != null) {
                size = Math.max(size, Math.max(d.getIntrinsicWidth(), d.getIntrinsicHeight()));
            }
        }
        // Largest intrinsic side among the present targets. Without any sized target the fallback
        // is 48 dp.
        return size > 0 ? size : 48 * mDensity;
    }

    private float getRingRadius() {
        // Target centres sit half a target inside the shorter edge. For example, a 400 px square
        // view with 96 px targets gives 200 - 48 = 152 px.
        return Math.min(getWidth(), getHeight()) / 2f - getTargetSize() / 2f;
    }

    private float getTargetX(int index) {
        return (float) (getRingRadius() * Math.cos(Math.PI / 2 * index));
    }

    private float getTargetY(int index) {
        // Negated because screen y grows downward, so index 1 (sin = 1) lands above the centre.
        return (float) (-getRingRadius() * Math.sin(Math.PI / 2 * index));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Made relative to the centre to match mHandleX, mHandleY and the target offsets.
        float x = event.getX() - getWidth() / 2f;
        float y = event.getY() - getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for a touch outside the handle makes the view skip the rest of
                // that gesture.
                if (Math.hypot(x, y) > mHandleRadius) {
                    return false;
                }
                mGrabbed = true;
                if (mListener != null) {
                    mListener.onGrabbed(this, CENTER_HANDLE);
                    mListener.onGrabbedStateChange(this, CENTER_HANDLE);
                }
                moveHandle(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mGrabbed) {
                    moveHandle(x, y);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mGrabbed) {
                    // Read before release clears it. A cancelled gesture never triggers, even over
                    // a target.
                    int target = event.getActionMasked() == MotionEvent.ACTION_UP ? mActiveTarget : -1;
                    release();
                    if (mListener != null) {
                        mListener.onReleased(this, CENTER_HANDLE);
                        if (target >= 0) {
                            mListener.onTrigger(this, target);
                        }
                        mListener.onGrabbedStateChange(this, NO_HANDLE);
                        // Sent right away, because no release animation runs.
                        mListener.onFinishFinalAnimation();
                    }
                }
                return true;
            default:
                // Other actions are consumed only while the handle is held.
                return mGrabbed;
        }
    }

    /**
     * The handle follows the finger but stays within the targets' circle. The target under it (if
     * any) becomes the active one.
     */
    private void moveHandle(float x, float y) {
        float ringRadius = getRingRadius();
        float distance = (float) Math.hypot(x, y);
        // Clamps along the same direction. For example, a finger at twice the ring radius puts the
        // handle exactly on the ring. The check distance > 0 keeps the division away from zero.
        if (distance > ringRadius && distance > 0) {
            x = x * ringRadius / distance;
            y = y * ringRadius / distance;
        }
        mHandleX = x;
        mHandleY = y;
        mActiveTarget = -1;
        // The hit test uses the larger of the target size and the handle radius, and the first
        // match in index order wins.
        float hitRadius = Math.max(getTargetSize(), mHandleRadius);
        for (int i = 0; i < mTargets.length; i++) {
            if (mTargets[i] != null && Math.hypot(x - getTargetX(i), y - getTargetY(i)) < hitRadius) {
                mActiveTarget = i;
                break;
            }
        }
        invalidate();
    }

    private void release() {
        mGrabbed = false;
        mActiveTarget = -1;
        mHandleX = 0;
        mHandleY = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float ringRadius = getRingRadius();

        mPaint.setColor(0xffffffff);
        mPaint.setStyle(Paint.Style.STROKE);
        if (mPingPhase >= 0) {
            // The ring fades as it grows. At phase 0.5 it is halfway from the handle edge to the
            // ring, with alpha 127.
            mPaint.setAlpha((int) (255 * (1 - mPingPhase)));
            canvas.drawCircle(cx, cy, mHandleRadius + (ringRadius - mHandleRadius) * mPingPhase, mPaint);
        }
        if (mGrabbed) {
            mPaint.setAlpha(80);
            canvas.drawCircle(cx, cy, ringRadius, mPaint);
        }

        int half = (int) (getTargetSize() / 2);
        for (int i = 0; i < mTargets.length; i++) {
            if (mTargets[i] == null) {
                continue;
            }
            int tx = (int) (cx + getTargetX(i));
            int ty = (int) (cy + getTargetY(i));
            if (i == mActiveTarget && i < mTargetBkgs.length && mTargetBkgs[i] != null) {
                // The highlight is 1.5 times the target size, for example 72 px across for a 48 px
                // target.
                int bkgHalf = half * 3 / 2;
                mTargetBkgs[i].setBounds(tx - bkgHalf, ty - bkgHalf, tx + bkgHalf, ty + bkgHalf);
                mTargetBkgs[i].draw(canvas);
            }
            mTargets[i].setBounds(tx - half, ty - half, tx + half, ty + half);
            // Targets stay dimmed until the handle is grabbed.
            mTargets[i].setAlpha(mGrabbed ? 255 : 160);
            mTargets[i].draw(canvas);
        }

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAlpha(mGrabbed ? 220 : 160);
        canvas.drawCircle(cx + mHandleX, cy + mHandleY, mHandleRadius * (mGrabbed ? 0.8f : 1f), mPaint);
    }
}
