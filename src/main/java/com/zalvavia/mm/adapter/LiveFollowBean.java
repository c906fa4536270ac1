/*
 * Holds a response with a Data payload and a boxed numeric dev value. Data carries a live room id,
 * a PublicBean named common, a live session id and an is_followed value. A Data can be built from
 * the room id and common alone, or from all four values. Every field is read and written through
 * plain getters and setters.
 */
package com.zalvavia.mm.adapter;

import com.zalvavia.mm.bean.PublicBean;

public class LiveFollowBean {
    private Data data;

    /**
     * Boxed, so the value stays null until it is set.
     */
    private Integer dev;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public Integer getDev() {
        return dev;
    }

    public void setDev(Integer dev) {
        this.dev = dev;
    }

    /**
     * The two-argument constructor leaves live_session_id and is_followed null, because every
     * field here is a boxed type; Data has no no-argument constructor.
     */
    public static class Data {
        private Integer live_room_id;
        private PublicBean common;
        private Integer live_session_id;
        private Integer is_followed;

        public Data(Integer live_room_id, PublicBean common) {
            this.live_room_id = live_room_id;
            this.common = common;
        }


        public Data(Integer live_room_id, PublicBean common, Integer live_session_id, Integer is_followed) {
            this.live_room_id = live_room_id;
            this.common = common;
            this.live_session_id = live_session_id;
            this.is_followed = is_followed;
        }

        public Integer getLive_room_id() {
            return live_room_id;
        }

        public void setLive_room_id(Integer live_room_id) {
            this.live_room_id = live_room_id;
        }

        public Integer getLive_session_id() {
            return live_session_id;
        }

        public void setLive_session_id(Integer live_session_id) {
            this.live_session_id = live_session_id;
        }

        public PublicBean getCommon() {
            return common;
        }

        public void setCommon(PublicBean common) {
            this.common = common;
        }

        public Integer getIs_followed() {
            return is_followed;
        }

        public void setIs_followed(Integer is_followed) {
            this.is_followed = is_followed;
        }
    }
}
