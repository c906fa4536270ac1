/*
 * Immutable pair of int values, message and type, fixed at construction.
 */
package com.zalvavia.mm.bean;

public class EventBusMessageEvent {
    public final int message;
    public final int type;

    public EventBusMessageEvent(int message,int type) {
        this.message = message;
        this.type = type;
    }
}
