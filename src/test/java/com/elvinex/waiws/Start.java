package com.elvinex.waiws;

import com.elvinex.waiws.main.LoadingAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

/**
 * Starts the app in its host from its launcher, LoadingAct, and takes the steps of the user and of
 * the outside world from the file named by -Dsteps, one a line (README lists them). After each step
 * it waits until the app and the backend stand-in are quiet, then prints the current activity, the
 * texts on its screen, the text of each shown WebView and any new toast.
 * Run only when named: mvn test -Dtest=Start -Dsteps=start.steps
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Host host = Host.launch(LoadingAct.class, null);
		show(host, "start");
		for (String line : Files.readAllLines(Paths.get(System.getProperty("steps", "start.steps")))) {
			// A limit of 3 keeps any spaces inside the third word, so "type et a b" types "a b".
			String[] w = line.trim().split("\\s+", 3);
			// A blank line trims to "", which splits to one empty word; lines starting with # are
			// notes.
			if (w[0].isEmpty() || w[0].startsWith("#")) {
				continue;
			}
			// Everything after the step name, for the steps that take the whole rest: click,
			// crash, touch and swipe.
			String rest = line.trim().substring(w[0].length()).trim();
			// touch takes x y and swipe x1 y1 x2 y2; a step with fewer numbers fails with an index
			// error below.
			float[] xy = w[0].equals("touch") || w[0].equals("swipe") ? points(rest) : null;
			switch (w[0]) {
			case "wait": host.waitMs(Long.parseLong(w[1])); break;
			case "tap":
				if (w.length > 2) {
					host.tap(w[1], Integer.parseInt(w[2]));
				} else {
					host.tap(w[1]);
				}
				break;
			case "click": host.click(rest); break;
			case "touch": host.touch(xy[0], xy[1]); break;
			case "swipe": host.swipe(xy[0], xy[1], xy[2], xy[3]); break;
			// "sms:<phone>" types the code the backend last sent to that phone.
			case "type": host.type(w[1], w[2].startsWith("sms:") ? Host.server().smsCode(w[2].substring(4)) : w[2]); break;
			// "-" names no list and passes null.
			case "row": host.row(w[1].equals("-") ? null : w[1], Integer.parseInt(w[2])); break;
			case "pull": host.pullUp(w[1]); break;
			case "back": host.back(); break;
			case "answer": host.answer(w[1]); break;
			case "shot": host.shot(w[1]); break;
			case "network": Host.network(w[1]); break;
			case "message": Host.message(w[1], w[2]); break;
			case "kicked": RongIM.changeStatus(RongIMClient.ConnectionStatusListener.ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT); break;
			case "version": Host.server().setVersion(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
			case "videos": Host.server().videos(w[1]); break;
			case "crash": crash(rest); break;
			default: throw new IllegalArgumentException("unknown step: " + line);
			}
			// A zero wait after every step, so the printout shows what the step set off.
			host.waitMs(0);
			show(host, line.trim());
		}
	}

	/**
	 * Each word becomes one float; the count is not checked here.
	 */
	private static float[] points(String s) {
		String[] p = s.split("\\s+");
		float[] xy = new float[p.length];
		for (int i = 0; i < p.length; i++) {
			xy[i] = Float.parseFloat(p[i]);
		}
		return xy;
	}

	/** An uncaught exception with that message on a background thread of the app, as a fault throws it. */
	private static void crash(final String text) throws InterruptedException {
		// The thread is named and unhandled, so the app's default handler sees it as an app fault.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException(text);
			}
		}, "app-worker");
		t.start();
		// The join is bounded so a handler that never returns cannot hang the run.
		t.join(10000);
	}

	private static void show(Host host, String step) {
		System.out.println("== " + step);
		// top() is null once the last activity has finished, e.g. after back twice on home.
		if (host.top() == null) {
			System.out.println("(the app has closed)");
			return;
		}
		System.out.println("activity: " + host.top().getClass().getName());
		System.out.print(host.texts());
		String web = host.webTexts();
		if (!web.isEmpty()) {
			System.out.print("[web]\n" + web);
		}
		String toast = host.newToasts();
		// Null means no toast since the last step.
		if (toast != null) {
			System.out.println("toast: " + toast);
		}
	}
}
