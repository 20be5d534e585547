// Stand-in for the Rong chat SDK's client wrapper: the connection-status listener and the per-conversation notification settings.
package io.rong.imkit;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

public class RongIMClientWrapper {
	private static RongIMClient.ConnectionStatusListener connectionStatusListener;
	// By conversation type name + ":" + target id.
	private final HashMap<String, Conversation.ConversationNotificationStatus> notificationStatus = new HashMap<String, Conversation.ConversationNotificationStatus>();

	public static void setConnectionStatusListener(RongIMClient.ConnectionStatusListener listener) {
		connectionStatusListener = listener;
	}

	static void changed(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {
		if (connectionStatusListener != null) {
			connectionStatusListener.onChanged(status);
		}
	}

	/** Stores the setting and answers on the main thread; a missing target id is a parameter error. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void setConversationNotificationStatus(Conversation.ConversationType type, String targetId,
			final Conversation.ConversationNotificationStatus status, final RongIMClient.ResultCallback callback) {
		final boolean stored = targetId != null && targetId.length() > 0;
		if (stored) {
			synchronized (notificationStatus) {
				notificationStatus.put(type.getName() + ":" + targetId, status);
			}
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (stored) {
					callback.onSuccess(status);
				} else {
					callback.onError(RongIMClient.ErrorCode.PARAMETER_ERROR);
				}
			}
		});
	}
}
