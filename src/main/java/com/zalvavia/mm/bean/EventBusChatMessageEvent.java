/*
 * Carries two Strings, which the constructor sets once. Only getters are exposed, so changing
 * either value requires creating a new instance.
 */
package com.zalvavia.mm.bean;

public class EventBusChatMessageEvent {

    private String connectionType;

    private String message;

    public EventBusChatMessageEvent(String connectionType, String message) {
        this.connectionType = connectionType;
        this.message = message;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public String getMessage() {
        return message;
    }
}
