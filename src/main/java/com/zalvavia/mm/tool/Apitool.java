/*
 * Builds every server address the app calls: HTTP endpoint URLs join a base address to a fixed
 * path, and socket addresses come from values saved in the "userInfo" preferences or from fixed
 * fallbacks. The chosen Environment lives in the static currentEnv, which initialize() loads once
 * from the "app_environment" preferences and setEnvironment() changes and saves. getBaseUrl() and
 * getWebSocketUrl() read currentEnv on each call, so any URL built after a switch follows the new
 * environment. A base address stored under KEY_BASE_URL outranks currentEnv for all HTTP URLs.
 * TEST_WS_URL and TEST_WS_CHAT_URL are shared static state rewritten by getWebSocketIp() and
 * getChatSocketIp(), which initialize() calls once at start-up.
 */
package com.zalvavia.mm.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.zalvavia.mm.app.MyApplication;

/**
 * All members are static and the class is used without instances. Each URL getter recomputes its
 * result on every call, and only the two socket fields keep a value between calls.
 */
public class Apitool {

    /**
     * Declaration order TEST, PROD, DEV matches indexes 0, 1, 2. Lookups and persistence still go
     * through the explicit index field and never through ordinal().
     */
    public enum Environment {
        TEST(0, "测试环境", "测试"),
        PROD(1, "生产环境", "生产"),
        DEV(2, "预发布环境", "预发布");

        private final int index;
        private final String displayName;
        private final String shortName; // 简短名称
        Environment(int index, String displayName, String shortName) {
            this.index = index;
            this.displayName = displayName;
            this.shortName = shortName;
        }

        public int getIndex() {
            return index;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getShortName() {
            return shortName;
        }

        /**
         * Searches the three constants linearly for the stored index. An index that no constant
         * has, such as 7, falls back to TEST. That differs from the PROD default that initialize()
         * uses when nothing was saved at all.
         */
        public static Environment fromIndex(int index) {
            for (Environment env : values()) {
                if (env.index == index) {
                    return env;
                }
            }
            return TEST; // 默认返回测试环境
        }
    }

    private static final String TAG = "Apitool";

    private static final String PREFS_NAME = "app_environment";
    /**
     * Holds an int from getIndex(). Renaming or reordering constants keeps saved choices working,
     * but changing an index makes fromIndex() map an old saved value to a different environment.
     */
    private static final String KEY_ENVIRONMENT_INDEX = "environment_index";
    // A base address stored here (e.g. a backend on this machine) replaces every HTTP address below,
    // the chat-room host's included; with none stored, the environments' own addresses stay.
    private static final String KEY_BASE_URL = "base_url";

    // 三个环境的基础URL
    private static final String TEST_BASE_URL = "https://test-api.example";
    private static final String PROD_BASE_URL = "https://api.example";
    /**
     * This is the only base on plain http. getBaseUrl() also returns it for any enum case the
     * switch does not list.
     */
    private static final String DEV_BASE_URL = "http://192.168.5.82:8010";

    // 当前环境（默认为生产环境）
    private static Environment currentEnv = Environment.PROD;

    // 初始化标记
    private static boolean initialized = false;

