/*
 * Response carrying a code, a message, and data with a ws_url and a token.
 */
package com.zalvavia.mm.bean;

/**
 * 群聊 socket 地址和 token
 */
public class ChatRoomConnectInfoSuccessBean {

    private int code;
    private String message;
    /**
     * Null when the response lacks it, so check it before reading the address and token.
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

        private String ws_url;
        private String token;

        public String getWs_url() {
            return ws_url;
        }

        public String getToken() {
            return token;
        }
    }
}
