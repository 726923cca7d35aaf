/*
 * Places every visible child inside one rectangle given as percentages of this view's size, set
 * with setPosition() and defaulting to the whole area. onMeasure() limits each child to the
 * rectangle's width and height, and onLayout() centres each child in that rectangle at its
 * measured size.
 */
package com.telteria.video.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class TelteriaVideoViewLayout extends ViewGroup {
    /**
     * Percentages of this view's width and height, used as given with no range check.
     */
    private int xPercent = 0;
    private int yPercent = 0;
    private int widthPercent = 100;
    private int heightPercent = 100;

    public TelteriaVideoViewLayout(Context context) {
        super(context);
    }

    public TelteriaVideoViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TelteriaVideoViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only stores the percentages; they take effect at the next measure and layout pass, which
     * this method does not request.
     */
    public void setPosition(int x, int y, int width, int height) {
        this.xPercent = x;
        this.yPercent = y;
        this.widthPercent = width;
        this.heightPercent = height;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an UNSPECIFIED spec getDefaultSize returns Integer.MAX_VALUE; otherwise it returns
        // the spec's size.
        final int width = getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
        final int height = getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // Children get AT_MOST the rectangle's size, e.g. width 1000 with widthPercent 50 allows
        // up to 500, so a smaller child keeps its own size.
        final int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                width * widthPercent / 100, MeasureSpec.AT_MOST);
        final int childHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(height * heightPercent / 100, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;
        // Integer division truncates, e.g. height 333 at 50 percent gives 166.
        int layoutWidth = width * widthPercent / 100;
        int layoutHeight = height * heightPercent / 100;
        // The rectangle's origin in this view's own coordinates, e.g. width 1000 with xPercent 25
        // puts it 250 from the left edge.
        l = width * xPercent / 100;
        t = height * yPercent / 100;

        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // With layoutWidth 500, l at 250 and a child 400 wide, childLeft is 250 + 50 =
                // 300; a child wider than the rectangle gets a negative offset and spills over
                // both sides equally.
                int childLeft = l + (layoutWidth - childWidth) / 2;
                int childTop = t + (layoutHeight - childHeight) / 2;
                child.layout(childLeft, childTop, childWidth + childLeft, childHeight + childTop);
            }
        }
    }


}
