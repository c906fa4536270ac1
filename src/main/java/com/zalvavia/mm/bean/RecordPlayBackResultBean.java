/*
 * Models the nested reply to a playback query: a code and message at the top, then Data with a
 * mode and video id, then Result, then play_info, and inside that a VideoBase record plus a
 * PlayInfoList of per-stream PlayInfo entries. Each level is a static nested class with private
 * fields, getters and setters and no logic, so values are only copied in and out. Reaching one
 * stream's address takes the chain
 * getData().getResult().getPlay_info().getPlayInfoList().getPlayInfo().get(i).getPlayURL(), and
 * any link in it can be null if the reply lacked that key.
 */
package com.zalvavia.mm.bean;

import java.util.List;

/**
 * 直播转码配置结果
 */
public class RecordPlayBackResultBean {

    /**
     * code : 0
     * message : 1
     * data : {"mode":"0","result":{"play_info":{"VideoBase":{"Status":"0","CreationTime":"0","Title":"0","VideoId":"0","MediaType":"0","CoverURL":"0","TranscodeMode":"0","StorageClass":"0","Duration":"0","OutputType":"0"},"RequestId":"0","PlayInfoList":{"PlayInfo":[{"Status":"0","StreamType":"0","HDRType":"0","Bitrate":"0","BitDepth":0,"Size":0,"PlayURL":"0","Definition":"0","Fps":"0","Specification":"0","ModificationTime":"0","Duration":"0","CreationTime":"0","CodecName":"0","Encrypt":0,"Height":0,"PreprocessStatus":"0","Width":0,"Format":"0","JobId":"0","NarrowBandType":"0"}]}}}}
     */

    private Integer code;
    private String message;
    /**
     * Data is the nested class declared below, not a library type, and this field stays null until
     * setData is called.
     */
    private Data data;

    /**
     * Returns a boxed Integer, so a reply without a code yields null; comparing it with == against
     * an int unboxes it and throws NullPointerException, while calling equals on a constant avoids
     * that.
     */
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

    /**
     * Holds the body of the reply; it is static, so it can be created without an enclosing
     * RecordPlayBackResultBean instance.
     */
    public static class Data {
        /**
         * mode : 0
         * result : {"play_info":{"VideoBase":{"Status":"0","CreationTime":"0","Title":"0","VideoId":"0","MediaType":"0","CoverURL":"0","TranscodeMode":"0","StorageClass":"0","Duration":"0","OutputType":"0"},"RequestId":"0","PlayInfoList":{"PlayInfo":[{"Status":"0","StreamType":"0","HDRType":"0","Bitrate":"0","BitDepth":0,"Size":0,"PlayURL":"0","Definition":"0","Fps":"0","Specification":"0","ModificationTime":"0","Duration":"0","CreationTime":"0","CodecName":"0","Encrypt":0,"Height":0,"PreprocessStatus":"0","Width":0,"Format":"0","JobId":"0","NarrowBandType":"0"}]}}}
         * video_id : 1
         */

        private String mode;
        /**
         * Result is a one-field wrapper whose only content is play_info, so a null result means
         * the whole playback section is absent.
         */
        private Result result;
        /**
         * video_id sits on Data beside mode and result, not inside VideoBase, so it can be read
         * without walking down to play_info; VideoBase has its own VideoId field, and nothing here
         * keeps the two equal.
         */
        private String video_id;

        public String getVideo_id() {
            return video_id;
        }

        public void setVideo_id(String video_id) {
            this.video_id = video_id;
        }

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public Result getResult() {
            return result;
        }

        public void setResult(Result result) {
            this.result = result;
        }

