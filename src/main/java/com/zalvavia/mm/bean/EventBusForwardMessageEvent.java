/*
 * Carries one MessageSocketBean as a mutable event payload; the constructor and setter store the
 * reference as given, with no null check.
 */
package com.zalvavia.mm.bean;

public class EventBusForwardMessageEvent {

    private MessageSocketBean messageBean;

    public EventBusForwardMessageEvent(MessageSocketBean messageBean){
        this.messageBean=messageBean;
    }

    public MessageSocketBean getMessageBean() {
        return messageBean;
    }

    public void setMessageBean(MessageSocketBean messageBean) {
        this.messageBean = messageBean;
    }
}
