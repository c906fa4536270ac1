/*
 * Models the reply that lists recorded live videos: a code and message, then Data with a request
 * id, a Total count and a LiveRecordVideoList. Each LiveRecordVideo entry in that list names the
 * domain, app and stream, gives the record start and end times and a playlist id, and holds a
 * nested Video. Every class is a static nested holder with private fields, getters and setters and
 * no logic. A caller walks getData().getLiveRecordVideoList().getLiveRecordVideo() and then calls
 * each entry's getVideo(), checking for null at every step, because an absent key leaves that
 * field unset.
 */
package com.zalvavia.mm.bean;

import java.util.List;

/**
 * 直播回放视频 剪切视频剪切完成返回bean
 */
public class RecordVideosResultBean {

    /**
     * code : 0
     * message : 1
     * data : {"RequestId":"0","Total":0,"LiveRecordVideoList":{"LiveRecordVideo":[{"DomainName":"0","AppName":"0","RecordEndTime":"0","PlaylistId":"0","Video":{"Status":"0","CreateTime":"0","DownloadSwitch":"0","Title":"0","CreationTime":"0","CoverURL":"0","TemplateGroupId":"0","Description":"0","Duration":0,"Size":0,"ModifyTime":"0","CustomerId":0,"VideoId":"0","Snapshots":{"Snapshot":[]}},"RecordStartTime":"0","StreamName":"0"}]}}
     */

    private Integer code;
    private String message;
    private Data data;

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

    /**
     * Returns null until setData is called, and every read below starts here, so this is the first
     * null check in the chain.
     */
    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        /**
         * RequestId : 0
         * Total : 0
         * LiveRecordVideoList : {"LiveRecordVideo":[{"DomainName":"0","AppName":"0","RecordEndTime":"0","PlaylistId":"0","Video":{"Status":"0","CreateTime":"0","DownloadSwitch":"0","Title":"0","CreationTime":"0","CoverURL":"0","TemplateGroupId":"0","Description":"0","Duration":0,"Size":0,"ModifyTime":"0","CustomerId":0,"VideoId":"0","Snapshots":{"Snapshot":[]}},"RecordStartTime":"0","StreamName":"0"}]}
         */

        private String RequestId;
        /**
         * Total is stored apart from the list, and nothing here ties the two together, so Total
         * and getLiveRecordVideo().size() can differ; looping from 0 to Total instead of to the
         * list size can run past the end and throw IndexOutOfBoundsException.
         */
        private Integer Total;
        private LiveRecordVideoList LiveRecordVideoList;

        public String getRequestId() {
            return RequestId;
        }

        public void setRequestId(String requestId) {
            RequestId = requestId;
        }

        public Integer getTotal() {
            return Total;
        }

        public void setTotal(Integer total) {
            Total = total;
        }

        /**
         * Can return null even when Total is set, because the two fields are filled independently.
         */
        public LiveRecordVideoList getLiveRecordVideoList() {
            return LiveRecordVideoList;
        }

        public void setLiveRecordVideoList(LiveRecordVideoList liveRecordVideoList) {
            LiveRecordVideoList = liveRecordVideoList;
        }

        /**
         * A one-field wrapper around the entry list; the field and the nested element class are
         * both named LiveRecordVideo, and inside List<LiveRecordVideo> the name resolves to the
         * class.
         */
        public static class LiveRecordVideoList {
            private List<LiveRecordVideo> LiveRecordVideo;

            public List<LiveRecordVideo> getLiveRecordVideo() {
                return LiveRecordVideo;
            }

            /**
             * Stores the caller's list reference as is, so the bean and the caller share one list.
             */
            public void setLiveRecordVideo(List<LiveRecordVideo> liveRecordVideo) {
                LiveRecordVideo = liveRecordVideo;
            }

            /**
             * One recorded segment; RecordStartTime and RecordEndTime are Strings, so working out
             * its length means parsing both in whatever format the reply uses and subtracting,
             * while Video's Duration already holds a Double.
             */
            public static class LiveRecordVideo {
                /**
                 * DomainName : 0
                 * AppName : 0
                 * RecordEndTime : 0
                 * PlaylistId : 0
                 * Video : {"Status":"0","CreateTime":"0","DownloadSwitch":"0","Title":"0","CreationTime":"0","CoverURL":"0","TemplateGroupId":"0","Description":"0","Duration":0,"Size":0,"ModifyTime":"0","CustomerId":0,"VideoId":"0","Snapshots":{"Snapshot":[]}}
                 * RecordStartTime : 0
                 * StreamName : 0
                 */

                private String DomainName;
                private String AppName;
                private String RecordEndTime;
                private String PlaylistId;
                /**
                 * Video may be null for an entry even when its names and times are present, so
                 * guard getVideo() before reading VideoId.
                 */
                private Video Video;
                private String RecordStartTime;
                private String StreamName;

                public String getPlaylistId() {
                    return PlaylistId;
                }

                public void setPlaylistId(String playlistId) {
                    PlaylistId = playlistId;
                }

                public String getStreamName() {
                    return StreamName;
                }

                public void setStreamName(String streamName) {
                    StreamName = streamName;
                }

                public String getRecordStartTime() {
                    return RecordStartTime;
                }

