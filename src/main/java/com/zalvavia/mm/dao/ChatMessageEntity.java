/*
 * Room entity for one stored customer-service chat message, with converters both ways.
 * fromChatMessage builds a row from a ChatMessage plus the caller's conversation and sender ids,
 * and toChatMessage rebuilds a ChatMessage for display. parseTimestamp turns the incoming time
 * text into a number so rows can be ordered, while the text itself is returned unchanged on the
 * way back. Room reads and writes the columns through the getter and setter pairs.
 */
package com.zalvavia.mm.dao;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.zalvavia.mm.websocket.ChatMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 客服聊天消息表 chat_messages
 * timestamp is in milliseconds; createdAt keeps the time text the message came with, which
 * toChatMessage gives back as the ChatMessage timestamp.
 */
@Entity(tableName = "chat_messages")
public class ChatMessageEntity {

    /**
     * Assigned by Room on insert; it stays 0 on entities made by fromChatMessage until they are
     * stored.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;

    /**
     * 消息唯一ID
     */
    @ColumnInfo(name = "msg_id")
    private String uniqueId;

    /**
     * 客服ID（会话）
     */
    private int serviceId;

    /**
     * 发送者ID，客服消息为0
     */
    private int senderId;

    /**
     * 发送方类型：1客服 0用户
     */
    private int senderType;

    /**
     * 来源：1客服（左边） 0用户（右边）
     */
    private int source;

    /**
     * 消息类型：text、image、5、7 等
     */
    private String type;

    private String content;

    /**
     * 课程卡片（type=7）的标题
     */
    private String title;

    /**
     * 毫秒时间戳
     */
    private long timestamp;

    /**
     * 原始时间字符串
     */
    private String createdAt;

    /**
     * 是否已读：1已读 0未读
     */
    private int isRead;

    /**
     * Room uses this with the setters to build entities when it reads rows.
     */
    public ChatMessageEntity() {
    }

    /**
     * ChatMessage 转数据库实体
     */
    public static ChatMessageEntity fromChatMessage(ChatMessage message, int serviceId, int senderId) {
        ChatMessageEntity entity = new ChatMessageEntity();
        entity.setUniqueId(message.getUniqueId());
        // serviceId and senderId come from the caller, not from the message.
        entity.setServiceId(serviceId);
        entity.setSenderId(senderId);
        // source is copied into both source and senderType, so the two columns agree on every row
        // built here.
        entity.setSource(message.getSource());
        entity.setSenderType(message.getSource());
        entity.setType(message.getType());
        entity.setContent(message.getContent());
        entity.setTitle(message.getTitle());
        // The raw text is stored first, then parsed; an empty or unparseable time still yields a
        // row, stamped with the current time.
        entity.setCreatedAt(message.getTimestamp());
        entity.setTimestamp(parseTimestamp(message.getTimestamp()));
        // isRead stays 0 (unread) and id stays 0 for Room to assign.
        return entity;
    }

    /**
     * 数据库实体转 ChatMessage
     */
    public ChatMessage toChatMessage() {
        ChatMessage message = new ChatMessage();
        // Only message fields are carried back; serviceId, senderId, senderType and isRead remain
        // on the row.
        message.setUniqueId(uniqueId);
        message.setSource(source);
        message.setType(type);
        message.setContent(content);
        message.setTitle(title);
        // Prefers the stored text so the message shows the time it arrived with; a null or empty
        // createdAt falls back to formatting the millisecond column.
        if (createdAt != null && !createdAt.isEmpty()) {
            message.setTimestamp(createdAt);
        } else {
            // The fallback uses the dash pattern in the device locale and time zone, so a row with
            // only a numeric timestamp still gets a readable time.
            message.setTimestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(timestamp)));
        }
        return message;
    }

    /**
     * Reads the time texts the chat uses: Unix seconds, 13-digit milliseconds,
     * "yyyy-MM-dd HH:mm:ss" and "yyyy年MM月dd日 HH:mm:ss". Anything else gives the current time.
     */
    private static long parseTimestamp(String time) {
        // Null or empty input is stamped with the current time instead of being rejected.
        if (time == null || time.isEmpty()) {
            return System.currentTimeMillis();
        }
        try {
            // All digits: 13 digits is taken as milliseconds and any other length as seconds, so
            // "1700000000" gives 1700000000000 while "1700000000000" is returned as is.
            if (time.matches("\\d+")) {
                // A digit string too long for a long throws NumberFormatException, which the catch
                // below turns into the current time.
                long value = Long.parseLong(time);
                return time.length() == 13 ? value : value * 1000L;
            }
            // Any text containing 年 goes to the Chinese pattern with Locale.CHINA; text that does
            // not follow that pattern throws ParseException.
            if (time.contains("年")) {
                return new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA).parse(time).getTime();
            }
            // Everything else is tried as the dash pattern in the device locale and default time
            // zone.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(time).getTime();
        } catch (Exception e) {
            // A malformed time never stops a row being built, but the row loses its real time.
            return System.currentTimeMillis();
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getServiceId() {
        return serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public int getSenderType() {
        return senderType;
    }

    public void setSenderType(int senderType) {
        this.senderType = senderType;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }
}
