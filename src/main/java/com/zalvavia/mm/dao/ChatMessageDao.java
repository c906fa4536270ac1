/*
 * Defines the Room queries over the chat_messages table, mostly filtered by serviceId. It covers
 * reads in ascending or descending timestamp order, counts, the unread count and the mark-as-read
 * update, inserts, and bulk cleanup deletes. insertOrIgnore skips a row that conflicts, while
 * insert and insertAll use Room's default abort strategy, which throws on conflict. Room generates
 * the implementation and every method runs synchronously, so callers must call them off the main
 * thread unless the database allows main-thread queries.
 */
package com.zalvavia.mm.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * The single-row queries return null when nothing matches, and so does getLatestMessageId, because
 * MAX over no rows is NULL; list queries return empty lists. Paging counts pages from zero, so
 * page 2 with pageSize 20 skips 40 rows and returns rows 41 to 60, newest first. getSimilarMessage
 * matches rows whose timestamp lies within 60000 either side, inclusive, and whose content
 * contains the given text; % and _ in that text act as LIKE wildcards. deleteDuplicateMessages
 * keeps the highest id in each serviceId, timestamp and content group. getLastMessagesByServiceIds
 * picks each service's highest id, not its latest timestamp.
 */
@Dao
public interface ChatMessageDao {

    /**
     * 获取指定客服ID的所有消息
     */
    @Query("SELECT * FROM chat_messages WHERE serviceId = :serviceId ORDER BY timestamp ASC")
    List<ChatMessageEntity> getAllMessagesByServiceId(int serviceId);

    /**
     * 获取指定客服ID的消息（按时间升序）
     */
    @Query("SELECT * FROM chat_messages WHERE serviceId = :serviceId ORDER BY timestamp ASC")
    List<ChatMessageEntity> getMessagesByServiceId(int serviceId);

    /**
     * 根据唯一ID获取消息
     */
    @Query("SELECT * FROM chat_messages WHERE msg_id = :uniqueId LIMIT 1")
    ChatMessageEntity getMessageByUniqueId(String uniqueId);

    /**
     * 获取最新消息ID
     */
    @Query("SELECT MAX(id) FROM chat_messages WHERE serviceId = :serviceId")
    Long getLatestMessageId(int serviceId);

    /**
     * 获取指定客服ID的消息（倒序，分页）
     */
    @Query("SELECT * FROM chat_messages WHERE serviceId = :serviceId ORDER BY timestamp DESC LIMIT :limit")
    List<ChatMessageEntity> getMessagesByServiceIdDesc(int serviceId, int limit);

    /**
     * 插入单条消息（忽略冲突）
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertOrIgnore(ChatMessageEntity message);

    /**
     * 插入消息并返回ID
     */
    @Insert
    long insert(ChatMessageEntity message);

    /**
     * 批量插入消息
     */
    @Insert
    void insertAll(List<ChatMessageEntity> messages);

    /**
     * 根据客服ID删除所有消息
     */
    @Query("DELETE FROM chat_messages WHERE serviceId = :serviceId")
    void deleteByServiceId(int serviceId);

    /**
     * 获取消息总数
     */
    @Query("SELECT COUNT(*) FROM chat_messages WHERE serviceId = :serviceId")
    int getMessageCountByServiceId(int serviceId);

    /**
     * 获取未读消息数（发送方为客服且未读）
     */
    @Query("SELECT COUNT(*) FROM chat_messages WHERE serviceId = :serviceId AND senderType = 1 AND isRead = 0")
    int getUnreadCountByServiceId(int serviceId);

    /**
     * 标记所有消息为已读
     */
    @Query("UPDATE chat_messages SET isRead = 1 WHERE serviceId = :serviceId")
    void markAllAsReadByServiceId(int serviceId);

    /**
     * 查找相同内容和客服ID的消息（用于去重检查）
     */
    @Query("SELECT * FROM chat_messages WHERE content = :content AND serviceId = :serviceId LIMIT 1")
    ChatMessageEntity findMessageByContentAndSource(String content, int serviceId);

    /**
     * 获取相似消息（用于智能去重）
     */
    @Query("SELECT * FROM chat_messages WHERE serviceId = :serviceId AND timestamp BETWEEN :timestamp - 60000 AND :timestamp + 60000 AND content LIKE '%' || :content || '%' LIMIT 1")
    ChatMessageEntity getSimilarMessage(int serviceId, String content, long timestamp);

    /**
     * 分页获取消息
     */
    @Query("SELECT * FROM chat_messages WHERE serviceId = :serviceId ORDER BY timestamp DESC LIMIT :pageSize OFFSET :page * :pageSize")
    List<ChatMessageEntity> getMessagesByServiceIdPaged(int serviceId, int page, int pageSize);

    /**
     * 获取最新一条消息（用于更新列表）
     */
    @Query("SELECT * FROM chat_messages WHERE serviceId = :serviceId ORDER BY timestamp DESC LIMIT 1")
    ChatMessageEntity getLatestMessageByServiceId(int serviceId);

    /**
     * 批量获取最新消息（用于连接列表页）
     */
    @Query("SELECT * FROM chat_messages WHERE serviceId IN (:serviceIds) AND id IN (SELECT MAX(id) FROM chat_messages GROUP BY serviceId) ORDER BY timestamp DESC")
    List<ChatMessageEntity> getLastMessagesByServiceIds(List<Integer> serviceIds);

    /**
     * Runs the same query as getLatestMessageByServiceId: the newest row by timestamp for one
     * service, or null when it has none, with no tie-break on equal timestamps.
     */
    @Query("SELECT * FROM chat_messages WHERE serviceId = :serviceId ORDER BY timestamp DESC LIMIT 1")
    ChatMessageEntity getLastMessageByServiceId(int serviceId);

    /**
     * 删除所有有连接过的消息
     */
    @Query("DELETE FROM chat_messages WHERE type = 7 AND serviceId != 0")
    int deleteConnectedMessages();

    /**
     * 删除重复消息（保留最新的一条）
     */
    @Query("DELETE FROM chat_messages WHERE id NOT IN (" +
            "SELECT MAX(id) FROM chat_messages GROUP BY serviceId, timestamp, content" +
            ")")
    int deleteDuplicateMessages();

    /**
     * 删除指定会话中的连接状态消息（type=7）
     */
    @Query("DELETE FROM chat_messages WHERE serviceId = :serviceId AND type = 7")
    int deleteInvalidType7Messages(int serviceId);

    /**
     * 获取所有有消息的会话ID列表
     */
    @Query("SELECT DISTINCT serviceId FROM chat_messages ORDER BY serviceId")
    List<Integer> getAllServiceIdsWithMessages();
}
