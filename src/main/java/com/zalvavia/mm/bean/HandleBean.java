/*
 * Plain holder of String identifiers and a type, all null until set; it has only the implicit
 * no-argument constructor, and every field is read and written through its own getter and setter
 * pair.
 */
package com.zalvavia.mm.bean;

public class HandleBean {

    /**
     * All ids here are Strings, so numeric values must be converted by the caller before any
     * arithmetic or numeric comparison.
     */
    private String service_share_column_id;
    private String course_plan_id;
    private String uid;
    /**
     * type is a String in this class, unlike the Integer type fields in FeedBackBean and
     * NewReportingBean.
     */
    private String type;
    private String merchant_live_session_id;
    private String service_id;

    public String getService_share_column_id() {
        return service_share_column_id;
    }

    public void setService_share_column_id(String service_share_column_id) {
        this.service_share_column_id = service_share_column_id;
    }

    public String getCourse_plan_id() {
        return course_plan_id;
    }

    public void setCourse_plan_id(String course_plan_id) {
        this.course_plan_id = course_plan_id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMerchant_live_session_id() {
        return merchant_live_session_id;
    }

    public void setMerchant_live_session_id(String merchant_live_session_id) {
        this.merchant_live_session_id = merchant_live_session_id;
    }

    public String getService_id() {
        return service_id;
    }

    public void setService_id(String service_id) {
        this.service_id = service_id;
    }
}