        /**
         * Wraps play_info alone, so callers go one level deeper to reach any video data.
         */
        public static class Result {
            /**
             * play_info : {"VideoBase":{"Status":"0","CreationTime":"0","Title":"0","VideoId":"0","MediaType":"0","CoverURL":"0","TranscodeMode":"0","StorageClass":"0","Duration":"0","OutputType":"0"},"RequestId":"0","PlayInfoList":{"PlayInfo":[{"Status":"0","StreamType":"0","HDRType":"0","Bitrate":"0","BitDepth":0,"Size":0,"PlayURL":"0","Definition":"0","Fps":"0","Specification":"0","ModificationTime":"0","Duration":"0","CreationTime":"0","CodecName":"0","Encrypt":0,"Height":0,"PreprocessStatus":"0","Width":0,"Format":"0","JobId":"0","NarrowBandType":"0"}]}}
             */

            private play_info play_info;

            /**
             * The field and its type share the name play_info; Java keeps type names and variable
             * names apart, so the return type here names the nested class and the returned
             * expression names the field.
             */
            public play_info getPlay_info() {
                return play_info;
            }

            /**
             * Inside this setter the parameter play_info shadows the field, which is why
             * this.play_info is needed on the left; without this, the parameter would be assigned
             * to itself and the field would stay unchanged.
             */
            public void setPlay_info(play_info play_info) {
                this.play_info = play_info;
            }

            /**
             * Named in lowercase to match the play_info key in the sample; it holds the per-video
             * VideoBase record, a RequestId string and the PlayInfoList of streams.
             */
            public static class play_info {
                /**
                 * VideoBase : {"Status":"0","CreationTime":"0","Title":"0","VideoId":"0","MediaType":"0","CoverURL":"0","TranscodeMode":"0","StorageClass":"0","Duration":"0","OutputType":"0"}
                 * RequestId : 0
                 * PlayInfoList : {"PlayInfo":[{"Status":"0","StreamType":"0","HDRType":"0","Bitrate":"0","BitDepth":0,"Size":0,"PlayURL":"0","Definition":"0","Fps":"0","Specification":"0","ModificationTime":"0","Duration":"0","CreationTime":"0","CodecName":"0","Encrypt":0,"Height":0,"PreprocessStatus":"0","Width":0,"Format":"0","JobId":"0","NarrowBandType":"0"}]}
                 */

                private VideoBase VideoBase;
                private String RequestId;
                private PlayInfoList PlayInfoList;

                public VideoBase getVideoBase() {
                    return VideoBase;
                }

                /**
                 * The parameter is videoBase in lower camel case, so the bare name VideoBase on
                 * the left resolves to the field, not to the nested class of the same name, and no
                 * this is needed.
                 */
                public void setVideoBase(VideoBase videoBase) {
                    VideoBase = videoBase;
                }

                public String getRequestId() {
                    return RequestId;
                }

                public void setRequestId(String requestId) {
                    RequestId = requestId;
                }

                public PlayInfoList getPlayInfoList() {
                    return PlayInfoList;
                }

                public void setPlayInfoList(PlayInfoList playInfoList) {
                    PlayInfoList = playInfoList;
                }

                /**
                 * Describes the video as a whole; each of its ten fields is a String, including
                 * Duration and CreationTime, so callers parse them before doing arithmetic or date
                 * work, and a non-numeric Duration would make Double.parseDouble throw
                 * NumberFormatException.
                 */
                public static class VideoBase {
                    /**
                     * Status : 0
                     * CreationTime : 0
                     * Title : 0
                     * VideoId : 0
                     * MediaType : 0
                     * CoverURL : 0
                     * TranscodeMode : 0
                     * StorageClass : 0
                     * Duration : 0
                     * OutputType : 0
                     */

                    private String Status;
                    private String CreationTime;
                    private String Title;
                    private String VideoId;
                    private String MediaType;
                    private String CoverURL;
                    private String TranscodeMode;
                    private String StorageClass;
                    /**
                     * Duration here is a String, while the Video class in RecordVideosResultBean
                     * keeps its Duration as Double, so the same quantity needs different handling
                     * in the two beans.
                     */
                    private String Duration;
                    private String OutputType;

                    public String getStatus() {
                        return Status;
                    }

                    public void setStatus(String status) {
                        Status = status;
                    }

