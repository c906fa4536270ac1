/*
 * Message tab. onCreateView inflates the list, builds the adapter over the shared messageItems
 * list and wires the notification and contacts entries. The conversation list is fetched through
 * the hosting BaseActivity's encrypted POST on every onResume and on each RefreshMessageListEvent,
 * which arrives only between onStart and onStop. A successful response refills messageItems in
 * place and hands the same list to the adapter; tapping a row opens ChatActivity with that row's
 * service id, name and head.
 */
package com.zalvavia.mm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvavia.mm.BaseActivity;
import com.zalvavia.mm.R;
import com.zalvavia.mm.activity.ChatActivity;
import com.zalvavia.mm.activity.PersonContactsActivity;
import com.zalvavia.mm.activity.SystemNotificationActivity;
import com.zalvavia.mm.adapter.MessageListAdapter;
import com.zalvavia.mm.bean.CourseDetailBean;
import com.zalvavia.mm.bean.PublicBean;
import com.zalvavia.mm.bean.RefreshMessageListEvent;
import com.zalvavia.mm.bean.UserChatListBean;
import com.zalvavia.mm.tool.Apitool;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息页：客服会话列表（/apiC2/user/getUserChatList）、系统通知和客服通讯录入口。
 * SocketClientService 收到客服消息或清除未读后发 RefreshMessageListEvent，这里重新拉取会话列表，
 * 未读数以接口返回的 unread 为准。
 */
public class MessageFragment extends Fragment {

