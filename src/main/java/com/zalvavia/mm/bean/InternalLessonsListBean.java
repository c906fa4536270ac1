/*
 * Holds the decoded response for the internal lesson column list: a status code, a message, and a
 * Data wrapper whose list carries one entry per column with its id, name and thumbnail address.
 */
package com.zalvavia.mm.bean;

/**
 * 内部课程栏目列表的返回
 * data : {"list":[{"id":1,"name":"","thumbnail":""}]}
 */
public class InternalLessonsListBean {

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
         * 这里的 List 指本类的内部类，java.util.List 要写全名
         */
        private java.util.List<List> list;

        public java.util.List<List> getList() {
            return list;
        }

        /**
         * One column entry; a missing id stays 0, while a missing name or thumbnail stays null, so
         * check the strings before loading anything from them.
         */
        public static class List {
            private int id;
            private String name;
            private String thumbnail;

            public int getId() {
                return id;
            }

            public String getName() {
                return name;
            }

            public String getThumbnail() {
                return thumbnail;
            }
        }
    }
}
