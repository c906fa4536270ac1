/*
 * Read-only holder for the user-info response: a top-level code and message wrap a nested Data
 * object whose fields carry the same names as the keys in the sample JSON above. There are only
 * getters, so the object is filled from outside and callers just read it.
 */
package com.zalvavia.mm.bean;

/**
 * 用户信息（/apiC2/user/getInfo）
 * data : {"id":1,"name":"","headimgurl":"","phone":"","nickname":"","openid":"","password":"1","identification":0,
 * "unionid":"","is_department":0,"identity_service":0,"mobile":""}
 */
public class UserInfoMessageBean {

    /**
     * Status code of the response; check it before trusting anything in data.
     */
    private int code;
    private String message;
    /**
     * Stays null when nothing fills it, so null-check getData() as well as reading getCode()
     * before using the profile.
     */
    private Data data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private int id;
        private String name;
        private String headimgurl;
        private String phone;
        private String nickname;
        private String openid;
        /**
         * 是否设置过密码："0" 未设置，"1" 已设置
         */
        private String password;
        private int identification;
        private String unionid;
        private int is_department;
        private int identity_service;
        private String mobile;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getHeadimgurl() {
            return headimgurl;
        }

        public String getPhone() {
            return phone;
        }

        public String getNickname() {
            return nickname;
        }

        public String getOpenid() {
            return openid;
        }

        /**
         * Returns the set-or-not flag as text ("0" or "1"), not a password, so compare it with
         * equals("1") rather than only testing for null or empty.
         */
        public String getPassword() {
            return password;
        }

        public int getIdentification() {
            return identification;
        }

        public String getUnionid() {
            return unionid;
        }

        public int getIs_department() {
            return is_department;
        }

        public int getIdentity_service() {
            return identity_service;
        }

        public String getMobile() {
            return mobile;
        }
    }
}
