/*
 * Maps the column detail response from data alone, with no code or message: the lecturer, the last
 * course studied, the rating, the course count and the prices.
 */
package com.zalvavia.mm.bean;

/**
 * 公开课栏目详情（/apiC2/series/seriesColumnInfo）
 * data : {"id":1,"lecturer_name":"","user_series_arr":{"course_id":1},"service_rating":45,"series_column_count":10,"price":"","guide_price":""}
 */
public class SeriesColumnInfoBean {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private int id;
        private String lecturer_name;
        /**
         * 用户上次学到的课程；为 null 时不打开任何课程
         */
        private UserSeriesArr user_series_arr;
        /**
         * 评分的十倍，45 即 4.5 分
         */
        private float service_rating;
        private int series_column_count;
        /**
         * Both prices are strings, so parse them before any comparison or arithmetic.
         */
        private String price;
        private String guide_price;

        public int getId() {
            return id;
        }

        public String getLecturer_name() {
            return lecturer_name;
        }

        public UserSeriesArr getUser_series_arr() {
            return user_series_arr;
        }

        public float getService_rating() {
            return service_rating;
        }

        public int getSeries_column_count() {
            return series_column_count;
        }

        public String getPrice() {
            return price;
        }

        public String getGuide_price() {
            return guide_price;
        }

        public static class UserSeriesArr {
            private int course_id;

            public int getCourse_id() {
                return course_id;
            }
        }
    }
}
