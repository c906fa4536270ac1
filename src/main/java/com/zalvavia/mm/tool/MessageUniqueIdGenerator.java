/*
 * Builds chat message ids from the service id, the timestamp and a hash of the content.
 */
package com.zalvavia.mm.tool;

/**
 * 客服消息唯一ID生成
 * The id depends only on its inputs, so the same message always gets the same id and the
 * msg_id lookup in ChatMessageDao finds it again.
 */
public class MessageUniqueIdGenerator {

    /**
     * 会话列表里的最新消息：conv_客服ID_毫秒时间戳_内容哈希
     */
    public static String generateFromConversation(int serviceId, String content, long timestamp) {
        // Example: service 5, timestamp 1000 and null content give conv_5_1000_0.
        return "conv_" + serviceId + "_" + timestamp + "_" + contentHash(content);
    }

    private static String contentHash(String content) {
        return content == null ? "0" : String.valueOf(Math.abs(content.hashCode()));
    }
}
