package com.zalvavia.mm.activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.bean.EventBusForwardMessageEvent;
import com.zalvavia.mm.bean.MessageSocketBean;
import com.zalvavia.mm.dao.ChatMessageDao;
import com.zalvavia.mm.dao.ChatMessageEntity;
import com.zalvavia.mm.tool.MessageUniqueIdGenerator;
import com.zalvavia.mm.websocket.ChatAdapter;
import com.zalvavia.mm.websocket.ChatMessage;
import com.zalvavia.mm.websocket.SocketClientService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Chat screen for a single service, identified by the serviceId intent extra. It merges stored
 * messages with messages forwarded over EventBus and keeps both deduplicated by unique ID.
 */
public class ChatActivity extends BaseActivity implements ChatAdapter.OnImageClickListener{

    private static final String TAG = "ChatActivity";
    private boolean isFirstLoad;
    private ChatAdapter mAdapter;
    private int serviceId;
    private boolean isDuplicateCleaned=false;
    // 消息列表 - 使用同步集合
    private List<ChatMessage> mMessageList = Collections.synchronizedList(new ArrayList<>());

    private boolean isFromExternalActivity = false;


    // 客服名称和头像

    private String serviceHead;
    private String head, name;


    private TextView tvMessageName;
    private ChatMessageDao chatMessageDao;

    private int userId;
    private int messageId;
    private String serviceName;

    private RecyclerView mRecyclerView;

    private int isUpdata;


    private SocketClientService sClientService;



    @Override
    protected void onResume() {
        super.onResume();
        // 获取用户信息
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        userId = sharedPreferences.getInt("ID", 0);
        name = sharedPreferences.getString("name", "");
        head = sharedPreferences.getString("headimgurl", "");

        // 获取serviceId
        serviceId = getIntent().getIntExtra("serviceId", 0);
        messageId = getIntent().getIntExtra("messageId", 0);

        // ✅ 从Intent获取客服名称和头像
        serviceName = getIntent().getStringExtra("serviceName");
        serviceHead = getIntent().getStringExtra("serviceHead");

        tvMessageName.setText(serviceName);

        // 保存到SharedPreferences（备用）
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("head", head);
        editor.putString("serviceHead", serviceHead);
        editor.apply();



        Log.d(TAG, "=== ChatActivity onResume ===");
        Log.d(TAG, "用户ID: " + userId);
        Log.d(TAG, "客服ID: " + serviceId);
        Log.d(TAG, "客服名称: " + serviceName);
        Log.d(TAG, "客服头像: " + serviceHead);




        // 注册EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

// 1. 首先清理重复消息（确保在读取数据库前完成）
        if (!isDuplicateCleaned) {
            // Blocks the main thread for at most one second so the cleanup below can finish before
            // any list is read from the database. If the wait times out, the return value is
            // ignored and loading goes ahead on uncleaned rows.
            CountDownLatch latch = new CountDownLatch(1);

            new Thread(() -> {
                int deletedDuplicates = chatMessageDao.deleteDuplicateMessages(serviceId);
                if (deletedDuplicates > 0) {
                    Log.d(TAG, "清理了 " + deletedDuplicates + " 条重复消息");
                }

                // 同时清理无效的 type=7 消息
                int deletedInvalid = chatMessageDao.deleteInvalidType7Messages(serviceId);
                if (deletedInvalid > 0) {
                    Log.d(TAG, "清理了 " + deletedInvalid + " 条无效的 type=7 消息");
                }

                // This is set on the worker thread. If the wait above timed out, it can still be
                // false when the second cleanup block further down checks it, and then that block
                // runs a second duplicate cleanup.
                isDuplicateCleaned = true;
                latch.countDown();
            }).start();

            try {
                // 等待清理完成，最多等待1秒
                latch.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.e(TAG, "等待清理完成超时", e);
            }
        }

// 2. 然后加载消息和接口数据
        if (isFirstLoad) {
            // The first resume only fetches from the server. Later resumes also rebuild the list
            // from the database first.
            getServiceMessageList();
            isFirstLoad = false;
        } else {
            // 每次onResume时也清理一下无效消息
            new Thread(() -> {
                int deletedInvalid = chatMessageDao.deleteInvalidType7Messages(serviceId);
                if (deletedInvalid > 0) {
                    Log.d(TAG, "清理了 " + deletedInvalid + " 条无效的 type=7 消息");
                }
            }).start();

            refreshCompleteMessageList();
            getServiceMessageList();
        }

        Log.e(TAG, "onResume的参数大小: " + isUpdata);





        if (isFromExternalActivity) {
            refreshMessageList();
            isFromExternalActivity = false;
        }


        // 清理connected消息
        new Thread(() -> {
            // The list is refreshed only if rows were actually removed.
            int deletedConnectedMessages = chatMessageDao.deleteConnectedMessages(serviceId);
            if (deletedConnectedMessages > 0) {
                Log.d(TAG, "清理了 " + deletedConnectedMessages + " 条 connected 消息");
                // 清理完成后刷新列表
                runOnUiThread(() -> {
                    refreshCompleteMessageList();
                });
            }
        }).start();
        // 滚动到底部
        new Handler().postDelayed(() -> {
            if (mMessageList.size() > 0) {
                mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);
            }
        }, 500);


