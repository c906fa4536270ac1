/*
 * Holds the points record response: Data gives the user's current total as an int and a list of
 * entries, each with a description, a signed change and a creation time.
 */
package com.zalvavia.mm.bean;

/**
 * 积分记录（/apiC2/user/getPointsRecord）的返回
 * data : {"user_points":120,"list":[{"desc":"","points":"+10","created_at":""}]}
 */
public class PointsListBean {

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
        private int user_points;
        /**
         * 这里的 List 指本类的内部类，java.util.List 要写全名
         */
        private java.util.List<List> list;

        public int getUser_points() {
            return user_points;
        }

        public java.util.List<List> getList() {
            return list;
        }

        public static class List {
            private String desc;
            /**
             * The change is a signed string like "+10"; Integer.parseInt accepts the plus sign and
             * gives 10, but summing entries needs that parse first.
             */
            private String points;
            private String created_at;

            public String getDesc() {
                return desc;
            }

            public String getPoints() {
                return points;
            }

            public String getCreated_at() {
                return created_at;
            }
        }
    }
}
