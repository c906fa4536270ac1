/*
 * Request body for saving an address. It carries the common block, the owner's user id, the
 * receiver and region fields, a default flag and the address id. Field names are the JSON keys, so
 * renaming a field changes the request.
 */
package com.zalvavia.mm.bean;

/**
 * 添加、编辑收货地址，整个对象即请求体。id 为空字符串时表示新增。
 */
public class AddressEditBean {

    private PublicBean common;
    private int user_id;
    private String receiver_name;
    private String receiver_phone;
    private String province_name;
    private String city_name;
    private String district_code;
    private String district_name;
    private String detail_address;
    /**
     * is_default is sent as an int flag, not a boolean.
     */
    private int is_default;
    /**
     * A String here, while the address list returns id as an int.
     */
    private String id;

    public AddressEditBean(PublicBean common, int user_id, String receiver_name, String receiver_phone, String province_name, String city_name, String district_code, String district_name, String detail_address, int is_default, String id) {
        this.common = common;
        this.user_id = user_id;
        this.receiver_name = receiver_name;
        this.receiver_phone = receiver_phone;
        this.province_name = province_name;
        this.city_name = city_name;
        this.district_code = district_code;
        this.district_name = district_name;
        this.detail_address = detail_address;
        this.is_default = is_default;
        this.id = id;
    }
}
