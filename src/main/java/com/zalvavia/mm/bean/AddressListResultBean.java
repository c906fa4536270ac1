/*
 * Response with a status code, a message and a list of saved addresses. The fields are read only
 * through getters and are named after the JSON keys, so they must keep their names.
 */
package com.zalvavia.mm.bean;

import java.util.List;

/**
 * 用户收货地址列表
 */
public class AddressListResultBean {

    private int code;
    private String message;
    /**
     * Stays null unless the response fills it, so check it before iterating.
     */
    private List<Data> data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<Data> getData() {
        return data;
    }

    public static class Data {

        private int id;
        private String receiver_name;
        private String receiver_phone;
        private String province_name;
        private String city_name;
        private String district_name;
        private String district_code;
        private String detail_address;
        /**
         * An int flag, the same form AddressEditBean sends when saving an address.
         */
        private int is_default;

        public int getId() {
            return id;
        }

        public String getReceiver_name() {
            return receiver_name;
        }

        public String getReceiver_phone() {
            return receiver_phone;
        }

        public String getProvince_name() {
            return province_name;
        }

        public String getCity_name() {
            return city_name;
        }

        public String getDistrict_name() {
            return district_name;
        }

        public String getDistrict_code() {
            return district_code;
        }

        public String getDetail_address() {
            return detail_address;
        }

        public int getIs_default() {
            return is_default;
        }
    }
}
