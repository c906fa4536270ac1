/*
 * Names one live session by an int id together with a PublicBean common; both are set by the
 * constructor.
 */
package com.zalvavia.mm.bean;

public class LiveDetailBean {
    private PublicBean common;
    /**
     * A primitive int, so the id can never be null.
     */
    private int live_session_id;

    public LiveDetailBean(PublicBean common, int live_session_id) {
        this.common = common;
        this.live_session_id = live_session_id;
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
}
