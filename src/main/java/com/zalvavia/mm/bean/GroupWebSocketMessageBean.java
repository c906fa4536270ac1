/*
 * Write-only send message with no getters. Set the type, fill room_id, content and msg_type
 * through getData(), then serialize and send the whole object.
 */
package com.zalvavia.mm.bean;

/**
 * 群聊 socket 发送消息：{"type":"live_message","data":{"room_id":0,"content":"","msg_type":1}}
 * data 一开始就已创建，调用方先 getData() 再填写字段。
 */
public class GroupWebSocketMessageBean {

    private String type;
    private Data data = new Data();

    public void setType(String type) {
        this.type = type;
    }

    public Data getData() {
        return data;
    }

    /**
     * Calling this after filling fields through getData() discards them, because the old Data
     * object is replaced.
     */
    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {

        private int room_id;
        private String content;
        private int msg_type;

        public void setRoom_id(int room_id) {
            this.room_id = room_id;
        }

        public void setContent(String content) {
            this.content = content;
        }

        /**
         * An unset msg_type goes out as 0, not the 1 shown in the sample.
         */
        public void setMsg_type(int msg_type) {
            this.msg_type = msg_type;
        }
    }
}
