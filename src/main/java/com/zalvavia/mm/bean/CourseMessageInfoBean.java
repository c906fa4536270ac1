/*
 * Groups a code number, a message string, a time string and one Data object. Data carries ids,
 * text fields, several state and count numbers, and four nested types: Wx, Stem, ColumnInfo and
 * ServiceInfo. None of these classes declares a constructor, so each gets Java's implicit
 * no-argument constructor, starts with every field null, and can only be filled through setters.
 * Every field is a boxed or reference type, so a getter returns null for any value that was never
 * set. Unboxing such a value into an int or boolean throws NullPointerException.
 */
package com.zalvavia.mm.bean;

public class CourseMessageInfoBean {

    /**
     * Comparing this Integer with == against another Integer compares references, so use equals,
     * or unbox it after a null check.
     */
    private Integer code;
    /**
     * A plain String that nothing here reads or checks.
     */
    private String message;
    private Data data;
    /**
     * Kept as a String and never parsed, so no format is applied to it here.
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


    /**
     * Every field is nullable. The nested objects wx, stem, column_info and service_info stay null
     * until they are set, so a chained call such as getWx().getWx_appid() needs a null check on
     * its first step.
     */
    public static class Data {
        private Integer id;
        private String title;
        private String link_url;
        private String thumbnail;
        private String desc;
        /**
         * created_at and updated_at are plain Strings, and nothing here parses them or checks
         * their format.
         */
        private String created_at;
        private String updated_at;
        /**
         * An Integer rather than a Boolean, so it is not limited to two values.
         */
        private Integer is_questions;
        private Wx wx;
        private Integer user_claim_red_envelope_state;
        /**
         * A String rather than a nested type, so any structure inside it is left to whoever reads
         * the value.
         */
        private String red_user_package_info;
        /**
         * start_datetime is an Integer, while start_datetime_d and start_datetime_d1 are Strings.
         * Nothing in this class keeps the three consistent when one of them is set.
         */
        private Integer start_datetime;
        private String start_datetime_d;
        private String start_datetime_d1;
        private Integer m_id;
        private Stem stem;
        /**
         * Stored as a String, unlike the Integer service_count, so any numeric use needs parsing
         * by the caller.
         */
        private String visits;
        private Integer lave_lang_at;
        /**
         * resource_total_times and progress_times are separate Integers, and nothing enforces a
         * relation between them. A caller computing progress_times / resource_total_times must
         * guard against null and against zero, because 30 / 0 in int arithmetic throws
         * ArithmeticException.
         */
        private Integer resource_total_times;
        private Integer progress_times;
        private Integer complete_playback_at;
        private Integer red_envelope_state;
        private Integer times;
        /**
         * column_plan_id and column_course_plan_id are distinct fields, and setting one does not
         * change the other.
         */
        private Integer column_plan_id;
        private Integer column_course_plan_id;
        /**
         * Null until setColumn_info is called. Its title and desc are separate from this Data's
         * own title and desc.
         */
        private ColumnInfo column_info;
        private String enterprise_name;
        private ServiceInfo service_info;
        /**
         * A Float, so a value such as 4.5f is kept as given, and no range is enforced.
         */
        private Float service_rating;
        private Integer service_count;
        private Integer is_rating;
        private Integer lave_type;
        /**
         * A boxed Boolean has three states: null, true and false. Using it directly in an if
         * condition throws NullPointerException when it is unset.
         */
        private Boolean is_continue_answer;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getLink_url() {
            return link_url;
        }

