/*
 * Lays out children on a grid of mCountX by mCountY equal cells, each child placed by the cell
 * position and span in its LayoutParams. Measuring gives each child an exact size, its span's
 * share of the parent; layout then puts the child's top-left corner at its cell. findVacantCell
 * scans the grid through getChildAt(x, y), which hit-tests each child's covered rectangle, so a
 * child spanning several cells blocks each of them.
 */
package com.talbevio.airlauncher.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid of equal cells; each child covers the cells its LayoutParams name.
 */
public class CellLayout extends ViewGroup {
    /**
     * Counts must stay above zero, since measuring and layout divide by them.
     */
    private int mCountX = 1;
    private int mCountY = 1;

    public CellLayout(Context context) {
        this(context, null);
    }

    public CellLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGridSize(int x, int y) {
        mCountX = x;
        mCountY = y;
        requestLayout();
    }

    public void addViewToCellLayout(View child, int index, int cellX, int cellY, int spanX, int spanY) {
        addView(child, index, new LayoutParams(cellX, cellY, spanX, spanY));
    }

    /**
     * The first cell, row by row, that no child covers, or null when the grid is full.
     */
    public int[] findVacantCell() {
        for (int y = 0; y < mCountY; y++) {
            for (int x = 0; x < mCountX; x++) {
                // Row by row: in a 4-column grid with (0,0) and (1,0) taken, this returns {2, 0}.
                if (getChildAt(x, y) == null) {
                    return new int[]{x, y};
                }
            }
        }
        return null;
    }

    public View getChildAt(int x, int y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // The covered range is half-open: a child at cellX 1 with span 2 covers x 1 and 2, not
            // 3.
            if (x >= lp.cellX && x < lp.cellX + lp.cellHSpan && y >= lp.cellY && y < lp.cellY + lp.cellVSpan) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Multiplying before dividing keeps integer precision: width 1080, span 2, 4 columns
            // gives 540.
            child.measure(MeasureSpec.makeMeasureSpec(width * lp.cellHSpan / mCountX, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height * lp.cellVSpan / mCountY, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Cells come from integer division, so the remainder is left unused at the right and
        // bottom: 1081 px over 4 columns gives cells of 270.
        int cellWidth = (r - l) / mCountX;
        int cellHeight = (b - t) / mCountY;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = lp.cellX * cellWidth;
            int top = lp.cellY * cellHeight;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public final int cellX;
        public final int cellY;
        public final int cellHSpan;
        public final int cellVSpan;

        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
            // onMeasure ignores these base sizes and sizes children from the cell fields alone.
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
        }
    }
}
