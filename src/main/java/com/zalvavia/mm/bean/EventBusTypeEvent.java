/*
 * Immutable event carrying one int, playStatus, set once at construction.
 */
package com.zalvavia.mm.bean;

public class EventBusTypeEvent {
    public final int playStatus;

    public EventBusTypeEvent(int playStatus) {
        this.playStatus = playStatus;
    }
}