    private static final String TAG = "MessageFragment";
    private RecyclerView rvMessageList;
    private LinearLayout llSystemNotifications;
    private ImageView ivMessagePerson;
    private MessageListAdapter messageListAdapter;
    /**
     * The click handler indexes into this list, so it must hold the rows the adapter shows;
     * updateMessageListUI refills it and passes it on.
     */
    private List<MessageItem> messageItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_list, container, false);
        init(view);
        listener();
        return view;
    }

    private void init(View inflate) {
        rvMessageList = inflate.findViewById(R.id.rv_message_list);
        llSystemNotifications = inflate.findViewById(R.id.ll_system_notifications);
        ivMessagePerson = inflate.findViewById(R.id.iv_message_person);

        messageListAdapter = new MessageListAdapter(getActivity(), messageItems, new MessageListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Guards against positions outside the current list, such as -1 or an index past
                // the end after a refill shrank the list.
                if (position < 0 || position >= messageItems.size()) {
                    return;
                }
                // 与客服通讯录一样，把客服ID、名称和头像带给聊天页
                MessageItem item = messageItems.get(position);
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("serviceId", item.getServiceId());
                intent.putExtra("serviceName", item.getServiceName());
                // head is null on every row built in updateMessageListUI, so from this list
                // ChatActivity receives a null serviceHead.
                intent.putExtra("serviceHead", item.getHead());
                startActivity(intent);
            }
        });
        rvMessageList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvMessageList.setAdapter(messageListAdapter);
    }

    private void listener() {
        // 系统通知
        llSystemNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), SystemNotificationActivity.class));
            }
        });
        // 客服通讯录
        ivMessagePerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), PersonContactsActivity.class));
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isRegistered check avoids the exception EventBus throws when an object is registered
        // twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // While the tab is stopped, refresh events are not received; onResume fetches again on
        // return, so the list still catches up.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reloads on every return to the tab, e.g. back from a chat whose messages were just read.
     */
    @Override
    public void onResume() {
        super.onResume();
        getUserChatList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshMessageListEvent(RefreshMessageListEvent event) {
        // Each event starts a new request, so several quick events send several requests, and
        // whichever answer arrives last decides the list.
        getUserChatList();
    }

    private void getUserChatList() {
        // 检查Activity是否为BaseActivity实例
        if (!(getActivity() instanceof BaseActivity)) {
            Log.e(TAG, "Activity 不是 BaseActivity 实例");
            return;
        }
        BaseActivity baseActivity = (BaseActivity) getActivity();
        // userId goes both into PublicBean, next to deviceId, and directly into
        // CourseDetailBean.Data.
        int userId = baseActivity.getPhoneUserId();

        PublicBean publicBean = new PublicBean(baseActivity.deviceId, userId);
        CourseDetailBean requestBean = new CourseDetailBean();
        requestBean.setData(new CourseDetailBean.Data(userId, publicBean));
        // Only getData() is sent; the wrapping CourseDetailBean just serves to build it.
        baseActivity.sendEncryptedPostRequest(Apitool.getUserChatListUrl(), requestBean.getData(), UserChatListBean.class, new BaseActivity.NetworkCallback() {
            @Override
            public void onSuccess(Object result) {
                Log.d(TAG, "onResponse会话列表: " + result);
                // Any other result type is ignored, leaving the list unchanged.
                if (result instanceof UserChatListBean) {
                    updateMessageListUI((UserChatListBean) result);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Failures and errors are only logged, and the list keeps its previous rows.
                Log.d(TAG, "onFailure会话列表: " + e.getMessage());
            }

            @Override
            public void onError(String error) {
                Log.d(TAG, "onError会话列表: " + error);
            }
        });
    }

    /**
     * Runs on the main thread (BaseActivity posts its callbacks there). A non-200 answer keeps the
     * list as it was.
     */
    private void updateMessageListUI(UserChatListBean userChatListBean) {
        // A 200 answer with null data also keeps the old rows, whereas an empty array clears the
        // list.
        if (userChatListBean.getCode() != 200 || userChatListBean.getData() == null) {
            return;
        }
        // Cleared in place rather than replaced, so the click handler and the adapter keep working
        // on this one list object.
        messageItems.clear();
        // Rows keep the server's order, and unread counts come straight from each entry; nothing
        // is counted locally.
        for (UserChatListBean.Data data : userChatListBean.getData()) {
            // 消息类型与聊天页一致：2 图片，1 文本，5 引用
            String lastMessageType = null;
            Integer type = data.getLast_message_type();
            // type is an Integer, so it is null-checked before the == comparisons unbox it.
            if (type != null) {
                // 2 becomes "image", 1 becomes "text", and any other value such as 5 is passed on
                // as its digits "5"; a missing type leaves null.
                if (type == 2) {
                    lastMessageType = "image";
                } else if (type == 1) {
                    lastMessageType = "text";
                } else {
                    lastMessageType = String.valueOf(type);
                }
            }
            // 会话列表接口不返回客服头像
            messageItems.add(new MessageItem(data.getCustomer_ser_id(), null, data.getName(),
                    data.getLast_message(), lastMessageType, data.getLast_message_at(), data.getUnread()));
        }
        // The adapter receives the same list object that was just refilled.
        messageListAdapter.updateMessageItems(messageItems);
    }

    /**
     * 会话列表的一行
     */
    public static class MessageItem {
        private int serviceId;
        private String head;
        private String serviceName;
        private String lastMessage;
        /**
         * Holds "image", "text", another type number as text, or null, as mapped in
         * updateMessageListUI.
         */
        private String lastMessageType;
        /**
         * Kept as the server's text, not parsed.
         */
        private String lastMessageTime;
        /**
         * The unread count as the server reported it.
         */
        private int unreadCount;

        public MessageItem(int serviceId, String head, String serviceName, String lastMessage,
                           String lastMessageType, String lastMessageTime, int unreadCount) {
            this.serviceId = serviceId;
            this.head = head;
            this.serviceName = serviceName;
            this.lastMessage = lastMessage;
            this.lastMessageType = lastMessageType;
            this.lastMessageTime = lastMessageTime;
            this.unreadCount = unreadCount;
        }

        public int getServiceId() {
            return serviceId;
        }

        public String getHead() {
            return head;
        }

        public String getServiceName() {
            return serviceName;
        }

        public String getLastMessage() {
            return lastMessage;
        }

        public String getLastMessageType() {
            return lastMessageType;
        }

        public String getLastMessageTime() {
            return lastMessageTime;
        }

        public int getUnreadCount() {
            return unreadCount;
        }
    }
}
