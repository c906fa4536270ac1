/*
 * Holds a PublicBean common, one live session id, a list of relation ids and a single status value
 * shared by the whole list, all supplied together by the constructor and replaceable through
 * setters.
 */
package com.zalvavia.mm.bean;

import java.util.List;

public class GoodsStatusBean {
    private PublicBean common;
    private int live_session_id;
    /**
     * The constructor stores the caller's list reference rather than a copy, so later changes to
     * that list show up through getRelation_ids.
     */
    private List<Integer> relation_ids;
    private int status;

    /**
     * 更新直播商品上下架状态接口
     */
    public GoodsStatusBean(PublicBean common, int live_session_id, List<Integer> relation_ids, int status) {
        this.common = common;
        this.live_session_id = live_session_id;
        this.relation_ids = relation_ids;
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

    public List<Integer> getRelation_ids() {
        return relation_ids;
    }

    public void setRelation_ids(List<Integer> relation_ids) {
        this.relation_ids = relation_ids;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
