package com.belvorix.im.entity;

/**
 * One doll of a won game. selected is 1 for the doll chosen to be shipped.
 */
public class Doll {
    private long doll_id;
    private String name;
    private String url;
    private int selected;

    public long getDoll_id() {
        return doll_id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }
}
