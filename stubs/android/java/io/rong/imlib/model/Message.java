// Stand-in for the Rong chat SDK's message: conversation, sender and body.
package io.rong.imlib.model;

/**
 * Holds a message's target, conversation type, body and sender id; getObjectName returns the
 * body's type name.
 */
public class Message {
	private final String targetId;
	private final Conversation.ConversationType conversationType;
	private final MessageContent content;
	private String senderUserId;

	private Message(String targetId, Conversation.ConversationType conversationType, MessageContent content) {
		this.targetId = targetId;
		this.conversationType = conversationType;
		this.content = content;
	}

	public static Message obtain(String targetId, Conversation.ConversationType conversationType, MessageContent content) {
		return new Message(targetId, conversationType, content);
	}

	public String getTargetId() {
		return targetId;
	}

	public Conversation.ConversationType getConversationType() {
		return conversationType;
	}

	public String getObjectName() {
		return content.objectName;
	}

	public MessageContent getContent() {
		return content;
	}

	public String getSenderUserId() {
		return senderUserId;
	}

	public void setSenderUserId(String senderUserId) {
		this.senderUserId = senderUserId;
	}
}
