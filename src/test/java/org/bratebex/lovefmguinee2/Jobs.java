package org.bratebex.lovefmguinee2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowToast;

/** What the tests share: waiting for other threads, reading the screen and the app's private state. */
class Jobs {

	/** Returns how long, in real milliseconds, the main thread took over the step that met the condition. */
	static long waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Gives up after 20 real seconds. Each round idles the looper 50 ms and sleeps 50 ms, so
		// both the main thread and other threads move on.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			long step = System.currentTimeMillis();
			// Runs the main-looper tasks that fall due within the next 50 ms of looper time, then
			// checks.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			if (condition.call()) {
				// This times only the last round, not the whole wait, so callers can tell whether
				// the main thread blocked.
				return System.currentTimeMillis() - step;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// A real sleep, so threads outside the looper get time to work.
			Thread.sleep(50);
		}
	}

	/** Ends what a test left open: its screens (and their RTAPI timers), the SIP call, and RTAPI's
	 * listener socket (as its CLOSE stage does). */
	static void endSessions() throws Exception {
		// Destroying each launched screen stops its timers. The list is then cleared so the next
		// test starts with none.
		for (org.robolectric.android.controller.ActivityController<MainActivity> main : Host.launched) {
			main.pause().stop().destroy();
		}
		Host.launched.clear();
		if (PJSUAService.currentCall != null && PJSUAService.currentCall.isActive()) {
			PJSUAService.currentCall.hangup(new org.pjsip.pjsua2.CallOpParam());
		}
		org.java_websocket.client.WebSocketClient socket = field(org.util.rtapi.RTAPI.class, "listenerSocket");
		if (socket != null) {
			socket.close();
			// The field is cleared only once the close has finished, so a later test must not
			// start before that.
			waitFor("the listener socket closed", () -> field(org.util.rtapi.RTAPI.class, "listenerSocket") == null);
		}
	}

	/** Presses play on the station screen and waits for the stream. */
	static RadioJarPlayer play(MainActivity main) throws Exception {
		final RadioJarPlayer player = field(main, "rjPlayer");
		main.findViewById(R.id.playbutton).performClick();
		waitFor("the stream", () -> player.isPlaying());
		return player;
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean toasted(String text) {
		return ShadowToast.showedToast(text);
	}

	/** Clicks the button or row of a screen showing this text, as the user does. */
	static void click(android.app.Activity activity, String label) {
		View view = find(activity.getWindow().getDecorView(), label);
		// Climbs from the text to its first clickable ancestor, so a label inside a clickable row
		// clicks the row. If no ancestor is clickable, the test fails.
		while (view != null && !view.isClickable()) {
			view = (View) view.getParent();
		}
		if (view == null) {
			fail("nothing to click showing " + label);
		}
		view.performClick();
		// Runs what the click posted to the main looper before the caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth first, in child order: the first exact text match wins.
	 */
	private static TextView find(View view, String label) {
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		// A Class as owner means a static field, read with a null instance.
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		while (true) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner instanceof Class ? null : owner);
			} catch (NoSuchFieldException e) {
				// getDeclaredField sees only a class's own fields, so superclasses are tried in
				// turn. The error is rethrown when none declares the name.
				type = type.getSuperclass();
				if (type == null) {
					throw e;
				}
			}
		}
	}
}