    /**
     * 初始化环境管理器
     * @param context 应用上下文
     */
    public static void initialize(Context context) {
        // Repeated calls do nothing, so the environment preference is read and the socket fields
        // are refreshed only once per process. A userInfo value saved later reaches the socket
        // fields only through a direct call to getWebSocketIp() or getChatSocketIp().
        if (initialized) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key yields PROD's index 1, so a first launch runs against production.
        int savedEnvIndex = prefs.getInt(KEY_ENVIRONMENT_INDEX, Environment.PROD.getIndex());
        currentEnv = Environment.fromIndex(savedEnvIndex);
        initialized = true;

        Log.d(TAG, "环境初始化: " + currentEnv.getDisplayName());
        // Both calls run only for their side effect of copying a non-empty saved value into
        // TEST_WS_URL or TEST_WS_CHAT_URL. Their return values are discarded.
        getWebSocketIp();
        getChatSocketIp();
    }
    /**
     * A non-empty watchServiceDomain is used as-is as a full socket address, stored in TEST_WS_URL
     * and returned. An empty value returns a fixed fallback and leaves TEST_WS_URL unchanged, so a
     * domain seen earlier stays in the field. The field's current value is returned only when the
     * application context is null.
     */
    public static String getWebSocketIp(){
        Context context1 = MyApplication.getInstance().getApplicationContext();
        if (context1 != null) {
            SharedPreferences spUserInfo = context1.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            // The "" default means a missing key takes the same branch as an empty stored value.
            String openLiveTitle = spUserInfo.getString("watchServiceDomain", "");
            Log.e(TAG, "getWebSocketIp: "+openLiveTitle );
            if (!openLiveTitle.isEmpty()) {
                TEST_WS_URL =openLiveTitle ;
                Log.e(TAG, "getWebSocketIp111111111111: "+TEST_WS_URL );
                return TEST_WS_URL;
            }else {
                Log.e(TAG, "getWebSocketIp222222222222: "+TEST_WS_URL );
                return "ws://watch.example:2346";
            }
        }
        return TEST_WS_URL;
    }
    public static String getChatSocketIp(){
        Context context1 = MyApplication.getInstance().getApplicationContext();
        if (context1 != null) {
            SharedPreferences spUserInfo = context1.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            String openLiveTitle = spUserInfo.getString("chatIp", "");
            Log.e(TAG, "getWebSocketIp: "+openLiveTitle );
            if (!openLiveTitle.isEmpty()) {
                TEST_WS_CHAT_URL ="ws://"+openLiveTitle+":8382";
                Log.e(TAG, "getWebSocketIp111111111111: "+TEST_WS_CHAT_URL );
                return TEST_WS_CHAT_URL;
            }else {
                Log.e(TAG, "getWebSocketIp222222222222: "+TEST_WS_CHAT_URL );
            }
        }
        return TEST_WS_CHAT_URL;
    }
    /**
     * 设置当前环境
     * @param context 应用上下文
     * @param environment 目标环境
     */
    public static void setEnvironment(Context context, Environment environment) {
        currentEnv = environment;

        // 保存环境设置到SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt(KEY_ENVIRONMENT_INDEX, environment.getIndex()).apply();

        Log.d(TAG, "环境已切换至: " + environment.getDisplayName());
    }

    /**
     * 获取当前环境
     * @return 当前环境
     */
    public static Environment getCurrentEnvironment() {
        return currentEnv;
    }

    /**
     * 获取当前环境名称
     * @return 环境名称
     */
    public static String getCurrentEnvironmentName() {
        return currentEnv.getDisplayName();
    }

    /**
     * The stored base is read from preferences on every call, so each URL getter below costs one
     * preference lookup. Example: nothing stored and currentEnv TEST gives TEST_BASE_URL. All
     * paths below start with "/", so a stored base ending in "/" would produce a double slash.
     */
    public static String getBaseUrl() {
        String storedBaseUrl = getStoredBaseUrl();
        if (!storedBaseUrl.isEmpty()) {
            return storedBaseUrl;
        }
        switch (currentEnv) {
            case TEST:
                return TEST_BASE_URL;
            case PROD:
                return PROD_BASE_URL;
            case DEV:
            // A constant added later without its own case would fall through to the DEV base here.
            default:
                return DEV_BASE_URL;
        }
    }

    /**
     * getWebSocketIp() overwrites this field whenever a watch domain is saved. It also returns the
     * field when no application context is available.
     */
    private static String TEST_WS_URL = "ws://203.0.113.10:2346";

    private static String TEST_WS_CHAT_URL= "ws://203.0.113.10:2346";
    /**
     * This host is fixed and does not follow currentEnv. The chat-room URLs below use it unless a base address is stored.
     */
    private static String PROD_GROUP_SOCKET= "https://chat.example";

