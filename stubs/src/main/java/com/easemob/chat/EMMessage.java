/*
 * Stand-in for the Easemob chat SDK's EMMessage: one chat message (type, direction, sender,
 * receiver, body, unread flag, time). A received message starts unread.
 */
package com.easemob.chat;

public class EMMessage {
    /**
     * Only TXT and IMAGE exist in this stub; the Easemob SDK's Type also has VOICE, VIDEO,
     * LOCATION, FILE and CMD.
     */
    public enum Type { TXT, IMAGE }

    public enum Direct { SEND, RECEIVE }

    public Direct direct;
    private final Type type;
    private String from;
    private String to;
    private MessageBody body;
    private boolean unread;
    private final long msgTime = System.currentTimeMillis();

    private EMMessage(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
    }

    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.SEND);
        message.from = EMChatManager.getInstance().getCurrentUser();
        return message;
    }

    public static EMMessage createReceiveMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.RECEIVE);
        message.to = EMChatManager.getInstance().getCurrentUser();
        message.unread = true;
        return message;
    }

    public void setReceipt(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFrom() {
        return from;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    public MessageBody getBody() {
        return body;
    }

    public Type getType() {
        return type;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public long getMsgTime() {
        return msgTime;
    }
}
