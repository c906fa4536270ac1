/*
 * Carries the seven settings of a live-stream recording and transcode setup: domain, app and
 * stream names, a transcode group id, two long timing values and a record-content string, all
 * fixed at construction and changeable later through setters.
 */
package com.zalvavia.mm.bean;

/**
 * 直播转码配置
 */
public class RecordPlayBackConfigBean {

    /**
     * domain_name : 0
     * app_name : 1
     * stream_name : 2
     * vod_transcode_group_id : 3
     * cycle_duration : 4
     * delay_time : 5
     * record_content : 6
     */

    private String domain_name;
    private String app_name;
    private String stream_name;
    private String vod_transcode_group_id;
    /**
     * The two timing fields are primitive long, so unlike the String fields they can never be
     * null; their units are not set by this class and follow whatever the caller passes.
     */
    private long cycle_duration;
    private long delay_time;
    private String record_content;

    /**
     * The only constructor takes all seven values by position, and the first four are all String,
     * so swapping stream_name and app_name, for example, compiles and silently misroutes the
     * config; there is no no-argument constructor.
     */
    public RecordPlayBackConfigBean(String domain_name, String app_name, String stream_name, String vod_transcode_group_id, long cycle_duration, long delay_time, String record_content) {
        this.domain_name = domain_name;
        this.app_name = app_name;
        this.stream_name = stream_name;
        this.vod_transcode_group_id = vod_transcode_group_id;
        this.cycle_duration = cycle_duration;
        this.delay_time = delay_time;
        this.record_content = record_content;
    }

    public String getDomain_name() {
        return domain_name;
    }

    public void setDomain_name(String domain_name) {
        this.domain_name = domain_name;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getStream_name() {
        return stream_name;
    }

    public void setStream_name(String stream_name) {
        this.stream_name = stream_name;
    }

    public String getVod_transcode_group_id() {
        return vod_transcode_group_id;
    }

    public void setVod_transcode_group_id(String vod_transcode_group_id) {
        this.vod_transcode_group_id = vod_transcode_group_id;
    }

    public long getCycle_duration() {
        return cycle_duration;
    }

    public void setCycle_duration(long cycle_duration) {
        this.cycle_duration = cycle_duration;
    }

    public long getDelay_time() {
        return delay_time;
    }

    public void setDelay_time(long delay_time) {
        this.delay_time = delay_time;
    }

    public String getRecord_content() {
        return record_content;
    }

    public void setRecord_content(String record_content) {
        this.record_content = record_content;
    }
}
