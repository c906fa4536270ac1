/*
 * Request body asking for one page of a room's chat history, given the room id, the page number
 * and the page size.
 */
package com.zalvavia.mm.bean;

/**
 * 群聊历史记录请求，整个对象即请求体；room_id 即直播场次 live_session_id。
 */
public class ChatRoomHistoryBean {

    private int room_id;
    private int page;
    /**
     * The number of messages per page.
     */
    private int limit;

    public ChatRoomHistoryBean(int room_id, int page, int limit) {
        this.room_id = room_id;
        this.page = page;
        this.limit = limit;
    }
}
