/*
 * Maps the user's system notifications as a top-level data array; notice_type decides whether an
 * entry opens its content, opens a course by its ids, or shows a feedback reply with images and
 * text.
 */
package com.zalvavia.mm.bean;

import java.util.List;

/**
 * 系统通知（/apiC2/user/getUserSms）
 * data : [{"notice_type":1,"detail_view_mode":1,"content":"","title":"","summary":"","thumbnail":"","publish_at":"",
 * "course_id":0,"column_id":0,"column_plan_id":0,"column_course_plan_id":0,"playStatus":0,"img":[],"time":"","feedback":""}]
 */
public class SystemNotificationBean {

    private int code;
    private String message;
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
        /**
         * 1 打开 content（链接或 HTML），3 打开课程，4 反馈回复
         */
        private int notice_type;
        private int detail_view_mode;
        private String content;
        private String title;
        private String summary;
        private String thumbnail;
        private String publish_at;
        /**
         * The course, column, plan and course plan ids serve notice_type 3; as ints they read 0
         * when absent.
         */
        private int course_id;
        private int column_id;
        private int column_plan_id;
        private int column_course_plan_id;
        /**
         * Camel case, unlike the other keys, because it matches the sample's playStatus key.
         */
        private int playStatus;
        /**
         * 反馈回复（notice_type 4）的图片，不能为 null
         */
        private List<String> img;
        private String time;
        private String feedback;

        public int getNotice_type() {
            return notice_type;
        }

        public int getDetail_view_mode() {
            return detail_view_mode;
        }

        public String getContent() {
            return content;
        }

        public String getTitle() {
            return title;
        }

        public String getSummary() {
            return summary;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public String getPublish_at() {
            return publish_at;
        }

        public int getCourse_id() {
            return course_id;
        }

        public int getColumn_id() {
            return column_id;
        }

        public int getColumn_plan_id() {
            return column_plan_id;
        }

        public int getColumn_course_plan_id() {
            return column_course_plan_id;
        }

        public int getPlayStatus() {
            return playStatus;
        }

        /**
         * Returns the stored list itself, so changes made through it show up in this entry.
         */
        public List<String> getImg() {
            return img;
        }

        public String getTime() {
            return time;
        }

        public String getFeedback() {
            return feedback;
        }
    }
}