    /**
     * Reaches preferences through the MyApplication instance instead of a passed Context, so any
     * static caller can use it. An absent key yields "", which both base resolvers treat as
     * nothing stored.
     */
    private static String getStoredBaseUrl() {
        return MyApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_BASE_URL, "");
    }

    private static String getChatRoomBaseUrl() {
        String storedBaseUrl = getStoredBaseUrl();
        return storedBaseUrl.isEmpty() ? PROD_GROUP_SOCKET : storedBaseUrl;
    }
    /**
     * Builds the watch socket address without touching TEST_WS_URL and without consulting the
     * stored base URL. A non-empty watchServiceDomain wins in every environment. Otherwise each
     * environment has its own fixed address, and PROD shares its case with default. If the context
     * is null, openLiveTitle stays "" and the environment choice applies; this fallback is not the
     * one getWebSocketIp() returns.
     */
    public static String getWebSocketUrl() {
        Context context1 = MyApplication.getInstance().getApplicationContext();
        String openLiveTitle = "";
        if (context1 != null) {
            SharedPreferences spUserInfo = context1.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
            openLiveTitle = spUserInfo.getString("watchServiceDomain", "");
        }
        if (TextUtils.isEmpty(openLiveTitle)){
            switch (currentEnv) {
                case TEST:
                    return "ws://203.0.113.10:2346";
                case DEV:
                    return "ws://192.168.5.82:2346";
                case PROD:
                default:
                    return "ws://203.0.113.20:2346";
            }
        }else {
            return openLiveTitle;
        }
    }
    /**
     * 获取所有可用环境列表
     * @return 环境枚举数组
     */
    public static Environment[] getAvailableEnvironments() {
        return Environment.values();
    }

    /**
     * Each path constant pairs with a getter that appends it to getBaseUrl(). For example, with
     * PROD and no stored base, getPhoneVCodeUrl() yields PROD_BASE_URL followed by
     * "/apiC2/getPhoneVCode".
     */
    public static final String PHONE_V_CODE_PATH = "/apiC2/getPhoneVCode";

    public static String getPhoneVCodeUrl() {
        return getBaseUrl() + PHONE_V_CODE_PATH;
    }

    public static final String REGISTER_AND_LOGIN_PATH = "/apiC2/login";

    public static String getRegisterAndLoginUrl() {
        return getBaseUrl() + REGISTER_AND_LOGIN_PATH;
    }

    public static final String WX_LOGIN_PATH = "/apiC2/wxLogin";

    public static String getWxLoginUrl() {
        return getBaseUrl() + WX_LOGIN_PATH;
    }

    public static final String USER_INFO_PATH = "/apiC2/user/getInfo";

    public static String getUserInfoUrl() {
        return getBaseUrl() + USER_INFO_PATH;
    }

    public static final String BIND_PHONE_PATH = "/apiC2/user/bindPhone";

    public static String getBindPhoneUrl() {
        return getBaseUrl() + BIND_PHONE_PATH;
    }



    public static final String COURSE_LIST_PATH = "/apiC2/index/courseList";

    public static String getCourseListUrl() {
        return getBaseUrl() + COURSE_LIST_PATH;
    }



    public static final String COURSE_MESSAGE_INFO_PATH = "/apiC2/course/getDetail";

    public static String getCourseMessageInfoUrl() {
        return getBaseUrl() + COURSE_MESSAGE_INFO_PATH;
    }

    public static final String COMMENT_LIST_PATH = "/apiC2/course/getCommentList";

    public static String getCommentListUrl() {
        return getBaseUrl() + COMMENT_LIST_PATH;
    }

    public static final String ADD_COMMENT_PATH = "/apiC2/course/addComment";

    public static String getAddCommentUrl() {
        return getBaseUrl() + ADD_COMMENT_PATH;
    }

    public static final String COURSE_LIKE_PATH = "/apiC2/course/commentLike";
    public static String getCourseLikeUrl() {
        return getBaseUrl() + COURSE_LIKE_PATH;
    }

