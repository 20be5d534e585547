// Stand-in for the Rong chat SDK's client types: the callbacks, listeners and codes the chat service answers with.
package io.rong.imlib;

import io.rong.imlib.model.Message;

public class RongIMClient {

	public static abstract class ResultCallback<T> {
		public abstract void onSuccess(T t);

		public abstract void onError(ErrorCode errorCode);
	}

	/** onSuccess gets the id of the user the token stands for. */
	public static abstract class ConnectCallback extends ResultCallback<String> {
		public abstract void onTokenIncorrect();
	}

	public enum ErrorCode {
		/**
		 * Only PARAMETER_ERROR exists here; the SDK defines many more codes.
		 */
		PARAMETER_ERROR("参数错误");

		private final String message;

		ErrorCode(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}

	public interface OnReceiveMessageListener {
		boolean onReceived(Message message, int left);
	}

	public interface ConnectionStatusListener {
		void onChanged(ConnectionStatus status);

		enum ConnectionStatus {
			KICKED_OFFLINE_BY_OTHER_CLIENT
		}
	}
}
