/*
 * Keeps one local search history entry: a keyword, the time of its last search and a count of how
 * often it was searched.
 */
package com.zalvavia.mm.bean;

/**
 * 本地搜索历史（以 JSON 列表存在 SharedPreferences 里）
 */
public class SearchHistoryBean {

    private String keyword;
    private long timestamp;
    private int searchCount;

    /**
     * The count starts at one for the first search, and the timestamp stays 0 until setTimestamp
     * is called.
     */
    public SearchHistoryBean(String keyword) {
        this.keyword = keyword;
        this.searchCount = 1;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * 同一关键词再次搜索时次数加一
     */
    public void incrementSearchCount() {
        searchCount++;
    }
}
