/*
 * Flat value holder combining a shared PublicBean with a live_session_id and a status code. All
 * three are set together by the only constructor and can be changed through the setters. Unlike
 * the Data-wrapping beans, it has no nested payload and no dev field.
 */
package com.zalvavia.mm.bean;

public class SessionStatusBean {

    private PublicBean common;
    private int live_session_id;
    /**
     * status is a plain int with no range check, so any value passed is stored.
     */
    private int status;

    public SessionStatusBean(PublicBean common, int live_session_id, int status) {
        this.common = common;
        this.live_session_id = live_session_id;
        this.status = status;

    }

    public PublicBean getCommon() {
        return common;
    }

    public void setCommon(PublicBean common) {
        this.common = common;
    }

    public int getLive_session_id() {
        return live_session_id;
    }

    public void setLive_session_id(int live_session_id) {
        this.live_session_id = live_session_id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