    public static final String RECORD_STUDY_LIST_PATH = "/apiC2/index/recordList";
    public static String getRecordStudyListUrl() {
        return getBaseUrl() + RECORD_STUDY_LIST_PATH;
    }


    public static final String RECORD_LIST_PATH = "/apiC2/series/recordList";
    public static String getRecordListUrl() {
        return getBaseUrl() + RECORD_LIST_PATH;
    }


    public static final String RECORD_PLAN_VISITS_PATH = "/apiC2/course/columnCoursePlanVisits";
    public static String getRecordPlanVisitsUrl() {
        return getBaseUrl() + RECORD_PLAN_VISITS_PATH;
    }

    public static final String RECORD_PLAN_ANSWER_PATH = "/apiC2/course/columnCoursePlanAnswer";
    public static String getRecordPlanAnswerUrl() {
        return getBaseUrl() + RECORD_PLAN_ANSWER_PATH;
    }

    public static final String FORUM_COMMENT_LIST_PATH = "/apiC2/forum/getCommentList";
    public static String getForumCommentListUrl() {
        return getBaseUrl() + FORUM_COMMENT_LIST_PATH;
    }

    /**
     * Uploads go to the same base as every other request, and no separate file host is configured
     * here.
     */
    public static final String UPLOAD_PATH = "/apiC2/common/upload";
    public static String getUploadUrl() {
        return getBaseUrl() + UPLOAD_PATH;
    }

    public static final String GET_CONFIG_PATH = "/apiC2/common/getConfig";
    public static String getConfigUrl() {
        return getBaseUrl() + GET_CONFIG_PATH;
    }

    public static final String UPDATA_USER_PATH = "/apiC2/user/updateUser";
    public static String getUpdataUserUrl() {
        return getBaseUrl() + UPDATA_USER_PATH;
    }

    public static final String CHANGE_WX_LOGIN_PATH = "/apiC2/user/wxChangeBinding";
    public static String getChangeWxLoginUrl() {
        return getBaseUrl() + CHANGE_WX_LOGIN_PATH;
    }

    public static final String POINTS_RECORD_PATH = "/apiC2/user/getPointsRecord";
    public static String getPointsRecordUrl() {
        return getBaseUrl() + POINTS_RECORD_PATH;
    }

    public static final String FEED_BACK_PATH = "/apiC2/user/feedback";
    public static String getFeedBackUrl() {
        return getBaseUrl() + FEED_BACK_PATH;
    }

    public static final String FEED_BACK_LIST_PATH = "/apiC2/user/getFeedbackList";
    public static String getFeedBackListUrl() {
        return getBaseUrl() + FEED_BACK_LIST_PATH;
    }

    public static final String NOTICE_PATH = "/apiC2/common/getNotice";
    public static String getNoticeUrl() {
        return getBaseUrl() + NOTICE_PATH;
    }

    public static final String HISTORY_LIST_PATH = "/apiC2/index/historyList";
    public static String getHistoryListUrl() {
        return getBaseUrl() + HISTORY_LIST_PATH;
    }

    public static final String CREAT_QR_CODE = "/apiC2/wxLogin/createQrcode";
    public static String getCreatQrCodeUrl() {
        return getBaseUrl() + CREAT_QR_CODE;
    }

    public static final String IS_RED_ENVELOPE = "/apiC2/course/isRedEnvelope";
    public static String getIsRedEnvelopeUrl() {
        return getBaseUrl() + IS_RED_ENVELOPE;
    }

    /**
     * Built like every other endpoint, so hot-update requests also follow a switched environment
     * or a stored base.
     */
    public static final String TINKER_LOAD_PATH = "/apiC2/common/hotUpdate";
    public static String getTinkerLoadtUrl() {
        return getBaseUrl() + TINKER_LOAD_PATH;
    }

    /**
     * The URL is rebuilt on each call, so a polling loop started before an environment switch uses
     * the new base on its next request.
     */
    public static final String POLL_LOGIN_STATUS = "/apiC2/wxLogin/pollLoginStatus";
    public static String getPollLoginStatusUrl() {
        return getBaseUrl() + POLL_LOGIN_STATUS;
    }

