package com.belvorix.im.entity;

import java.io.Serializable;

/**
 * An activity (event) a room or a won game takes part in. Serializable so that it travels inside
 * a Room parcel.
 */
public class ActivityGame implements Serializable {
    private String activity_id;
    private String icon;
    private String banner_icon;
    private long start_time;
    private long end_time;
    private int state;

    public String getActivity_id() {
        return activity_id;
    }

    public String getIcon() {
        return icon;
    }

    public String getBanner_icon() {
        return banner_icon;
    }

    public long getStart_time() {
        return start_time;
    }

    public long getEnd_time() {
        return end_time;
    }

    public int getState() {
        return state;
    }
}