        public void setLink_url(String link_url) {
            this.link_url = link_url;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getCreated_at() {
            return created_at;
        }

        public void setCreated_at(String created_at) {
            this.created_at = created_at;
        }

        public String getUpdated_at() {
            return updated_at;
        }

        public void setUpdated_at(String updated_at) {
            this.updated_at = updated_at;
        }

        public Integer getIs_questions() {
            return is_questions;
        }

        public void setIs_questions(Integer is_questions) {
            this.is_questions = is_questions;
        }

        public Wx getWx() {
            return wx;
        }

        public void setWx(Wx wx) {
            this.wx = wx;
        }

        public Integer getUser_claim_red_envelope_state() {
            return user_claim_red_envelope_state;
        }

        public void setUser_claim_red_envelope_state(Integer user_claim_red_envelope_state) {
            this.user_claim_red_envelope_state = user_claim_red_envelope_state;
        }

        public String getRed_user_package_info() {
            return red_user_package_info;
        }

        public void setRed_user_package_info(String red_user_package_info) {
            this.red_user_package_info = red_user_package_info;
        }

        public Integer getStart_datetime() {
            return start_datetime;
        }

        public void setStart_datetime(Integer start_datetime) {
            this.start_datetime = start_datetime;
        }

        public String getStart_datetime_d() {
            return start_datetime_d;
        }

        public void setStart_datetime_d(String start_datetime_d) {
            this.start_datetime_d = start_datetime_d;
        }

        public String getStart_datetime_d1() {
            return start_datetime_d1;
        }

        public void setStart_datetime_d1(String start_datetime_d1) {
            this.start_datetime_d1 = start_datetime_d1;
        }

        public Integer getM_id() {
            return m_id;
        }

        public void setM_id(Integer m_id) {
            this.m_id = m_id;
        }

        public Stem getStem() {
            return stem;
        }

        public void setStem(Stem stem) {
            this.stem = stem;
        }

        public String getVisits() {
            return visits;
        }

        public void setVisits(String visits) {
            this.visits = visits;
        }

        public Integer getLave_lang_at() {
            return lave_lang_at;
        }

        public void setLave_lang_at(Integer lave_lang_at) {
            this.lave_lang_at = lave_lang_at;
        }

        public Integer getResource_total_times() {
            return resource_total_times;
        }

        public void setResource_total_times(Integer resource_total_times) {
            this.resource_total_times = resource_total_times;
        }

        public Integer getProgress_times() {
            return progress_times;
        }

        public void setProgress_times(Integer progress_times) {
            this.progress_times = progress_times;
        }

        public Integer getComplete_playback_at() {
            return complete_playback_at;
        }

        public void setComplete_playback_at(Integer complete_playback_at) {
            this.complete_playback_at = complete_playback_at;
        }

        public Integer getRed_envelope_state() {
            return red_envelope_state;
        }

        public void setRed_envelope_state(Integer red_envelope_state) {
            this.red_envelope_state = red_envelope_state;
        }

        public Integer getTimes() {
            return times;
        }

        public void setTimes(Integer times) {
            this.times = times;
        }

        public Integer getColumn_plan_id() {
            return column_plan_id;
        }

        public void setColumn_plan_id(Integer column_plan_id) {
            this.column_plan_id = column_plan_id;
        }

        public Integer getColumn_course_plan_id() {
            return column_course_plan_id;
        }

        public void setColumn_course_plan_id(Integer column_course_plan_id) {
            this.column_course_plan_id = column_course_plan_id;
        }

        public ColumnInfo getColumn_info() {
            return column_info;
        }

        public void setColumn_info(ColumnInfo column_info) {
            this.column_info = column_info;
        }

        public String getEnterprise_name() {
            return enterprise_name;
        }

        public void setEnterprise_name(String enterprise_name) {
            this.enterprise_name = enterprise_name;
        }

        public ServiceInfo getService_info() {
            return service_info;
        }

        public void setService_info(ServiceInfo service_info) {
            this.service_info = service_info;
        }

        public Float getService_rating() {
            return service_rating;
        }

        public void setService_rating(Float service_rating) {
            this.service_rating = service_rating;
        }

        public Integer getService_count() {
            return service_count;
        }

        public void setService_count(Integer service_count) {
            this.service_count = service_count;
        }

        public Integer getIs_rating() {
            return is_rating;
        }

        public void setIs_rating(Integer is_rating) {
            this.is_rating = is_rating;
        }

        public Integer getLave_type() {
            return lave_type;
        }

        public void setLave_type(Integer lave_type) {
            this.lave_type = lave_type;
        }

        public Boolean getIs_continue_answer() {
            return is_continue_answer;
        }

        public void setIs_continue_answer(Boolean is_continue_answer) {
            this.is_continue_answer = is_continue_answer;
        }

        /**
         * A holder for two fields. wx_appid is a String, while wx_merchant_id is an Integer, so
         * the merchant id cannot hold leading zeros or a value above 2147483647.
         */
        public static class Wx {
            private String wx_appid;
            private Integer wx_merchant_id;

            public String getWx_appid() {
                return wx_appid;
            }

            public void setWx_appid(String wx_appid) {
                this.wx_appid = wx_appid;
            }

            public Integer getWx_merchant_id() {
                return wx_merchant_id;
            }

            public void setWx_merchant_id(Integer wx_merchant_id) {
                this.wx_merchant_id = wx_merchant_id;
            }
        }

        /**
         * Holds stem text, a type number, exactly four option strings from a to d, an answer count
         * and an is_right number. There is no list, so a fifth option has no field to go in.
         */
        public static class Stem {
            private String stem_content;
            private Integer type;
            private String option_a;
            private String option_b;
            private String option_c;
            private String option_d;
            private Integer answer_count;
            /**
             * An Integer rather than a Boolean, so it is not limited to two values, and null means
             * it is unset.
             */
            private Integer is_right;

            public String getStem_content() {
                return stem_content;
            }

            public void setStem_content(String stem_content) {
                this.stem_content = stem_content;
            }

            public Integer getType() {
                return type;
            }

            public void setType(Integer type) {
                this.type = type;
            }

            public String getOption_a() {
                return option_a;
            }

            public void setOption_a(String option_a) {
                this.option_a = option_a;
            }

            public String getOption_b() {
                return option_b;
            }

            public void setOption_b(String option_b) {
                this.option_b = option_b;
            }

            public String getOption_c() {
                return option_c;
            }

            public void setOption_c(String option_c) {
                this.option_c = option_c;
            }

            public String getOption_d() {
                return option_d;
            }

            public void setOption_d(String option_d) {
                this.option_d = option_d;
            }

            public Integer getAnswer_count() {
                return answer_count;
            }

            public void setAnswer_count(Integer answer_count) {
                this.answer_count = answer_count;
            }

            public Integer getIs_right() {
                return is_right;
            }

            public void setIs_right(Integer is_right) {
                this.is_right = is_right;
            }
        }

        /**
         * Only title and desc. Data has fields with the same names, so getTitle on a ColumnInfo
         * and getTitle on a Data read different values.
         */
        public static class ColumnInfo {
            private String title;
            private String desc;

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getDesc() {
                return desc;
            }

            public void setDesc(String desc) {
                this.desc = desc;
            }
        }

        /**
         * Its id is independent of Data.id, and head_img and qr_img are plain Strings with no
         * checks.
         */
        public static class ServiceInfo {
            private Integer id;
            private String name;
            private String head_img;
            private String qr_img;

            public Integer getId() {
                return id;
            }

            public void setId(Integer id) {
                this.id = id;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getHead_img() {
                return head_img;
            }

            public void setHead_img(String head_img) {
                this.head_img = head_img;
            }

            public String getQr_img() {
                return qr_img;
            }

            public void setQr_img(String qr_img) {
                this.qr_img = qr_img;
            }
        }
    }
}
