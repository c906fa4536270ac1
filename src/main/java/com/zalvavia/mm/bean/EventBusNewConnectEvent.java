/*
 * Event holding a connection flag and an optional connection type, both in public mutable fields.
 */
package com.zalvavia.mm.bean;

public class EventBusNewConnectEvent {

    public boolean isNewConnect;
    public String connectionType;

    public EventBusNewConnectEvent(boolean isNewConnect,String connectionType){
        this.isNewConnect=isNewConnect;
        this.connectionType=connectionType;
    }
    /**
     * This form leaves connectionType null, so readers must handle that case.
     */
    public EventBusNewConnectEvent(boolean isNewConnect){
        this.isNewConnect=isNewConnect;
    }
}
