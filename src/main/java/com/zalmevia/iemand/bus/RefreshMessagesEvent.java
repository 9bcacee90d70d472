/*
 * Immutable event pairing a mark-as-read flag with a conversation id; both fields are final and
 * only readable through the two getters.
 */
package com.zalmevia.iemand.bus;

public class RefreshMessagesEvent {

    private final boolean markAsReadOnly;
    private final long conversationId;

    public RefreshMessagesEvent(boolean markAsReadOnly, long conversationId) {
        this.markAsReadOnly = markAsReadOnly;
        this.conversationId = conversationId;
    }

    /**
     * With no arguments the flag is false and the id is -1.
     */
    public RefreshMessagesEvent() {
        markAsReadOnly = false;
        conversationId = -1;
    }

    public boolean isMarkAsReadOnly() {
        return markAsReadOnly;
    }

    public long getConversationId() {
        return conversationId;
    }
}
