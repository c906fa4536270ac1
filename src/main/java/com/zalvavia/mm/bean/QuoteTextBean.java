/*
 * Holds the four values of a reply to a comment: the quoted text, the course and comment ids, and
 * the reply body, each set and read through plain accessors with no checks.
 */
package com.zalvavia.mm.bean;

/**
 * 回复评论bean
 */
public class QuoteTextBean {


    /**
     * quote_text : 0
     * course_id : 1
     * comment_id : 2
     * reply_content : 3
     */

    private String quote_text;
    /**
     * Both ids are boxed Integer, so an unset id reads back as null, and unboxing it to int throws
     * NullPointerException.
     */
    private Integer course_id;
    private Integer comment_id;
    private String reply_content;

    public String getQuote_text() {
        return quote_text;
    }

    public void setQuote_text(String quote_text) {
        this.quote_text = quote_text;
    }

    public Integer getCourse_id() {
        return course_id;
    }

    public void setCourse_id(Integer course_id) {
        this.course_id = course_id;
    }

    public Integer getComment_id() {
        return comment_id;
    }

    public void setComment_id(Integer comment_id) {
        this.comment_id = comment_id;
    }

    public String getReply_content() {
        return reply_content;
    }

    public void setReply_content(String reply_content) {
        this.reply_content = reply_content;
    }
}
