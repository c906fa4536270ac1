/*
 * Write-only request body for creating a live-room order. The caller fills each field through
 * setters, attaches a list of Itemlist lines and the shared PublicBean common block, then
 * serializes the whole object. There are no getters, so the values can only be read back through
 * serialization. Fields left unset go out as their defaults: 0 for numbers, and null for strings,
 * the item list and common.
 */
package com.zalvavia.mm.bean;

import java.util.List;

/**
 * 直播间创建订单，整个对象即请求体，字段全部由 setter 填写。
 */
public class CreatOrderBean {

    private int user_id;
    private int live_id;
    private int anchor_id;
    private int live_session_id;
    private int order_source;
    private int pay_type;
    private String receiver_name;
    private String receiver_phone;
    private String province_name;
    private String city_name;
    private String district_name;
    private String detail_address;
    /**
     * These order-level amounts are not derived from item_list. Each one holds exactly what the
     * caller set, so keeping them in line with the per-line prices is up to the caller.
     */
    private double discount_amount;
    private double coupon_amount;
    private double freight_amount;
    private double system_amount;
    private double points_amount;
    private String user_remark;
    /**
     * Stays null until setItem_list runs. The list is stored by reference, so later changes the
     * caller makes to it show up in the serialized body.
     */
    private List<Itemlist> item_list;
    /**
     * The same common parameter type that the internal lessons request carries. It is null unless
     * setCommon is called.
     */
    private PublicBean common;

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    public void setLive_id(int live_id) {
        this.live_id = live_id;
    }

    public void setAnchor_id(int anchor_id) {
        this.anchor_id = anchor_id;
    }

    public void setLive_session_id(int live_session_id) {
        this.live_session_id = live_session_id;
    }

    public void setOrder_source(int order_source) {
        this.order_source = order_source;
    }

    public void setPay_type(int pay_type) {
        this.pay_type = pay_type;
    }

    public void setReceiver_name(String receiver_name) {
        this.receiver_name = receiver_name;
    }

    public void setReceiver_phone(String receiver_phone) {
        this.receiver_phone = receiver_phone;
    }

    public void setProvince_name(String province_name) {
        this.province_name = province_name;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public void setDistrict_name(String district_name) {
        this.district_name = district_name;
    }

    public void setDetail_address(String detail_address) {
        this.detail_address = detail_address;
    }

    public void setDiscount_amount(double discount_amount) {
        this.discount_amount = discount_amount;
    }

    public void setCoupon_amount(double coupon_amount) {
        this.coupon_amount = coupon_amount;
    }

    public void setFreight_amount(double freight_amount) {
        this.freight_amount = freight_amount;
    }

    public void setSystem_amount(double system_amount) {
        this.system_amount = system_amount;
    }

    public void setPoints_amount(double points_amount) {
        this.points_amount = points_amount;
    }

    public void setUser_remark(String user_remark) {
        this.user_remark = user_remark;
    }

    public void setItem_list(List<Itemlist> item_list) {
        this.item_list = item_list;
    }

    public void setCommon(PublicBean common) {
        this.common = common;
    }

    /**
     * One order line, also write-only. Its price fields mirror the order-level amounts one level
     * down.
     */
    public static class Itemlist {

        private int goods_id;
        private int sku_id;
        private String goods_name;
        private String goods_img;
        private String spec_name;
        /**
         * The quantity for this line. The per-line prices below are set independently and are
         * never multiplied by it here.
         */
        private int goods_num;
        private double discount_price;
        private double coupon_price;
        private double freight_price;
        private double system_price;
        private double points_price;

        public void setGoods_id(int goods_id) {
            this.goods_id = goods_id;
        }

        public void setSku_id(int sku_id) {
            this.sku_id = sku_id;
        }

        public void setGoods_name(String goods_name) {
            this.goods_name = goods_name;
        }

        public void setGoods_img(String goods_img) {
            this.goods_img = goods_img;
        }

        public void setSpec_name(String spec_name) {
            this.spec_name = spec_name;
        }

        public void setGoods_num(int goods_num) {
            this.goods_num = goods_num;
        }

        public void setDiscount_price(double discount_price) {
            this.discount_price = discount_price;
        }

        public void setCoupon_price(double coupon_price) {
            this.coupon_price = coupon_price;
        }

        public void setFreight_price(double freight_price) {
            this.freight_price = freight_price;
        }

        public void setSystem_price(double system_price) {
            this.system_price = system_price;
        }

        public void setPoints_price(double points_price) {
            this.points_price = points_price;
        }
    }
}
