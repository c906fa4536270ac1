/*
 * A mutable holder for one chat message: callers fill it through setters and read it back through
 * getters, and only getSourceName derives a value. The course-card fields stay unset for the other
 * types.
 */
package com.zalvavia.mm.websocket;

import android.text.TextUtils;

/**
 * 客服聊天界面的一条消息（ChatActivity 组装，ChatAdapter 显示，ChatMessageEntity 存取）。
 * type: "text"、"image"，或服务端的类型号 "1"/"2"/"5"/"7"；source: 0 用户自己发送，1 客服发送。
 * type=7 的课程卡片另带标题、讲师、封面、时间和各课程ID。
 */
public class ChatMessage {

    /**
     * Holds both the word types and the server's type numbers as strings, so a numeric type is
     * compared with "1", not with 1.
     */
    private String type;
    private String content;
    /**
     * The sender's display name; getSourceName prefers it whenever it is non-empty.
     */
    private String sender;
    /**
     * Kept as text; this class neither parses it nor orders messages by it.
     */
    private String timestamp;
    /**
     * Defaults to 0, so a message whose source is never set counts as the user's own, and
     * getSourceName falls back to 用户.
     */
    private int source;
    private String headImage;
    /**
     * Only set and returned here; no other method of this class reads it.
     */
    private String uniqueId;

    // type=7 课程卡片字段
    private String title;
    private String lecturerName;
    private String thumbnail;
    private String startDatetime;
    private String courseEndTime;
    private String access_end_time;
    /**
     * These ids default to 0 when a message is not a course card.
     */
    private int columnCoursePlanId;
    private int courseId;
    private int columnId;
    private int columnPlanId;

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

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * 头像长按菜单里显示、复制的名称：发送者名称，没有时按来源显示"客服"/"用户"。
     */
    public String getSourceName() {
        // TextUtils.isEmpty treats null and "" alike, so either falls through to the source label;
        // any source other than 1 gives 用户.
        if (!TextUtils.isEmpty(sender)) {
            return sender;
        }
        return source == 1 ? "客服" : "用户";
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public String getHeadImage() {
        return headImage;
    }

    public void setHeadImage(String headImage) {
        this.headImage = headImage;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLecturerName() {
        return lecturerName;
    }

    public void setLecturerName(String lecturerName) {
        this.lecturerName = lecturerName;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getStartDatetime() {
        return startDatetime;
    }

    public void setStartDatetime(String startDatetime) {
        this.startDatetime = startDatetime;
    }

    public String getCourseEndTime() {
        return courseEndTime;
    }

    public void setCourseEndTime(String courseEndTime) {
        this.courseEndTime = courseEndTime;
    }

    public String getAccess_end_time() {
        return access_end_time;
    }

    public void setAccess_end_time(String access_end_time) {
        this.access_end_time = access_end_time;
    }

    public int getColumnCoursePlanId() {
        return columnCoursePlanId;
    }

    public void setColumnCoursePlanId(int columnCoursePlanId) {
        this.columnCoursePlanId = columnCoursePlanId;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public int getColumnId() {
        return columnId;
    }

    public void setColumnId(int columnId) {
        this.columnId = columnId;
    }

    public int getColumnPlanId() {
        return columnPlanId;
    }

    public void setColumnPlanId(int columnPlanId) {
        this.columnPlanId = columnPlanId;
    }
}
