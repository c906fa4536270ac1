package com.zalvavia.mm.activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.adapter.EmojiAdapter;
import com.zalvavia.mm.bean.EventBusCustomerServiceListEvent;
import com.zalvavia.mm.bean.SocketCustomerServiceListBean;
import com.zalvavia.mm.dao.ChatMessageDao;
import com.zalvavia.mm.dao.ChatMessageEntity;
import com.zalvavia.mm.websocket.ChatAdapter;
import com.zalvavia.mm.websocket.ChatMessage;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ChatActivity extends BaseActivity implements ChatAdapter.OnImageClickListener {
    private static final String TAG = "ChatActivity";

    private RecyclerView mRecyclerView ;
    private ChatAdapter mAdapter ;
    private EditText mEditMessage ;
    /**
     * Wrapped so that individual add and size calls from the UI and worker threads are
     * synchronized.
     */
    private List<ChatMessage> mMessageList = Collections.synchronizedList(new ArrayList<>());

    private String serviceName ;
    private int serviceId ;

    private View emojiPanel;
    private GridView emojiGridView;
    private ImageView mBtnEmoji; // 表情按钮
    private List<String> emojiList; // 表情列表
    private boolean isEmojiPanelVisible = false; // 表情面板是否显示
    private ChatMessageDao chatMessageDao ;

    private boolean isLoadingHistoryMessages = false;


    // 数据库查重结果回调
    interface DatabaseCheckCallback {
        void onResult(boolean exists);
    }

    private void initEmojiPanel() {
        // 初始化表情列表
        emojiList = initEmojiList();

        // 创建适配器
        EmojiAdapter emojiAdapter = new EmojiAdapter(this, emojiList);
        emojiGridView.setAdapter(emojiAdapter);

        // 设置表情点击事件
        emojiGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String emoji = emojiList.get(position);
                insertEmojiToEditText(emoji);
            }
        });

        // 设置表情按钮点击事件
        mBtnEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEmojiPanel();
            }
        });

        // 初始隐藏表情面板
        emojiPanel.setVisibility(View.GONE);
    }

    /**
     * Replaces the current selection with the emoji, or appends it when there is no cursor.
     */
    private void insertEmojiToEditText(String emoji) {
        int start = mEditMessage.getSelectionStart();
        int end = mEditMessage.getSelectionEnd();

        // 如果光标位置无效，将表情添加到末尾
        if (start < 0) {
            mEditMessage.append(emoji);
        } else {
            // 在光标位置插入表情
            Editable editable = mEditMessage.getText();
            // Min and max are used because the selection start can be after its end when it was
            // dragged backwards.
            editable.replace(Math.min(start, end), Math.max(start, end), emoji, 0, emoji.length());
        }

        // 将光标移动到表情之后
        mEditMessage.setSelection(start + emoji.length());
    }

    private void toggleEmojiPanel() {
        if (isEmojiPanelVisible) {
            // 隐藏表情面板
            emojiPanel.setVisibility(View.GONE);
            isEmojiPanelVisible = false;
        } else {
            // 显示表情面板
            emojiPanel.setVisibility(View.VISIBLE);
            isEmojiPanelVisible = true;

            // 隐藏键盘
            hideKeyboard();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both checks let this be called before the views exist or when the service is
        // unavailable.
        if (imm != null && mEditMessage != null) {
            imm.hideSoftInputFromWindow(mEditMessage.getWindowToken(), 0);
        }
    }
    /**
     * Builds a dedup key of the form "type|content|source|time", with time cut to the minute. Two
     * messages with the same text and source in the same minute give the same key, for example
     * "text|hi|1|yyyy-MM-dd HH:mm".
     */
    private String generateMessageHash(ChatMessage message) {
        if (message == null) return "";

        StringBuilder sb = new StringBuilder();

        // 1. type
        String type = message.getType();
        if (type != null) {
            sb.append(type).append("|");
        } else {
            sb.append("unknown|");
        }

        // 2. content（关键：统一处理）
        String content = message.getContent();
        if (content != null) {
            if (isImageMessage(message)) {
                // 图片：清理URL（与存储格式一致）
                content = cleanUrlForHash(content);
                sb.append(content);
            } else {
                // 文本：清理JSON字符串和URL转义
                if ("5".equals(type)) {
                    // 清理JSON字符串中的URL转义
                    content = content
                            .replace("\\/", "/")
                            .replace("\\\\", "\\")
                            .replaceAll("^[\"']+|[\"']+$", "")
                            .trim();
                }
                sb.append(content.trim());
            }
        }
        sb.append("|");

        // 3. source
        Integer source = message.getSource();
        sb.append(source != null ? source : 0).append("|");

        // 4. timestamp
        String timestamp = message.getTimestamp();
        if (timestamp != null && !timestamp.isEmpty()) {
            // If anything here throws, the raw timestamp string is appended instead of the
            // formatted minute.
            try {
                // 先校验能否转换为Unix时间戳
                convertToUnixTimestamp(timestamp);
                // 格式化到分钟（yyyy-MM-dd HH:mm）
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

                String formattedTime = "";
                // Only "年" is checked here, while normalizeTimestamp needs all of 年, 月 and 日.
                if (timestamp.contains("年")) {
                    SimpleDateFormat chineseSdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA);
                    java.util.Date date = chineseSdf.parse(timestamp);
                    if (date != null) formattedTime = sdf.format(date);
                } else if (timestamp.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                    SimpleDateFormat standardSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    java.util.Date date = standardSdf.parse(timestamp);
                    if (date != null) formattedTime = sdf.format(date);
                } else if (timestamp.matches("\\d+")) {
                    long ts = Long.parseLong(timestamp);
                    // A 13-digit value is read as milliseconds. For example, 1700000000123 becomes
                    // 1700000000 seconds before formatting.
                    if (timestamp.length() == 13) ts = ts / 1000;
                    formattedTime = sdf.format(new java.util.Date(ts * 1000));
                }

                // When the timestamp matches none of the three formats, formattedTime stays empty
                // and the key ends with "|".
                sb.append(formattedTime);
            } catch (Exception e) {
                Log.e(TAG, "处理时间戳失败: " + timestamp, e);
                sb.append(timestamp);
            }
        } else {
            sb.append("no_time");
        }

        String result = sb.toString();
        Log.d(TAG, "生成消息哈希: " + result);
        return result;
    }
    private String cleanUrlForHash(String url) {
        if (url == null || url.isEmpty()) return "";

        // 去掉协议前缀
        String clean = url;
        clean = clean.replace("https://", "").replace("http://", "");

        // 提取OSS路径部分
        int ossIndex = clean.indexOf("oss.media.example/");
        if (ossIndex >= 0) {
            clean = clean.substring(ossIndex + "oss.media.example/".length());
        }

        // 移除查询参数
        int queryIndex = clean.indexOf("?");
        // The test is > 0, not >= 0, so a string that starts with "?" is kept whole.
        if (queryIndex > 0) {
            clean = clean.substring(0, queryIndex);
        }

        // 清理转义
        clean = clean.replace("\\/", "/")
                .replace("\\\\", "\\")
                .trim();

        // 移除开头的"/"
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }

        Log.d(TAG, "URL哈希清理: " + url + " -> " + clean);
        return clean;
    }

    /**
     * Both the local "image" label and the server code "2" count as images.
     */
    private boolean isImageMessage(ChatMessage message) {
        String type = message.getType();
        if (type == null) return false;

        return type.equals("image") ||
                type.equals("image") ||
                type.equals("2");
    }

    /**
     * Converts any of the three accepted formats to "yyyy-MM-dd HH:mm:ss". Input that matches none
     * of them, or that fails to parse, is returned unchanged.
     */
    private String normalizeTimestamp(String timestamp) {
        if (timestamp == null || timestamp.isEmpty()) {
            return "";
        }

        try {
            // 1. 处理中文日期格式
            if (timestamp.contains("年") && timestamp.contains("月") && timestamp.contains("日")) {
                SimpleDateFormat chineseSdf = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA);
                java.util.Date date = chineseSdf.parse(timestamp);
                if (date != null) {
                    // 转换为标准格式
                    SimpleDateFormat standardSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    return standardSdf.format(date);
                }
            }

            // 2. 处理标准日期格式
            if (timestamp.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                return timestamp;
            }

            // 3. 处理时间戳
            if (timestamp.matches("\\d+")) {
                long timestampValue = Long.parseLong(timestamp);
                if (timestamp.length() == 13) timestampValue = timestampValue / 1000;

                SimpleDateFormat standardSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                return standardSdf.format(new java.util.Date(timestampValue * 1000));
            }

        } catch (Exception e) {
            Log.e(TAG, "标准化时间戳失败: " + timestamp, e);
        }

        return timestamp;
    }
    /**
     * The full-screen view opens only after the 100 ms shrink finishes, as the animation's end
     * action, so the press feedback is visible first.
     */
    @Override
    public void onImageClick(String imageUrl, ImageView imageView) {
        // 添加日志确认图片点击被触发
        Log.d(TAG, "图片被点击: " + imageUrl);

        // 添加点击反馈动画
        imageView.animate()
                .scaleX(0.9f)
                .scaleY(0.9f)
                .setDuration(100)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        imageView.animate()
                                .scaleX(1.0f)
                                .scaleY(1.0f)
                                .setDuration(100)
                                .start();

                        // 显示全屏图片
                        showFullScreenImage(imageUrl);
                    }
                })
                .start();
    }

    private ImageView fullScreenImageView; // 全屏图片视图
    private Dialog imageDialog; // 对话框

    /**
     * Every call creates a new Dialog and overwrites imageDialog and fullScreenImageView.
     */
    private void showFullScreenImage(String imageUrl) {
        imageDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        imageDialog.setContentView(R.layout.dialog_fullscreen_image);

        fullScreenImageView = imageDialog.findViewById(R.id.full_screen_image_view);
        ImageView btnClose = imageDialog.findViewById(R.id.btn_close);

        // 加载图片
        Glide.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.ic_launcher_background)
                .error(R.drawable.ic_launcher_foreground)
                .into(fullScreenImageView);

        // 关闭按钮
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageDialog.dismiss();
            }
        });

        // 点击全屏图片也关闭
        fullScreenImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageDialog.dismiss();
            }
        });

        // The window attributes are changed after show().
        imageDialog.show();

        // 设置隐藏状态栏
        Window window = imageDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // This is an assignment, not an OR, so every other flag on the window is replaced and
            // only FLAG_FULLSCREEN remains.
            params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(params);
        }
    }

    /**
     * 处理客服列表的EventBus事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCustomerServiceListEvent(EventBusCustomerServiceListEvent event) {
        Log.d(TAG, "=== 收到客服列表消息 ===");

        if (event != null && event.getSocketCustomerServiceListBean() != null && event.getSocketCustomerServiceListBean().getData() != null) {
            List<SocketCustomerServiceListBean.Data> messages = event.getSocketCustomerServiceListBean().getData();
            Log.d(TAG, "收到客服列表消息数量: " + messages.size());

            for (SocketCustomerServiceListBean.Data message : messages) {
                Log.d(TAG, "客服ID: " + message.getService_id() + ", 当前聊天窗口ID: " + serviceId+", 内容: " + message.getContent());

                // 只处理当前聊天窗口的消息
                if (message.getService_id() != serviceId) {
                    Log.d(TAG, "消息不属于当前聊天窗口，跳过");
                    continue;
                }
                // This is break, not continue: while history is loading, every remaining message
                // in the batch is dropped.
                if (isLoadingHistoryMessages) {
                    Log.d(TAG, "正在加载历史消息，跳过客服列表消息处理");
                    break;
                }
                // 检查消息是否为历史消息 - 通过时间戳判断
                String createdAt = message.getCreated_at();
                if (createdAt != null && !createdAt.isEmpty()) {
                    long messageTime = convertToUnixTimestamp(createdAt);
                    long connectionTime = System.currentTimeMillis() / 1000;

                    // 如果消息时间比当前时间早超过1小时，认为是历史消息
                    if (connectionTime - messageTime > 3600) { // 3600秒 = 1小时
                        Log.d(TAG, "客服列表消息是历史消息（" + createdAt + "），跳过处理");
                        continue;
                    }
                }

                ChatMessage chatMessage = new ChatMessage();

                //组装数据
                //type
                if (message.getType() == 2){
                    chatMessage.setType("image");
                }else if (message.getType() == 1){
                    chatMessage.setType("text");
                }else if (message.getType() == 5){
                    chatMessage.setType("5");
                }
                //content
                chatMessage.setContent(message.getContent());
                //source
                chatMessage.setSource(1);
                // sender
                chatMessage.setSender(serviceName != null ? serviceName : "客服");
                //timestamp
                if (message.getCreated_at() == null || message.getCreated_at().isEmpty()){
                    chatMessage.setTimestamp(getCurrentTime());
                }else {
                    // 使用服务端返回的原始时间戳，而不是本地生成的时间
                    chatMessage.setTimestamp(message.getCreated_at());
                }
                // 检查消息是否已经存在（避免重复添加）
                if (isMessageExist(chatMessage)) {
                    Log.d(TAG, "消息已存在，跳过: " + chatMessage.getContent());
                    continue;
                }
                // 2. **再次检查数据库中是否已有相同消息（双重保险）**
                isMessageInDatabase(chatMessage, new DatabaseCheckCallback() {
                    @Override
                    public void onResult(boolean exists) {
                        if (exists) {
                            Log.d(TAG, "消息已在数据库中存在，跳过: " + chatMessage.getContent());
                            return;
                        }

                        // 4. 添加到消息列表
                        runOnUiThread(() -> {
                            mMessageList.add(chatMessage);
                            mAdapter.notifyDataSetChanged();
                            Log.e(TAG, "onForwardMessageEvent\u5237\u65b020202020202020: " );
                            mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);

                            Log.d(TAG, "客服列表消息已显示: " + chatMessage.getContent());

                            // 5. 保存到数据库
                            saveConnectedMessageToDatabase(chatMessage, message);
                        });
                    }
                });
                // 添加到消息列表
                mMessageList.add(chatMessage);
                mAdapter.notifyDataSetChanged();
                Log.e(TAG, "onForwardMessageEvent\u5237\u65b03030303030303030: " );
                mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);

                Log.d(TAG, "客服列表消息已显示: " + chatMessage.getContent());

                // 保存客服消息到数据库
                saveConnectedMessageToDatabase(chatMessage, message);
            }
        } else {
            Log.d(TAG, "客服列表消息为空");
        }
    }

    /**
     * Looks for the message in the database off the main thread. For a null message the callback
     * runs at once on the caller's thread with true. Otherwise it runs on the worker thread, so
     * callers must switch to the UI thread before touching views.
     */
    private void isMessageInDatabase(ChatMessage message, DatabaseCheckCallback callback) {
        if (message == null) {
            callback.onResult(true); // 消息为空，视为已存在
            return;
        }

        // 在后台线程执行数据库查询
        new Thread(() -> {
            boolean exists = false;

            try {
                // 转换为Unix时间戳用于比较
                long msgTime = convertToUnixTimestamp(message.getTimestamp());

                // 从数据库查询该serviceId的消息
                java.util.List<ChatMessageEntity> dbMessages =
                        chatMessageDao.getMessagesByServiceId(serviceId);

                // Stored timestamps are in milliseconds and are divided down to seconds. A row
                // matches when it is within 60 seconds and its content is exactly equal. For
                // example, a stored 1700000000123 becomes 1700000000, and a message at 1700000045
                // differs by 45 and matches.
                for (ChatMessageEntity dbMessage : dbMessages) {
                    long dbTimestamp = dbMessage.getTimestamp() / 1000; // 转换为秒

                    // 1. 检查时间戳（误差1分钟内）
                    if (Math.abs(dbTimestamp - msgTime) < 60) {
                        // 2. 检查内容（完全匹配）
                        if (dbMessage.getContent() != null &&
                                dbMessage.getContent().equals(message.getContent())) {
                            exists = true;
                            Log.d(TAG, "消息在数据库中找到: " + message.getContent());
                            break;
                        }
                    }
                }

            } catch (Exception e) {
                // On any failure exists stays false, so the message is treated as new.
                Log.e(TAG, "检查数据库消息失败: " + e.getMessage());
            }

            // 返回结果
            callback.onResult(exists);
        }).start();
    }
    /**
     * 在后台线程保存客服列表消息到数据库
     */
    private void saveConnectedMessageToDatabase(ChatMessage chatMessage, SocketCustomerServiceListBean.Data data) {
        // The insert runs on its own thread so the database write stays off the main thread. A
        // failure is only logged.
        new Thread(() -> {
            try {
                // 转换为实体类并保存
                ChatMessageEntity entity = ChatMessageEntity.fromChatMessage(
                        chatMessage, serviceId, 0);
                long id = chatMessageDao.insert(entity);

                Log.d(TAG, "客服列表消息已保存到数据库，rowId: " + id +
                        ", 内容: " + chatMessage.getContent());
            } catch (Exception e) {
                Log.e(TAG, "保存客服列表消息到数据库失败: " + e.getMessage());
            }
        }).start();
    }

    // 调试用：统计并输出重复的客服消息
    private void debugDuplicateMessages(String tag) {
        Log.d(TAG, "=== " + tag + " 重复消息检查 ===");
        Log.d(TAG, "当前消息列表大小: " + mMessageList.size());

        // 统计用户和客服消息
        int userCount = 0;
        int serviceCount = 0;

        for (ChatMessage msg : mMessageList) {
            if (msg.getSource() == 0) { // 用户消息
                userCount++;
            } else if (msg.getSource() == 1) { // 客服消息
                serviceCount++;
            }
        }

        Log.d(TAG, "用户消息数量: " + userCount);
        Log.d(TAG, "客服消息数量: " + serviceCount);

        // 查找重复的客服消息
        Map<String, Integer> contentCount = new HashMap<>();
        for (ChatMessage msg : mMessageList) {
            if (msg.getSource() == 1 && msg.getContent() != null) {
                String content = msg.getContent();
                contentCount.put(content, contentCount.getOrDefault(content, 0) + 1);
            }
        }

        for (Map.Entry<String, Integer> entry : contentCount.entrySet()) {
            if (entry.getValue() > 1) {
                // The logged text is cut to at most 30 characters.
                Log.e(TAG, "⚠️ 发现重复客服消息: " +
                        entry.getKey().substring(0, Math.min(30, entry.getKey().length())) +
                        " (出现 " + entry.getValue() + " 次)");
            }
        }
    }

}