                public void setRecordStartTime(String recordStartTime) {
                    RecordStartTime = recordStartTime;
                }

                public String getRecordEndTime() {
                    return RecordEndTime;
                }

                public void setRecordEndTime(String recordEndTime) {
                    RecordEndTime = recordEndTime;
                }

                public String getDomainName() {
                    return DomainName;
                }

                public void setDomainName(String domainName) {
                    DomainName = domainName;
                }

                public Video getVideo() {
                    return Video;
                }

                public void setVideo(Video video) {
                    Video = video;
                }

                public String getAppName() {
                    return AppName;
                }

                public void setAppName(String appName) {
                    AppName = appName;
                }

                /**
                 * Describes the stored video; its field types follow the sample, with quoted
                 * values as String, the unquoted Duration, Size and CustomerId as numbers, and
                 * Snapshots as a nested wrapper around a list of strings.
                 */
                public static class Video {
                    /**
                     * Status : 0
                     * CreateTime : 0
                     * DownloadSwitch : 0
                     * Title : 0
                     * CreationTime : 0
                     * CoverURL : 0
                     * TemplateGroupId : 0
                     * Description : 0
                     * Duration : 0
                     * Size : 0
                     * ModifyTime : 0
                     * CustomerId : 0
                     * VideoId : 0
                     * Snapshots : {"Snapshot":[]}
                     */

                    private String Status;
                    /**
                     * Video has both CreateTime and CreationTime as separate Strings with separate
                     * accessors, and nothing copies one into the other, so read whichever one the
                     * reply fills.
                     */
                    private String CreateTime;
                    private String DownloadSwitch;
                    private String Title;
                    private String CreationTime;
                    private String CoverURL;
                    private String TemplateGroupId;
                    private String Description;
                    /**
                     * A Double, unlike the String Duration in the playback bean; converting it
                     * with intValue() truncates, so 12.9 becomes 12, and unboxing a null Duration
                     * throws NullPointerException.
                     */
                    private Double Duration;
                    private Integer Size;
                    private String ModifyTime;
                    /**
                     * Long rather than Integer, so it can hold ids above 2147483647 without
                     * overflow.
                     */
                    private Long CustomerId;
                    private String VideoId;
                    private Snapshots Snapshots;

                    public String getStatus() {
                        return Status;
                    }

                    public void setStatus(String status) {
                        Status = status;
                    }

                    public String getModifyTime() {
                        return ModifyTime;
                    }

                    public void setModifyTime(String modifyTime) {
                        ModifyTime = modifyTime;
                    }

                    public String getVideoId() {
                        return VideoId;
                    }

                    public void setVideoId(String videoId) {
                        VideoId = videoId;
                    }

                    public String getDescription() {
                        return Description;
                    }

                    public void setDescription(String description) {
                        Description = description;
                    }

                    public Integer getSize() {
                        return Size;
                    }

                    public void setSize(Integer size) {
                        Size = size;
                    }

                    public String getCreateTime() {
                        return CreateTime;
                    }

                    public void setCreateTime(String createTime) {
                        CreateTime = createTime;
                    }

                    /**
                     * Returned as a String, not a boolean, so callers must compare it against the
                     * exact text the reply uses.
                     */
                    public String getDownloadSwitch() {
                        return DownloadSwitch;
                    }

                    public void setDownloadSwitch(String downloadSwitch) {
                        DownloadSwitch = downloadSwitch;
                    }

                    public String getTitle() {
                        return Title;
                    }

                    public void setTitle(String title) {
                        Title = title;
                    }

                    public Double getDuration() {
                        return Duration;
                    }

                    public void setDuration(Double duration) {
                        Duration = duration;
                    }

                    /**
                     * Returns a Long; comparing two of them with == tests reference identity
                     * outside the small cached range of -128 to 127, so use equals instead.
                     */
                    public Long getCustomerId() {
                        return CustomerId;
                    }

                    public void setCustomerId(Long customerId) {
                        CustomerId = customerId;
                    }

                    public String getCreationTime() {
                        return CreationTime;
                    }

                    public void setCreationTime(String creationTime) {
                        CreationTime = creationTime;
                    }

                    public String getCoverURL() {
                        return CoverURL;
                    }

                    public void setCoverURL(String coverURL) {
                        CoverURL = coverURL;
                    }

                    public Snapshots getSnapshots() {
                        return Snapshots;
                    }

                    public void setSnapshots(Snapshots snapshots) {
                        Snapshots = snapshots;
                    }

                    public String getTemplateGroupId() {
                        return TemplateGroupId;
                    }

                    public void setTemplateGroupId(String templateGroupId) {
                        TemplateGroupId = templateGroupId;
                    }

                    /**
                     * Holds snapshot entries as plain Strings; the sample shows an empty list, so
                     * getSnapshot() can return an empty list, and calling get(0) on it would then
                     * throw IndexOutOfBoundsException.
                     */
                    public static class Snapshots {
                        private List<String> Snapshot;

                        public List<String> getSnapshot() {
                            return Snapshot;
                        }

                        public void setSnapshot(List<String> snapshot) {
                            // Keeps the given list reference, so passing null makes getSnapshot()
                            // return null rather than an empty list.
                            Snapshot = snapshot;
                        }
                    }
                }
            }
        }
    }
}
