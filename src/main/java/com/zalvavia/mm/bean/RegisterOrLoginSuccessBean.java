/*
 * Holds the login or registration response: Data gives the user id and a nested Token with access
 * and refresh tokens and their lifetime.
 */
package com.zalvavia.mm.bean;

/**
 * 验证码登录/注册、密码登录的返回
 * data : {"id":1,"token":{"access_token":"","refresh_token":"","expires_in":7200}}
 */
public class RegisterOrLoginSuccessBean {

    private int code;
    private String message;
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
        /**
         * Null when the response has no token object, so check it before reading either token.
         */
        private Token token;

        public int getId() {
            return id;
        }

        public Token getToken() {
            return token;
        }

        public static class Token {
            private String access_token;
            private String refresh_token;
            /**
             * 有效期，单位秒
             */
            private int expires_in;

            public String getAccess_token() {
                return access_token;
            }

            public String getRefresh_token() {
                return refresh_token;
            }

            /**
             * Seconds, so with the sample 7200 the expiry is now plus 7200 * 1000L milliseconds,
             * two hours ahead.
             */
            public int getExpires_in() {
                return expires_in;
            }
        }
    }
}
