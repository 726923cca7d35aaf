/*
 * Read-only won game; the lists are returned as stored, so doll selections that GameAdapter writes
 * through getDollList stay in this Game.
 */
package com.belvorix.im.entity;

import java.util.List;

/**
 * A won game not yet claimed, as winning/receive sends it.
 */
public class Game {
    private long id;
    private String name;
    private String url;
    private long create_time;
    /**
     * May be null, in which case GameAdapter shows no doll labels.
     */
    private List<Doll> dollList;
    private List<ActivityGame> activityList;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public long getCreate_time() {
        return create_time;
    }

    public List<Doll> getDollList() {
        return dollList;
    }

    public List<ActivityGame> getActivityList() {
        return activityList;
    }
}
