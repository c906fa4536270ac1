/*
 * Flat holder pairing a shared PublicBean with a live_session_id, both set by the only
 * constructor. There is no Data wrapper, and live_session_id is a primitive int, so it is never
 * null.
 */
package com.zalvavia.mm.bean;

public class StatsSnapshotBean {

    private PublicBean common;
    private int live_session_id;

    public StatsSnapshotBean(PublicBean common, int live_session_id) {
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
