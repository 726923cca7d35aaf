/*
 * Checks where TelteriaVideoViewLayout places its children inside the percentage rectangle set by
 * setPosition(), after a real measure and layout pass.
 */
package com.telteria.video.base;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelteriaVideoViewLayoutTest {

    /**
     * Children are capped to the percentage rectangle and centred in it, wherever the layout sits
     * in its parent.
     */
    @Test
    public void placesChildrenCentredInThePercentRectangle() {
        TelteriaVideoViewLayout layout = new TelteriaVideoViewLayout(RuntimeEnvironment.getApplication());
        View small = child(100, 50);
        View big = child(800, 600);
        layout.addView(small);
        layout.addView(big);
        // With the layout at 1000 by 800, the rectangle starts at 25% of 1000 = 250 and 50% of 800
        // = 400 and is 500 by 400, so it spans x 250..750 and y 400..800.
        layout.setPosition(25, 50, 50, 50);
        layout.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 1000, 800);

        // small keeps 100 by 50 and is centred: left 250 + (500 - 100) / 2 = 450, top 400 + (400 -
        // 50) / 2 = 575, right 450 + 100 = 550.
        assertEquals(450, small.getLeft());
        assertEquals(575, small.getTop());
        assertEquals(550, small.getRight());
        // big wants 800 by 600 but is capped to 500 by 400, so it fills the rectangle exactly.
        assertEquals(250, big.getLeft());
        assertEquals(400, big.getTop());
        assertEquals(750, big.getRight());
        assertEquals(800, big.getBottom());

        // Child coordinates are relative to the layout, so moving the layout within its parent
        // leaves them unchanged.
        layout.layout(100, 50, 1100, 850);
        assertEquals(450, small.getLeft());
        assertEquals(575, small.getTop());
    }

    /**
     * A view that wants the given size, within what its parent allows.
     */
    private static View child(final int width, final int height) {
        return new View(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // Taking the smaller of the wanted size and the spec size is what lets the spec
                // from the layout cap big.
                setMeasuredDimension(Math.min(width, MeasureSpec.getSize(widthSpec)),
                        Math.min(height, MeasureSpec.getSize(heightSpec)));
            }
        };
    }
}
