/*
 * Wraps a SocketCustomerServiceListBean in an event object and posts it on the greenrobot default
 * EventBus, so subscribers whose handler takes this event type receive the bean.
 */
package com.zalvavia.mm.bean;

import org.greenrobot.eventbus.EventBus;

public class EventBusCustomerServiceListEvent {

    private SocketCustomerServiceListBean socketCustomerServiceListBean;

    public EventBusCustomerServiceListEvent(SocketCustomerServiceListBean socketCustomerServiceListBean){
        this.socketCustomerServiceListBean=socketCustomerServiceListBean;
    }

    public SocketCustomerServiceListBean getSocketCustomerServiceListBean() {
        return socketCustomerServiceListBean;
    }

    public void setSocketCustomerServiceListBean(SocketCustomerServiceListBean socketCustomerServiceListBean) {
        this.socketCustomerServiceListBean = socketCustomerServiceListBean;
    }

    /**
     * Builds a new event around the given bean and posts it to the default bus; the bean reference
     * is passed through unchanged, null included.
     */
    public static void send(SocketCustomerServiceListBean socketCustomerServiceListBean){
        EventBus.getDefault().post(new EventBusCustomerServiceListEvent(socketCustomerServiceListBean));
    }

}
