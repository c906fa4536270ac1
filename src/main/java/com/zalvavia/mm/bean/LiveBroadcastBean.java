/*
 * Holds six strings for one live stream setup: separate push and play domains, an app name, a
 * stream name, and separate push and play keys. All six are supplied together by the constructor,
 * and each can later be replaced through its own setter.
 */
package com.zalvavia.mm.bean;

public class LiveBroadcastBean {

    private String push_domain;
    private String play_domain;
    private String app_name;
    private String stream_name;
    private String push_key;
    private String play_key;

    /**
     * All six parameters are Strings, so argument order matters: swapping the push and play values
     * compiles without error but stores them in the wrong fields.
     */
    public LiveBroadcastBean(String push_domain, String play_domain, String app_name, String stream_name, String push_key, String play_key) {
        this.push_domain = push_domain;
        this.play_domain = play_domain;
        this.app_name = app_name;
        this.stream_name = stream_name;
        this.push_key = push_key;
        this.play_key = play_key;
    }

    public String getPush_domain() {
        return push_domain;
    }

    public void setPush_domain(String push_domain) {
        this.push_domain = push_domain;
    }

    public String getPlay_domain() {
        return play_domain;
    }

    public void setPlay_domain(String play_domain) {
        this.play_domain = play_domain;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getStream_name() {
        return stream_name;
    }

    public void setStream_name(String stream_name) {
        this.stream_name = stream_name;
    }

    public String getPush_key() {
        return push_key;
    }

    public void setPush_key(String push_key) {
        this.push_key = push_key;
    }

    public String getPlay_key() {
        return play_key;
    }

    public void setPlay_key(String play_key) {
        this.play_key = play_key;
    }
}
