/*
 * An empty marker event; send() posts a new instance on the default EventBus to subscribers of
 * this type.
 */
package com.zalvavia.mm.bean;

import org.greenrobot.eventbus.EventBus;

/**
 * 刷新消息列表
 */
public class RefreshMessageListEvent {
    /**
     * 发送一条刷新消息列表命令
     */
    public static void send() {
        EventBus.getDefault().post(new RefreshMessageListEvent());
    }
}
