// Stand-in for the Rong chat SDK's conversation kinds and notification settings.
package io.rong.imlib.model;

public class Conversation {

	public enum ConversationType {
		/**
		 * Only GROUP here; the SDK also has PRIVATE and other kinds.
		 */
		GROUP("group");

		private final String name;

		ConversationType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public enum ConversationNotificationStatus {
		DO_NOT_DISTURB
	}
}
