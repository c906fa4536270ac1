/*
 * Holds one forwarded service message frame from the course WebSocket. Only the data object is
 * mapped, so the outer type key has no field and is ignored when decoding into this class. Data
 * covers text or image content, the sending side and the time, and for course cards a title,
 * lecturer, thumbnail and start time.
 */
package com.zalvavia.mm.bean;

/**
 * 课程 WebSocket 转发的客服消息（type 为 forwardService 的帧）
 * {"type":"forwardService","data":{"service_id":1,"user_id":1,"type":1,"content":"","source":1,"created_at":1718000000,
 * "title":"","lecturer_name":"","thumbnail":"","start_datetime":""}}
 */
public class MessageSocketBean {

    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * 数值都是包装类型，调用方先判空再用
     */
    public static class Data {
        private Integer service_id;
        private Integer user_id;
        /**
         * 1文本 2图片 5引用回复 7课程卡片
         */
        private Integer type;
        /**
         * The only field with a setter, so content can be replaced after decoding while every
         * other field stays as received.
         */
        private String content;
        /**
         * 1客服 0用户
         */
        private Integer source;
        /**
         * 秒级时间戳
         */
        private Integer created_at;
        private String title;
        private String lecturer_name;
        private String thumbnail;
        private String start_datetime;

        public Integer getService_id() {
            return service_id;
        }

        public Integer getUser_id() {
            return user_id;
        }

        public Integer getType() {
            return type;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public Integer getSource() {
            return source;
        }

        /**
         * Seconds, so multiply by 1000L before building a millisecond time; the sample 1718000000
         * becomes 1718000000000.
         */
        public Integer getCreated_at() {
            return created_at;
        }

        public String getTitle() {
            return title;
        }

        public String getLecturer_name() {
            return lecturer_name;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getStart_datetime() {
            return start_datetime;
        }
    }
}
