/*
 * Maps the home search response: a code, a message and a data object whose series_course list
 * holds one card per matching series course, with its title, thumbnail, lecturer, visits, course
 * count and payment type.
 */
package com.zalvavia.mm.bean;

import java.util.List;

/**
 * 首页搜索结果
 * data : {"series_course":[{"series_column_id":0,"title":"","thumbnail":"","lecturer_name":"","visit":"","course_number":0,"payment_type":0}]}
 */
public class SearchResultBean {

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

        /**
         * Null when the key is missing from the response, so check it before iterating.
         */
        private List<SeriesCourse> series_course;

        public List<SeriesCourse> getSeries_course() {
            return series_course;
        }

        public static class SeriesCourse {
            private int series_column_id;
            private String title;
            private String thumbnail;
            private String lecturer_name;
            /**
             * Visits arrive as a string, so parse it before doing any arithmetic.
             */
            private String visit;
            private int course_number;
            /**
             * 0 付费，1 免费，2 已购买；可能为 null
             */
            private Integer payment_type;

            public int getSeries_column_id() {
                return series_column_id;
            }

            public String getTitle() {
                return title;
            }

            public String getThumbnail() {
                return thumbnail;
            }

            public String getLecturer_name() {
                return lecturer_name;
            }

            public String getVisit() {
                return visit;
            }

            public int getCourse_number() {
                return course_number;
            }

            public Integer getPayment_type() {
                return payment_type;
            }
        }
    }
}