    public static final String LOG_OUT = "/apiC2/user/logOut";
    public static String getLogOutUrl() {
        return getBaseUrl() + LOG_OUT;
    }

    public static final String STRAT_CONTROL = "/apiC2/common/startControl";
    public static String getStratControlUrl() {
        return getBaseUrl() + STRAT_CONTROL;
    }

    public static final String USE_INVITE_CODE = "/apiC2/user/useInviteCode";
    public static String getUseInviteCodeUrl() {
        return getBaseUrl() + USE_INVITE_CODE;
    }

    public static final String IS_CHANGE_BINDING = "/apiC2/user/isChangeBinding";
    public static String getIsChangeBindingUrl() {
        return getBaseUrl() + IS_CHANGE_BINDING;
    }

    public static final String SET_WX_CHANGE_BINDING = "/apiC2/user/setWxChangeBinding";
    public static String getSetWxChangeBindingUrl() {
        return getBaseUrl() + SET_WX_CHANGE_BINDING;
    }

    public static final String CLAIM_RED_ENVELOPE = "/apiC2/course/claimRedEnvelope";
    public static String getClaimRedEnvelopeUrl() {
        return getBaseUrl() + CLAIM_RED_ENVELOPE;
    }

    public static final String RED_ENVELOPE_RECORD = "/apiC2/user/redEnvelopeRecord";
    public static String getRedEnvelopeRecordUrl() {
        return getBaseUrl() + RED_ENVELOPE_RECORD;
    }

    public static final String SET_PASSWORD = "/apiC2/user/setPassword";
    public static String getSetPasswordUrl() {
        return getBaseUrl() + SET_PASSWORD;
    }

    public static final String PASSWORD_LOGIN = "/apiC2/passwordLogin";
    public static String getPasswordLoginUrl() {
        return getBaseUrl() + PASSWORD_LOGIN;
    }

    public static final String DEL_COMMENT = "/apiC2/course/delComment";
    public static String getDelCommentUrl() {
        return getBaseUrl() + DEL_COMMENT;
    }

    public static final String SET_USER_READ = "/apiC2/message/setUserRead";
    public static String getSetUserReadUrl() {
        return getBaseUrl() + SET_USER_READ;
    }

    public static final String SERVICE_MESSAGE_LIST = "/apiC2/message/getServiceMessageList";
    public static String getServiceMessageListUrl() {
        return getBaseUrl() + SERVICE_MESSAGE_LIST;
    }

    public static final String READ_MESSAGE = "/apiC2/message/setRead";
    public static String getReadMessageUrl() {
        return getBaseUrl() + READ_MESSAGE;
    }

    public static final String SERIES_COLUMN_LIST = "/apiC2/series/seriesColumnList";
    public static String getSeriesColumnListUrl() {
        return getBaseUrl() + SERIES_COLUMN_LIST;
    }

    public static final String SERIES_COURSE_COLLECT_LIST = "/apiC2/series/seriesCourseCollectList";
    public static String getSeriesCourseCollectListUrl() {
        return getBaseUrl() + SERIES_COURSE_COLLECT_LIST;
    }

    public static final String SERIES_COLUMN_SORT = "/apiC2/series/seriesColumnSort";
    public static String getSeriesColumnSortUrl() {
        return getBaseUrl() + SERIES_COLUMN_SORT;
    }

    public static final String BANNER = "/apiC2/index/banner";
    public static String getBannerUrl() {
        return getBaseUrl() + BANNER;
    }

    public static final String SEARCH = "/apiC2/index/search";
    public static String getSearchUrl() {
        return getBaseUrl() + SEARCH;
    }

    public static final String SERVER_CONTACTS = "/apiC2/user/getUserServerContacts";
    public static String getUserServerContactsUrl() {
        return getBaseUrl() + SERVER_CONTACTS;
    }

