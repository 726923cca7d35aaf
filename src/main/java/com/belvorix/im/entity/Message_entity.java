/*
 * Read-only system message; MessageAdapter uses id as the row id and passes create_time to
 * StringUtils.getFormatChatTime.
 */
package com.belvorix.im.entity;

/**
 * A system message of message/getSystemMessageList.
 */
public class Message_entity {
    private long id;
    private String title;
    private String content;
    private long create_time;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getCreate_time() {
        return create_time;
    }
}
