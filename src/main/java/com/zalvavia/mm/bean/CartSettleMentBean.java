/*
 * Pairs a primitive int goods_id with a PublicBean, and the only constructor requires both.
 * Because goods_id is an int it can never be null, so a caller must always pass some number, such
 * as 0.
 */
package com.zalvavia.mm.bean;

public class CartSettleMentBean {

    private int goods_id;
    private PublicBean common;

    public CartSettleMentBean(int goods_id, PublicBean common) {
        this.goods_id = goods_id;
        this.common = common;
    }

    public int getGoods_id() {
        return goods_id;
    }

    public void setGoods_id(int goods_id) {
        this.goods_id = goods_id;
    }

    public PublicBean getCommon() {
        return common;
    }

    public void setCommon(PublicBean common) {
        this.common = common;
    }

}