    public static final String USER_NOREDSMS = "/apiC2/user/getUserNoRedSms";
    public static String getUserNoRedsmsUrl() {
        return getBaseUrl() + USER_NOREDSMS;
    }

    public static final String SERIES_COLUMN_INFO = "/apiC2/series/seriesColumnInfo";
    public static String getSeriesColumnInfoUrl() {
        return getBaseUrl() + SERIES_COLUMN_INFO;
    }

    public static final String SERIES_COURSE_INFO = "/apiC2/series/seriesCourseInfo";
    public static String getSeriesCourseInfoUrl() {
        return getBaseUrl() + SERIES_COURSE_INFO;
    }

    public static final String SERIES_COURSE_LIKE = "/apiC2/series/seriesCourseLike";
    public static String getSeriesCourseLikeUrl() {
        return getBaseUrl() + SERIES_COURSE_LIKE;
    }

    public static final String SERIES_COURSE_COLLECT = "/apiC2/series/seriesCourseCollect";
    public static String getSeriesCourseCollectUrl() {
        return getBaseUrl() + SERIES_COURSE_COLLECT;
    }

    public static final String USER_CHAT_LIST = "/apiC2/user/getUserChatList";
    public static String getUserChatListUrl() {
        return getBaseUrl() + USER_CHAT_LIST;
    }

    public static final String SERIES_COLUMN_SEARCH = "/apiC2/series/seriesColumnSearch";
    public static String getSeriesColumnSearchUrl() {
        return getBaseUrl() + SERIES_COLUMN_SEARCH;
    }

    public static final String INDEX_SERIES_COLUMN = "/apiC2/index/indexSeriesColumn";
    public static String getIndexSeriesColumnUrl() {
        return getBaseUrl() + INDEX_SERIES_COLUMN;
    }

    public static final String SERIES_COURSE_ANSWER = "/apiC2/series/seriesCourseAnswer";
    public static String getSeriesCourseAnswerUrl() {
        return getBaseUrl() + SERIES_COURSE_ANSWER;
    }

    public static final String SERIES_COURSE_LIST = "/apiC2/series/seriesCourseList";
    public static String getSeriesCourseListUrl() {
        return getBaseUrl() + SERIES_COURSE_LIST;
    }

    public static final String SERIES_COLUMN_COMMENT_LIST = "/apiC2/series/seriesColumnCommentList";
    public static String getSeriesColumnCommentListUrl() {
        return getBaseUrl() + SERIES_COLUMN_COMMENT_LIST;
    }

    public static final String SERIES_COURSE_COMMENT = "/apiC2/series/seriesCourseComment";
    public static String getSeriesCourseCommentUrl() {
        return getBaseUrl() + SERIES_COURSE_COMMENT;
    }

    public static final String REPORT = "/apiC2/message/report";
    public static String getReportUrl() {
        return getBaseUrl() + REPORT;
    }

    public static final String DECRYPT_URL_DATA = "/apiC2/common/decryptUrlData";
    public static String getDecryptDataUrl() {
        return getBaseUrl() + DECRYPT_URL_DATA;
    }

    public static final String TICKET_DATA = "/apiC2/wxLogin/ticketData";
    public static String getTicketDtaUrl() {
        return getBaseUrl() + TICKET_DATA;
    }

    public static final String COLUMN_LIST = "/apiC2/department/columnList";
    public static String getColumnListUrl() {
        return getBaseUrl() + COLUMN_LIST;
    }

    public static final String COLUMN_INFO = "/apiC2/department/columnInfo";
    public static String getColumnInfoUrl() {
        return getBaseUrl() + COLUMN_INFO;
    }

    public static final String COURSE_INFO = "/apiC2/department/courseInfo";
    public static String getCourseInfoUrl() {
        return getBaseUrl() + COURSE_INFO;
    }

    public static final String COURSE_LIST = "/apiC2/department/courseList";
    public static String getInternalCourseListUrl() {
        return getBaseUrl() + COURSE_LIST;
    }

