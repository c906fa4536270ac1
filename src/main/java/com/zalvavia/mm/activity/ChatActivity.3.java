package com.zalvavia.mm.activity;
import android.util.Log;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.dao.ChatMessageDao;
import com.zalvavia.mm.dao.ChatMessageEntity;
import com.zalvavia.mm.websocket.ChatAdapter;
import com.zalvavia.mm.websocket.ChatMessage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Chat screen that pages messages from the local database and merges them into one list kept in
 * ascending timestamp order. Duplicates are dropped by unique ID, or by the same content and
 * source within a few seconds.
 */
public class ChatActivity extends BaseActivity implements ChatAdapter.OnImageClickListener {

    // UI Components
    private RecyclerView mRecyclerView;

    // Adapter & Data
    private ChatAdapter mAdapter;
    // 同步列表：后台线程也会读写该列表
    private List<ChatMessage> mMessageList = Collections.synchronizedList(new ArrayList<>());


    private int serviceId;
    private ChatMessageDao chatMessageDao;

    // 分页加载相关变量
    private int localPage = 1;
    /**
     * Guards against overlapping loads. It is set on the calling thread and reset inside a
     * runOnUiThread callback.
     */
    private boolean isLocalLoading = false;
    private boolean hasMoreLocalData;
    private int totalLocalMessages = 0;

