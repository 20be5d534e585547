// Stand-in for the Rong chat SDK's conversation screen: lists a conversation's messages and sends typed text as a TextMessage.
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

public class ConversationFragment extends Fragment {
	// Fragments whose view exists, refreshed when a conversation changes.
	private static final List<ConversationFragment> shown = new ArrayList<ConversationFragment>();
	private Conversation.ConversationType type;
	private String targetId;
	private ArrayAdapter<String> adapter;

	/** rong://<package>/conversation/<type>?targetId=<id> */
	public void setUri(Uri uri) {
		for (Conversation.ConversationType t : Conversation.ConversationType.values()) {
			if (t.getName().equals(uri.getLastPathSegment())) {
				type = t;
			}
		}
		targetId = uri.getQueryParameter("targetId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		ListView list = new ListView(getActivity());
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout bar = new LinearLayout(getActivity());
		final EditText input = new EditText(getActivity());
		input.setHint("输入消息");
		bar.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button send = new Button(getActivity());
		send.setText("发送");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = input.getText().toString().trim();
				if (text.length() == 0) {
					return;
				}
				RongIM.getInstance().sendMessage(Message.obtain(targetId, type, TextMessage.obtain(text)));
				input.setText("");
			}
		});
		bar.addView(send);
		root.addView(bar);
		shown.add(this);
		refresh();
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		shown.remove(this);
	}

	/** Called by the chat service on the main thread when a conversation changes. */
	public static void refreshShown() {
		for (ConversationFragment fragment : shown) {
			fragment.refresh();
		}
	}

	private void refresh() {
		adapter.clear();
		for (Message message : RongIM.getInstance().getMessages(type, targetId)) {
			UserInfo info = message.getContent().getUserInfo();
			if (info == null) {
				info = RongIM.getInstance().getUserInfo(message.getSenderUserId());
			}
			String name = info == null || info.getName() == null || info.getName().length() == 0
					? message.getSenderUserId() : info.getName();
			// Only a TextMessage shows its text; any other content shows just its object name,
			// unlike the SDK's conversation screen, which draws image, voice and other messages in
			// their own views.
			String text = message.getContent() instanceof TextMessage
					? ((TextMessage) message.getContent()).getContent() : message.getObjectName();
			adapter.add(name + "：" + text);
		}
	}
}