    public static final String LIVE_LIST = "/apiC2/index/liveList";
    public static String getLiveListUrl() {
        return getBaseUrl() + LIVE_LIST;
    }

    public static final String USER_SERVICE_SHERE = "/apiC2/user/userServiceShere";
    public static String getUserServiceShereUrl() {
        return getBaseUrl() + USER_SERVICE_SHERE;
    }

    public static final String USER_SMS = "/apiC2/user/getUserSms";
    public static String getUserSmsUrl() {
        return getBaseUrl() + USER_SMS;
    }

    /**
     * aLiYunStream
     */
    public static final String A_LI_YUN_STREAM_URLS = "/api/live/aliyun/stream-urls";
    /**
     * These paths use the /api prefix instead of /apiC2 but still hang off getBaseUrl(), not the
     * chat-room host.
     */
    public static String getaLiYunStreamUrlsUrl() {
        return getBaseUrl() + A_LI_YUN_STREAM_URLS;
    }

    public static final String RECORD_VOD_CONFIG = "/api/live/aliyun/record-vod-config";
    public static String getRecordVodConfigUrl() {
        return getBaseUrl() + RECORD_VOD_CONFIG;
    }

    public static final String RECORD_PLAYBACK = "/api/live/aliyun/record-playback";
    public static String getRecordPlaybackUrl() {
        return getBaseUrl() + RECORD_PLAYBACK;
    }

    public static final String RECORD_VIDEOS= "/api/live/aliyun/record-videos";
    public static String getRecordVideosUrl() {
        return getBaseUrl() + RECORD_VIDEOS;
    }

    public static final String STAT_UN_APP = "/apiC2/stat/un_app";
    public static String getStatUnAppUrl() {
        return getBaseUrl() + STAT_UN_APP;
    }

    public static final String CHAT_ROOM_CONNECT_INFO = "/api/chat/room/connect-info";
    /**
     * Example: with currentEnv DEV and nothing stored, this gives PROD_GROUP_SOCKET followed by
     * "/api/chat/room/connect-info", while every apiC2 URL in that state uses DEV_BASE_URL.
     */
    public static String getChatRoomConnectInfoUrl() {
        return getChatRoomBaseUrl() + CHAT_ROOM_CONNECT_INFO;
    }

    public static final String CHAT_ROOM_HISTORY = "/api/chat/room/history";
    /**
     * Shares getChatRoomBaseUrl() with the connect-info URL, so with the same stored setting both
     * resolve to one host.
     */
    public static String getChatRoomHistoryUrl() {
        return getChatRoomBaseUrl() + CHAT_ROOM_HISTORY;
    }

    public static final String LIVE_CATEGORY = "/apiC2/live/category";
    public static String getLiveCategoryUrl() {
        return getBaseUrl() + LIVE_CATEGORY;
    }

    public static final String TYPE_LIVE_LIST = "/apiC2/live/list";
    public static String getTypeLiveListUrl() {
        return getBaseUrl() + TYPE_LIVE_LIST;
    }

    public static final String LIVE_FOLLOW = "/apiC2/live/follow/status";
    public static String getLiveFollowUrl() {
        return getBaseUrl() + LIVE_FOLLOW;
    }

    public static final String LIVE_UN_FOLLOW = "/apiC2/live/unfollow";
    public static String getLiveUnFollowUrl() {
        return getBaseUrl() + LIVE_UN_FOLLOW;
    }

    public static final String LIVE_GOODS_LIST = "/apiC2/live/goods/list";
    public static String getLiveGoodsListUrl() {
        return getBaseUrl() + LIVE_GOODS_LIST;
    }

    /**
     * Built per call from getBaseUrl() like the other order endpoints, so a stored base redirects
     * payment requests as well.
     */
    public static final String CREATE_PAY_ORDER = "/apiC2/series/createPayOrder";
    public static String getCreatePayOrderUrl() {
        return getBaseUrl() + CREATE_PAY_ORDER;
    }

