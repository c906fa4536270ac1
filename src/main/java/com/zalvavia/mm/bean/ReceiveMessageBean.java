/*
 * Holds one answering switch frame from the course WebSocket; only data is mapped, and the outer
 * type key is ignored when decoding.
 */
package com.zalvavia.mm.bean;

/**
 * 课程 WebSocket 的答题开关消息（type 为 act 的帧）
 * {"type":"act","data":{"allow_answering":true}}
 */
public class ReceiveMessageBean {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * 可能为 null
         */
        private Boolean allow_answering;

        public Boolean getAllow_answering() {
            return allow_answering;
        }
    }
}
