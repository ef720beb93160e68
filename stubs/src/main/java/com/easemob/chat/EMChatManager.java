/*
 * Stand-in for the Easemob chat SDK's EMChatManager: the chat and sign-in service, kept in
 * memory. login keeps the signed-in user; each chat id has one conversation; sendMessage adds the
 * message to the receiver's conversation; importMessage is how a patient's message arrives.
 */
package com.easemob.chat;

import com.easemob.EMCallBack;

import java.util.HashMap;
import java.util.Map;

public class EMChatManager {
    private static EMChatManager instance;
    private final Map<String, EMConversation> conversations = new HashMap<String, EMConversation>();
    private String currentUser;

    public static synchronized EMChatManager getInstance() {
        if (instance == null) {
            instance = new EMChatManager();
        }
        return instance;
    }

    public void login(String username, String password, EMCallBack callback) {
        currentUser = username;
        callback.onSuccess();
    }

    public String getCurrentUser() {
        return currentUser;
    }

    /** The conversation with this chat id; a new empty one the first time. */
    public synchronized EMConversation getConversation(String username) {
        EMConversation conversation = conversations.get(username);
        if (conversation == null) {
            conversation = new EMConversation();
            conversations.put(username, conversation);
        }
        return conversation;
    }

    public void sendMessage(EMMessage message, EMCallBack callback) {
        message.setFrom(currentUser);
        getConversation(message.getTo()).addMessage(message);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /** Stores a message; a received one goes to the conversation of its sender. */
    public void importMessage(EMMessage message, boolean addToConversation) {
        if (addToConversation) {
            getConversation(message.direct == EMMessage.Direct.RECEIVE ? message.getFrom() : message.getTo())
                    .addMessage(message);
        }
    }
}
