package com.zalvavia.mm.activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.bean.CommentSuccessBean;
import com.zalvavia.mm.bean.MessageSocketBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.ReadMessageBean;
import com.zalvavia.mm.bean.ServiceMessageBean;
import com.zalvavia.mm.bean.WebSocketSendAgainMessageBean;
import com.zalvavia.mm.dao.ChatMessageDao;
import com.zalvavia.mm.dao.ChatMessageEntity;
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.websocket.ChatAdapter;
import com.zalvavia.mm.websocket.ChatMessage;
import com.zalvavia.mm.websocket.SocketClientService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChatActivity extends BaseActivity implements ChatAdapter.OnImageClickListener {
    private SocketClientService sClientService;
    /**
     * Single calls are synchronized, but iterating over the list needs a synchronized block on it.
     * The list is touched from the UI thread and from worker threads.
     */
    private List<ChatMessage> mMessageList = Collections.synchronizedList(new ArrayList<>());
    private ChatAdapter mAdapter;
    private ChatMessageDao chatMessageDao;
    private String head;
    private String localTime;
    private RecyclerView mRecyclerView;
    private int messageId;
    private String name;
    private String serviceHead;
    private int serviceId;
    private String serviceName;
    private int userId;

    private void sendImageMessageInternal(int userId, String name, String imgUrl) {
        try {
            // Refreshes localTime first, because both the ID and the timestamp below read it.
            getLocalTime();
            
            // 生成确定性消息ID
            String messageId = generateImageMessageUniqueId(userId, imgUrl, localTime);
            
            // 检查消息是否已存在
            if (isMessageExistByUniqueId(messageId)) {
                android.util.Log.d("ChatActivity", "图片消息已存在，跳过");
                return;
            }
            
            // 创建新消息
            ChatMessage newMessage = new ChatMessage();
            newMessage.setType("image");
            newMessage.setSender(name);
            newMessage.setContent(imgUrl);
            newMessage.setTimestamp(localTime);
            newMessage.setSource(0);
            newMessage.setHeadImage(head);
            newMessage.setUniqueId(messageId);
            
            // 添加到列表（确保不重复）
            runOnUiThread(() -> {
                // Checked again on the UI thread, because the list may have gained this ID between
                // the first check and this runnable.
                if (!isMessageExistByUniqueId(messageId)) {
                    insertMessageInCorrectPosition(newMessage);
                    mAdapter.notifyDataSetChanged();
                    mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);
                }
            });
            
            // 保存到数据库
            new Thread(() -> {
                ChatMessageEntity entity = ChatMessageEntity.fromChatMessage(newMessage, serviceId, userId);
                entity.setUniqueId(messageId);
                chatMessageDao.insert(entity);
            }).start();
            
            // 发送消息
            WebSocketSendAgainMessageBean webSocketSendAgainMessageBean = getWebSocketSendImageBean(userId, imgUrl, name);
            // Sending starts at retryCount 0, so the full retry schedule is available.
            sendMessageWithRetry(webSocketSendAgainMessageBean, 0);
            
        } catch (Exception e) {
            android.util.Log.e("ChatActivity", "发送图片消息异常", e);
            runOnUiThread(() -> Toast.makeText(ChatActivity.this, "图片发送失败", Toast.LENGTH_SHORT).show());
        }
    }
    
    /**
     * 带重试的消息发送
     */
    private void sendMessageWithRetry(WebSocketSendAgainMessageBean messageBean, int retryCount) {
        // The bean is sent at most once, and only when the service reports it is connected.
        // Otherwise it is rescheduled until this limit is reached.
        if (retryCount >= 5) {
            runOnUiThread(() -> Toast.makeText(ChatActivity.this, "图片发送失败，请检查网络后重试", Toast.LENGTH_SHORT).show());
            return;
        }
        
        if (sClientService != null && sClientService.isChatConnected()) {
            sClientService.sendChatMessage(messageBean);
            android.util.Log.d("ChatActivity", "图片消息已通过 WebSocket 发送");
        } else {
            android.util.Log.w("ChatActivity", "服务未连接，重试 " + (retryCount + 1));
            ensureWebSocketServiceConnected();
            
            // Runs on the main looper. Waits are 500 + retryCount * 300 ms: 500, 800, 1100, 1400
            // and 1700, about 5.5 s in total before the retryCount 5 check gives up.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                sendMessageWithRetry(messageBean, retryCount + 1);
            }, 500 + (retryCount * 300));
        }
    }
    
    /**
     * 尝试重新连接WebSocket
     */
    private void reconnectWebSocket() {
        try {
            android.util.Log.d("ChatActivity", "尝试重新连接WebSocket...");
            // Reconnects through the bound service when there is one; otherwise it binds first.
            if (sClientService != null) {
                sClientService.reconnectWs();
            } else {
                bindService();
            }
        } catch (Exception e) {
            android.util.Log.e("ChatActivity", "重连WebSocket失败: " + e.getMessage());
        }
    }
    
    /**
     * 生成图片消息ID
     */
    private String generateImageMessageUniqueId(int userId, String imageUrl, String timestamp) {
        // The ID depends only on the user, the cleaned image path and the send time. A resend of
        // the same image at the same localTime gives the same ID, so the existence checks treat it
        // as a duplicate.
        String urlHash = imageUrl != null ? String.valueOf(Math.abs(cleanImageUrlForHash(imageUrl).hashCode())) : "";
        String timeHash = String.valueOf(Math.abs(timestamp.hashCode()));
        return "img_" + userId + "_" + urlHash + "_" + timeHash;
    }
    
    /**
     * 清理图片URL用于哈希计算
     */
    private String cleanImageUrlForHash(String imageUrl) {
        if (imageUrl == null || imageUrl.isEmpty()) {
            return "";
        }
        
        String cleaned = imageUrl.replace("https://", "")
                .replace("http://", "");
        
        int pathIndex = cleaned.indexOf("/");
        // The check is > 0, so a string that already starts with "/" keeps its whole text here.
        // The leading slashes are removed further down.
        if (pathIndex > 0) {
            cleaned = cleaned.substring(pathIndex);
        }
        
        int paramIndex = cleaned.indexOf("?");
        if (paramIndex > 0) {
            cleaned = cleaned.substring(0, paramIndex);
        }
        
        cleaned = cleaned.replace("\\/", "/")
                .replace("\\\\", "\\")
                .trim();
        
        while (cleaned.startsWith("/")) {
            cleaned = cleaned.substring(1);
        }
        
        android.util.Log.d("ChatActivity", "图片URL哈希清理: " + imageUrl + " -> " + cleaned);
        return cleaned;
    }
    
    private WebSocketSendAgainMessageBean getWebSocketSendImageBean(int userId, String content, String name) {
        SharedPreferences sharedPreferences = getSharedPreferences("userInfo", MODE_PRIVATE);
        String deviceID = sharedPreferences.getString("deviceId", "");
        PublicBean publicBean = new PublicBean(deviceID, userId);
        
        WebSocketSendAgainMessageBean sendBean = new WebSocketSendAgainMessageBean();
        sendBean.setSource("android");
        sendBean.setType("userService");
        
        // getData() and getUser() must already return objects; they are filled in place.
        WebSocketSendAgainMessageBean.Data data = sendBean.getData();
        data.setUser_id(userId);
        data.setContent(content);
        data.setSource(0);
        data.setService_id(serviceId);
        data.setState(0);
        // Type 2 matches the "image" mapping used when messages are read back. Source 0 marks the
        // user side.
        data.setType(2); // 2表示图片类型
        
        WebSocketSendAgainMessageBean.Data.User user = data.getUser();
        user.setUser_id(userId);
        user.setName(name);
        
        sendBean.setData(data);
        return sendBean;
    }

    private List<ChatMessage> convertToChatMessageList(ServiceMessageBean serviceMessageBean) {
        List<ChatMessage> result = new ArrayList<>();
        // A missing response, data or list yields an empty list rather than null.
        if (serviceMessageBean == null || serviceMessageBean.getData() == null ||
                serviceMessageBean.getData().getList() == null) {
            Log.d("ChatActivity", "转换完成，有效消息数量: " + result.size());
            return result;
        }

        List<ServiceMessageBean.Data.List> messageList = serviceMessageBean.getData().getList();
        Log.d("ChatActivity", "开始转换服务器消息，数量: " + messageList.size());

        for (ServiceMessageBean.Data.List msg : messageList) {
            if (msg == null) continue;

            ChatMessage chatMessage = new ChatMessage();

            // 1、类型映射
            Integer msgType = msg.getType();
            // Type mapping: 2 is image, 5 and 7 keep their number as a string, and anything else,
            // including null, is text. This matches the socket conversion below.
            if (msgType != null) {
                if (msgType == 2) {
                    chatMessage.setType("image");
                } else if (msgType == 5) {
                    chatMessage.setType("5");
                } else if (msgType == 7) {
                    chatMessage.setType("7");
                } else {
                    chatMessage.setType("text");
                }
            } else {
                chatMessage.setType("text");
            }

            // 2、内容处理
            String content = msg.getContent();
            if (content != null) {
                content = content.trim();
                // 处理Unicode转义
                content = unescapeUnicode(content);

                // 基础清理
                content = content.replace("\\/", "/").replace("\\\\", "\\");

                // 去除首尾多余引号
                if (content.startsWith("\"") && content.endsWith("\"")) {
                    // The outer quotes are removed before escaped inner quotes are restored.
                    // Otherwise a trailing \" would be left with a stray backslash.
                    content = content.substring(1, content.length() - 1);
                }
                content = content.replace("\\\"", "\"");

                // 图片链接修复
                if ("image".equals(chatMessage.getType())) {
                    content = fixImageUrl(content);
                }

                // 🔥 专门为 type=7 课程卡片做：优先直接用 content，没有才从平铺字段组装
                if ("7".equals(chatMessage.getType())) {
                    content = buildCourseCardContent(msg, content);

                    // 同时把平铺字段全部存入本地
                    chatMessage.setContent(content);
                    chatMessage.setTitle(msg.getTitle());
                    chatMessage.setLecturerName(msg.getLecturer_name());
                    chatMessage.setThumbnail(msg.getThumbnail());
                    chatMessage.setStartDatetime(msg.getStart_datetime());
                    chatMessage.setCourseEndTime(msg.getCourse_end_time());
                    chatMessage.setAccess_end_time(msg.getAccess_end_time());
                    if (msg.getColumn_course_plan_id() != null) {
                        chatMessage.setColumnCoursePlanId(msg.getColumn_course_plan_id());
                    }
                    if (msg.getCourse_id() != null) {
                        chatMessage.setCourseId(msg.getCourse_id());
                    }

// type=7 课程卡片专用字段（columnId、columnPlanId）
                    if (msg.getColumn_id() != null) {
                        chatMessage.setColumnId(msg.getColumn_id());
                    }
                    if (msg.getColumn_plan_id() != null) {
                        chatMessage.setColumnPlanId(msg.getColumn_plan_id());
                    }
                }

                chatMessage.setContent(content);
            }

            // 3、发送者/来源 映射
            Integer source = msg.getSource();
            // Only source 1 counts as the service side. A missing source also defaults to the
            // service, and any other value means the user.
            if (source != null) {
                if (source == 1) {
                    // 服务端消息
                    chatMessage.setSource(1);
                    chatMessage.setSender(serviceName != null ? serviceName : "客服");
                } else {
                    // 用户消息
                    chatMessage.setSource(0);
                    chatMessage.setSender(name != null ? name : "用户");
                }
            } else {
                // 默认服务端
                chatMessage.setSource(1);
                chatMessage.setSender(serviceName != null ? serviceName : "客服");
            }

            // 4、时间处理
            String created = msg.getCreated_at() + "";
            if (created != null && !created.equals("null")) {
                String normalized = normalizeTimestamp(created);
                chatMessage.setTimestamp(normalized);
            } else {
                chatMessage.setTimestamp(getCurrentTime());
            }

            // 5、生成ID
            String msgId = generateStableMessageId(chatMessage);
            chatMessage.setUniqueId(msgId);

            Log.d("ChatActivity", "转换服务器消息 -> ID: " + msgId +
                    ", 类型: " + chatMessage.getType() +
                    ", 来源: " + chatMessage.getSource() +
                    ", 发送者: " + chatMessage.getSender() +
                    ", 原始内容: " + msg.getContent() +
                    ", 处理后内容: " + chatMessage.getContent());
            result.add(chatMessage);
        }

        Log.d("ChatActivity", "转换完成，有效消息数量: " + result.size());
        return result;
    }

    /**
     * 智能构建 type=7 的 JSON：
     * 1. content 已经是 JSON → 直接返回
     * 2. content 不是 JSON → 从平铺字段组装
     */
    private String buildCourseCardContent(ServiceMessageBean.Data.List msg, String originContent) {
        // 情况1：content 是 JSON → 直接返回
        if (originContent != null && originContent.trim().startsWith("{")) {
            return originContent;
        }

        // 情况2：content 是纯文本 → 从平铺字段组装完整 JSON
        JsonObject json = new JsonObject();
        addInt(json, "column_id", msg.getColumn_id());
        addInt(json, "column_plan_id", msg.getColumn_plan_id());
        addInt(json, "column_course_plan_id", msg.getColumn_course_plan_id());

        // 标题兜底：优先 title，没有就用 content 文本
        String title = firstNonEmpty(msg.getTitle(), originContent);
        addStr(json, "title", title);

        addInt(json, "course_id", msg.getCourse_id());
        addStr(json, "lecturer_name", msg.getLecturer_name());
        addStr(json, "thumbnail", msg.getThumbnail());
        addStr(json, "start_datetime", msg.getStart_datetime());
        addStr(json, "course_end_time", msg.getCourse_end_time());
        addStr(json, "access_end_time", msg.getAccess_end_time());

        // Guards against returning "{}" when nothing could be filled in.
        if (json.size() == 0) return originContent; // 防止空 JSON
        Log.d("ChatActivity", "type=7 课程卡片已从平铺字段还原: " + json);
        return json.toString();
    }
    private void addStr(JsonObject j, String k, String v) {
        // Null and empty strings are left out, so the card JSON only holds keys that carry a
        // value.
        if (v != null && !v.isEmpty()) j.addProperty(k, v);
    }

    private void addInt(JsonObject j, String k, Integer v) {
        if (v != null) j.addProperty(k, v);
    }

    private String firstNonEmpty(String a, String b) {
        return (a == null || a.isEmpty()) ? b : a;
    }

    private String unescapeUnicode(String input) {
        if (input == null || !input.contains("\\u")) {
            return input;
        }

        StringBuilder builder = new StringBuilder();
        int i = 0;
        int length = input.length();

        while (i < length) {
            // The check needs six characters starting at i (backslash, 'u' and four hex digits). A
            // shorter tail is copied as it is.
            if (i + 5 < length && input.charAt(i) == '\\' && input.charAt(i + 1) == 'u') {
                try {
                    String hex = input.substring(i + 2, i + 6);
                    int codePoint = Integer.parseInt(hex, 16);
                    // Each escape becomes one UTF-16 unit. A surrogate pair sent as two escapes is
                    // therefore rebuilt as two units in order.
                    builder.append((char) codePoint);
                    i += 6;
                } catch (Exception e) {
                    builder.append("\\u");
                    i += 2;
                }
            } else {
                builder.append(input.charAt(i));
                i++;
            }
        }

        String result = builder.toString();
        if (!result.equals(input)) {
            Log.d("ChatActivity", "Unicode转义处理: " + input + " -> " + result);
        }
        return result;
    }
        /**
         * 修复图片URL
         */
        private String fixImageUrl(String url) {
        if (url == null || url.isEmpty()) return url;

        Log.d("ChatActivity", "修复图片URL，原始: " + url);

        url = url.replace("\\/", "/");
        url = url.replace("\\\\", "\\");
        // Strips any run of single or double quotes at either end.
        url = url.replaceAll("^[\"']+|[\"']+$", "");

        while (url.startsWith("/")) {
            url = url.substring(1);
        }

        // Three slashes mean the host is empty, so the CDN host is put in its place.
        if (url.startsWith("https:///") || url.startsWith("http:///")) {
            url = url.replaceFirst("https:///", "https://cdn.imagestore.example/")
                    .replaceFirst("http:///", "https://cdn.imagestore.example/");
        } else if (url.startsWith("https://") || url.startsWith("http://")) {
            if (!url.contains("cdn.imagestore.example")) {
                if (url.startsWith("https://")) {
                    url = url.replaceFirst("https://", "https://cdn.imagestore.example/");
                } else if (url.startsWith("http://")) {
                    url = url.replaceFirst("http://", "https://cdn.imagestore.example/");
                }
            }
        } else {
            if (url.startsWith("/")) {
                url = "https://cdn.imagestore.example" + url;
            } else {
                url = "https://cdn.imagestore.example/" + url;
            }
        }

        url = url.trim();
        Log.d("ChatActivity", "修复后图片URL: " + url);
        return url;
    }


    private void getReadMessage() {
        PublicBean publicBean = new PublicBean(deviceId, userId);
        ReadMessageBean readMessageBean = new ReadMessageBean();
        ReadMessageBean.Data data = new ReadMessageBean.Data(messageId, userId, serviceId, publicBean);
        readMessageBean.setData(data);


        sendEncryptedPostRequest(Apitool.getReadMessageUrl(), readMessageBean.getData(), CommentSuccessBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object response) {
                // ✅ 调用后端成功，标记已读
                if (sClientService != null) {
                    sClientService.clearUnreadForService(serviceId);
                }


                Log.d("ChatActivity", "onResponse特定客服的消息已读: " + response);


                // ✅ 标记本地消息全部已读
                new Thread(() -> {
                    chatMessageDao.markAllAsReadByServiceId(serviceId);
                    Log.d("ChatActivity", "已更新本地数据库消息状态为已读");
                }).start();

                if (response instanceof CommentSuccessBean) {
                    CommentSuccessBean commentSuccessBean = (CommentSuccessBean) response;


                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d("ChatActivity", "onFailure特定客服的消息已读: " + e.getMessage());

            }

            @Override
            public void onError(String errorMessage) {
                Log.d("ChatActivity", "onError特定客服的消息已读: " + errorMessage);

            }
        });

    }

    private ChatMessage convertMessageSocketToChatMessage(MessageSocketBean messageBean) {
        Log.d("ChatActivity", "convertMessageSocketToChatMessage 被调用！");
        // Returns null here, so callers must check the result before using it.
        if (messageBean == null || messageBean.getData() == null) {
            Log.e("ChatActivity", "消息或消息数据为空");
            return null;
        }

        MessageSocketBean.Data messageData = messageBean.getData();

        // 创建ChatMessage
        ChatMessage chatMessage = new ChatMessage();

        // 设置消息类型
        Integer messageType = messageData.getType();
        if (messageType != null) {
            if (messageType == 2) {
                chatMessage.setType("image");
            } else if (messageType == 5) {
                chatMessage.setType("5");
            } else if (messageType == 7) {
                chatMessage.setType("7");
            } else {
                chatMessage.setType("text");
            }
        } else {
            chatMessage.setType("text");
        }

        // 处理消息内容
        String content = messageData.getContent();
        if (content != null) {
            // 处理转义字符
            content = content.replace("\\/", "/").replace("\\\\", "\\");
            chatMessage.setContent(content);
        }

// 设置发送者和来源
        Integer sourceType = messageData.getSource();
        if (sourceType != null) {
            if (sourceType == 1) {
                // 服务器发来的消息
                chatMessage.setSource(1);
                chatMessage.setSender(serviceName != null ? serviceName : "客服");
                chatMessage.setHeadImage(serviceHead != null ? serviceHead : "");
            } else {
                // 用户自己发送的消息
                chatMessage.setSource(0);
                chatMessage.setSender(name != null ? name : "用户");
                chatMessage.setHeadImage(head != null ? head : "");
            }
        } else {
            // 默认为服务器消息
            chatMessage.setSource(1);
            chatMessage.setSender(serviceName != null ? serviceName : "客服");
            chatMessage.setHeadImage(serviceHead != null ? serviceHead : "");
        }

        // 设置时间戳
        Integer createdAt = messageData.getCreated_at();
        // A created_at of 0 is treated the same as a missing one, and the current time is used.
        if (createdAt != null && createdAt != 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // The multiplication is done in long. Seconds above about 2,147,483 would overflow int
            // when multiplied by 1000.
            String timestamp = sdf.format(new Date(createdAt * 1000L));
            chatMessage.setTimestamp(timestamp);
        } else {
            chatMessage.setTimestamp(getCurrentTime());
        }

        // 生成确定性消息ID
        String messageId = generateMessageUniqueId(
                messageData.getUser_id() != null ? messageData.getUser_id() : 0,
                messageData.getContent() != null ? messageData.getContent() : "",
                messageData.getCreated_at() != null ? String.valueOf(messageData.getCreated_at()) : String.valueOf(System.currentTimeMillis())
        );
        chatMessage.setUniqueId(messageId);

        // type=7 课程卡片：读取平铺字段
        if (messageType != null && messageType == 7) {
            chatMessage.setTitle(messageData.getTitle());
            chatMessage.setLecturerName(messageData.getLecturer_name());
            chatMessage.setThumbnail(messageData.getThumbnail());
            chatMessage.setStartDatetime(messageData.getStart_datetime());

            // 平铺字段没有标题时，从 content JSON 里解析
            if (TextUtils.isEmpty(chatMessage.getTitle()) && !TextUtils.isEmpty(messageData.getContent())) {
                try {
                    Gson gson = new Gson();
                    JsonObject json = gson.fromJson(messageData.getContent(), JsonObject.class);
                    // Any missing key makes get() return null and throws. Fields already assigned
                    // before that point are kept.
                    chatMessage.setTitle(json.get("title").getAsString());
                    chatMessage.setLecturerName(json.get("lecturer_name").getAsString());
                    chatMessage.setThumbnail(json.get("thumbnail").getAsString());
                    chatMessage.setStartDatetime(json.get("start_datetime").getAsString());
                } catch (Exception e) {
                    Log.e("ChatActivity", "解析 type=7 的 content JSON 失败: " + e.getMessage());
                }
            }
        }


        // 添加日志（调试用）
        Log.d("ChatActivity", "转换WebSocket消息详情 -> 来源: " + chatMessage.getSource() +
                ", 发送者: " + chatMessage.getSender() +
                ", 内容: " + (content != null && content.length() > 20 ? content.substring(0, 20) + "..." : content));
        return chatMessage;
    }

    private String getCurrentTime() {
        // Uses a Chinese-style pattern with Locale.CHINA, which is a different layout from the
        // "yyyy-MM-dd HH:mm:ss" one used for socket timestamps.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA);
        return sdf.format(new Date());
    }
}
