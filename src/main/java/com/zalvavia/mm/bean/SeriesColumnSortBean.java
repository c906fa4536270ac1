/*
 * Maps the column categories and the live categories, both a top-level data array of id and name
 * pairs, and adds a selected flag that exists only on the client.
 */
package com.zalvavia.mm.bean;

import java.util.List;

/**
 * 公开课栏目分类 / 直播分类（/apiC2/series/seriesColumnSort、/apiC2/live/category）
 * data : [{"id":1,"name":""}]
 */
public class SeriesColumnSortBean {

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
        private int id;
        private String name;
        /**
         * 只在界面上记录选中状态
         */
        private boolean selected;

        public int getId() {
            return id;
        }

        /**
         * These setters let entries be built or edited locally as well as parsed.
         */
        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }
}
