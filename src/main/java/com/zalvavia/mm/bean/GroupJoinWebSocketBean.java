/*
 * Write-only join message. Set the type, fill room_id and token through getData(), then serialize
 * the whole object and send it.
 */
package com.zalvavia.mm.bean;

/**
 * 群聊 socket 加入房间消息：{"type":"live_join","data":{"room_id":0,"token":""}}
 * data 一开始就已创建，调用方先 getData() 再填写字段。
 */
public class GroupJoinWebSocketBean {

    private String type;
    private Data data = new Data();

    public void setType(String type) {
        this.type = type;
    }

    public Data getData() {
        return data;
    }

    /**
     * Replacing data discards anything already written through getData(), so fill fields after
     * this call, not before.
     */
    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {

        private int room_id;
        private String token;

        public void setRoom_id(int room_id) {
            this.room_id = room_id;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }
}
