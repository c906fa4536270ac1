/*
 * Shows a list of chat messages as RecyclerView rows, using a right-side send layout for messages
 * whose source is 0 and a left-side receive layout for all others. onBindViewHolder picks a
 * display path from the message's type string. Image messages are loaded with Glide after
 * fixImageUrlInAdapter rewrites the URL onto a fixed host. Type 5 JSON is split into quoted and
 * reply text, type 7 fills a live-session card that exists only on receive rows, and anything else
 * is shown as unescaped text. Avatar URLs are read from the userInfo SharedPreferences and written
 * onto the message before loading, and sortMessagesByTime reorders the shared backing list in
 * place.
 */
package com.zalvavia.mm.websocket;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalvavia.mm.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The adapter keeps the caller's list reference rather than a copy. Changes made by the caller or
 * by sortMessagesByTime are what later binds read, once RecyclerView is told to refresh.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageViewHolder> {
    private static final String TAG = "ChatAdapter";
    /**
     * These view type codes are returned by getItemViewType and come back into onCreateViewHolder
     * and the holder constructor, which use them to decide which child views exist.
     */
    private static final int VIEW_TYPE_SEND = 1;
    private static final int VIEW_TYPE_RECEIVE = 0;

    private Context context;
    private List<ChatMessage> mMessageList;

    private OnHeadClickListener onHeadClickListener;
    private OnHeadLongClickListener onHeadLongClickListener;
    private OnImageClickListener onImageClickListener; // 图片点击监听器
    private OnShowInfoClickListener onShowInfoClickListener;  //回放课点击事件

    /**
     * This is shared across bind calls. Each onBindViewHolder overwrites it with the current row's
     * avatar view before loading into it, so it holds a meaningful value only during a single
     * bind.
     */
    ImageView headView = null;

    // 头像点击接口
    public interface OnHeadClickListener {
        void onHeadClick(ChatMessage message, int position, boolean isSender);
    }

    // 头像长按接口
    public interface OnHeadLongClickListener {
        void onHeadLongClick(ChatMessage message, int position, boolean isSender);
    }

    // 图片点击接口
    public interface OnImageClickListener {
        /**
         * Receives the rewritten URL produced by fixImageUrlInAdapter, not the raw message
         * content, together with the image view that was tapped.
         */
        void onImageClick(String imageUrl, ImageView imageView);
    }

    //点击回放课查看详情接口
    public interface OnShowInfoClickListener {
        /**
         * position is the adapter position captured when the row was last bound, not looked up at
         * click time.
         */
        void onShowInfoClick(ChatMessage message, int position);
    }


    /**
     * Both references are stored as given. context is used on every bind for SharedPreferences and
     * Glide, and by the dialog helpers, so it must stay usable while the adapter binds rows.
     */
    public ChatAdapter(Context context, List<ChatMessage> messageList) {
        this.context = context;
        this.mMessageList = messageList;
    }

    // 设置头像点击监听器
    public void setOnHeadClickListener(OnHeadClickListener listener) {
        this.onHeadClickListener = listener;
    }

    // 设置头像长按监听器
    public void setOnHeadLongClickListener(OnHeadLongClickListener listener) {
        this.onHeadLongClickListener = listener;
    }

    // 设置图片点击监听器
    public void setOnImageClickListener(OnImageClickListener listener) {
        this.onImageClickListener = listener;
    }

    public void setOnShowInfoClickListener(OnShowInfoClickListener onShowInfoClickListener) {
        this.onShowInfoClickListener = onShowInfoClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // 根据发送者判断显示在左侧还是右侧
        Integer source = mMessageList.get(position).getSource();
        // A null source falls through to the receive layout, so only an explicit 0 gives
        // VIEW_TYPE_SEND. For example, source 1, source 2 and null all give VIEW_TYPE_RECEIVE.
        if (source != null && source == 0) {
            return VIEW_TYPE_SEND;
        } else {
            return VIEW_TYPE_RECEIVE;
        }
    }

    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // The two layouts contain different child views, which is why the view type is also handed
        // to the holder constructor.
        if (viewType == VIEW_TYPE_SEND) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_send, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_receive, parent, false);
        }

        return new MessageViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
        ChatMessage message = mMessageList.get(position);

        String type = message.getType();
        // 内容为引用消息JSON但类型不是5时，修正消息类型
        String content = message.getContent();
        // Content that looks like a quote-reply JSON object is forced to type 5: it starts with a
        // brace and mentions both quote_text and reply_content. The change is written back into
        // the message, so later binds and other readers of the same object see type 5 too.
        if (content != null && content.startsWith("{") && content.contains("quote_text") && content.contains("reply_content")) {
            if (!"5".equals(type)) {
                Log.d(TAG, "⚠️ 警告：消息内容为引用消息JSON，但类型错误，从 " + type + " 修正为 5");
                type = "5";  // 强制修正类型
                message.setType(type);
            }
        }

        // The preferences are read on every bind. A missing key yields an empty string, and that
        // empty string is what Glide is asked to load as the avatar.
        SharedPreferences sharedPreferences = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String serviceHead = sharedPreferences.getString("serviceHead", "");
        String userHead = sharedPreferences.getString("head", "");
        // Source 1 gets the service avatar and any other source gets the user avatar. This split
        // keys on 1, while getItemViewType keys on 0, so a source of 2 takes the user avatar but
        // the left-side receive layout.
        if (message.getSource() == 1) {
            message.setHeadImage(serviceHead);
        } else {
            message.setHeadImage(userHead);
        }
        // Picks whichever avatar view the holder actually has, because the holder constructor sets
        // the other one to null.
        if (getItemViewType(position) == VIEW_TYPE_SEND) {
            headView = holder.ivHeadSend;
        } else {
            headView = holder.ivHeadReceive;
        }

        Log.d(TAG, "位置: " + position + ", 类型: " + type + ", 内容: " + message.getContent()
                + ", 发送者: " + message.getSender() + ", HeadImage: " + message.getHeadImage());

        // 检查是否是图片消息（type为"image"或"2"都算图片）
        boolean isImageMessage = (type != null &&
                (type.equals("image") || type.equals("image") || type.equals("2")));
        // Image rows hide the text, the quote and the live card. Only receive rows have the live
        // card, which is why llContent is null-checked.
        if (isImageMessage) {
            Log.d(TAG, "处理图片消息 - 统一处理逻辑");

            // 设置UI显示
            holder.imageContent.setVisibility(View.VISIBLE);
            holder.textContent.setVisibility(View.GONE);
            holder.textContentQuote.setVisibility(View.GONE);
            if (holder.llContent != null) {
                holder.llContent.setVisibility(View.GONE);
            }

            // 获取图片URL
            String imageUrl = message.getContent();

            // 添加日志便于调试
            Log.e(TAG, "onBindViewHolder 图片消息: " + imageUrl);

            // Null or empty content skips both URL rewriting and loading, and shows the error
            // drawable directly.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                // 修复图片URL（包括清理多余斜杠）
                String fixedImageUrl = fixImageUrlInAdapter(imageUrl);

                // 检查URL是否有效
                if (fixedImageUrl != null && !fixedImageUrl.isEmpty() &&
                        (fixedImageUrl.startsWith("http://") || fixedImageUrl.startsWith("https://"))) {

                    // The click listener is set again on every bind, replacing the one from the
                    // view's previous message. A recycled view therefore opens the image of the
                    // message it now shows.
                    Log.d(TAG, "加载图片URL: " + fixedImageUrl);

                    // 添加点击监听器，用于图片预览
                    holder.imageContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener field is read when the tap happens, not when the row is
                            // bound, so a listener set after binding still receives the click.
                            if (onImageClickListener != null) {
                                // ✅ 传递修复后的图片URL，而不是原始的imageUrl
                                onImageClickListener.onImageClick(fixedImageUrl, holder.imageContent);
                                Log.d(TAG, "图片点击事件触发: " + fixedImageUrl);
                            } else {
                                Log.d(TAG, "onImageClickListener 为 null");
                            }
                        }
                    });

                    // 使用Glide加载图片，使用修复后的URL
                    Glide.with(holder.imageContent.getContext())
                            .load(fixedImageUrl)  // ✅ 这里使用修复后的URL
                            .placeholder(R.drawable.ic_launcher_background)
                            .error(R.drawable.ic_launcher_foreground)
                            .listener(new RequestListener<Drawable>() {
                                // Both callbacks return false, so Glide still puts its own error
                                // or loaded drawable into the target; the callbacks only add
                                // logging.
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    Log.e(TAG, "图片加载失败 - URL: " + fixedImageUrl);  // ✅ 日志也使用修复后的URL
                                    Log.e(TAG, "图片加载失败 - 错误: " + e);
                                    // The GlideException can be null in this callback, so root
                                    // causes are only walked when both it and its cause list
                                    // exist.
                                    if (e != null && e.getRootCauses() != null) {
                                        for (Throwable rootCause : e.getRootCauses()) {
                                            Log.e(TAG, "图片加载失败 - 根原因: " + rootCause.getMessage());
                                        }
                                    }
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    Log.d(TAG, "图片加载成功 - URL: " + fixedImageUrl);  // ✅ 日志也使用修复后的URL
                                    return false;
                                }
                            })
                            .into(holder.imageContent);

                } else {
                    // URL无效，显示错误图片
                    Log.e(TAG, "无效的图片URL: " + fixedImageUrl);
                    holder.imageContent.setImageResource(R.drawable.ic_launcher_foreground);
                }
            } else {
                // URL为空，显示错误图片
                Log.e(TAG, "图片URL为空");
                holder.imageContent.setImageResource(R.drawable.ic_launcher_foreground);
            }
        } else if ("5".equals(type)) {//处理引用回复消息的json串
            // Quote-reply rows show both the reply text view and the quote view. Either way, when
            // the content is not a JSON object the code below falls back to plain text and hides
            // the quote.
            Log.d(TAG, "处理图片消息33333333333333333333333333333333");
            holder.imageContent.setVisibility(View.GONE);
            holder.textContent.setVisibility(View.VISIBLE);
            holder.textContentQuote.setVisibility(View.VISIBLE);

            if (holder.llContent != null) {
                holder.llContent.setVisibility(View.GONE);
            }

            // Both values start empty, so the link check below still works when reply_content is
            // absent from the JSON.
            String replyContent = "";
            String quoteContent = "";
            try {
                // 尝试解析content中的JSON信息（引用消息可能包含引用内容和回复内容）
                Gson gson = new Gson();
                // JsonParser throws on malformed text, and getAsString throws when a field is an
                // object or array. Both failures land in the catch, which shows the raw content as
                // plain text and hides the quote view.
                JsonElement jsonElement = JsonParser.parseString(message.getContent());
                if (jsonElement.isJsonObject()) {
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    // 获取引用内容（如果有）
                    if (jsonObject.has("quote_text")) {
                        // Each field goes through parseUnicodeEscape, so backslash-u escapes,
                        // escaped slashes, one pair of enclosing quotes and leading slashes are
                        // all cleaned before display.
                        quoteContent = parseUnicodeEscape(jsonObject.get("quote_text").getAsString());
                        holder.textContentQuote.setText(quoteContent);
                        Log.d(TAG, "引用内容: " + quoteContent);
                    }
                    // 获取回复内容（如果有）
                    if (jsonObject.has("reply_content")) {
                        replyContent = parseUnicodeEscape(jsonObject.get("reply_content").getAsString());
                        holder.textContent.setText(replyContent);
                        Log.d(TAG, "回复内容: " + replyContent);
                    }
                    // 处理链接（如果内容包含链接）
                    if (replyContent != null && (replyContent.contains("http://") || replyContent.contains("https://"))) {
                        holder.textContent.setAutoLinkMask(android.text.util.Linkify.WEB_URLS);
                        holder.textContent.setMovementMethod(LinkMovementMethod.getInstance());
                        holder.textContent.setLinkTextColor(android.graphics.Color.BLUE);
                    } else {
                        holder.textContent.setAutoLinkMask(0);
                        holder.textContent.setMovementMethod(null);
                    }
                } else {
                    // 不是有效的JSON对象，作为普通文本显示
                    Log.e(TAG, "type=5 但 content 不是有效的 JSON 对象");
                    holder.textContent.setText(message.getContent());
                    holder.textContentQuote.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // 不是JSON格式，作为普通文本显示
                Log.e(TAG, "解析引用回复消息失败: " + e.getMessage());
                holder.textContent.setText(message.getContent());
                holder.textContentQuote.setVisibility(View.GONE);
            }
        } else if ("7".equals(type) && holder.llContent != null) {
            // 处理直播信息消息 ===== 7 =============================================
            holder.imageContent.setVisibility(View.GONE);
            // Type 7 takes this branch only on receive rows, where llContent exists. On a send
            // row, a type 7 message falls through to the plain-text branch and shows its raw
            // content.
            holder.textContent.setVisibility(View.GONE);
            holder.llContent.setVisibility(View.VISIBLE);
            holder.textContentQuote.setVisibility(View.GONE);

            // Title, lecturer name and start time are shown exactly as stored; the start time is
            // not passed through formatChatTime.
            holder.tvTitle.setText(message.getTitle());
            holder.tvTeacherName.setText(message.getLecturerName());
            holder.tvLiveTime.setText(message.getStartDatetime());  //直播时间

            // 加载缩略图
            Glide.with(context)
                    .load(message.getThumbnail())
                    .into(holder.ivLiveThumbnail);
            // 展示直播详情
            holder.llContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // message and position are captured in the closure at bind time, so the
                    // callback gets the values from this row's most recent bind.
                    if (onShowInfoClickListener != null) {
                        onShowInfoClickListener.onShowInfoClick(message, position);
                    } else {
                        Log.d(TAG, "onImageClickListener 为 null");
                    }
                }
            });

        } else {
            // Plain text and any unrecognised type are cleaned by parseUnicodeEscape before
            // display. Null content stays null and skips the link handling because of the null
            // check below.
            String text = parseUnicodeEscape(message.getContent());

            Log.d(TAG, "处理图片消息2222222222222222222222222");
            holder.imageContent.setVisibility(View.GONE);
            holder.textContent.setVisibility(View.VISIBLE);
            holder.textContent.setText(text);
            holder.textContentQuote.setVisibility(View.GONE);

            if (holder.llContent != null) {
                holder.llContent.setVisibility(View.GONE);
            }

            // 处理链接（如果内容包含链接）
            if (text != null && (text.contains("http://") || text.contains("https://"))) {
                holder.textContent.setAutoLinkMask(android.text.util.Linkify.WEB_URLS);
                holder.textContent.setMovementMethod(LinkMovementMethod.getInstance());
                holder.textContent.setLinkTextColor(android.graphics.Color.BLUE);
            } else {
                holder.textContent.setAutoLinkMask(0);
                holder.textContent.setMovementMethod(null);
            }
        }


        // headView was set earlier in this same bind. It is null only if the inflated layout lacks
        // the expected avatar id.
        if (headView != null) {

            // 创建加载选项
            RequestOptions options = new RequestOptions()
                    .placeholder(R.drawable.ic_launcher_background);

            // The circle-crop options are the ones applied to the avatar request. The URL is the
            // preferences value stored on the message above.
            RequestOptions requestOptions = RequestOptions.circleCropTransform();
            Glide.with(headView.getContext())
                    .load(message.getHeadImage())
                    .apply(requestOptions) // 应用选项
                    .into(headView);
        } else {

            Log.e(TAG, "头像 ImageView 为 null，viewType=" + getItemViewType(position));
        }


        // 设置时间
        if (message.getTimestamp() != null) {
            // formatChatTime turns the recognised formats into the yyyy年MM月dd日 HH:mm:ss pattern
            // and returns any other string unchanged.
            holder.timestamp.setText(formatChatTime(message.getTimestamp()));
        }

    }



    /**
     * 显示用户手动设置的长按菜单
     */
    private void showDefaultHeadLongClickMenu(final ChatMessage message, View view, boolean isRightSide) {
        // Builds a four-item list menu whose labels use 用户 for the right side and 客服 otherwise.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        String title = isRightSide ? "用户" : "客服";
        builder.setTitle("头像操作");

        // The order of this array must match the case numbers in the click handler: 0 views info,
        // 1 copies the name, 2 shares, 3 dismisses.
        String[] options = {"查看" + title + "信息", "复制" + title + "名称", "分享" + title + "信息", "取消"};

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tapping any item in a setItems list already closes an AlertDialog, so case 3
                // only repeats that dismissal.
                switch (which) {
                    case 0: // 查看信息
                        showUserInfoDialog(message, isRightSide);
                        break;
                    case 1: // 复制名称
                        copyToClipboard(message.getSourceName(), "用户名称");
                        break;
                    case 2: // 分享信息
                        shareUserInfo(message, isRightSide);
                        break;
                    case 3: // 取消
                        dialog.dismiss();
                        break;
                }
            }
        });

        builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        android.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 显示用户信息对话框
     */
    private void showUserInfoDialog(ChatMessage message, boolean isRightSide) {
        String title = isRightSide ? "用户" : "客服";
        // Shows the raw timestamp string, not the formatted text that the rows display.
        String content = "角色: " + title + "\n" +
                "名称: " + message.getSourceName() + "\n" +
                "消息时间: " + message.getTimestamp() + "\n" +
                "消息类型: " + message.getType();

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(title + "信息");
        builder.setMessage(content);
        builder.setPositiveButton("确定", null);
        builder.show();
    }

    /**
     * 复制到剪贴板
     */
    private void copyToClipboard(String text, String label) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the text as plain text under the given label, then confirms with a short toast
        // that reuses the same label.
        android.content.ClipData clip = android.content.ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
        android.widget.Toast.makeText(context, label + "已复制", android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * 分享用户信息
     */
    private void shareUserInfo(ChatMessage message, boolean isRightSide) {
        String title = isRightSide ? "用户" : "客服";
        String shareText = "分享" + title + "信息：\n" +
                "名称：" + message.getSourceName() + "\n" +
                "来自：聊天应用";

        android.content.Intent intent = new android.content.Intent();
        intent.setAction(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        intent.setType("text/plain");
        // The send intent is wrapped in a chooser, so the user picks the receiving app each time
        // rather than a saved default.
        context.startActivity(android.content.Intent.createChooser(intent, "分享" + title + "信息"));
    }

    /**
     * 解析字符串中的 Unicode 转义序列（如 \u767d）
     */
    private String parseUnicodeEscape(String input) {
        // Null passes straight through, so callers can hand over message content without checking
        // it first.
        if (input == null) {
            return null;
        }

        // 检查是否包含 Unicode 转义序列
        if (!input.contains("\\u")) {
            // 没有 Unicode 转义序列，但需要处理其他转义字符
            String output = input.replace("\\/", "/");
            // Without backslash-u sequences, the string gets the same cleanup as the tail of the
            // method. For example, "/a\/b" with its quotes becomes "/a/b" after unescaping. It
            // becomes /a/b once the quotes are removed, and a/b after the second slash strip.
            output = output.replace("\\\\", "\\");
            output = output.trim();
            while (output.startsWith("/")) {
                output = output.substring(1);
            }
            // 去除两边双引号
            if (output.startsWith("\"") && output.endsWith("\"")) {
                output = output.substring(1, output.length() - 1);
            }
            // 再次去除可能残留的斜杠
            output = output.trim();
            while (output.startsWith("/")) {
                output = output.substring(1);
            }
            return output;
        }

        StringBuilder result = new StringBuilder();
        int len = input.length();
        int i = 0;

        while (i < len) {
            char c = input.charAt(i);

            if (c == '\\') {
                if (i + 1 < len && input.charAt(i + 1) == 'u') {
                    // 找到 Unicode 转义序列
                    if (i + 5 < len) {
                        String hex = input.substring(i + 2, i + 6);
                        try {
                            int codePoint = Integer.parseInt(hex, 16);
                            result.append((char) codePoint);
                            i += 6;
                            continue;
                        } catch (NumberFormatException e) {
                            // 解析失败，保留原样
                            result.append(c);
                            // On bad hex, only the backslash is consumed here. The u and the
                            // characters after it are copied one by one in later iterations.
                            i++;
                            continue;
                        }
                    }
                }
            }

            result.append(c);
            i++;
        }

        // 后处理：确保所有斜杠都被正确处理
        String finalResult = result.toString();
        // Decoded text gets the same unescape, trim, leading-slash strip and single quote-pair
        // removal as the no-escape path, so both paths give equally cleaned output.
        finalResult = finalResult.replace("\\/", "/");
        finalResult = finalResult.replace("\\\\", "\\");
        finalResult = finalResult.trim(); // 去除首尾空格

        // 去除开头的斜杠（如果有）
        while (finalResult.startsWith("/")) {
            finalResult = finalResult.substring(1);
        }

        // 去除开头和结尾的双引号（如果有）
        if (finalResult.startsWith("\"") && finalResult.endsWith("\"")) {
            finalResult = finalResult.substring(1, finalResult.length() - 1);
        }

        // 再次去除可能残留的斜杠
        finalResult = finalResult.trim(); // 去除首尾空格
        while (finalResult.startsWith("/")) {
            finalResult = finalResult.substring(1);
        }

        return finalResult;
    }

    /**
     * 在 ChatAdapter 中修复图片URL，处理转义字符和路径
     */
    private String fixImageUrlInAdapter(String originalUrl) {
        // Null or empty input is returned as is. onBindViewHolder already skips such content
        // before calling this method.
        if (originalUrl == null || originalUrl.isEmpty()) {
            Log.d(TAG, "fixImageUrlInAdapter: URL为空");
            return originalUrl;
        }

        Log.d(TAG, "【开始修复图片URL】");
        Log.d(TAG, "原始URL: " + originalUrl);

        String fixedUrl = originalUrl;

        // 1. 先处理转义的斜杠
        fixedUrl = fixedUrl.replace("\\/", "/");
        fixedUrl = fixedUrl.replace("\\\\", "\\");
        Log.d(TAG, "步骤1处理后: " + fixedUrl);

        // 2. 去除首尾的引号
        fixedUrl = fixedUrl.replaceAll("^[\"']+|[\"']+$", "");
        Log.d(TAG, "步骤2处理后: " + fixedUrl);

        // 3. 去除所有开头的斜杠
        fixedUrl = fixedUrl.trim();
        // Leading slashes are removed before the scheme checks, so //cdn/x is treated as the bare
        // path cdn/x rather than as a scheme-relative URL.
        int slashCount = 0;
        while (fixedUrl.startsWith("/")) {
            fixedUrl = fixedUrl.substring(1);
            slashCount++;
        }
        Log.d(TAG, "步骤3处理后: " + fixedUrl + ", 去除了 " + slashCount + " 个斜杠");

        // 4. 处理不同格式的URL
        if (fixedUrl.startsWith("https:///") || fixedUrl.startsWith("http:///")) {
            Log.d(TAG, "检测到格式: https:/// 或 http:///");
            // 将 https:/// 替换为带域名的地址
            fixedUrl = fixedUrl.replaceFirst("https:///", "https://files.example/");
            fixedUrl = fixedUrl.replaceFirst("http:///", "https://files.example/");
        } else if (fixedUrl.startsWith("https://") || fixedUrl.startsWith("http://")) {
            Log.d(TAG, "检测到格式: https:// 或 http://");
            // 检查是否包含正确的域名
            if (!fixedUrl.contains("files.example")) {
                Log.w(TAG, "URL有协议但缺少域名: " + fixedUrl);
                // 尝试提取路径部分并重新构建URL
                if (fixedUrl.startsWith("https://")) {
                    String path = fixedUrl.substring(8); // 去掉 "https://"
                    // 去除开头的斜杠
                    while (path.startsWith("/")) {
                        path = path.substring(1);
                    }
                    fixedUrl = "https://files.example/" + path;
                } else if (fixedUrl.startsWith("http://")) {
                    String path = fixedUrl.substring(7); // 去掉 "http://"
                    while (path.startsWith("/")) {
                        path = path.substring(1);
                    }
                    fixedUrl = "https://files.example/" + path;
                }
            }
        } else {
            // URL没有协议，可能是纯路径
            Log.d(TAG, "检测到格式: 没有协议，添加完整域名");
            // 去除开头的斜杠
            while (fixedUrl.startsWith("/")) {
                fixedUrl = fixedUrl.substring(1);
            }
            // A bare path such as img/a.png becomes https, plus the fixed host, plus img/a.png.
            fixedUrl = "https://files.example/" + fixedUrl;
        }

        // 5. 再次清理
        fixedUrl = fixedUrl.trim();

        // 6. 验证修复后的URL
        if (!fixedUrl.startsWith("http://") && !fixedUrl.startsWith("https://")) {
            Log.w(TAG, "修复后URL仍然没有协议，强制添加");
            while (fixedUrl.startsWith("/")) {
                fixedUrl = fixedUrl.substring(1);
            }
            fixedUrl = "https://files.example/" + fixedUrl;
        }

        Log.d(TAG, "【修复完成】");
        Log.d(TAG, "修复后URL: " + fixedUrl);
        // This log only checks for an http prefix. The returned value is what onBindViewHolder
        // loads and what it passes to the image click listener.
        Log.d(TAG, "修复结果: " + (fixedUrl.startsWith("http") ? "✅ 有效URL" : "❌ 无效URL"));

        return fixedUrl;
    }

    @Override
    public int getItemCount() {
        return mMessageList.size();
    }

    /**
     * 格式化聊天时间显示
     * 支持多种时间格式
     */
    private String formatChatTime(String timestampStr) {
        // Null and empty input give an empty string rather than null, so the timestamp view always
        // receives text.
        if (timestampStr == null || timestampStr.isEmpty()) {
            return "";
        }

        try {
            // 尝试解析不同格式的时间字符串
            Date messageTime = null;

            // 格式1: "2024年01月15日 10:30:25"
            try {
                // SimpleDateFormat.parse starts at the beginning and ignores trailing text. It is
                // also lenient by default, so out-of-range fields roll over instead of failing.
                SimpleDateFormat inputFormat1 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.getDefault());
                messageTime = inputFormat1.parse(timestampStr);
            } catch (ParseException e) {
                // 尝试格式2: "2024-01-15 10:30:25"
                try {
                    // Tried only when the first pattern throws. For example, 2024-01-15 10:30:25
                    // fails the first pattern at the dash and is read here.
                    SimpleDateFormat inputFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    messageTime = inputFormat2.parse(timestampStr);
                } catch (ParseException e2) {
                    // 尝试格式3: 毫秒时间戳
                    try {
                        // A string of digits is read as epoch milliseconds. For example, 1000 is
                        // one second after the epoch, and a leading minus sign gives a date before
                        // it.
                        long timestamp = Long.parseLong(timestampStr);
                        messageTime = new Date(timestamp);
                    } catch (NumberFormatException e3) {
                        // 无法解析，返回原始字符串
                        return timestampStr;
                    }
                }
            }

            if (messageTime == null) {
                return timestampStr;
            }

            // 显示完整日期时间
            SimpleDateFormat fullFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.getDefault());
            // Every recognised input is rendered in the first pattern with the device default
            // locale and time zone. A value in that pattern therefore comes back normalised, and a
            // millisecond value is shown as local time.
            return fullFormat.format(messageTime);

        } catch (Exception e) {
            // Any other exception also falls back to the raw string, so formatting errors never
            // reach the bind code.
            Log.e(TAG, "格式化时间失败: " + timestampStr + ", 错误: " + e.getMessage());
            return timestampStr;
        }
    }

    /**
     * 判断两个时间是否在同一天
     */
    private boolean isSameDay(Date date1, Date date2) {
        // 使用SimpleDateFormat比较日期部分
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // Compares calendar dates in the device time zone by formatting both. Two times on either
        // side of local midnight count as different days even if they are seconds apart.
        String day1 = dayFormat.format(date1);
        String day2 = dayFormat.format(date2);
        return day1.equals(day2);
    }

    /**
     * 可选：判断是否是昨天
     */
    private boolean isYesterday(Date messageTime, Date currentTime) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(messageTime);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(currentTime);
        // Subtracting a day through DAY_OF_YEAR rolls back across the year boundary. Comparing
        // YEAR and DAY_OF_YEAR then matches 31 December against a current time of 1 January.
        cal2.add(Calendar.DAY_OF_YEAR, -1);

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Looks up child views by id, and any view a layout lacks stays null. The bind code checks
     * llContent and the chosen avatar view for null for this reason.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView senderName;
        TextView textContent;
        ImageView imageContent; // 图片内容
        TextView timestamp;
        TextView textContentQuote;

        // 头像
        ImageView ivHeadSend;     // 右侧发送者的头像
        ImageView ivHeadReceive;  // 左侧接收者的头像
        // 直播信息 =====   7   ===========================================================
        LinearLayout llContent;
        TextView tvTitle;          // 标题
        TextView tvTeacherName;    // 老师名字
        TextView tvLiveTime;       // 直播时间
        ImageView ivLiveThumbnail; // 缩略图
        LinearLayout llShowInfo; //  查看回放课详情

        public MessageViewHolder(@NonNull View itemView, int viewType) {
            super(itemView);
            senderName = itemView.findViewById(R.id.sender_name);
            textContent = itemView.findViewById(R.id.text_content);
            imageContent = itemView.findViewById(R.id.image_content);
            timestamp = itemView.findViewById(R.id.timestamp);
            textContentQuote = itemView.findViewById(R.id.text_content_quote);

            // Send rows set the receive avatar and every live-card view to null. onBindViewHolder
            // relies on llContent being null there to skip the type 7 card.
            if (viewType == VIEW_TYPE_SEND) {
                this.ivHeadSend = itemView.findViewById(R.id.iv_head_send);
                this.ivHeadReceive = null;
                // 直播信息
                llContent = null;
                tvTitle = null;
                tvTeacherName = null;
                tvLiveTime = null;
                ivLiveThumbnail = null;
                llShowInfo = null;

            } else {
                this.ivHeadReceive = itemView.findViewById(R.id.iv_head_receive);
                this.ivHeadSend = null;
                // 初始化7 =====  直播信息=====
                llContent = itemView.findViewById(R.id.ll_content);
                tvTitle = itemView.findViewById(R.id.tv_title);
                tvTeacherName = itemView.findViewById(R.id.tv_teacher_name);
                tvLiveTime = itemView.findViewById(R.id.tv_live_time);
                ivLiveThumbnail = itemView.findViewById(R.id.iv_live_thumbnail);
                llShowInfo = itemView.findViewById(R.id.ll_show_info);
            }
        }
    }

    // 如果需要按发送时间排序列表
    public void sortMessagesByTime() {
        // Only timestamps in the 年月日 pattern are ordered, oldest first. A null or unparsable
        // timestamp sorts after all parsable ones.
        Collections.sort(mMessageList, new Comparator<ChatMessage>() {
            // All compare calls of one sort share a single formatter. SimpleDateFormat keeps
            // mutable state, which is workable only because Collections.sort runs on the calling
            // thread. This pattern uses Locale.CHINA, while the row formatting uses the device
            // locale.
            private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.CHINA);

            @Override
            public int compare(ChatMessage o1, ChatMessage o2) {
                // Both timestamps are reparsed on every comparison, so a sort of n messages parses
                // on the order of n log n strings rather than n.
                Date date1 = parseOrNull(o1.getTimestamp());
                Date date2 = parseOrNull(o2.getTimestamp());
                if (date1 == null || date2 == null) {
                    return date1 == null ? (date2 == null ? 0 : 1) : -1;
                }
                // Collections.sort is stable, so messages with equal times, or with no parsable
                // time, keep their previous relative order.
                return date1.compareTo(date2); // 升序排列
            }

            private Date parseOrNull(String s) {
                try {
                    // A null timestamp makes parse throw, and the catch turns that into null like
                    // any other failure.
                    return dateFormat.parse(s);
                } catch (Exception e) {
                    return null;
                }
            }
        });
    }
}
