package com.elvinex.waiws;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easefun.polyvsdk.PolyvSDKClient;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elvinex.waiws.helper.DataBaseHelper;
import com.elvinex.waiws.helper.DataResource;
import com.elvinex.waiws.helper.UserHelper;
import com.elvinex.waiws.network.WSHttpRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import backend.BackendServer;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

/**
 * The host's part for the tests and the start, as Android's activity manager and the user's hand
 * do it: creates each activity the app starts from the intent it sent, delivers results to the
 * activity that asked, finishes what the app finishes and goes back to the activity below, taps,
 * types and waits. The backend stand-in serves on loopback and the app's settings point at it.
 */
public class Host {
	private static BackendServer server;
	private static Object serverApp;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** An activity of another app (e.g. the gallery) that waits for an answer. */
	private IntentForResult external;
	private Activity externalCaller;
	private int toasts;

	/** The backend stand-in, started anew from its seed for each test, with the app's addresses pointed at it. */
	public static BackendServer server() {
		try {
			// Robolectric gives each test a new application, so a new application marks a new
			// test. The server is then restarted from its seed.
			if (serverApp != RuntimeEnvironment.getApplication()) {
				if (server != null) {
					server.stop();
				}
				server = BackendServer.start();
				serverApp = RuntimeEnvironment.getApplication();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Set on every call, so the addresses always follow the current server.
		WSHttpRequest.BaseUrl = server.url();
		WSHttpRequest.IconPath = server.iconPath();
		PolyvSDKClient.videoServiceUrl = server.videoUrl();
		return server;
	}

	/** Forgets the app's process-wide state, as a new process would. */
	public static void newProcess(Class<?>... classes) {
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				// Only non-final statics are reset.
				if (!Modifier.isStatic(m) || Modifier.isFinal(m)) {
					continue;
				}
				try {
					f.setAccessible(true);
					Class<?> t = f.getType();
					// boolean, int and long get their zero, and objects get null. A static of
					// another primitive type gets null, which throws.
					f.set(null, t == boolean.class ? (Object) false : t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : null);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	public static Host launch(Class<? extends Activity> cls, Intent intent) {
		server();
		// External storage reads as mounted before any activity starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Reset before the first activity is created, so it starts from a fresh process's state.
		newProcess(DataResource.class, UserHelper.class, DataBaseHelper.class);
		Host host = new Host();
		if (intent == null) {
			intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		}
		// -1 means no request code, so no caller is recorded.
		host.create(intent, null, -1);
		host.settle();
		return host;
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls) {
		Activity a = top();
		if (!cls.isInstance(a)) {
			throw new AssertionError("top is " + a + ", not " + cls.getSimpleName());
		}
		return (T) a;
	}

	private void create(Intent intent, Activity caller, int requestCode) {
		// As the system does: pause the old top, create the new one, then stop the old one.
		Activity below = top();
		if (below != null) {
			stack.get(stack.size() - 1).pause();
		}
		try {
			// The intent must name a component. settle passes only intents for this app's package.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			stack.add(c);
			c.setup();
			// Only starts with a request code record a caller, so settle can deliver the result
			// when the activity finishes.
			if (requestCode >= 0) {
				callers.put(c.get(), caller);
				codes.put(c.get(), requestCode);
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		// If the activity below finished meanwhile, it is not stopped here; the finish pass in
		// settle stops and destroys it.
		if (below != null && !below.isFinishing()) {
			stack.get(stack.size() - 2).stop();
		}
	}

	/**
	 * Keyed by the started activity. Entries go when it finishes.
	 */
	private final Map<Activity, Activity> callers = new HashMap<>();
	private final Map<Activity, Integer> codes = new HashMap<>();

	/** Runs what is due on the main looper and does the host's part until nothing is left. */
	public void settle() {
		// Repeats until a whole pass changes nothing, since each start or finish can post more
		// work.
		boolean changed = true;
		while (changed) {
			changed = false;
			shadowOf(Looper.getMainLooper()).idle();
			Activity a = top();
			if (a == null) {
				return;
			}
			// Plain starts arrive here too, with request code -1. The next call consumes the same
			// intent from the plain list, so it is not seen twice.
			IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
			if (next != null) {
				shadowOf(a).getNextStartedActivity();
				changed = true;
				// Implicit intents and intents for other packages become the waiting external
				// activity. Only one is kept; a later one replaces it.
				if (next.intent.getComponent() != null
						&& next.intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
					create(next.intent, a, next.requestCode);
				} else {
					external = next;
					externalCaller = a;
				}
				// Idles the looper again before looking for finished activities.
				continue;
			}
			// Searches from the top down and removes one activity per pass, then breaks, because
			// removing shifts the indexes.
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> c = stack.get(i);
				Activity act = c.get();
				if (act.isFinishing() || act.isDestroyed()) {
					changed = true;
					boolean wasTop = i == stack.size() - 1;
					stack.remove(i);
					if (!act.isDestroyed()) {
						// Only the top was resumed, so only it needs a pause before stop.
						if (wasTop) {
							c.pause();
						}
						c.stop().destroy();
					}
					Activity caller = callers.remove(act);
					if (caller != null && !caller.isFinishing()) {
						// The result goes in before the activity below resumes, as on a device.
						shadowOf(caller).callOnActivityResult(codes.remove(act), shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
					}
					// Only a finished top uncovers another activity, which restarts and resumes.
					if (wasTop && !stack.isEmpty()) {
						stack.get(stack.size() - 1).restart().resume();
					}
					break;
				}
			}
		}
	}

	/** Lets ms pass on the main looper's clock, waiting for background replies on the way. */
	public void waitMs(long ms) {
		// Steps of at most 100 ms, so 250 runs as 100, 100 and 50. After each step it waits in
		// real time, so replies posted meanwhile run in later steps.
		long step = 100;
		for (long t = 0; t < ms; t += step) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, ms - t)));
			quiet(150);
		}
		// A last wait handles replies that come after the final step.
		quiet(300);
	}

	/** Waits in real time until the main looper and the backend have had nothing to do for quietMs. */
	private void quiet(long quietMs) {
		long last = System.currentTimeMillis();
		// Caps one wait at 15 s of real time, even if things never go quiet.
		long end = last + 15000;
		while (System.currentTimeMillis() - last < quietMs && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				return;
			}
			// Any due looper work or busy server restarts the quiet window.
			if (!shadowOf(Looper.getMainLooper()).isIdle() || server.busy()) {
				last = System.currentTimeMillis();
			}
			// Runs starts and finishes caused by replies while waiting.
			settle();
		}
	}

	/** The window a person sees: a showing dialog above the top activity. */
	public View screen() {
		Dialog d = dialog();
		if (d != null) {
			// A showing dialog sits above the activity, so it is searched first.
			return d.getWindow().getDecorView();
		}
		return top().getWindow().getDecorView();
	}

	/** The dialog shown last of those still showing (a loading box may have come and gone above it). */
	private static Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Newest first. The shown list keeps dialogs that were dismissed.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	private static int id(String idName) {
		// "android:name" looks in the framework's ids; other names look in the app's. An unknown
		// name gives 0.
		String pkg = idName.startsWith("android:") ? "android" : RuntimeEnvironment.getApplication().getPackageName();
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(idName.replace("android:", ""), "id", pkg);
	}

	public View find(String idName) {
		int id = id(idName);
		// Looks in the dialog first, then in the top activity, so views behind a dialog are still
		// found.
		View v = id == 0 ? null : screen().findViewById(id);
		if (v == null && id != 0) {
			v = top().findViewById(id);
		}
		if (v == null) {
			throw new AssertionError("no view " + idName + " on " + top().getClass().getSimpleName());
		}
		return v;
	}

	public void tap(String idName) {
		View v = find(idName);
		// A ViewGroup that takes no click fails the test. Other views pass even without a
		// listener.
		if (!v.performClick() && v instanceof ViewGroup) {
			throw new AssertionError(idName + " did not take the tap");
		}
		settle();
	}

	/** The shown views with that id, in the order of the view tree. */
	public List<View> shown(String idName) {
		int id = id(idName);
		List<View> found = new ArrayList<>();
		collect(screen(), v -> v.getId() == id, found);
		return found;
	}

	/** Taps the n-th shown view with that id (0 = the first), e.g. a button on a list's second row. */
	public void tap(String idName, int n) {
		List<View> found = shown(idName);
		if (found.size() <= n) {
			throw new AssertionError(found.size() + " views " + idName + " shown");
		}
		found.get(n).performClick();
		settle();
	}

	/** Taps the shown view that displays text (exactly, else in part), through its nearest clickable parent or its list row. */
	@SuppressWarnings("rawtypes")
	public void click(String text) {
		List<View> found = new ArrayList<>();
		// Exact trimmed text wins. Partial matches are tried only when none match exactly. The
		// first view in tree order is used.
		collect(screen(), v -> v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text), found);
		if (found.isEmpty()) {
			collect(screen(), v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text), found);
		}
		if (found.isEmpty()) {
			throw new AssertionError("no view shows " + text);
		}
		// Walks up from the text to the first clickable ancestor. A direct child of an AdapterView
		// is tapped as that list's row instead.
		for (View v = found.get(0); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.isClickable()) {
				v.performClick();
				settle();
				return;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView list = (AdapterView) v.getParent();
				int pos = list.getPositionForView(v);
				list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
				settle();
				return;
			}
		}
		throw new AssertionError(text + " takes no tap");
	}

	/** A finger's tap at a point of the screen, in the pixels of a shot. */
	public void touch(float x, float y) {
		View v = screen();
		// All events of one gesture share its down time.
		long t = SystemClock.uptimeMillis();
		touch(v, t, MotionEvent.ACTION_DOWN, x, y);
		touch(v, t, MotionEvent.ACTION_UP, x, y);
		settle();
	}

	/** A finger's drag across the screen from one point to another, in the pixels of a shot. */
	public void swipe(float x1, float y1, float x2, float y2) {
		View v = screen();
		long t = SystemClock.uptimeMillis();
		touch(v, t, MotionEvent.ACTION_DOWN, x1, y1);
		// Ten even steps. From (0,0) to (100,50), step 5 lands at (50,25).
		for (int i = 1; i <= 10; i++) {
			touch(v, t, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		}
		touch(v, t, MotionEvent.ACTION_UP, x2, y2);
		settle();
	}

	/** The device's network becomes "wifi", "mobile" or "none", and the system's connectivity broadcast goes out. */
	public static void network(String kind) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, kind.equals("wifi"));
		NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, kind.equals("mobile"));
		// The active network first: setting it to none also drops the per-type infos, which a device keeps as DISCONNECTED.
		shadowOf(cm).setActiveNetworkInfo(kind.equals("wifi") ? wifi : kind.equals("mobile") ? mobile : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		// Sent after the infos are set, so receivers read the new state.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Another member's line arrives in the open live room through the chat stand-in. from is the
	 * sender's user id, or the extra that the sender's app writes (ID|name|gender[|picture]).
	 */
	public static void message(String from, String text) {
		// A bare id becomes id|id|0, so "42" becomes "42|42|0".
		String extra = from.contains("|") ? from : from + "|" + from + "|0";
		TextMessage content = TextMessage.obtain(text);
		content.setExtra(extra);
		Message m = Message.obtain(DataResource.getInstance().getRC_GroupID(), Conversation.ConversationType.GROUP, content);
		// The sender id is the first field of the extra.
		m.setSenderUserId(extra.split("\\|")[0]);
		RongIM.receive(m);
	}

	private static NetworkInfo network(int type, boolean up) {
		return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
				up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** Types into the field with that id, or into the first field inside that view. */
	public void type(String idName, String text) {
		View v = find(idName);
		((TextView) (v instanceof TextView ? v : findFirst(v, EditText.class))).setText(text);
		settle();
	}

	/** On the log-on screen: types that phone number and password and taps 登录. */
	public void logOn(String user, String password) {
		type("user", user);
		type("password", password);
		tap("logonbtn");
	}

	/** Taps row pos of the list (the first one on the screen when idName is null). */
	@SuppressWarnings("rawtypes")
	public void row(String idName, int pos) {
		// A null idName takes the first shown AdapterView on the screen.
		View v = idName == null ? findFirst(screen(), AdapterView.class) : find(idName);
		// Unwraps the pull-to-refresh wrapper to its ListView.
		AdapterView list = (AdapterView) (v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : v);
		if (list == null) {
			throw new AssertionError("no list on " + top().getClass().getSimpleName());
		}
		Adapter ad = list.getAdapter();
		// The row is built fresh from the adapter, so rows off the screen can be tapped too.
		View row = ad.getView(pos, null, list);
		if (list instanceof AbsListView) {
			((AbsListView) list).performItemClick(row, pos, ad.getItemId(pos));
		} else {
			list.performItemClick(row, pos, ad.getItemId(pos));
		}
		settle();
	}

	/** Scrolls the pull-to-refresh list to its end and drags it up past the footer, as a finger would. */
	public void pullUp(String idName) {
		PullToRefreshListView p = (PullToRefreshListView) find(idName);
		ListView list = p.getRefreshableView();
		// Moves the list to its last row, so the drag pulls past the footer.
		list.setSelection(list.getCount() - 1);
		waitMs(100);
		long t = SystemClock.uptimeMillis();
		// Starts 10 px above the bottom. Thirty 20 px moves cover 600 px, which matches the
		// ACTION_UP point.
		float x = p.getWidth() / 2f, y = p.getHeight() - 10;
		touch(p, t, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 30; i++) {
			touch(p, t, MotionEvent.ACTION_MOVE, x, y - i * 20);
		}
		touch(p, t, MotionEvent.ACTION_UP, x, y - 600);
		// Gives the load reply time to arrive and end the refresh.
		waitMs(800);
	}

	/** The backend's error reply, for BackendServer.failNext. */
	public static final String ERROR_REPLY = "{\"Result\":\"false\",\"Infomation\":\"出错\",\"Data\":null}";

	/** Two pull-ups whose loads fail (a failed request, then an error reply to path): each ends its pull. */
	public void failedPullUps(String path, String idName) {
		PullToRefreshListView p = (PullToRefreshListView) find(idName);
		// First a 500 with no body, then a 200 carrying the error reply.
		server().failNext(path, 500, null);
		pullUp(idName);
		assertFalse(p.isRefreshing());
		server().failNext(path, 200, ERROR_REPLY);
		pullUp(idName);
		assertFalse(p.isRefreshing());
	}

	private static void touch(View v, long t, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Waits (up to 10 s) for the replies that make ok true. */
	public void until(BooleanSupplier ok) {
		// At most 100 rounds of 100 ms, about 10 s of looper time. It returns without failing, so
		// callers must check the condition themselves.
		for (int i = 0; i < 100 && !ok.getAsBoolean(); i++) {
			waitMs(100);
		}
	}

	public void back() {
		Dialog d = dialog();
		if (d != null) {
			// Back goes to a showing dialog; without one, the top activity gets a key down and up
			// pair.
			d.onBackPressed();
		} else {
			Activity a = top();
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		settle();
	}

	/** Turns the device ("+land" or "+port"), as the system does, and tells the top activity. */
	public void rotate(String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		// Only the top activity gets the configuration change.
		stack.get(stack.size() - 1).configurationChange();
		settle();
	}

	/** Answers the waiting activity of another app with the file (e.g. a picture from the gallery). */
	public void answer(String path) {
		if (external == null) {
			throw new AssertionError("no other app waits for an answer");
		}
		Intent data = new Intent().setData(Uri.fromFile(new File(path)));
		// Always RESULT_OK, delivered to the activity that started the other app.
		shadowOf(externalCaller).callOnActivityResult(external.requestCode, Activity.RESULT_OK, data);
		external = null;
		settle();
	}

	public IntentForResult external() {
		return external;
	}

	public void shot(String path) {
		View v = screen();
		// At least 1×1, because createBitmap throws for a view of size 0.
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream(path)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The texts a person sees on the screen, one a line. */
	public String texts() {
		StringBuilder sb = new StringBuilder();
		// The activity's texts come first; a dialog's follow after a "[dialog]" line.
		collect(top().getWindow().getDecorView(), sb);
		Dialog d = dialog();
		if (d != null) {
			sb.append("[dialog]\n");
			collect(d.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	/** The text of what each shown WebView has loaded, markup removed, one a line. */
	public String webTexts() {
		List<View> found = new ArrayList<>();
		collect(top().getWindow().getDecorView(), v -> v instanceof WebView, found);
		StringBuilder sb = new StringBuilder();
		for (View v : found) {
			String page = page((WebView) v);
			// Removes head, script and style with their content, then tags, then collapses &nbsp;
			// and whitespace. "<p>a&nbsp;<b>b</b></p>" gives "a b".
			String t = page == null ? "" : page.replaceAll("(?s)<(head|script|style).*?</\\1>", " ")
					.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replaceAll("\\s+", " ").trim();
			if (!t.isEmpty()) {
				sb.append(t).append('\n');
			}
		}
		return sb.toString();
	}

	/**
	 * The page a WebView shows: the text given to loadDataWithBaseURL, or what a device reads
	 * from loadData's text (not base64), a data: URL: cut at '#', %XX decoded.
	 */
	public static String page(WebView v) {
		ShadowWebView.LoadDataWithBaseURL b = shadowOf(v).getLastLoadDataWithBaseURL();
		if (b != null) {
			return b.data;
		}
		ShadowWebView.LoadData d = shadowOf(v).getLastLoadData();
		// "a%20b#x" gives "a b".
		return d == null || d.data == null ? null : Uri.decode(d.data.split("#", -1)[0]);
	}

	/** The toasts shown since the last call. */
	public String newToasts() {
		int n = ShadowToast.shownToastCount();
		// Gives only the latest toast's text, even if several were shown. It is null when none
		// were shown.
		String s = n > toasts ? ShadowToast.getTextOfLatestToast() : null;
		toasts = n;
		return s;
	}

	private static void collect(View v, StringBuilder sb) {
		// A view that is not shown is skipped with all its children.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0) {
				sb.append(t.toString().trim()).append('\n');
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/** The shown views that match, in the order of the view tree. */
	private static void collect(View v, Predicate<View> match, List<View> found) {
		if (!v.isShown()) {
			return;
		}
		if (match.test(v)) {
			found.add(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), match, found);
			}
		}
	}

	private static View findFirst(View v, Class<?> cls) {
		if (cls.isInstance(v) && v.isShown()) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = findFirst(g.getChildAt(i), cls);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
