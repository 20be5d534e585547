// Stand-in for the Rong chat SDK's entry point: an in-process chat service that checks the token, keeps the listeners and the conversations, and delivers messages.
package io.rong.imkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

public class RongIM {
	// The backend issues the chat token as this prefix followed by the user id.
	private static final String TOKEN_PREFIX = "rc-token-";
	private static final RongIM instance = new RongIM();
	// The connected user; null while not connected.
	private static volatile String userId;
	private static RongIMClient.OnReceiveMessageListener receiveListener;
	private static UserInfoProvider userInfoProvider;
	private static boolean cacheUserInfo;
	private static final HashMap<String, UserInfo> userInfoCache = new HashMap<String, UserInfo>();
	// Messages of each conversation, by type name + ":" + target id, oldest first.
	private static final HashMap<String, List<Message>> conversations = new HashMap<String, List<Message>>();

	private final RongIMClientWrapper client = new RongIMClientWrapper();
	private OnSendMessageListener sendListener;

	public static void init(Context ctx) {
		// The service runs inside this process, so there is nothing to reach or set up.
	}

	public static RongIM getInstance() {
		return instance;
	}

	/** Answers on the main thread: onSuccess(userId) for a token of the form "rc-token-" + digits, onTokenIncorrect otherwise. */
	public static RongIM connect(final String token, final RongIMClient.ConnectCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// This stub checks only the token's form, locally and with no network, while the
				// Rong SDK sends the token to the Rong cloud server for checking.
				if (token == null || !token.matches(TOKEN_PREFIX + "\\d+")) {
					callback.onTokenIncorrect();
					return;
				}
				userId = token.substring(TOKEN_PREFIX.length());
				callback.onSuccess(userId);
			}
		});
		return instance;
	}

	public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
		receiveListener = listener;
	}

	public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
		userInfoProvider = provider;
		cacheUserInfo = isCacheUserInfo;
		synchronized (userInfoCache) {
			userInfoCache.clear();
		}
	}

	public RongIMClientWrapper getRongIMClient() {
		return client;
	}

	/** Ends the connection; a later connect opens it again. */
	public void disconnect() {
		userId = null;
	}

	public void setSendMessageListener(OnSendMessageListener listener) {
		sendListener = listener;
	}

	/**
	 * For tests: the service pushes a message from another member. It is kept in its conversation
	 * and, while connected, handed to the receive listener on the calling thread.
	 */
	public static void receive(Message message) {
		if (userId != null && receiveListener != null) {
			receiveListener.onReceived(message, 0);
		}
		keep(message);
	}

	/**
	 * For tests: the service reports a change of connection status, such as
	 * KICKED_OFFLINE_BY_OTHER_CLIENT. The connection ends, and the status listener is called on the
	 * calling thread.
	 */
	public static void changeStatus(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
		userId = null;
		RongIMClientWrapper.changed(status);
	}

	/** Used by ConversationFragment: sends a message from the connected user through the send listener. */
	public void sendMessage(Message message) {
		message.setSenderUserId(userId);
		if (sendListener != null) {
			message = sendListener.onSend(message);
		}
		if (message == null) {
			return;
		}
		if (userId == null) {
			if (sendListener != null) {
				sendListener.onSent(message, SentMessageErrorCode.UNKNOWN);
			}
			return;
		}
		keep(message);
		if (sendListener != null) {
			sendListener.onSent(message, null);
		}
	}

	/** Used by ConversationFragment: the messages of a conversation, oldest first. */
	public List<Message> getMessages(Conversation.ConversationType type, String targetId) {
		synchronized (conversations) {
			List<Message> messages = conversations.get(type.getName() + ":" + targetId);
			return messages == null ? new ArrayList<Message>() : new ArrayList<Message>(messages);
		}
	}

	/** Used by ConversationFragment: a member's info from the user-info provider, or null. */
	public UserInfo getUserInfo(String id) {
		synchronized (userInfoCache) {
			if (cacheUserInfo && userInfoCache.containsKey(id)) {
				return userInfoCache.get(id);
			}
		}
		if (userInfoProvider == null) {
			return null;
		}
		UserInfo info = userInfoProvider.getUserInfo(id);
		if (cacheUserInfo && info != null) {
			synchronized (userInfoCache) {
				userInfoCache.put(id, info);
			}
		}
		return info;
	}

	private static void keep(Message message) {
		synchronized (conversations) {
			String key = message.getConversationType().getName() + ":" + message.getTargetId();
			List<Message> messages = conversations.get(key);
			if (messages == null) {
				messages = new ArrayList<Message>();
				conversations.put(key, messages);
			}
			messages.add(message);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				ConversationFragment.refreshShown();
			}
		});
	}

	public interface UserInfoProvider {
		UserInfo getUserInfo(String userId);
	}

	public interface OnSendMessageListener {
		Message onSend(Message message);

		boolean onSent(Message message, SentMessageErrorCode sentMessageErrorCode);
	}

	public enum SentMessageErrorCode {
		UNKNOWN
	}
}