        // 清理重复消息
        if (!isDuplicateCleaned) {
            new Thread(() -> {
                int deletedCount = chatMessageDao.deleteDuplicateMessages(serviceId);
                if (deletedCount > 0) {
                    Log.d(TAG, "清理了 " + deletedCount + " 条重复消息");
                    runOnUiThread(() -> {
                        refreshCompleteMessageList();
                    });
                }
            }).start();
            isDuplicateCleaned = true;
        }

// 参数完整时通知 Service 参数就绪，否则重新绑定 Service
        if (sClientService != null) {
            SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
            int courseCoreId = sp.getInt("id", 0);
            int courseCorePlanId = sp.getInt("column_course_plan_id", 0);
            int currentUserId = sp.getInt("ID", 0);
            String deviceId = sp.getString("deviceId", "");

            // The service is notified only when all four values are set: user ID and both course
            // IDs above 0, and a non-empty deviceId. "id" and "ID" are separate keys.
            if (currentUserId > 0 && !TextUtils.isEmpty(deviceId) && courseCoreId > 0 && courseCorePlanId > 0) {
                Log.d(TAG, "ChatActivity onResume: 通知 Service 参数就绪");
                sClientService.notifyParamsReady();
            } else {
                Log.w(TAG, "ChatActivity onResume: 参数尚未完整，等待接口返回");
            }
        } else {
            Log.w(TAG, "ChatActivity onResume: sClientService 为空，重新绑定");
            // A missing service is rebound here instead of being notified. Notification then waits
            // for a later resume.
            ensureWebSocketServiceConnected();
        }

    }

    /**
     * 刷新完整消息列表 - 从数据库获取所有消息并解析type=7
     */
    private void refreshCompleteMessageList() {
        Log.d(TAG, "刷新完整的消息列表");

        new Thread(() -> {
            try {
                // 从数据库获取所有消息
                List<ChatMessageEntity> allEntities = chatMessageDao.getMessagesByServiceId(serviceId);
                Log.d(TAG, "数据库查询到 " + allEntities.size() + " 条消息");

                // An empty database also clears whatever is on screen.
                if (allEntities.isEmpty()) {
                    runOnUiThread(() -> {
                        mMessageList.clear();
                        mAdapter.notifyDataSetChanged();
                    });
                    return;
                }

                // 转换为ChatMessage
                List<ChatMessage> allMessages = new ArrayList<>();
                for (ChatMessageEntity entity : allEntities) {
                    Log.d(TAG, "DB消息: type=" + entity.getType() +
                            ", title=" + entity.getTitle() +
                            ", uniqueId=" + entity.getUniqueId() +
                            ", content前30=" + (entity.getContent() != null ?
                            entity.getContent().substring(0, Math.min(30, entity.getContent().length())) : "null"));

                    ChatMessage message = entity.toChatMessage();

                    // 特殊处理：检查老格式的课程提醒消息（content中包含 column_course_plan_id）
                    if ("text".equals(message.getType()) && message.getContent() != null && message.getContent().contains("column_course_plan_id")) {
                        Log.d(TAG, "检测到旧格式课程提醒消息，强制修正 type=7");
                        message.setType("7");
                    }

                    // 关键处理：type=7 的消息需要解析 content 中的 JSON
                    if ("7".equals(message.getType()) && (message.getTitle() == null || message.getTitle().isEmpty())) {
                        try {
                            Gson gson = new Gson();
                            String rawContent = message.getContent();

                            // 去除转义字符
                            if (rawContent != null) {
                                rawContent = rawContent.trim();
                                // Unwraps a JSON string that was stored quoted and escaped. For
                                // example, "{\"title\":\"a\\/b\"}" becomes {"title":"a/b"}. The
                                // backslash pair is collapsed last, so the first two replacements
                                // still see their escapes.
                                if (rawContent.startsWith("\"") && rawContent.endsWith("\"")) {
                                    rawContent = rawContent.substring(1, rawContent.length() - 1);
                                }
                                rawContent = rawContent
                                        .replace("\\\"", "\"")
                                        .replace("\\/", "/")
                                        .replace("\\\\", "\\");
                            }

                            Log.d(TAG, "去转义后的 content: " + rawContent);

                            JsonObject json = gson.fromJson(rawContent, JsonObject.class);

                            // 解析并设置字段
                            message.setTitle(json.get("title").getAsString());
                            message.setLecturerName(json.get("lecturer_name").getAsString());
                            message.setThumbnail(json.get("thumbnail").getAsString());
                            message.setStartDatetime(json.get("start_datetime").getAsString());

                            // Optional keys are copied only when present, so absent ones keep
                            // whatever toChatMessage set.
                            if (json.has("column_course_plan_id")) {
                                message.setColumnCoursePlanId(json.get("column_course_plan_id").getAsInt());
                            }
                            if (json.has("course_id")) {
                                message.setCourseId(json.get("course_id").getAsInt());
                            }
                            if (json.has("column_id")) {
                                message.setColumnId(json.get("column_id").getAsInt());
                            }
                            if (json.has("column_plan_id")) {
                                message.setColumnPlanId(json.get("column_plan_id").getAsInt());
                            }
                            if (json.has("course_end_time")) {
                                message.setCourseEndTime(json.get("course_end_time").getAsString());
                            }
                            if (json.has("access_end_time")) {
                                message.setAccess_end_time(json.get("access_end_time").getAsString());
                            }

                            Log.d(TAG, "✅ 成功解析 type=7 消息，title=" + message.getTitle());
                        } catch (Exception e) {
                            Log.e(TAG, "刷新时解析 type=7 的 content 失败: " + e.getMessage() + ", raw=" + message.getContent());
                        }
                    }

// 从 content 恢复课程字段
                    restoreCourseFieldsFromContent(message);

                    // 跳过无效的 type=7 消息（没有标题的，不显示）
                    if ("7".equals(entity.getType()) && (entity.getTitle() == null || entity.getTitle().isEmpty())) {
                        Log.w(TAG, "跳过无效的 type=7 消息（title为空），uniqueId=" + entity.getUniqueId());
                        continue;
                    }

                    allMessages.add(message);


                }

                // 按时间戳升序排序
                Collections.sort(allMessages, (m1, m2) -> {
                    try {
                        return compareTimestampsAscending(m1.getTimestamp(), m2.getTimestamp());
                    } catch (Exception e) {
                        return 0;
                    }
                });


                // The list is replaced and the adapter notified on the UI thread, since the
                // adapter reads mMessageList there.
                runOnUiThread(() -> {
                    mMessageList.clear();
                    mMessageList.addAll(allMessages);
                    mAdapter.notifyDataSetChanged();

                    if (mMessageList.size() > 0) {
                        mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);
                    }

                    Log.d(TAG, "✅ 完整消息列表已刷新，消息数量: " + mMessageList.size());
                    // 调试：打印前10条消息
                    Log.d(TAG, "=== 完整消息列表顺序 ===");
                    for (int i = 0; i < Math.min(10, mMessageList.size()); i++) {
                        ChatMessage msg = mMessageList.get(i);
                        if (msg != null) {
                            Log.d(TAG, "消息[" + i + "]: 时间=" + msg.getTimestamp() +
                                    ", 来源=" + msg.getSource() +
                                    ", type=" + msg.getType() +
                                    ", 内容=" + (msg.getContent() != null ? msg.getContent().substring(0, Math.min(30, msg.getContent().length())) : "null"));
                        }
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "刷新完整消息列表失败: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Creates a new formatter on each call because SimpleDateFormat is not thread-safe and this
     * runs on worker threads. Returns 0 when either value fails to parse.
     */
    private int compareTimestampsAscending(String time1, String time2) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date1 = sdf.parse(normalizeTimestampForSort(time1));
            Date date2 = sdf.parse(normalizeTimestampForSort(time2));
            if (date1 != null && date2 != null) {
                return date1.compareTo(date2);
            }
        } catch (Exception e) {
            Log.e(TAG, "升序比较时间戳失败: " + e.getMessage());
        }
        return 0;
    }

    /**
     * 接收服务器转发的消息事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onForwardMessageEvent(EventBusForwardMessageEvent event) {
        Log.d(TAG, "收到 EventBusForwardMessageEvent");
        if (event == null || event.getMessageBean() == null) return;

        MessageSocketBean messageBean = event.getMessageBean();
        MessageSocketBean.Data data = messageBean.getData();

        if (data == null) return;

        Log.d(TAG, "处理服务器消息: serviceId=" + data.getService_id() +
                ", userId=" + data.getUser_id() +
                ", type=" + data.getType() +
                ", content=" + data.getContent() +
                ", source=" + data.getSource());

        // 处理内容
        String content = data.getContent();
        if (content != null) {
            // 先把 \\uXXXX 转回正常字符
            content = unescapeUnicode(content);

            // 再去掉多余引号和反斜杠
            content = content.trim();
            if (content.startsWith("\"") && content.endsWith("\"")) {
                content = content.substring(1, content.length() - 1);
            }
            content = content
                    .replace("\\\"", "\"")
                    .replace("\\/", "/")
                    .replace("\\\\", "\\");
        }
        Log.d(TAG, "内容处理: 原始=" + data.getContent() + ", 处理后=" + content);
        data.setContent(content);

        // 消息 serviceId（为空时取当前用户ID）
        int msgServiceId = (data.getService_id() != null) ? data.getService_id() : userId;

        Log.d(TAG, "收到的消息service_id: " + msgServiceId + ", 当前serviceId: " + serviceId);


        // 如果服务器消息不属于当前客服 → 忽略
        if (msgServiceId != serviceId) {
            Log.d(TAG, "收到的消息serviceId不匹配: " + msgServiceId + " != " + serviceId);
            return;
        }

        // 转换成前端消息对象
        ChatMessage chatMessage = convertMessageSocketToChatMessage(messageBean);

        if (chatMessage == null) {
            Log.e(TAG, "转换消息失败，跳过处理");
            return;
        }

        // 设置消息类型
        if (data.getType() != null) {
            chatMessage.setType(String.valueOf(data.getType()));
        } else {
            chatMessage.setType("text");
        }

        // 生成唯一ID
        String serverUniqueId = MessageUniqueIdGenerator.generate(data);
        chatMessage.setUniqueId(serverUniqueId);

        // 根据唯一ID判断消息是否已存在（精确判断）
        if (isMessageExistByUniqueId(serverUniqueId)) {
            Log.d(TAG, "收到的消息已存在（唯一ID匹配），跳过: " + chatMessage.getContent());
            return;
        }

        // 备用检查：唯一ID没匹配上时再判断是否有相似消息
        if (isSimilarMessageExist(chatMessage)) {
            Log.d(TAG, "收到相似的消息，跳过: " + chatMessage.getContent());
            return;
        }



        // 如果是图片，并且content不是完整URL，就拼接OSS域名
        if (chatMessage.getType() != null && chatMessage.getType().equals("image")) {
            String imageUrl = chatMessage.getContent();
            // Only relative paths get the prefix. Anything starting with "http", including https,
            // is kept as is.
            if (imageUrl != null && !imageUrl.startsWith("http")) {
                chatMessage.setContent("https://oss.app.example/" + imageUrl);
            }
        }

        Log.d(TAG, "准备添加消息 -> 来源: " + chatMessage.getSource() +
                ", 发送者: " + chatMessage.getSender() +
                ", 内容: " + chatMessage.getContent());

        // 加入消息列表并通知UI
        mMessageList.add(chatMessage);
        mAdapter.notifyDataSetChanged();

        Log.e(TAG, "onForwardMessageEvent刷新111111111111: ");
        mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);

        // 存到数据库
        new Thread(() -> {
            try {
                String finalUniqueId = serverUniqueId;
                // source 为 0 时是用户自己发出的消息
                int senderId = (chatMessage.getSource() == 0) ? userId : 0;
                ChatMessageEntity entity = ChatMessageEntity.fromChatMessage(chatMessage, serviceId, senderId);
                entity.setUniqueId( finalUniqueId);

                // 使用唯一ID查询是否已存在
                ChatMessageEntity existing = chatMessageDao.getMessageByUniqueId(finalUniqueId);
                if (existing == null) {
                    chatMessageDao.insert(entity);
                    Log.d(TAG, "✅ 接收到的消息已保存到数据库: " + chatMessage.getContent() +
                            ", source=" + chatMessage.getSource() + ", senderId=" + senderId);
                } else {
                    Log.d(TAG, "消息已存在，跳过保存: " + finalUniqueId);
                }
            } catch (Exception e) {
                Log.e(TAG, "保存消息到数据库失败: " + e.getMessage());
            }
        }).start();


    }


    /**
     * Unlike refreshCompleteMessageList, rows are shown exactly as stored, with no type 7 parsing
     * or filtering, and are sorted with compareTimestamps.
     */
    private void refreshMessageList() {
        Log.d(TAG, "刷新消息列表");

        new Thread(() -> {
            try {
                List<ChatMessageEntity> entities = chatMessageDao.getMessagesByServiceId(serviceId);
                List<ChatMessage> messages = new ArrayList<>();

                for (ChatMessageEntity entity : entities) {
                    ChatMessage message = entity.toChatMessage();
                    messages.add(message);
                }

                // 按时间排序
                Collections.sort(messages, (m1, m2) -> {
                    try {
                        return compareTimestamps(m1.getTimestamp(), m2.getTimestamp());
                    } catch (Exception e) {
                        return 0;
                    }
                });

                runOnUiThread(() -> {
                    mMessageList.clear();
                    mMessageList.addAll(messages);
                    mAdapter.notifyDataSetChanged();

                    if (mMessageList.size() > 0) {
                        mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);
                    }

                    Log.d(TAG, "消息列表已刷新，消息数量: " + mMessageList.size());
                });

            } catch (Exception e) {
                Log.e(TAG, "刷新消息列表失败: " + e.getMessage());
            }
        }).start();

        debugDuplicateMessages("onResume开始");
    }
}