                    public String getVideoId() {
                        return VideoId;
                    }

                    public void setVideoId(String videoId) {
                        VideoId = videoId;
                    }

                    public String getTranscodeMode() {
                        return TranscodeMode;
                    }

                    public void setTranscodeMode(String transcodeMode) {
                        TranscodeMode = transcodeMode;
                    }

                    public String getStorageClass() {
                        return StorageClass;
                    }

                    public void setStorageClass(String storageClass) {
                        StorageClass = storageClass;
                    }

                    public String getCreationTime() {
                        return CreationTime;
                    }

                    public void setCreationTime(String creationTime) {
                        CreationTime = creationTime;
                    }

                    public String getTitle() {
                        return Title;
                    }

                    public void setTitle(String title) {
                        Title = title;
                    }

                    public String getMediaType() {
                        return MediaType;
                    }

                    public void setMediaType(String mediaType) {
                        MediaType = mediaType;
                    }

                    public String getCoverURL() {
                        return CoverURL;
                    }

                    public void setCoverURL(String coverURL) {
                        CoverURL = coverURL;
                    }

                    public String getDuration() {
                        return Duration;
                    }

                    public void setDuration(String duration) {
                        Duration = duration;
                    }

                    public String getOutputType() {
                        return OutputType;
                    }

                    public void setOutputType(String outputType) {
                        OutputType = outputType;
                    }
                }




                /**
                 * Wraps the list of streams in one object, following the
                 * PlayInfoList-then-PlayInfo nesting in the sample, so the list itself is reached
                 * through getPlayInfo().
                 */
                public static class PlayInfoList {
                    /**
                     * In List<PlayInfo>, the name PlayInfo resolves to the nested class declared
                     * below, not to this field of the same name; the list can be null when the key
                     * is absent or empty when there are no streams, so check both before calling
                     * get(0).
                     */
                    private List<PlayInfo> PlayInfo;

                    public List<PlayInfo> getPlayInfo() {
                        return PlayInfo;
                    }

                    /**
                     * The list reference is stored as given, with no copy, so later changes the
                     * caller makes to that list show through getPlayInfo().
                     */
                    public void setPlayInfo(List<PlayInfo> playInfo) {
                        PlayInfo = playInfo;
                    }

                    /**
                     * Describes one playable stream; its field types follow how the sample quotes
                     * each value: quoted ones such as Bitrate, Fps, Duration and Definition are
                     * String, and unquoted ones such as BitDepth, Size, Encrypt, Height and Width
                     * are Integer.
                     */
                    public static class PlayInfo {
                        /**
                         * Status : 0
                         * StreamType : 0
                         * HDRType : 0
                         * Bitrate : 0
                         * BitDepth : 0
                         * Size : 0
                         * PlayURL : 0
                         * Definition : 0
                         * Fps : 0
                         * Specification : 0
                         * ModificationTime : 0
                         * Duration : 0
                         * CreationTime : 0
                         * CodecName : 0
                         * Encrypt : 0
                         * Height : 0
                         * PreprocessStatus : 0
                         * Width : 0
                         * Format : 0
                         * JobId : 0
                         * NarrowBandType : 0
                         */

                        private String Status;
                        private String StreamType;
                        private String HDRType;
                        /**
                         * Bitrate is a String, so comparing bitrates between streams requires
                         * parsing them first; comparing the raw strings puts "900" after "1200",
                         * because '9' sorts above '1'.
                         */
                        private String Bitrate;
                        private Integer BitDepth;
                        /**
                         * Size is boxed, so a stream without a Size reads back as null, and
                         * summing sizes across streams needs a null check before unboxing.
                         */
                        private Integer Size;
                        private String PlayURL;
                        private String Definition;
                        private String Fps;
                        private String Specification;
                        private String ModificationTime;
                        private String Duration;
                        private String CreationTime;
                        private String CodecName;
                        /**
                         * Encrypt is a boxed Integer rather than a boolean, so code must compare
                         * its numeric value, and null means the reply did not include it.
                         */
                        private Integer Encrypt;
                        /**
                         * Height and Width are separate boxed Integers; computing an aspect ratio
                         * such as 1280 by 720 needs a cast to double first, because 1280 / 720 in
                         * int arithmetic gives 1, not 1.78.
                         */
                        private Integer Height;
                        private String PreprocessStatus;
                        private Integer Width;
                        private String Format;
                        private String JobId;
                        private String NarrowBandType;

