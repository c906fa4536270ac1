/*
 * Envelope with an Integer code, a message string, a time string and a Data body. Data holds a
 * list of LiveList entries and a separate live_total count, and each LiveList describes one
 * session through room, anchor, timing, status and playback fields, plus a nested PlayUrls object
 * of URL strings. No class here declares a constructor, so every instance starts with all fields
 * null and is filled through setters.
 */
package com.zalvavia.mm.bean;

import java.util.List;

public class LiveListSuccessBean {

    /**
     * Boxed Integer, so an absent code reads as null; unboxing it into an int without a check
     * throws NullPointerException.
     */
    private Integer code;
    private String message;
    private Data data;
    /**
     * time is kept as a String, unlike the Integer time fields in LiveList.
     */
    private String time;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public static class Data {
        /**
         * live_list and live_total are independent: nothing ties live_total to the list's size, so
         * live_total may be 37 while the list holds 10 entries, and either can be null on its own.
         */
        private List<LiveList> live_list;
        private Integer live_total;

        public Integer getLive_total() {
            return live_total;
        }

        public void setLive_total(Integer live_total) {
            this.live_total = live_total;
        }

        public List<LiveList> getLive_list() {
            return live_list;
        }

        public void setLive_list(List<LiveList> live_list) {
            this.live_list = live_list;
        }


        /**
         * One session entry; every field is a boxed type or a String, so any field can be null and
         * callers must check before unboxing.
         */
        public static class LiveList {

            private Integer live_session_id;
            private String title;
            private String cover;
            private Integer live_room_id;
            private String live_room_name;
            /**
             * status, status_key and status_text are three separate fields; the class does not
             * keep them consistent, so setting one leaves the others unchanged.
             */
            private Integer status;
            private Integer live_type;
            private String status_key;
            private String status_text;
            private Integer anchor_id;
            private String anchor_name;
            private String anchor_avatar;
            /**
             * reserve_time is a String while scheduled_start_at, start_at and end_at are Integer;
             * Integer holds at most 2147483647, so larger values cannot be stored in those fields.
             */
            private String reserve_time;
            private Integer scheduled_start_at;
            private Integer start_at;
            private Integer end_at;
            /**
             * No method derives expected_duration_minutes from start_at and end_at or the other
             * way round; each is set on its own.
             */
            private Integer expected_duration_minutes;
            /**
             * viewer_count is a String, not a number, so arithmetic on it needs parsing by the
             * caller.
             */
            private String viewer_count;
            /**
             * is_playback is an Integer rather than a boolean, so callers compare it to a value
             * instead of testing it directly, and null is possible.
             */
            private Integer is_playback;
            /**
             * Three URL holders coexist: play_url, the PlayUrls object and playback_url; each is
             * set and read independently, and none falls back to another.
             */
            private String play_url;
            private PlayUrls play_urls;
            private String playback_url;

            public Integer getLive_session_id() {
                return live_session_id;
            }

            public void setLive_session_id(Integer live_session_id) {
                this.live_session_id = live_session_id;
            }

            public String getTitle() {
                return title;
            }

            public Integer getLive_type() {
                return live_type;
            }

            public void setLive_type(Integer live_type) {
                this.live_type = live_type;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getCover() {
                return cover;
            }

            public void setCover(String cover) {
                this.cover = cover;
            }

            public Integer getLive_room_id() {
                return live_room_id;
            }

            public void setLive_room_id(Integer live_room_id) {
                this.live_room_id = live_room_id;
            }

            public String getLive_room_name() {
                return live_room_name;
            }

            public void setLive_room_name(String live_room_name) {
                this.live_room_name = live_room_name;
            }

            public Integer getStatus() {
                return status;
            }

            public void setStatus(Integer status) {
                this.status = status;
            }

            public String getStatus_key() {
                return status_key;
            }

            public void setStatus_key(String status_key) {
                this.status_key = status_key;
            }

            public String getStatus_text() {
                return status_text;
            }

            public void setStatus_text(String status_text) {
                this.status_text = status_text;
            }

            public Integer getAnchor_id() {
                return anchor_id;
            }

            public void setAnchor_id(Integer anchor_id) {
                this.anchor_id = anchor_id;
            }

            public String getAnchor_name() {
                return anchor_name;
            }

            public void setAnchor_name(String anchor_name) {
                this.anchor_name = anchor_name;
            }

            public String getAnchor_avatar() {
                return anchor_avatar;
            }

            public void setAnchor_avatar(String anchor_avatar) {
                this.anchor_avatar = anchor_avatar;
            }

            public String getReserve_time() {
                return reserve_time;
            }

            public void setReserve_time(String reserve_time) {
                this.reserve_time = reserve_time;
            }

            public Integer getScheduled_start_at() {
                return scheduled_start_at;
            }

            public void setScheduled_start_at(Integer scheduled_start_at) {
                this.scheduled_start_at = scheduled_start_at;
            }

            public Integer getStart_at() {
                return start_at;
            }

            public void setStart_at(Integer start_at) {
                this.start_at = start_at;
            }

            public Integer getEnd_at() {
                return end_at;
            }

            public void setEnd_at(Integer end_at) {
                this.end_at = end_at;
            }

            public Integer getExpected_duration_minutes() {
                return expected_duration_minutes;
            }

            public void setExpected_duration_minutes(Integer expected_duration_minutes) {
                this.expected_duration_minutes = expected_duration_minutes;
            }

            public String getViewer_count() {
                return viewer_count;
            }

            public void setViewer_count(String viewer_count) {
                this.viewer_count = viewer_count;
            }

            public Integer getIs_playback() {
                return is_playback;
            }

            public void setIs_playback(Integer is_playback) {
                this.is_playback = is_playback;
            }

            public String getPlay_url() {
                return play_url;
            }

            public void setPlay_url(String play_url) {
                this.play_url = play_url;
            }

            /**
             * Returns the nested object itself, so changes made through it are visible in this
             * entry.
             */
            public PlayUrls getPlay_urls() {
                return play_urls;
            }

            public void setPlay_urls(PlayUrls play_urls) {
                this.play_urls = play_urls;
            }

            public String getPlayback_url() {
                return playback_url;
            }

            public void setPlayback_url(String playback_url) {
                this.playback_url = playback_url;
            }

            /**
             * Groups several URL strings for one stream name under a single expires_at value; it
             * performs no formatting or checking of the strings.
             */
            public static class PlayUrls {

                private String stream_name;
                /**
                 * expires_at is one Integer shared by every string in this object, and nothing
                 * here compares it to the current time.
                 */
                private Integer expires_at;
                /**
                 * Each of the format fields below is independent, so any may be null while others
                 * are set.
                 */
                private String artc;
                private String rtmp;
                private String flv;
                private String m3u8;
                private String hls;

                public String getStream_name() {
                    return stream_name;
                }

                public void setStream_name(String stream_name) {
                    this.stream_name = stream_name;
                }

                public Integer getExpires_at() {
                    return expires_at;
                }

                public void setExpires_at(Integer expires_at) {
                    this.expires_at = expires_at;
                }

                public String getArtc() {
                    return artc;
                }

                public void setArtc(String artc) {
                    this.artc = artc;
                }

                public String getRtmp() {
                    return rtmp;
                }

                public void setRtmp(String rtmp) {
                    this.rtmp = rtmp;
                }

                public String getFlv() {
                    return flv;
                }

                public void setFlv(String flv) {
                    this.flv = flv;
                }

                public String getM3u8() {
                    return m3u8;
                }

                public void setM3u8(String m3u8) {
                    this.m3u8 = m3u8;
                }

                public String getHls() {
                    return hls;
                }

                public void setHls(String hls) {
                    this.hls = hls;
                }
            }
        }
    }
}
