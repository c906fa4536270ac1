/*
 * Request parameters that mark a service message as read: Data names the message, user and service
 * ids along with the common parameters, all fixed at construction.
 */
package com.zalvavia.mm.bean;

/**
 * 客服消息已读（/apiC2/message/setRead）的请求参数，调用方发送 getData()
 * data : {"message_id":0,"user_id":0,"service_id":0,"common":{...}}
 */
public class ReadMessageBean {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        /**
         * All three ids are primitive, so none can be left out; an id that was never known goes
         * out as 0.
         */
        private int message_id;
        private int user_id;
        private int service_id;
        private PublicBean common;

        public Data(int message_id, int user_id, int service_id, PublicBean common) {
            this.message_id = message_id;
            this.user_id = user_id;
            this.service_id = service_id;
            this.common = common;
        }
    }
}
