package com.syratec.text.common;

/** Message types of the AgentConsole RMQ protocol. */
public enum MessageType {
    /**
     * Receivers match on msgId, so the number must not change.
     */
    MSG_OFFER_CHERRY_PICKING_INTERACTION(1001);

    private final int msgId;

    MessageType(int msgId) {
        this.msgId = msgId;
    }

    public int getMsgId() {
        return msgId;
    }
}
