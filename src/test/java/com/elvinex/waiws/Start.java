package com.elvinex.waiws;

import com.elvinex.waiws.main.LoadingAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app in its host from its launcher, LoadingAct, and takes the user's steps from the
 * file named by -Dsteps, one a line: wait MS | tap ID | type ID TEXT (TEXT sms:PHONE types the
 * last code the SMS stand-in sent to PHONE) | row ID|- POS | back | answer FILE | shot FILE.png.
 * After each step it prints the current activity, the texts on its screen and any new toast.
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
			String[] w = line.trim().split("\\s+", 3);
			if (w[0].isEmpty() || w[0].startsWith("#")) {
				continue;
			}
			switch (w[0]) {
			case "wait": host.waitMs(Long.parseLong(w[1])); break;
			case "tap": host.tap(w[1]); break;
			case "type": host.type(w[1], w[2].startsWith("sms:") ? Host.server().smsCode(w[2].substring(4)) : w[2]); break;
			case "row": host.row(w[1].equals("-") ? null : w[1], Integer.parseInt(w[2])); break;
			case "back": host.back(); break;
			case "answer": host.answer(w[1]); break;
			case "shot": host.shot(w[1]); break;
			default: throw new IllegalArgumentException("unknown step: " + line);
			}
			show(host, line.trim());
		}
	}

	private static void show(Host host, String step) {
		System.out.println("== " + step);
		if (host.top() == null) {
			System.out.println("(the app has closed)");
			return;
		}
		System.out.println("activity: " + host.top().getClass().getName());
		System.out.print(host.texts());
		String toast = host.newToasts();
		if (toast != null) {
			System.out.println("toast: " + toast);
		}
	}
}