                        public String getStatus() {
                            return Status;
                        }

                        public void setStatus(String status) {
                            Status = status;
                        }

                        public String getStreamType() {
                            return StreamType;
                        }

                        public void setStreamType(String streamType) {
                            StreamType = streamType;
                        }

                        public String getHDRType() {
                            return HDRType;
                        }

                        /**
                         * The parameter is spelled HDRType exactly like the field, so it shadows
                         * the field and this.HDRType is needed; the other setters use a lowercase
                         * parameter and assign without this.
                         */
                        public void setHDRType(String HDRType) {
                            this.HDRType = HDRType;
                        }

                        public Integer getSize() {
                            return Size;
                        }

                        public void setSize(Integer size) {
                            Size = size;
                        }

                        public String getDefinition() {
                            return Definition;
                        }

                        public void setDefinition(String definition) {
                            Definition = definition;
                        }

                        public String getFps() {
                            return Fps;
                        }

                        public void setFps(String fps) {
                            Fps = fps;
                        }

                        public String getSpecification() {
                            return Specification;
                        }

                        public void setSpecification(String specification) {
                            Specification = specification;
                        }

                        public String getModificationTime() {
                            return ModificationTime;
                        }

                        public void setModificationTime(String modificationTime) {
                            ModificationTime = modificationTime;
                        }

                        public String getDuration() {
                            return Duration;
                        }

                        public void setDuration(String duration) {
                            Duration = duration;
                        }

                        public String getBitrate() {
                            return Bitrate;
                        }

                        public void setBitrate(String bitrate) {
                            Bitrate = bitrate;
                        }

                        public Integer getBitDepth() {
                            return BitDepth;
                        }

                        public void setBitDepth(Integer bitDepth) {
                            BitDepth = bitDepth;
                        }

                        public String getCodecName() {
                            return CodecName;
                        }

                        public void setCodecName(String codecName) {
                            CodecName = codecName;
                        }

                        public Integer getEncrypt() {
                            return Encrypt;
                        }

                        public void setEncrypt(Integer encrypt) {
                            Encrypt = encrypt;
                        }

                        public String getPreprocessStatus() {
                            return PreprocessStatus;
                        }

                        public void setPreprocessStatus(String preprocessStatus) {
                            PreprocessStatus = preprocessStatus;
                        }

                        public String getFormat() {
                            return Format;
                        }

                        public void setFormat(String format) {
                            Format = format;
                        }

                        public String getNarrowBandType() {
                            return NarrowBandType;
                        }

                        public void setNarrowBandType(String narrowBandType) {
                            NarrowBandType = narrowBandType;
                        }

                        /**
                         * Returns the stream address as a String with no validation; callers that
                         * open it must handle null and malformed values themselves.
                         */
                        public String getPlayURL() {
                            return PlayURL;
                        }

                        public void setPlayURL(String playURL) {
                            PlayURL = playURL;
                        }

                        public String getCreationTime() {
                            return CreationTime;
                        }

                        public void setCreationTime(String creationTime) {
                            CreationTime = creationTime;
                        }

                        public Integer getHeight() {
                            return Height;
                        }

                        public void setHeight(Integer height) {
                            Height = height;
                        }

                        public Integer getWidth() {
                            return Width;
                        }

                        public void setWidth(Integer width) {
                            Width = width;
                        }

                        public String getJobId() {
                            return JobId;
                        }

                        public void setJobId(String jobId) {
                            JobId = jobId;
                        }
                    }
                }
            }
        }
    }
}
