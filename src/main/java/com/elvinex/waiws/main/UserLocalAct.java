package com.elvinex.waiws.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvinex.waiws.R;
import com.elvinex.waiws.base.BaseAct;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.helper.UtiltyHelper;
import com.elvinex.waiws.views.Title;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择考试城市和科目。Both are picked at the second level of their tree (a group, then one of its
 * children), the level HomeFragmentAct matches, and saved as "city"/"kemu" in "userlocal".
 */
public class UserLocalAct extends BaseAct {
	private Title title;
	private TextView cityText, kemuText;
	private ListView localList;
	private LocalAdadpter localAdapter;
	/**
	 * Both trees start empty, so the list shows nothing and FindName returns "请选择" until the loads
	 * answer.
	 */
	private JSONArray cityTree = new JSONArray(), categoryTree = new JSONArray();
	/**
	 * Rows shown now: a whole tree, or the SubItems of the group picked in it.
	 */
	private JSONArray currentItems = new JSONArray();
	/**
	 * False shows the groups of a tree; true shows one group's children, and only a tap at that
	 * level chooses anything.
	 */
	private boolean isSubLevel = false;
	/**
	 * Decides which tree the list shows, and which of the two load callbacks may redraw it.
	 */
	private boolean isCitySelecting = true;
	/**
	 * Kept so the chosen child is shown as group name plus child name, the same text FindName
	 * builds.
	 */
	private String groupName = "";
	/**
	 * ID strings of second-level nodes. Empty means not chosen yet, and SaveLocal refuses to save
	 * then.
	 */
	private String city = "", kemu = "";
	/**
	 * True opens HomeFragmentAct when done. Without the extra it is true only when no home is
	 * running (first start), so a log-in never stacks a second home.
	 */
	private boolean isGotoHome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_user_local);
		isGotoHome = getIntent().getBooleanExtra("isGotoHome", DataResource.getInstance().mMainPageHandler == null);
		// The saved choice is read first so each text can show its name once its tree arrives.
		SharedPreferences preferences = getSharedPreferences("userlocal", MODE_PRIVATE);
		city = preferences.getString("city", "");
		kemu = preferences.getString("kemu", "");
		initViews();
	}

	private void initViews() {
		title = (Title) findViewById(R.id.tv_name);
		title.setTitleClickListener(new Title.TitleListener() {
			@Override
			public void onLeftTitleClick(View v) {
				// Back from a group's children returns to the groups first.
				if (isSubLevel) {
					ShowTree(isCitySelecting);
				} else {
					finish();
				}
			}
			@Override
			public void onRightTitleClick(View v) {}
			@Override
			public void onAllLiveClick(View v) {}
			@Override
			public void onMyLiveClick(View v) {}
		});
		cityText = findTextViewByID(R.id.tv_city);
		kemuText = findTextViewByID(R.id.tv_kemu);
		findRelativeLayoutByID(R.id.rl_city).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowTree(true);
			}
		});
		findRelativeLayoutByID(R.id.rl_kemu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowTree(false);
			}
		});
		findButtonByID(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SaveLocal();
			}
		});

		localList = (ListView) findViewById(R.id.lv_local);
		localAdapter = new LocalAdadpter();
		localList.setAdapter(localAdapter);
		localList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int mposition, long id) {
				try {
					// currentItems is either a whole tree or one group's SubItems, so the same
					// position means different nodes at the two levels.
					JSONObject temp = currentItems.getJSONObject(mposition);
					if (!isSubLevel) {
						// A group tap only moves down a level; city and kemu stay unchanged.
						groupName = temp.getJSONObject("Item").getString("Name");
						currentItems = temp.getJSONArray("SubItems");
						isSubLevel = true;
						localAdapter.notifyDataSetChanged();
						return;
					}
					String itemid = temp.getJSONObject("Item").getString("ID");
					// Joined with no separator: group "A" and child "B" show as "AB".
					String name = groupName + temp.getJSONObject("Item").getString("Name");
					// A city picked goes straight on to the subjects.
					if (isCitySelecting) {
						city = itemid;
						cityText.setText(name);
						ShowTree(false);
					} else {
						kemu = itemid;
						kemuText.setText(name);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		DataResource.getInstance().CityTree(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 100:
						// A late city answer redraws the list only while cities are shown, so it
						// never replaces the subject list.
						cityTree = (JSONArray) msg.obj;
						cityText.setText(FindName(cityTree, city));
						if (isCitySelecting) {
							ShowTree(true);
						}
						break;
				}
			}
		}, this, true);
		// 110 (the VIP set) comes first and is not needed here.
		DataResource.getInstance().CategoryTree(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 100:
						categoryTree = (JSONArray) msg.obj;
						kemuText.setText(FindName(categoryTree, kemu));
						if (!isCitySelecting) {
							ShowTree(false);
						}
						break;
				}
			}
		}, this, false);
	}

	/**
	 * Shows the groups of the city tree (true) or of the category tree (false).
	 */
	private void ShowTree(boolean isCity) {
		isCitySelecting = isCity;
		isSubLevel = false;
		// The reference is shared, not copied; it stays an empty array until that tree has loaded.
		currentItems = isCity ? cityTree : categoryTree;
		localAdapter.notifyDataSetChanged();
	}

	/**
	 * Group name plus name of the second-level node with this ID, as HomeFragmentAct titles it;
	 * "请选择" when there is none.
	 */
	private String FindName(JSONArray tree, String id) {
		try {
			for (int i = 0; i < tree.length(); i++) {
				JSONArray subitems = tree.getJSONObject(i).getJSONArray("SubItems");
				for (int j = 0; j < subitems.length(); j++) {
					if (subitems.getJSONObject(j).getJSONObject("Item").getString("ID").equals(id)) {
						// Only second-level IDs are matched; a group's own ID is never found.
						return tree.getJSONObject(i).getJSONObject("Item").getString("Name")
								+ subitems.getJSONObject(j).getJSONObject("Item").getString("Name");
					}
				}
			}
		} catch (JSONException e) {
			// A malformed node ends the search, and the text falls back to "请选择".
			e.printStackTrace();
		}
		return "请选择";
	}

	/**
	 * Writes the choice, keeps it on the server for a logged-in user, then opens home or tells the
	 * running one. The messages go after commit(): home's 900 reads the preferences again.
	 */
	private void SaveLocal() {
		// If either value is missing, nothing is written and nothing is sent.
		if (city.isEmpty() || kemu.isEmpty()) {
			UtiltyHelper.AlertMsg(this, "请选择考试城市和科目");
			return;
		}
		SharedPreferences.Editor editor = getSharedPreferences("userlocal", MODE_PRIVATE).edit();
		editor.putString("city", city);
		editor.putString("kemu", kemu);
		editor.commit();
		if (UserHelper.getInstance().IsAuth()) {
			// The reply is not waited for; the choice is already kept here.
			UserHelper.getInstance().UpdateUserTargetInfo(new Handler(), this, UserHelper.getInstance().getUserID(), city, kemu);
		}
		if (isGotoHome) {
			UtiltyHelper.StartAct(this, HomeFragmentAct.class);
		} else {
			// IDs must be numeric strings. A non-numeric one throws here, after the preferences
			// were already written.
			int cityid = Integer.parseInt(city);
			int kemuid = Integer.parseInt(kemu);
			// Each running screen is told only if its handler is set; null means that screen is
			// not open.
			if (DataResource.getInstance().mMainPageHandler != null) {
				// arg1 carries the city ID and arg2 the subject ID; the 800 messages below use the
				// same order.
				DataResource.getInstance().mMainPageHandler.obtainMessage(900, cityid, kemuid).sendToTarget();
			}
			if (DataResource.getInstance().mCourseHandler != null) {
				DataResource.getInstance().mCourseHandler.obtainMessage(800, cityid, kemuid).sendToTarget();
			}
			if (DataResource.getInstance().mPracticeHandler != null) {
				DataResource.getInstance().mPracticeHandler.obtainMessage(800, cityid, kemuid).sendToTarget();
			}
		}
		finish();
	}

	private class LocalAdadpter extends BaseAdapter {
		@Override
		public int getCount() {
			// The count follows whatever currentItems points to now, so notifyDataSetChanged after
			// each swap is enough.
			return currentItems.length();
		}
		@Override
		public Object getItem(int position) {
			return currentItems.opt(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int mposition, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Rows are recycled; the text and arrow are set again below for every position.
				convertView = View.inflate(UserLocalAct.this, R.layout.item_simpletext, null);
				holder = new ViewHolder();
				holder.itemName = (TextView) convertView.findViewById(R.id.tv_itemname);
				holder.righticon = (ImageView) convertView.findViewById(R.id.iv_rightiv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				holder.itemName.setText(currentItems.getJSONObject(mposition).getJSONObject("Item").getString("Name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The arrow marks a group that opens to its children.
			holder.righticon.setVisibility(isSubLevel ? View.GONE : View.VISIBLE);
			return convertView;
		}
	}

	class ViewHolder {
		public TextView itemName;
		public ImageView righticon;
	}
}
