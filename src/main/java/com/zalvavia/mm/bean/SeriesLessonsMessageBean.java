/*
 * Maps the full detail of one series course: its column, description, media link, playback
 * progress, payment, like, collect and answer state, quiz options and rating.
 */
package com.zalvavia.mm.bean;

/**
 * 系列课课程详情（/apiC2/series/seriesCourseInfo）
 * data : {"id":1,"series_column_id":1,"course":{"id":1},"title":"","desc":"","link_url":"","course_number":1,"visit":"",
 * "progress_times":0,"complete_playback_at":0,"is_payment":1,"is_like":0,"is_collect":0,"is_answe":1,"type":1,
 * "option_a":"","option_b":"","option_c":"","option_d":"","service_rating":45}
 */
public class SeriesLessonsMessageBean {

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
        private int series_column_id;
        /**
         * Only the nested id of course is mapped.
         */
        private Course course;
        private String title;
        /**
         * HTML 简介
         */
        private String desc;
        private String link_url;
        private int course_number;
        private String visit;
        /**
         * 秒
         */
        private int progress_times;
        /**
         * 0 表示未看完
         */
        private int complete_playback_at;
        /**
         * 0 付费未购买
         */
        private int is_payment;
        /**
         * 1 已点赞 / 已收藏
         */
        private int is_like;
        private int is_collect;
        /**
         * 0 表示答题机会已用完
         */
        private int is_answe;
        private int type;
        /**
         * Four fixed answer options; any option that is absent stays null.
         */
        private String option_a;
        private String option_b;
        private String option_c;
        private String option_d;
        /**
         * Same field and the same sample value, 45, as service_rating in SeriesColumnInfoBean.
         */
        private float service_rating;

        public int getId() {
            return id;
        }

        public int getSeries_column_id() {
            return series_column_id;
        }

        public Course getCourse() {
            return course;
        }

        public String getTitle() {
            return title;
        }

        public String getDesc() {
            return desc;
        }

        public String getLink_url() {
            return link_url;
        }

        public int getCourse_number() {
            return course_number;
        }

        public String getVisit() {
            return visit;
        }

        public int getProgress_times() {
            return progress_times;
        }

        public int getComplete_playback_at() {
            return complete_playback_at;
        }

        public int getIs_payment() {
            return is_payment;
        }

        public int getIs_like() {
            return is_like;
        }

        /**
         * Only is_like and is_collect have setters, so after a like or collect call the local
         * state can change without refetching.
         */
        public void setIs_like(int is_like) {
            this.is_like = is_like;
        }

        public int getIs_collect() {
            return is_collect;
        }

        public void setIs_collect(int is_collect) {
            this.is_collect = is_collect;
        }

        public int getIs_answe() {
            return is_answe;
        }

        public int getType() {
            return type;
        }

        public String getOption_a() {
            return option_a;
        }

        public String getOption_b() {
            return option_b;
        }

        public String getOption_c() {
            return option_c;
        }

        public String getOption_d() {
            return option_d;
        }

        public float getService_rating() {
            return service_rating;
        }

        public static class Course {
            private int id;

            public int getId() {
                return id;
            }
        }
    }
}
