// Stand-in for DragNDropList (com.terlici.dragndroplist, app fork): a ListView whose rows can be dragged by
// their handle. Touch down on the handle starts the drag (the row follows the finger as a picture, the
// target row shows its drop indicator), lifting the finger drops it: the adapter's onItemDrop moves the
// item, then the listener hears of it.
package com.terlici.dragndroplist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView {
    public interface OnItemDragNDropListener {
        void onItemDrag(DragNDropListView parent, View view, int position, long id);

        void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
    }

    private DragNDropAdapter mAdapter;
    private OnItemDragNDropListener mListener;
    private int mStart = INVALID_POSITION, mEnd;
    private View mDragged, mIndicator;
    private Bitmap mPicture;
    private int mTouchY, mGrabOffset;
    private final Paint mPaint = new Paint();

    public DragNDropListView(Context context) {
        this(context, null);
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setAlpha(200);
    }

    public void setDragNDropAdapter(DragNDropAdapter adapter) {
        mAdapter = adapter;
        setAdapter(adapter);
    }

    public void setOnItemDragNDropListener(OnItemDragNDropListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) return true;
        return mStart != INVALID_POSITION || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mStart == INVALID_POSITION) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveTo((int) ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                moveTo((int) ev.getY());
                drop(mEnd);
                break;
            case MotionEvent.ACTION_CANCEL:
                drop(mStart);
                break;
        }
        return true;
    }

    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (mAdapter == null || position == INVALID_POSITION) return false;
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row.findViewById(mAdapter.getDragHandler());
        if (handle == null || !handle.isShown()) return false;
        Rect bounds = new Rect();
        handle.getDrawingRect(bounds);
        offsetDescendantRectToMyCoords(handle, bounds);
        if (!bounds.contains(x, y)) return false;

        mStart = mEnd = position;
        mDragged = row;
        mTouchY = y;
        mGrabOffset = y - row.getTop();
        if (row.getWidth() > 0 && row.getHeight() > 0) {
            mPicture = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(mPicture));
        }
        row.setAlpha(0.3f);
        long id = mAdapter.getItemId(position);
        mAdapter.onItemDrag(this, row, position, id);
        if (mListener != null) mListener.onItemDrag(this, row, position, id);
        invalidate();
        return true;
    }

    private void moveTo(int y) {
        mTouchY = y;
        int position = pointToPosition(getWidth() / 2, y);
        if (position == INVALID_POSITION) position = y < getPaddingTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
        mEnd = Math.max(0, Math.min(position, mAdapter.getCount() - 1));
        if (y < getHeight() / 8) smoothScrollBy(-getHeight() / 8, 100);
        else if (y > getHeight() * 7 / 8) smoothScrollBy(getHeight() / 8, 100);

        if (mIndicator != null) mIndicator.setVisibility(GONE);
        mIndicator = null;
        View row = getChildAt(mEnd - getFirstVisiblePosition());
        if (row != null && mEnd != mStart) {
            mIndicator = row.findViewById(mEnd < mStart ? mAdapter.getDropUpTarget() : mAdapter.getDropDownTarget());
            if (mIndicator != null) mIndicator.setVisibility(VISIBLE);
        }
        invalidate();
    }

    private void drop(int end) {
        int start = mStart;
        View row = mDragged;
        if (mIndicator != null) mIndicator.setVisibility(GONE);
        row.setAlpha(1f);
        mStart = INVALID_POSITION;
        mDragged = mIndicator = null;
        mPicture = null;
        long id = mAdapter.getItemId(start);
        mAdapter.onItemDrop(this, row, start, end, id);
        if (mListener != null) mListener.onItemDrop(this, row, start, end, id);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mPicture != null) canvas.drawBitmap(mPicture, 0, mTouchY - mGrabOffset, mPaint);
    }
}