    /**
     * 检查新消息是否与当前显示列表中的消息重复
     */
    private boolean isSimilarMessageExist(ChatMessage newMessage) {
        if (newMessage == null || newMessage.getContent() == null) {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        // convertToUnixTimestamp is treated as seconds here and scaled to milliseconds, so the
        // 5000 below is a 5-second window.
        long newMessageTimestamp = convertToUnixTimestamp(newMessage.getTimestamp()) * 1000;

        // 从后往前遍历，只检查最近10条
        int startIndex = Math.max(0, mMessageList.size() - 10);
        for (int i = mMessageList.size() - 1; i >= startIndex; i--) {
            ChatMessage existingMsg = mMessageList.get(i);
            if (existingMsg != null && existingMsg.getContent() != null) {
                if (existingMsg.getContent().equals(newMessage.getContent())) {
                    long existingTimestamp = convertToUnixTimestamp(existingMsg.getTimestamp()) * 1000;
                    long timeDiff = Math.abs(newMessageTimestamp - existingTimestamp);
                    if (timeDiff < 5000) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A new list is built on every call, so the caller owns the result and may change it.
     */
    private List<String> initEmojiList() {
        List<String> emojis = new ArrayList<>();
        emojis.add("😀");
        emojis.add("😁");
        emojis.add("😂");
        emojis.add("😃");
        emojis.add("😄");
        emojis.add("😅");
        emojis.add("😆");
        emojis.add("😉");
        emojis.add("😊");
        emojis.add("😋");
        emojis.add("😎");
        emojis.add("😍");
        emojis.add("😘");
        emojis.add("😗");
        emojis.add("😙");
        emojis.add("😚");
        emojis.add("🙂");
        emojis.add("🤗");
        emojis.add("🤔");
        emojis.add("😐");
        emojis.add("😑");
        emojis.add("😶");
        emojis.add("🙄");
        emojis.add("😏");
        emojis.add("😣");
        emojis.add("😥");
        emojis.add("😮");
        emojis.add("🤐");
        emojis.add("😯");
        emojis.add("😪");
        emojis.add("😫");
        emojis.add("😴");
        emojis.add("😌");
        emojis.add("😛");
        emojis.add("😜");
        emojis.add("😝");
        emojis.add("🤤");
        emojis.add("😒");
        emojis.add("😓");
        emojis.add("😔");
        emojis.add("😕");
        emojis.add("🙃");
        emojis.add("🤑");
        emojis.add("😲");
        emojis.add("\u2639\ufe0f");
        emojis.add("🙁");
        emojis.add("😖");
        emojis.add("😞");
        emojis.add("😟");
        emojis.add("😤");
        emojis.add("😢");
        emojis.add("😭");
        emojis.add("😦");
        emojis.add("😧");
        emojis.add("😨");
        emojis.add("😩");
        emojis.add("😬");
        emojis.add("😰");
        emojis.add("😱");
        emojis.add("😳");
        emojis.add("😵");
        emojis.add("😡");
        emojis.add("😠");
        emojis.add("🤬");
        emojis.add("😷");
        emojis.add("🤒");
        emojis.add("🤕");
        emojis.add("🤢");
        emojis.add("🤮");
        emojis.add("🤧");
        emojis.add("😇");
        emojis.add("🤠");
        emojis.add("🤡");
        emojis.add("🤥");
        emojis.add("🤫");
        emojis.add("🤭");
        emojis.add("🧐");
        emojis.add("🤓");
        emojis.add("😈");
        emojis.add("👿");
        return emojis;
    }

    /**
     * 从本地数据库加载指定服务的消息
     */
    private void loadMessagesFromLocalDatabase(boolean loadMore) {
        if (isLocalLoading) {
            return;
        }

        // The flag is set before the worker starts and cleared only in the UI callback below, so a
        // second call made while a load is running is ignored.
        isLocalLoading = true;
        Log.d("ChatActivity", "从本地数据库加载消息，是否加载更多: " + loadMore + "，当前页: " + localPage);

        new Thread(() -> {
            // The page reset runs on the worker thread, but the clear is posted to the UI thread.
            // The clear may therefore run after the query below has started.
            if (!loadMore) {
                localPage = 1;
                hasMoreLocalData = true;
                runOnUiThread(() -> {
                    mMessageList.clear();
                    mAdapter.notifyDataSetChanged();
                });
            }

            // Pages hold 10 rows each, so page 3 starts at offset 20.
            int offset = (localPage - 1) * 10;

            // 1. 获取总数
            totalLocalMessages = chatMessageDao.getMessageCountByServiceId(serviceId);
            Log.d("ChatActivity", "本地数据库中共有 " + totalLocalMessages + " 条消息");

            // 2. 查询数据库
            List<ChatMessageEntity> entities = chatMessageDao.getMessagesByServiceIdPaged(serviceId, 10, offset);

            List<ChatMessage> newMessages = new ArrayList<>();
            Log.d("ChatActivity", "数据库查询结果数量: " + entities.size() + ", 偏移量: " + offset);

            for (ChatMessageEntity entity : entities) {
                ChatMessage message = entity.toChatMessage();

                // 恢复数据库中存储的唯一ID
                if (entity.getUniqueId() != null) {
                    message.setUniqueId(entity.getUniqueId());
                }

                // 以文本类型存储的课程提醒消息修正为 type=7
                String msgType = message.getType();
                // Rows whose type is "text" or null but whose content carries a course plan key
                // are treated as course reminders.
                boolean isMisidentified = "text".equals(msgType) || msgType == null;
                if (isMisidentified && message.getContent() != null && message.getContent().contains("column_course_plan_id")) {
                    Log.d("ChatActivity", "loadLocal: 检测到课程提醒消息，强制修正 type=7");
                    message.setType("7");
                    try {
                        Gson gson = new Gson();
                        JsonObject json = gson.fromJson(message.getContent(), JsonObject.class);
                        // title, lecturer_name, thumbnail and start_datetime are read without a
                        // has() check. If any is missing, an exception jumps to the catch. Fields
                        // already set stay set, and the later optional fields are skipped.
                        message.setTitle(json.get("title").getAsString());
                        message.setLecturerName(json.get("lecturer_name").getAsString());
                        message.setThumbnail(json.get("thumbnail").getAsString());
                        message.setStartDatetime(json.get("start_datetime").getAsString());
                        if (json.has("column_course_plan_id")) message.setColumnCoursePlanId(json.get("column_course_plan_id").getAsInt());
                        if (json.has("course_id")) message.setCourseId(json.get("course_id").getAsInt());
                        if (json.has("column_id")) message.setColumnId(json.get("column_id").getAsInt());
                        if (json.has("column_plan_id")) message.setColumnPlanId(json.get("column_plan_id").getAsInt());
                        if (json.has("course_end_time")) message.setCourseEndTime(json.get("course_end_time").getAsString());
                        if (json.has("access_end_time")) message.setAccess_end_time(json.get("access_end_time").getAsString());
                    } catch (Exception e) {
                        Log.e("ChatActivity", "loadLocal: 解析 type=7 的 content 失败", e);
                    }
                }

                restoreCourseFieldsFromContent(message);
                newMessages.add(message);
            }

            // 按标准化后的时间戳升序排序
            Collections.sort(newMessages, (m1, m2) -> {
                try {
                    String timeStr1 = normalizeTimestampForSort(m1.getTimestamp());
                    String timeStr2 = normalizeTimestampForSort(m2.getTimestamp());
                    return compareTimestampsAscending(timeStr1, timeStr2);
                } catch (Exception e) {
                    return 0;
                }
            });

            // More pages exist only if this page was full and the rows read so far are below the
            // total. With 25 rows, page 2 gives 20 < 25, so true. Page 3 returns 5 rows, so false.
            hasMoreLocalData = entities.size() == 10 && localPage * 10 < totalLocalMessages;

            runOnUiThread(() -> {
                isLocalLoading = false;

                if (!loadMore) {
                    // 首次加载本地数据，先合并到列表中
                    mergeAndDeduplicateMessages(newMessages, false);
                    Log.d("ChatActivity", "首次加载合并了 " + newMessages.size() + " 条本地消息，当前列表大小: " + mMessageList.size());

                    // 滚动到底部
                    if (mMessageList.size() > 0) {
                        mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);
                    }
                } else {
                    if (newMessages != null && !newMessages.isEmpty()) {
                        mergeAndDeduplicateMessages(newMessages, true);
                        Log.d("ChatActivity", "加载了更多历史消息，当前总数: " + mMessageList.size());
                    } else {
                        Log.d("ChatActivity", "没有更多历史消息可加载");
                    }
                }

                // 更新页码
                if (hasMoreLocalData) {
                    localPage++;
                } else {
                    Log.d("ChatActivity", "已加载所有本地消息");
                }
            });
        }).start();
    }

    /**
     * 合并消息并去重，结果按时间排序
     */
    private void mergeAndDeduplicateMessages(List<ChatMessage> newMessages, boolean isLoadMore) {
        // If the input is empty, nothing is posted, so the list is left exactly as it was.
        if (newMessages == null || newMessages.isEmpty()) {
            Log.d("ChatActivity", "mergeAndDeduplicateMessages: 新消息列表为空");
            return;
        }

        Log.d("ChatActivity", "=== 开始合并去重（修复排序问题）===");
        Log.d("ChatActivity", "新消息数量: " + newMessages.size() +
                ", 当前列表大小: " + mMessageList.size() +
                ", 是否加载更多: " + isLoadMore);

        // 后台线程进行去重和排序计算
        new Thread(() -> {
            try {
                // 1. 去重：检查内存中是否已存在
                List<ChatMessage> uniqueMessages = new ArrayList<>();
                int duplicateCount = 0;

                for (ChatMessage newMessage : newMessages) {
                    // 确保有唯一ID
                    if (newMessage.getUniqueId() == null || newMessage.getUniqueId().isEmpty()) {
                        newMessage.setUniqueId(generateStableMessageId(newMessage));
                    }

                    // 检查内存中是否已存在
                    if (isMessageExistInMemory(newMessage)) {
                        Log.d("ChatActivity", "消息已存在（内存检查），跳过: " +
                                (newMessage.getContent() != null ?
                                        newMessage.getContent().substring(0, Math.min(20, newMessage.getContent().length())) : "null"));
                        duplicateCount++;
                        continue;
                    }

                    uniqueMessages.add(newMessage);
                }

                // 2. 按标准化后的时间戳升序排序
                Collections.sort(uniqueMessages, (m1, m2) -> {
                    try {
                        String timeStr1 = normalizeTimestampForSort(m1.getTimestamp());
                        String timeStr2 = normalizeTimestampForSort(m2.getTimestamp());
                        return compareTimestampsAscending(timeStr1, timeStr2);
                    } catch (Exception e) {
                        return 0;
                    }
                });

                // 3. 在主线程更新 UI
                final int finalDuplicateCount = duplicateCount;
                runOnUiThread(() -> {
                    int addedCount;
                    // On a first load the list is replaced outright. Only load-more merges with
                    // what is already shown.
                    if (!isLoadMore) {
                        // 首次加载：清空列表，直接设置为新消息
                        Log.d("ChatActivity", "首次加载：清空当前消息列表");
                        mMessageList.clear();
                        mMessageList.addAll(uniqueMessages);
                        addedCount = uniqueMessages.size();
                    } else {
                        // 加载更多：把历史消息合并进列表
                        Log.d("ChatActivity", "加载更多：合并历史消息");

                        // 1. 保存当前显示的消息
                        List<ChatMessage> currentMessages = new ArrayList<>();
                        currentMessages.addAll(mMessageList);

                        // 2. 清空列表准备重组
                        mMessageList.clear();

                        // 3. 旧消息和新消息合并后重新排序，较早的历史消息排到顶部
                        List<ChatMessage> mergedList = new ArrayList<>();
                        mergedList.addAll(currentMessages); // 加入旧消息
                        mergedList.addAll(uniqueMessages);  // 加入新消息

                        // Collections.sort is stable. When timestamps are equal, already-shown
                        // messages stay ahead of the newly loaded ones.
                        Collections.sort(mergedList, (m1, m2) -> {
                            try {
                                String timeStr1 = normalizeTimestampForSort(m1.getTimestamp());
                                String timeStr2 = normalizeTimestampForSort(m2.getTimestamp());
                                return compareTimestampsAscending(timeStr1, timeStr2);
                            } catch (Exception e) {
                                return 0;
                            }
                        });

                        mMessageList.addAll(mergedList);
                        addedCount = uniqueMessages.size();
                    }

                    // The adapter is notified only when at least one message was added.
                    if (addedCount > 0) {
                        mAdapter.notifyDataSetChanged();
                        Log.d("ChatActivity", "✅ 合并完成: 添加了 " + addedCount + " 条新消息，跳过了 " + finalDuplicateCount + " 条重复消息");

                        // 滚动到底部
                        if (!isLoadMore && mMessageList.size() > 0) {
                            mRecyclerView.smoothScrollToPosition(mMessageList.size() - 1);
                        }
                    } else {
                        Log.d("ChatActivity", "\u2139\ufe0f 没有新消息添加，所有 " + finalDuplicateCount + " 条消息都是重复的");
                    }
                    // 调试：输出前几条消息的时间，确认排序正确
                    Log.d("ChatActivity", "=== 消息顺序检查 ===");
                    for (int i = 0; i < Math.min(5, mMessageList.size()); i++) {
                        ChatMessage msg = mMessageList.get(i);
                        Log.d("ChatActivity", "消息[" + i + "]: 时间=" + msg.getTimestamp() +
                                ", 来源=" + msg.getSource() +
                                ", 内容=" +
                                (msg.getContent() != null ?
                                        msg.getContent().substring(0, Math.min(20, msg.getContent().length())) : "null"));
                    }
                });

            } catch (Exception e) {
                Log.e("ChatActivity", "合并去重异常: " + e.getMessage());
            }
        }).start();
    }

    private boolean isMessageExistInMemory(ChatMessage newMessage) {
        // A null message counts as existing, so callers skip it.
        if (newMessage == null) return true;

        // 1. 优先比对唯一ID
        String newUniqueId = newMessage.getUniqueId();
        // A matching unique ID is decisive. Content, source and time are compared only when no ID
        // matches.
        if (newUniqueId != null && !newUniqueId.isEmpty()) {
            for (ChatMessage msg : mMessageList) {
                if (newUniqueId.equals(msg.getUniqueId())) {
                    return true; // 重复
                }
            }
        }

        // 2. 再比对 内容+来源+时间
        String newContent = newMessage.getContent();
        int newSource = newMessage.getSource();
        String newTimestamp = newMessage.getTimestamp();

        if (newContent != null && newTimestamp != null) {
            for (ChatMessage msg : mMessageList) {
                if (msg == null) continue;

                if (newContent.equals(msg.getContent()) && newSource == msg.getSource()) {
                    // 时间差容差 10秒
                    long t1 = convertToUnixTimestamp(newTimestamp);
                    long t2 = convertToUnixTimestamp(msg.getTimestamp());
                    // The tolerance here is 10 seconds. For example, 12:00:03 and 12:00:12 differ
                    // by 9, so they count as duplicates.
                    if (Math.abs(t1 - t2) < 10) {
                        Log.d("ChatActivity", "在内存中发现重复消息: " + newContent);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 通过消息哈希值检查消息是否已在列表中
     */
    private boolean isMessageExist(ChatMessage newMessage) {
        if (newMessage == null) return true;

        // Each existing entry is hashed again for every lookup, so the cost grows with the list
        // size.
        String newHash = generateMessageHash(newMessage);

        Log.d("ChatActivity", "检查消息是否存在 - 哈希值: " + newHash);

        for (int i = 0; i < mMessageList.size(); i++) {
            ChatMessage msg = mMessageList.get(i);
            if (msg == null) continue;

            String msgHash = generateMessageHash(msg);

            if (newHash.equals(msgHash)) {
                Log.d("ChatActivity", "  -> ✅ 哈希值匹配！消息已存在（索引: " + i + "）");
                return true;
            }
        }

        Log.d("ChatActivity", "  -> ❌ 哈希值不匹配，消息不存在");
        return false;
    }

    /**
     * 生成消息的稳定ID（来源、发送者、内容和标准化时间戳）
     */
    private String generateStableMessageId(ChatMessage message) {
        // A null message gets the current time in milliseconds, so two calls give different IDs.
        if (message == null) return String.valueOf(System.currentTimeMillis());

        // 标准化时间戳格式
        String normalizedTimestamp = normalizeTimestampForSort(message.getTimestamp());

        StringBuilder sb = new StringBuilder();
        // The ID has the form source_senderHash_contentHash_timestampHash. The sender and content
        // parts are left out when those fields are null.
        sb.append(message.getSource()).append("_");

        if (message.getSender() != null) {
            sb.append(message.getSender().hashCode()).append("_");
        }

        if (message.getContent() != null) {
            // Whitespace runs become one space and "\/" becomes "/". For example, "a  b\n" and "a
            // b" give the same content hash, as do content strings that differ only in JSON slash
            // escaping.
            String normalizedContent = message.getContent()
                    .trim()
                    .replaceAll("\\s+", " ")     // 多个空白变一个空格
                    .replaceAll("\\\\/", "/");  // 还原转义的正斜杠
            sb.append(normalizedContent.hashCode()).append("_");
        }

        // Using the normalized timestamp makes the same moment in different formats produce the
        // same ID.
        sb.append(normalizedTimestamp.hashCode()); // 用标准化时间戳

        return sb.toString();
    }

    /**
     * 检查消息是否在内存列表中已存在
     */
    private boolean isMessageExistInList(ChatMessage newMessage) {
        for (ChatMessage existingMsg : mMessageList) {
            if (isSameMessage(existingMsg, newMessage)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查消息是否在数据库中已存在
     */
    private boolean isMessageExistInDatabase(ChatMessage newMessage) {
        // A message with null content is reported as absent, even if its unique ID is stored.
        if (newMessage == null || newMessage.getContent() == null) {
            return false;
        }

        try {
            // 方法1：按唯一ID查询
            if (newMessage.getUniqueId() != null && !newMessage.getUniqueId().isEmpty()
                    && chatMessageDao.getMessageByUniqueId(newMessage.getUniqueId()) != null) {
                Log.d("ChatActivity", "通过唯一ID找到重复消息: " + newMessage.getUniqueId());
                return true;
            }

            // 方法2：按内容+来源+时间查询（容差范围内）
            long newTimestamp = convertToUnixTimestamp(newMessage.getTimestamp());

            // 查询数据库中同一服务下的所有消息
            List<ChatMessageEntity> dbMessages = chatMessageDao.getMessagesByServiceId(serviceId);

            for (ChatMessageEntity dbMsg : dbMessages) {
                if (newMessage.getContent().equals(dbMsg.getContent()) &&
                        newMessage.getSource() == dbMsg.getSource()) {

                    // Stored timestamps are in milliseconds and are divided down to seconds to
                    // match convertToUnixTimestamp.
                    long dbTimestamp = dbMsg.getTimestamp() / 1000; // 转为秒
                    if (Math.abs(newTimestamp - dbTimestamp) < 5) { // 5秒容差
                        Log.d("ChatActivity", "通过内容+来源+时间找到重复消息: " + newMessage.getContent());
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            Log.e("ChatActivity", "数据库查询失败: " + e.getMessage());
            return false;
        }

        return false;
    }

    /**
     * 判断两条消息是否为同一消息
     */
    private boolean isSameMessage(ChatMessage msg1, ChatMessage msg2) {
        // Content and type must both be non-null and equal. The source must match, and the
        // timestamps must be within 5 seconds.
        if (msg1 == null || msg2 == null) return false;

        // 比较关键字段
        boolean contentSame = msg1.getContent() != null &&
                msg1.getContent().equals(msg2.getContent());
        boolean sourceSame = msg1.getSource() == msg2.getSource();
        boolean typeSame = msg1.getType() != null &&
                msg1.getType().equals(msg2.getType());

        // 时间比较（容差5秒）
        long timeDiff = Math.abs(
                convertToUnixTimestamp(msg1.getTimestamp()) -
                        convertToUnixTimestamp(msg2.getTimestamp()));
        boolean timeClose = timeDiff < 5; // 5秒内

        return contentSame && sourceSame && typeSame && timeClose;
    }

}
