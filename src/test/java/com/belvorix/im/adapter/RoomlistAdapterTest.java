/*
 * Binds RoomlistAdapter on three rooms inside a bare Activity. It checks the pairing of rooms into
 * rows, the pull-to-bottom callback, status text, price labels and slot taps, including when a row
 * view is rebound.
 */
package com.belvorix.im.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.belvorix.R;
import com.belvorix.im.entity.Room;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomlistAdapterTest {
    private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Room 7 is discounted, room 8 is in play but has state 0, and room 9 is a try-card room (type
     * 1) costing 2.
     */
    private final ArrayList<Room> rooms = new Gson().fromJson("["
            + "{id:7,name:A,group_id:g7,type:0,golds:10,discount:1,is_game:0,state:1},"
            + "{id:8,name:B,group_id:g8,type:0,golds:10,discount:0,is_game:1,state:0},"
            + "{id:9,name:C,group_id:g9,type:1,golds:2,discount:0,is_game:0,state:1}]",
            new TypeToken<ArrayList<Room>>() {
            }.getType());
    private final RoomlistAdapter adapter = new RoomlistAdapter(screen, rooms);
    /**
     * Counts pull-to-bottom callbacks; binding the last row fires one.
     */
    private int pulls;

    /** Three rooms make two rows; the last row, bound on a recycled view, has its right slot hidden. */
    @Test
    public void oddCountPairsRoomsInRowsOfTwo() {
        adapter.setOnPullToBottomListener(() -> pulls++);
        assertEquals(2, adapter.getCount());
        // Row 0 is not the last row, so pulls stays 0.
        View row = adapter.getView(0, null, null);
        assertEquals(0, pulls);
        // The last row reuses the view it is given. Three rooms leave it with room 9 in the left
        // slot and the right slot INVISIBLE.
        assertEquals(row, adapter.getView(1, row, null));
        assertEquals(1, pulls);
        assertEquals("C", text(row, R.id.tv_name_1));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.ll_2).getVisibility());

        row.findViewById(R.id.ll_1).performClick();
        // The left slot's tap starts a screen with the room id as a string.
        assertEquals("9", shadowOf(screen).getNextStartedActivity().getStringExtra("id"));
    }

    /** Maintenance wins over in play; the try-card price hides the gold icon and badge a gold room showed. */
    @Test
    public void statusAndPriceRules() {
        View row = adapter.getView(0, null, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.im_hui1).getVisibility());
        // Room 8 has is_game 1 but state 0, and shows the maintenance status.
        assertEquals("维护中", text(row, R.id.tv_zt_2));

        // Rebinding to room 9 clears the gold icon and the discount badge that room 7 had set.
        adapter.getView(1, row, null);
        assertEquals("2试玩卡", text(row, R.id.tv_price1));
        assertEquals(View.GONE, row.findViewById(R.id.iv_gold1).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.im_hui1).getVisibility());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
