package com.belvorix.im.entity;

/**
 * The logged-in user, as user/login sends it.
 */
public class User {
    private int id;
    private String uid;
    private String nickname;
    private String headimgurl;

    public int getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }
}
