package com.zalvavia.mm.activity;

import android.util.Log;
import androidx.recyclerview.widget.RecyclerView;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.bean.CourseDetailBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.ServiceMessageBean;
import com.zalvavia.mm.bean.ServiceMessageListBean;
import com.zalvavia.mm.bean.UserChatListBean;
import com.zalvavia.mm.dao.ChatMessageDao;
import com.zalvavia.mm.dao.ChatMessageEntity;
import com.zalvavia.mm.tool.Apitool;
import com.zalvavia.mm.tool.MessageUniqueIdGenerator;
import com.zalvavia.mm.websocket.ChatAdapter;
import com.zalvavia.mm.websocket.ChatMessage;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Chat screen for one service conversation. Server history is written to the local database first,
 * and the visible list is then rebuilt from the database, so the list always reflects stored rows.
 */
public class ChatActivity extends BaseActivity implements ChatAdapter.OnImageClickListener {

    /**
     * Each single add or get locks the list, but a scan followed by an insert holds no lock
     * between those steps.
     */
    private List<ChatMessage> mMessageList = Collections.synchronizedList(new ArrayList<>());
    private RecyclerView mRecyclerView;
    
    private int userId;
    private int serviceId;
    private ChatMessageDao chatMessageDao;
    /**
     * Page number sent with the history request. It starts at 1, and each request asks for 10
     * items.
     */
    private int localPage = 1;
    /**
     * 第一步：调用 message/service-message-list 接口
     */
    private void getServiceMessageList() {
        Log.d("ChatActivity", "开始获取服务器消息列表");

        PublicBean publicBean = new PublicBean(deviceId, userId);

        ServiceMessageListBean requestBean = new ServiceMessageListBean();
        ServiceMessageListBean.Data requestData = new ServiceMessageListBean.Data(
                userId, localPage, 10, serviceId, publicBean
        );
        requestBean.setData(requestData);

        String url = Apitool.getServiceMessageListUrl();

        sendEncryptedPostRequest(url, requestData, ServiceMessageBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d("ChatActivity", "获取服务器消息列表成功");
                // 获取已读消息列表
                getReadMessage();

                if (data instanceof ServiceMessageBean) {
                    ServiceMessageBean messageBean = (ServiceMessageBean) data;
                    Log.d("ChatActivity", "服务器返回code: " + messageBean.getCode() + ", message: " + messageBean.getMessage());

                    if (messageBean.getCode() == 200) {
                        // Only a non-empty list goes to background processing. Every other
                        // outcome, including failures, rebuilds the list from local data directly.
                        if (messageBean.getData() != null && messageBean.getData().getList() != null && !messageBean.getData().getList().isEmpty()) {
                            Log.d("ChatActivity", "服务器返回消息数量: " + messageBean.getData().getList().size());

                            // 后台线程直接处理和保存
                            handleHistoryMessages(messageBean);
                        } else {
                            // 无需额外处理，刷新后确保数据一致
                            Log.d("ChatActivity", "服务器返回空列表，不进行额外处理");
                            refreshCompleteMessageList();
                        }
                    } else {
                        Log.e("ChatActivity", "服务器返回错误: " + messageBean.getMessage());
                        refreshCompleteMessageList();
                    }
                } else {
                    Log.e("ChatActivity", "返回的数据类型不是ServiceMessageBean");
                    refreshCompleteMessageList();
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.e("ChatActivity", "获取服务器消息列表失败: " + e.getMessage());
                refreshCompleteMessageList();
            }

            @Override
            public void onError(String errorMessage) {
                Log.e("ChatActivity", "获取服务器消息列表错误: " + errorMessage);
                refreshCompleteMessageList();
            }
        });
    }

    // 处理历史消息
    private void handleHistoryMessages(ServiceMessageBean historyMessagesBean) {
        // 在子线程执行，避免阻塞主线程
        new Thread(() -> {
            List<ChatMessage> serverMessages = convertToChatMessageList(historyMessagesBean);

            // 过滤掉 source 为 0 的消息
            List<ChatMessage> contentMessages = new ArrayList<>();
            for (ChatMessage message : serverMessages) {
                // Source 0 marks messages the user sent. If every returned message has source 0,
                // the conversation-list fallback below runs.
                if (message.getSource() != 0) {
                    contentMessages.add(message);
                }
            }

            // 如果内容消息为空，尝试从会话列表获取数据
            if (contentMessages.isEmpty()) {
                // 后台获取并插入，自己会发起网络请求
                fetchLatestMessageFromConversationList();
                // No refresh happens here. Refreshing is left to the conversation-list request
                // callbacks or to the insert it triggers.
                return; // 方法结束，等待上面方法异步完成
            }

            // 确保消息按时间戳升序排序
            Collections.sort(contentMessages, (chatMessage1, chatMessage2) -> {
                try {
                    String timestamp1 = normalizeTimestampForSort(chatMessage1.getTimestamp());
                    String timestamp2 = normalizeTimestampForSort(chatMessage2.getTimestamp());
                    return compareTimestampsAscending(timestamp1, timestamp2);
                } catch (Exception e) {
                    return 0;
                }
            });

            // 保存消息到数据库，完成后在主线程刷新
            saveServerMessagesToDatabase(contentMessages, new Runnable() {
                @Override
                public void run() {
                    // 保存完成后，再刷新本地完整列表
                    refreshCompleteMessageList();
                }
            });

        }).start();
    }


    /**
     * 将时间字符串标准化到分钟精度
     */
    private String normalizeToMinute(String timestamp) {
        // Returns "" for null or empty input. Recognized formats come back as "yyyy-MM-dd HH:mm".
        // Anything else, including input that already has the minute-only form, is returned
        // unchanged.
        if (timestamp == null || timestamp.isEmpty()) {
            return "";
        }
        
        try {
            SimpleDateFormat inputFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault());
            SimpleDateFormat inputFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
            SimpleDateFormat inputFormat3 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", java.util.Locale.CHINA);
            Date date = null;
            if (timestamp.contains("年")) {
                date = inputFormat3.parse(timestamp);
            } else if (timestamp.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                date = inputFormat2.parse(timestamp);
            } else if (timestamp.matches("\\d+")) {
                long timeValue = Long.parseLong(timestamp);
                // A 13-digit value is treated as milliseconds and any other digit count as
                // seconds. For example, "1700000000123" becomes 1700000000 s, and the milliseconds
                // are dropped before the multiply below.
                if (timestamp.length() == 13) {
                    timeValue = timeValue / 1000;
                }
                date = new Date(timeValue * 1000);
            }
            
            if (date != null) {
                // 标准化到分钟精度
                return inputFormat1.format(date);
            }
        } catch (Exception e) {
            Log.e("ChatActivity", "时间格式化失败", e);
        }
        return timestamp;
    }

    /**
     * 当从接口获取不到历史消息时，从会话列表获取最新消息
     */
    private void fetchLatestMessageFromConversationList() {
        Log.d("ChatActivity", "fetchLatestMessageFromConversationList 开始，serviceId=" + serviceId);
        
        // 构建请求参数
        PublicBean publicBean = new PublicBean(deviceId, userId);
        
        CourseDetailBean requestBean = new CourseDetailBean();
        CourseDetailBean.Data requestData = new CourseDetailBean.Data(userId, publicBean);
        requestBean.setData(requestData);
        
        // 获取会话列表接口URL
        String url = Apitool.getUserChatListUrl();
        
        sendEncryptedPostRequest(url, requestData, UserChatListBean.class, new NetworkCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d("ChatActivity", "会话列表请求成功");
                if (data instanceof UserChatListBean) {
                    UserChatListBean chatListBean = (UserChatListBean) data;
                    
                    if (chatListBean.getCode() == 200 && chatListBean.getData() != null) {
                        List<UserChatListBean.Data> chatList = chatListBean.getData();
                        if (chatList != null && !chatList.isEmpty()) {
                            // 打印接收到的会话列表项
                            for (UserChatListBean.Data item : chatList) {
                                Log.d("ChatActivity", "会话列表项: serviceId=" + item.getCustomer_ser_id() + ", last_msg=" + item.getLast_message());
                                // 查找当前客服的会话
                                if (item.getCustomer_ser_id() == serviceId) {
                                    // 使用 last_msg 字段获取最新消息内容
                                    String lastMsg = item.getLast_message();
                                    String timeStr = item.getLast_message_at();
                                    Integer lastMsgType = item.getLast_message_type();
                                    
                                    if (lastMsg != null && !lastMsg.isEmpty()) {
                                        Log.d("ChatActivity", "找到最新消息: " + lastMsg);
                                        // 插入到数据库，类型为空时默认为 1
                                        insertLatestMessageFromConversation(lastMsg, timeStr, lastMsgType != null ? lastMsgType : 1);
                                    } else {
                                        Log.d("ChatActivity", "最新消息为空");
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        Log.e("ChatActivity", "会话列表接口返回错误: code=" + chatListBean.getCode());
                    }
                }
            }
            
            @Override
            public void onFailure(Exception e) {
                Log.e("ChatActivity", "从会话列表获取最新消息失败", e);
                // 网络请求失败时，确保刷新本地消息
                refreshCompleteMessageList();
            }
            
            @Override
            public void onError(String error) {
                Log.e("ChatActivity", "从会话列表获取最新消息错误: " + error);
                // 错误时，确保刷新本地消息
                refreshCompleteMessageList();
            }
        });
    }

    /**
     * 将从会话列表获取的最新消息插入到数据库
     * @param lastMsg 最新消息内容
     * @param timeStr 消息时间字符串 (格式: "yyyy-MM-dd HH:mm:ss")
     * @param lastMsgType 消息类型
     */
    private void insertLatestMessageFromConversation(String lastMsg, String timeStr, int lastMsgType) {
        new Thread(() -> {
            // 1. 将时间字符串转换为毫秒时间戳
            long timestamp = convertTimeStringToTimestamp(timeStr);
            
            // 2. 检查消息是否已经存在
            if (chatMessageDao.getSimilarMessage(serviceId, lastMsg, timestamp) != null) {
                Log.d("ChatActivity", "会话列表的最新消息已存在，跳过插入");
                return;
            }
            
            // 3. 创建新的消息实体，并设置正确的类型
            ChatMessageEntity entity = new ChatMessageEntity();
            entity.setServiceId(serviceId);
            entity.setSource(1); // 1 表示客服消息（显示在左边）
            entity.setType(String.valueOf(lastMsgType)); // 根据 last_msg_type 设置消息类型
            entity.setContent(lastMsg); // 直接存储原始内容，无论哪种类型
            entity.setSenderId(0); // 客服消息的 senderId 为0
            entity.setTimestamp(timestamp);
            entity.setCreatedAt(timeStr); // 设置原始时间字符串
            
            // 4. 生成唯一ID并插入数据库
            String uniqueId = MessageUniqueIdGenerator.generateFromConversation(serviceId, lastMsg, timestamp);
            entity.setUniqueId(uniqueId);
            
            chatMessageDao.insert(entity);
            
            // 在主线程刷新UI
            runOnUiThread(() -> {
                refreshCompleteMessageList();
                mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);
            });
            
        }).start();
    }

    /**
     * 将 "yyyy-MM-dd HH:mm:ss" 格式的时间字符串转换为毫秒时间戳
     * @param timeStr 时间字符串
     * @return 对应的毫秒时间戳，如果解析失败则返回 0
     */
    private long convertTimeStringToTimestamp(String timeStr) {
        if (timeStr == null || timeStr.isEmpty()) {
            return 0;
        }
        
        try {
            // 使用 SimpleDateFormat 解析固定格式的时间字符串
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = sdf.parse(timeStr);
            
            if (date != null) {
                // 返回毫秒时间戳
                return date.getTime();
            }
        } catch (ParseException e) {
            Log.e("ChatActivity", "时间解析失败: " + timeStr, e);
        }
        
        // 解析失败，返回0
        return 0;
    }

    /**
     * 将从接口获取到的服务器消息异步保存到数据库
     */
    private void saveServerMessagesToDatabase(List<ChatMessage> serverMessages, Runnable onSaveCompleted) {
        // For an empty list, the callback runs at once on the caller's thread, not on the main
        // thread.
        if (serverMessages == null || serverMessages.isEmpty()) {
            Log.d("ChatActivity", "没有服务器消息需要保存");
            if (onSaveCompleted != null) {
                onSaveCompleted.run();
            }
            return;
        }
        
        // 在子线程中执行数据库插入操作
        new Thread(() -> {
            try {
                List<ChatMessageEntity> entitiesToInsert = new ArrayList<>();
                int savedCount = 0;
                
                // The existence check reads only the database. Two entries with the same uniqueId
                // in one batch therefore both reach insertAll.
                for (ChatMessage chatMessage : serverMessages) {
                    try {
                        // 检查消息是否已存在（避免重复保存）
                        String uniqueId = chatMessage.getUniqueId();
                        // A message without a uniqueId skips the existence check and is always
                        // queued for insert.
                        if (uniqueId != null && !uniqueId.isEmpty()) {
                            ChatMessageEntity existingEntity = chatMessageDao.getMessageByUniqueId(uniqueId);
                            if (existingEntity != null) {
                                Log.d("ChatActivity", "消息已存在，跳过保存: " + uniqueId);
                                continue;
                            }
                        }
                        
                        // 转换为实体对象
                        // source 为 0 表示用户发送的消息
                        int senderId = (chatMessage.getSource() == 0) ? userId : 0;
                        ChatMessageEntity entity = ChatMessageEntity.fromChatMessage(chatMessage, serviceId, senderId);
                        
                        // 确保 uniqueId 正确设置
                        if (uniqueId != null) {
                            entity.setUniqueId(uniqueId);
                        }
                        
                        entitiesToInsert.add(entity);
                        savedCount++;
                        
                    } catch (Exception e) {
                        // A message that fails to convert is skipped, and the rest of the batch
                        // continues.
                        Log.e("ChatActivity", "转换单条消息失败: " + e.getMessage());
                    }
                }
                
                // 批量插入数据库
                if (!entitiesToInsert.isEmpty()) {
                    chatMessageDao.insertAll(entitiesToInsert);
                    Log.d("ChatActivity", "✅ 成功保存 " + savedCount + " 条服务器消息到数据库");
                } else {
                    Log.d("ChatActivity", "没有新消息需要保存到数据库");
                }
                
            } catch (Exception e) {
                Log.e("ChatActivity", "保存服务器消息到数据库失败: " + e.getMessage());
            } finally {
                // 在主线程执行回调
                if (onSaveCompleted != null) {
                    // The callback runs even if the batch insert threw, so the list is still
                    // rebuilt from whatever was stored.
                    runOnUiThread(onSaveCompleted);
                }
            }
        }).start();
    }
    
    // 规范化时间戳为适合比较的格式
    private String normalizeTimestampForSort(String timestamp) {
        if (timestamp == null || timestamp.isEmpty()) {
            // Missing timestamps normalize to the epoch start, so they sort before every dated
            // message.
            return "1970-01-01 00:00:00";
        }
        
        try {
            if (timestamp.contains("年")) {
                // 处理 "2026年01月15日 17:02:31" 格式
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", java.util.Locale.CHINA);
                Date date = sdf.parse(timestamp);
                // The Chinese form is rewritten into the dash form, so it compares with the other
                // formats on equal terms.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(date);
            } else if (timestamp.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                // 已经是标准格式
                return timestamp;
            } else if (timestamp.matches("\\d+")) {
                // Unix 时间戳
                long unixTimestamp = Long.parseLong(timestamp);
                // Same rule as elsewhere: 13 digits means milliseconds, and any other length is
                // taken as seconds.
                if (timestamp.length() == 13) {
                    unixTimestamp /= 1000; // 转换为秒
                }
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                        .format(new Date(unixTimestamp * 1000));
            }
        } catch (Exception e) {
            Log.e("ChatActivity", "排序时间戳解析失败: " + timestamp, e);
        }
        
        // 解析失败，返回原始时间戳
        return timestamp;
    }
    
    /**
     * 根据时间戳插入消息到正确位置
     */
    private void insertMessageInCorrectPosition(ChatMessage newChatMessage) {
        // 列表为空时直接添加
        if (mMessageList == null || mMessageList.isEmpty()) {
            mMessageList.add(newChatMessage);
            return;
        }
        
        String normalizedNewTimestamp = normalizeTimestampForSort(newChatMessage.getTimestamp());
        // Defaults to appending at the end when the new message is not older than the last one.
        int insertPosition = mMessageList.size();
        
        // 从后向前找到第一个时间戳小于等于新消息的位置
        for (int i = mMessageList.size() - 1; i >= 0; i--) {
            ChatMessage currentMessage = mMessageList.get(i);
            String normalizedCurrentTimestamp = normalizeTimestampForSort(currentMessage.getTimestamp());
            
            if (compareTimestamps(normalizedNewTimestamp, normalizedCurrentTimestamp) >= 0) {
                insertPosition = i + 1;
                break;
            } else {
                insertPosition = i;
            }
        }
        
        // 插入到正确位置
        mMessageList.add(insertPosition, newChatMessage);
    }
    
    /**
     * 比较两个时间戳的大小
     * @param timestamp1 第一个时间戳
     * @param timestamp2 第二个时间戳
     * @return timestamp1 大于、等于、小于 timestamp2 时分别返回正数、0、负数
     */
    private int compareTimestamps(String timestamp1, String timestamp2) {
        // Unparseable input throws and falls back to string comparison. For two strings in the
        // same fixed-width dash format, string order matches time order.
        try {
            // 按标准格式解析后再比较
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
            
            Date date1 = sdf.parse(timestamp1);
            Date date2 = sdf.parse(timestamp2);
            
            if (date1 != null && date2 != null) {
                return date1.compareTo(date2);
            }
            
            // 如果解析失败，按字符串比较
            return timestamp1.compareTo(timestamp2);
            
        } catch (Exception e) {
            Log.e("ChatActivity", "比较时间戳失败: " + e.getMessage());
            return timestamp1.compareTo(timestamp2);
        }
    }

    /**
     * Returns Unix seconds, or 0 for null, empty or unrecognized input. A 13-digit number is
     * divided by 1000, and any other all-digit string is returned as seconds unchanged.
     */
    private long convertToUnixTimestamp(String timestampStr) {
        if (timestampStr == null || timestampStr.isEmpty()) {
            return 0;
        }
        
        try {
            // 如果是纯数字，直接转换为 Long
            if (timestampStr.matches("\\d+")) {
                long timestamp = Long.parseLong(timestampStr);
                // 判断是秒级还是毫秒级
                if (timestampStr.length() == 13) {
                    return timestamp / 1000; // 如果是13位毫秒，转换为秒
                }
                return timestamp; // 否则视为秒，直接返回
            }
            
            // 标准时间格式 "yyyy-MM-dd HH:mm:ss"
            if (timestampStr.contains("-") && timestampStr.contains(":")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
                Date date = sdf.parse(timestampStr);
                if (date != null) {
                    return (date.getTime() / 1000);
                }
            }
            
            // 中文格式 "2026年01月15日 17:02:31"
            if (timestampStr.contains("年") && timestampStr.contains("月") && timestampStr.contains("日")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", java.util.Locale.CHINA);
                Date date = sdf.parse(timestampStr);
                if (date != null) {
                    return (date.getTime() / 1000);
                }
            }
            
            // 只有日期 "yyyy-MM-dd"
            if (timestampStr.matches("\\d{4}-\\d{2}-\\d{2}")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault());
                Date date = sdf.parse(timestampStr);
                if (date != null) {
                    return (date.getTime() / 1000);
                }
            }
            
        } catch (Exception e) {
            Log.e("ChatActivity", "解析时间戳失败: " + timestampStr, e);
        }
        
        return 0; // 最后的兜底，返回默认值
    }

}
