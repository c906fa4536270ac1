/*
 * Holds a result made of an Integer code, a message, a time string and a nested Data. There is no
 * constructor beyond the implicit one, so the object is filled only through its setters. Data
 * groups eleven settings, ten of them strings and one a primitive int. Nothing validates or
 * converts these values.
 */
package com.zalvavia.mm.bean;

public class UserAgreementResultBean {

    /**
     * code is boxed, so a result never given a code returns null from getCode. Comparing it with
     * == against an int would unbox it and throw a NullPointerException.
     */
    private Integer code;
    private String message;
    private Data data;
    /**
     * time is kept as text and no date parsing happens here, so its format is whatever the setter
     * received.
     */
    private String time;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Data has only the implicit no-argument constructor, so each value arrives through its
     * setter.
     */
    public static class Data {

        private String deal;
        private String userPrivacy;
        private String qw_customer;
        private String about_us;
        /**
         * Held as an ordinary String with a public getter, like the other fields; this class only
         * stores it.
         */
        private String decrypt_key;
        private String ip;
        private String app_id;
        private String share_backup_domain;
        /**
         * watch_record_time is the only primitive in Data, so it reads 0 when never set, while
         * every other field reads null.
         */
        private int watch_record_time;
        private String chat_ip;
        private String watch_service_domain;

        public String getDeal() {
            return deal;
        }

        public void setDeal(String deal) {
            this.deal = deal;
        }

        public String getUserPrivacy() {
            return userPrivacy;
        }

        public void setUserPrivacy(String userPrivacy) {
            this.userPrivacy = userPrivacy;
        }

        public String getQw_customer() {
            return qw_customer;
        }

        public void setQw_customer(String qw_customer) {
            this.qw_customer = qw_customer;
        }

        public String getAbout_us() {
            return about_us;
        }

        public void setAbout_us(String about_us) {
            this.about_us = about_us;
        }

        public String getDecrypt_key() {
            return decrypt_key;
        }

        public void setDecrypt_key(String decrypt_key) {
            this.decrypt_key = decrypt_key;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public String getApp_id() {
            return app_id;
        }

        public void setApp_id(String app_id) {
            this.app_id = app_id;
        }

        public String getShare_backup_domain() {
            return share_backup_domain;
        }

        public void setShare_backup_domain(String share_backup_domain) {
            this.share_backup_domain = share_backup_domain;
        }

        public int getWatch_record_time() {
            return watch_record_time;
        }

        public void setWatch_record_time(int watch_record_time) {
            this.watch_record_time = watch_record_time;
        }

        public String getChat_ip() {
            return chat_ip;
        }

        public void setChat_ip(String chat_ip) {
            this.chat_ip = chat_ip;
        }

        public String getWatch_service_domain() {
            return watch_service_domain;
        }

        public void setWatch_service_domain(String watch_service_domain) {
            this.watch_service_domain = watch_service_domain;
        }
    }
}
