// Stand-in for the Rong chat SDK's text message ("RC:TxtMsg"): the text and an extra string.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class TextMessage extends MessageContent {
	private final String content;
	private String extra;

	/**
	 * The text is fixed once obtained; the SDK's TextMessage also has setContent.
	 */
	private TextMessage(String content) {
		super("RC:TxtMsg");
		this.content = content;
	}

	public static TextMessage obtain(String text) {
		return new TextMessage(text);
	}

	public String getContent() {
		return content;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}
}
