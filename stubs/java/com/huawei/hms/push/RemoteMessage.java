// Stand-in for the Huawei HMS Push SDK (com.huawei.hms:push), which no registry serves: a push
// message read from the extras of the intent that delivers it (see HmsMessageService).
package com.huawei.hms.push;

import android.os.Bundle;

public class RemoteMessage {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_DATA = "data";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    /**
     * 只有带标题或正文的消息才有通知部分，纯数据消息返回 null。
     */
    public Notification getNotification() {
        if (bundle.getString(EXTRA_TITLE) == null && bundle.getString(EXTRA_BODY) == null) {
            return null;
        }
        return new Notification(bundle.getString(EXTRA_TITLE), bundle.getString(EXTRA_BODY));
    }

    public String getData() {
        return bundle.getString(EXTRA_DATA);
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
