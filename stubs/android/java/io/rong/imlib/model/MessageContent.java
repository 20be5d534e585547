// Stand-in for the Rong chat SDK's message body base: its type name and the sender's user info.
package io.rong.imlib.model;

public abstract class MessageContent {
	// The type name the service sends, e.g. "RC:TxtMsg".
	final String objectName;
	private UserInfo userInfo;

	/**
	 * Here the type name comes through this constructor; the SDK's subclasses declare it with the
	 * MessageTag annotation.
	 */
	protected MessageContent(String objectName) {
		this.objectName = objectName;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
}
