package com.belvorix.im.entity;

/**
 * A room's game state, as the room's IM group messages carry it. discount stays -1 when a
 * message carries none.
 */
public class GamingDetail {
    private int id;
    private String nickname;
    private String headimgurl;
    private boolean gaming;
    private int discount = -1;
    private String newGolds;

    public int getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public boolean getGaming() {
        return gaming;
    }

    public int getDiscount() {
        return discount;
    }

    public String getNewGolds() {
        return newGolds;
    }
}
