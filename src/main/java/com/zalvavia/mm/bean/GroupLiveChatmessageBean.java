/*
 * Read-only viewer-count push that keeps only data. A count missing inside data reads as 0, which
 * looks the same as an empty room.
 */
package com.zalvavia.mm.bean;

/**
 * 群聊在线人数：{"type":"live_online_count","data":{"viewer_total_count":0}}
 */
public class GroupLiveChatmessageBean {

    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {

        private int viewer_total_count;

        public int getViewer_total_count() {
            return viewer_total_count;
        }
    }
}
