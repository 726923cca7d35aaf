/*
 * Holds one claw machine room and passes it between screens as a Parcel, including its list of
 * Serializable activities. discount, is_game, nickname and headimgurl have setters and can change
 * after loading. The other fields keep the values that parsing or the Parcel gave them.
 */
package com.belvorix.im.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A claw machine room, as device/getDeviceList and device/getDeviceDetail send it.
 */
public class Room implements Parcelable {
    private int id;
    private String name;
    private String url;
    private String group_id;
    private int type;
    private int golds;
    private int discount;
    private int is_game;
    private int state;
    private String nickname;
    private String headimgurl;
    /**
     * myGolds is a String while myBalance is an int, and each is parcelled in its own type.
     */
    private String myGolds;
    private int myBalance;
    private List<ActivityGame> activityList;

    /**
     * Leaves numbers at 0 and the strings and the activity list null.
     */
    public Room() {
    }

    /**
     * Field order must match writeToParcel one for one, or every later field reads shifted data.
     */
    protected Room(Parcel in) {
        id = in.readInt();
        name = in.readString();
        url = in.readString();
        group_id = in.readString();
        type = in.readInt();
        golds = in.readInt();
        discount = in.readInt();
        is_game = in.readInt();
        state = in.readInt();
        nickname = in.readString();
        headimgurl = in.readString();
        myGolds = in.readString();
        myBalance = in.readInt();
        // The class loader lets each element come back as ActivityGame; a list written as null
        // comes back as null.
        activityList = in.readArrayList(ActivityGame.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(group_id);
        dest.writeInt(type);
        dest.writeInt(golds);
        dest.writeInt(discount);
        dest.writeInt(is_game);
        dest.writeInt(state);
        dest.writeString(nickname);
        dest.writeString(headimgurl);
        dest.writeString(myGolds);
        dest.writeInt(myBalance);
        // writeList stores each element through writeValue, which serializes ActivityGame because
        // it is Serializable; a null list is written as a length of -1.
        dest.writeList(activityList);
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    /**
     * Required by Parcelable to rebuild rooms from a Parcel and to size Room arrays.
     */
    public static final Creator<Room> CREATOR = new Creator<Room>() {
        @Override
        public Room createFromParcel(Parcel in) {
            return new Room(in);
        }

        @Override
        public Room[] newArray(int size) {
            return new Room[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getGroup_id() {
        return group_id;
    }

    public int getType() {
        return type;
    }

    public int getGolds() {
        return golds;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public int getIs_game() {
        return is_game;
    }

    public void setIs_game(int is_game) {
        this.is_game = is_game;
    }

    public int getState() {
        return state;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public String getMyGolds() {
        return myGolds;
    }

    public int getMyBalance() {
        return myBalance;
    }

    public List<ActivityGame> getActivityList() {
        return activityList;
    }
}
