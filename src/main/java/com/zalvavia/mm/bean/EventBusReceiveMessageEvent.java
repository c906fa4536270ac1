/*
 * Event carrying a single allow_answering flag, set at construction and changeable through its
 * setter.
 */
package com.zalvavia.mm.bean;

public class EventBusReceiveMessageEvent {

    private boolean allow_answering;


    public EventBusReceiveMessageEvent (boolean allow_answering){
        this.allow_answering=allow_answering;

    }

    public boolean isAllow_answering() {
        return allow_answering;
    }

    public void setAllow_answering(boolean allow_answering) {
        this.allow_answering = allow_answering;
    }
}
