/*
 * Model of a forum comment list response. The like counts on comments and replies, and the
 * expanded flag, are writable, so the screen can update items in place after a like or a toggle.
 * Data.setList lets a caller put a merged list in place when pages are combined. The nested
 * classes List and ReplyList hide java.util.List, hence the fully qualified collection types.
 */
package com.zalvavia.mm.bean;

/**
 * 论坛评论列表
 */
public class ForumListBean {

    private int code;
    private String message;
    private Data data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {

        private java.util.List<List> list;

        public java.util.List<List> getList() {
            return list;
        }

        /**
         * Replaces the reference outright. No copy is made, so the caller's list becomes the one
         * held here.
         */
        public void setList(java.util.List<List> list) {
            this.list = list;
        }

        /**
         * id 是 Integer：分页去重时做了 null 判断并用 equals 比较。
         * rating 是星星个数（setNumStars 需要 int）；created_at 为秒。
         */
        public static class List {

            /**
             * Boxed, so it can be null. Compare ids with equals, because == on two Integer objects
             * outside -128 to 127 compares references: two separately parsed ids of 1000 may be
             * distinct objects, making == false.
             */
            private Integer id;
            private int user_id;
            private String user_name;
            private String headimgurl;
            private String content;
            /**
             * Seconds; multiply by 1000L before building a millisecond time.
             */
            private int created_at;
            private int likes;
            private int user_like_status;
            private int rating;
            private CourseDetail course_detail;
            /**
             * Named reply_list here but replyList in the course comment model, and the rating
             * types differ too, so one model cannot stand in for the other.
             */
            private java.util.List<ReplyList> reply_list;
            /**
             * Defaults to false, so comments on a new page start collapsed. Items carried over
             * when pages are merged keep whatever state they already had.
             */
            private boolean expanded;

            public Integer getId() {
                return id;
            }

            public int getUser_id() {
                return user_id;
            }

            public String getUser_name() {
                return user_name;
            }

            public String getHeadimgurl() {
                return headimgurl;
            }

            public String getContent() {
                return content;
            }

            public int getCreated_at() {
                return created_at;
            }

            public int getLikes() {
                return likes;
            }

            /**
             * Only the count can be changed. user_like_status has no setter and keeps its parsed
             * value, so a screen that flips a like cannot record the new status here.
             */
            public void setLikes(int likes) {
                this.likes = likes;
            }

            public int getUser_like_status() {
                return user_like_status;
            }

            public int getRating() {
                return rating;
            }

            public CourseDetail getCourse_detail() {
                return course_detail;
            }

            public java.util.List<ReplyList> getReply_list() {
                return reply_list;
            }

            public boolean isExpanded() {
                return expanded;
            }

            public void setExpanded(boolean expanded) {
                this.expanded = expanded;
            }

            public static class CourseDetail {

                private int id;
                private String title;

                public int getId() {
                    return id;
                }

                public String getTitle() {
                    return title;
                }
            }

            public static class ReplyList {

                private int id;
                private int user_id;
                private String user_name;
                private String headimgurl;
                private String content;
                private int created_at;
                private int likes;
                private int user_like_status;

                public int getId() {
                    return id;
                }

                public int getUser_id() {
                    return user_id;
                }

                public String getUser_name() {
                    return user_name;
                }

                public String getHeadimgurl() {
                    return headimgurl;
                }

                public String getContent() {
                    return content;
                }

                public int getCreated_at() {
                    return created_at;
                }

                public int getLikes() {
                    return likes;
                }

                /**
                 * Reply likes are writable as well, while the reply's like status stays fixed at
                 * its parsed value.
                 */
                public void setLikes(int likes) {
                    this.likes = likes;
                }

                public int getUser_like_status() {
                    return user_like_status;
                }
            }
        }
    }
}
