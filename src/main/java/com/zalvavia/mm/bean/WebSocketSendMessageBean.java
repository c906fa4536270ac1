/*
 * Payload for the first report over the course socket: a write-only set of fields that the caller
 * fills with setters before it is serialised and sent; nothing is read back here.
 */
package com.zalvavia.mm.bean;

/**
 * 课程 socket 首次上报
 * {"type":"play","user_id":0,"course_type":1,"play_type":2,"course_id":0}
 */
public class WebSocketSendMessageBean {

    private String type;
    private int user_id;
    /**
     * 1 栏目课，2 系列课
     */
    private int course_type;
    private int play_type;
    private int course_id;

    public void setType(String type) {
        this.type = type;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setCourse_type(int course_type) {
        this.course_type = course_type;
    }

    public void setPlay_type(int play_type) {
        this.play_type = play_type;
    }

    public void setCourse_id(int course_id) {
        this.course_id = course_id;
    }
}
