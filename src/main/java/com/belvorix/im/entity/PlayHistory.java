/*
 * Carries one played game between components as a Parcel; appeal is the only field that can change
 * after creation.
 */
package com.belvorix.im.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One played game of the user: its result, appeal state and claim state.
 */
public class PlayHistory implements Parcelable {
    private long id;
    private String name;
    private String url;
    private String video_url;
    private long create_time;
    private int winning;
    private int appeal;
    private int state;
    private int pay_state;
    private String activity_id;

    /**
     * Leaves every number at 0 and every string null.
     */
    public PlayHistory() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a field added or moved on
     * one side only shifts every later value.
     */
    protected PlayHistory(Parcel in) {
        id = in.readLong();
        name = in.readString();
        url = in.readString();
        video_url = in.readString();
        create_time = in.readLong();
        winning = in.readInt();
        appeal = in.readInt();
        state = in.readInt();
        pay_state = in.readInt();
        activity_id = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(video_url);
        dest.writeLong(create_time);
        dest.writeInt(winning);
        dest.writeInt(appeal);
        dest.writeInt(state);
        dest.writeInt(pay_state);
        dest.writeString(activity_id);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances from a Parcel and to size
     * arrays of them.
     */
    public static final Creator<PlayHistory> CREATOR = new Creator<PlayHistory>() {
        @Override
        public PlayHistory createFromParcel(Parcel in) {
            return new PlayHistory(in);
        }

        @Override
        public PlayHistory[] newArray(int size) {
            return new PlayHistory[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getVideo_url() {
        return video_url;
    }

    public long getCreate_time() {
        return create_time;
    }

    public int getWinning() {
        return winning;
    }

    public int getAppeal() {
        return appeal;
    }

    /**
     * The only setter, so appeal can be updated in place after the record is loaded.
     */
    public void setAppeal(int appeal) {
        this.appeal = appeal;
    }

    public int getState() {
        return state;
    }

    public int getPay_state() {
        return pay_state;
    }

    public String getActivity_id() {
        return activity_id;
    }
}