    public static final String PAY_ORDER_LIST = "/apiC2/series/payOrderList";
    public static String getPayOrderListUrl() {
        return getBaseUrl() + PAY_ORDER_LIST;
    }

    public static final String PAY_ORDER_DETAIL = "/apiC2/series/payOrderDetail";
    public static String getPayOrderDetailUrl() {
        return getBaseUrl() + PAY_ORDER_DETAIL;
    }

    public static final String PURCHASE_COURSE_LIST = "/apiC2/series/purchasedCourseList";
    public static String getPurchaseCourseListUrl() {
        return getBaseUrl() + PURCHASE_COURSE_LIST;
    }

    public static final String BY_PUSH_URL = "/apiC2/live/anchor/session/by-push-url";
    public static String getByPushUrlUrl() {
        return getBaseUrl() + BY_PUSH_URL;
    }

    public static final String SESSION_STATUS = "/apiC2/live/anchor/session/status";
    public static String getSessionStatusUrl() {
        return getBaseUrl() + SESSION_STATUS;
    }

    public static final String STATS_SNAPSHOT = "/apiC2/live/anchor/stats-snapshot";
    public static String getStatsSnapshotUrl() {
        return getBaseUrl() + STATS_SNAPSHOT;
    }

    public static final String GOODS_LIST = "/apiC2/live/anchor/goods/list";
    /**
     * This anchor-side list sits under live/anchor and is a different path from the one
     * getLiveGoodsListUrl() builds.
     */
    public static String getGoodsListUrl() {
        return getBaseUrl() + GOODS_LIST;
    }

    public static final String GOODS_STATUS = "/apiC2/live/anchor/goods/status";
    public static String getGoodsStatusUrl() {
        return getBaseUrl() + GOODS_STATUS;
    }

    public static final String LIVE_DETAIL = "/apiC2/live/detail";
    public static String getLiveDetailUrl() {
        return getBaseUrl() + LIVE_DETAIL;
    }

    public static final String CART_SETTLEMENT = "/apiC2/user/cart/settlement";
    public static String getCartSettlementUrl() {
        return getBaseUrl() + CART_SETTLEMENT;
    }

    public static final String ADDRESS_LIST = "/apiC2/user/address/addressList";
    public static String getAddressListUrl() {
        return getBaseUrl() + ADDRESS_LIST;
    }

    public static final String ADDRESS_EDIT = "/apiC2/user/address/addressEdit";
    public static String getAddressEditUrl() {
        return getBaseUrl() + ADDRESS_EDIT;
    }

    public static final String ADDRESS_DELET = "/apiC2/user/address/addressDelet";
    public static String getAddressDeletUrl() {
        return getBaseUrl() + ADDRESS_DELET;
    }

    public static final String CREATE_ORDER = "/apiC2/order/create";
    public static String getCreateOrderUrl() {
        return getBaseUrl() + CREATE_ORDER;
    }

    public static final String TOKEN_REFRESH = "/apiC2/refresh";
    /**
     * The environment and stored base are read anew for each URL. A refresh call goes to the same
     * server as the request before it only if neither value changed in between.
     */
    public static String getTokenRefreshUrl() {
        return getBaseUrl() + TOKEN_REFRESH;
    }

    public static final String VERIFY_PHONE_V_CODE = "/apiC2/verifyPhoneVCode";
    public static String getVerifyPhoneVCodeUrl() {
        return getBaseUrl() + VERIFY_PHONE_V_CODE;
    }

    public static final String FORGET_PASSWORD = "/apiC2/common/forgetPassword";
    public static String getForgetPasswordUrl() {
        return getBaseUrl() + FORGET_PASSWORD;
    }

    public static final String WATCH_INIT = "/apiC2/user/watch/init";
    public static String getWatchInitUrl() {
        return getBaseUrl() + WATCH_INIT;
    }

    /**
     * 获取WebSocket URL,依赖于当前环境
     */
    public static String getWebSocketUrlValue() {
        return getWebSocketUrl();
    }
}
