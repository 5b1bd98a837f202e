/*
 * Mutable message that describes an interaction offer and is filled field by field before it is
 * sent. The top-level fields carry the type, interaction, group and tenant. The nested Header and
 * Body are created together with the message and are filled through their getters, because they
 * have no setters. Header and Body repeat some values, such as msgType, tenantId, interactionId
 * and groupId, in separate fields that nothing here keeps in step, so the sender sets each copy.
 */
package com.syratec.emailproxy.model;

/**
 * Interaction offer sent to AgentConsole over RabbitMQ (serialized to JSON).
 */
public class ACInteractionMessage {

    private int msgType;
    private String interactionId;
    private Long groupId;
    private Long tenantId;
    /**
     * These are final and built up front, so getHeader and getBody never return null and all
     * writes go straight into this message.
     */
    private final Header header = new Header();
    private final Body body = new Body();

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public String getInteractionId() {
        return interactionId;
    }

    public void setInteractionId(String interactionId) {
        this.interactionId = interactionId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public Header getHeader() {
        return header;
    }

    public Body getBody() {
        return body;
    }

    /**
     * Addressing part of the message: tenant, email and user id, plus a message type stored apart
     * from the outer msgType.
     */
    public static class Header {
        private Long tenantId;
        private String email;
        private Long userId;
        private int msgType;

        public Long getTenantId() {
            return tenantId;
        }

        public void setTenantId(Long tenantId) {
            this.tenantId = tenantId;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public Long getUserId() {
            return userId;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }

        public int getMsgType() {
            return msgType;
        }

        public void setMsgType(int msgType) {
            this.msgType = msgType;
        }
    }

    /**
     * Payload part carrying the interaction id, group id and user id.
     */
    public static class Body {
        private String interactionId;
        private Long groupId;
        private Long userId;

        public String getInteractionId() {
            return interactionId;
        }

        public void setInteractionId(String interactionId) {
            this.interactionId = interactionId;
        }

        public Long getGroupId() {
            return groupId;
        }

        public void setGroupId(Long groupId) {
            this.groupId = groupId;
        }

        public Long getUserId() {
            return userId;
        }

        public void setUserId(Long userId) {
            this.userId = userId;
        }
    }
}
