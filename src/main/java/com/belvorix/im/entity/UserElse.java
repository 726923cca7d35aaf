package com.belvorix.im.entity;

/**
 * An entry of the cached user list: times is 1 once the room's ad panel has slid by itself for
 * that user.
 */
public class UserElse {
    private int id;
    private int times;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTimes() {
        return times;
    }

    public void setTimes(int times) {
        this.times = times;
    }
}
