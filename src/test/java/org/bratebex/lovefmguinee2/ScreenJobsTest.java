/*
 * Drives the screens and controls around MainActivity: settings, language, preferences, sign-out,
 * the voice call choice, sharing, the favourite, the info panel, the scrolling caption, the
 * headset, the back key and the off-air notification. Each test launches the main screen through
 * Host, then follows the intents it starts and builds each next screen from them with next, so the
 * screens share one set of default SharedPreferences and static state. Clicks are followed by
 * idling the main looper, so that work the click posts has run before anything is asserted. After
 * each test, Jobs.endSessions closes the screens, the call and the listener socket.
 */
package org.bratebex.lovefmguinee2;

import static org.bratebex.lovefmguinee2.Jobs.click;
import static org.bratebex.lovefmguinee2.Jobs.field;
import static org.bratebex.lovefmguinee2.Jobs.play;
import static org.bratebex.lovefmguinee2.Jobs.text;
import static org.bratebex.lovefmguinee2.Jobs.toasted;
import static org.bratebex.lovefmguinee2.Jobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

	/**
	 * JUnit runs this after every test, including a failing one, so nothing a test leaves open
	 * carries over to the next test.
	 */
	@After
	public void endSessions() throws Exception {
		Jobs.endSessions();
	}

	/**
	 * The Login intent that launch starts is consumed here, so the next getNextStartedActivity
	 * returns only what the test itself triggers.
	 */
	private static MainActivity launch() {
		MainActivity main = Host.launchMain().get();
		shadowOf(main).getNextStartedActivity();
		return main;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static void clickOn(Activity screen, int id) {
		// Idling afterwards runs the handlers the click posted before the caller asserts anything.
		screen.findViewById(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static int background(Activity screen, int id) {
		// Gives the resource id the background was inflated from, so tests compare it with
		// R.drawable ids instead of Drawable objects.
		return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
	}

	// The menu key: the screen's options menu is prepared, with none of its own
	private static void menuKey(Activity screen) {
		// Idling lets any work the menu preparation posts run before the test goes on.
		screen.openOptionsMenu();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsOpenTheirScreensSwitchLocationAndPlayInTheBackground() throws Exception {
		MainActivity main = launch();
		// The stream plays first, so the settings screen's play button has something to stop and
		// restart.
		final RadioJarPlayer player = play(main);
		main.showSettings(null);
		SettingMain settings = next(main, SettingMain.class);
		menuKey(settings);
		// no station background yet: the station's logo
		assertEquals(R.drawable.station_logo, background(settings, R.id.thumbnail));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.background_play).getVisibility());

		ToggleButton location = (ToggleButton) settings.findViewById(R.id.location_switch);
		// The switch starts checked, which matches the default true that the preference read below
		// falls back to.
		assertTrue(location.isChecked());
		clickOn(settings, R.id.location_switch);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// The preference is read with a default of true, so this passes only if the click stored
		// false, not if the key is merely absent.
		assertFalse(prefs.getBoolean("location", true));
		// The toast must equal the two string resources joined by one space.
		assertTrue(toasted(main.getString(R.string.location_detect) + " " + main.getString(R.string.disabled)));

		// The settings play button controls the same player as the main screen: one click stops
		// it, the next starts it again. The restart is awaited because it completes only after
		// further looper steps.
		clickOn(settings, R.id.playbutton);
		assertFalse(player.isPlaying());
		clickOn(settings, R.id.playbutton);
		waitFor("the stream again", () -> player.isPlaying());

		// Rows are found by the text they show, so changing these labels in the layouts breaks the
		// test.
		click(settings, "Account");
		next(settings, AccountSetting.class);
		click(settings, "Preferences");
		menuKey(next(settings, PreferenceSettings.class));
		// The language row is found through its string resource, so the lookup follows whatever
		// that resource holds.
		click(settings, main.getString(R.string.language));
		menuKey(next(settings, LanguageSettings.class));
	}

	@Test
	public void languageChangesTheTextsOfTheMainAndSettingsScreens() throws Exception {
		MainActivity main = launch();
		main.showSettings(null);
		SettingMain settings = next(main, SettingMain.class);
		// Called directly with a null View instead of by a click.
		settings.clickLanguage(null);
		LanguageSettings language = next(settings, LanguageSettings.class);
		// With no station background set yet, the language page shows the station logo, as the
		// settings page does.
		assertEquals(R.drawable.station_logo, background(language, R.id.thumbnail));

		// A language choice must update screens that are already open: the main and settings texts
		// are read back in place, without relaunching.
		click(language, "Français");
		// The choice is stored as a language code under the key language.
		assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(main).getString("language", null));
		assertEquals("Écoutez Love FM Guinée en direct", text(main, R.id.caption1));
		assertEquals("Informations sur la station", text(main, R.id.infopanel_str));
		assertEquals("Paramètres", text(settings, R.id.setting_title));
		assertEquals("Localisation", text(settings, R.id.location_str));
		assertEquals("Français", text(settings, R.id.language_sub));
		assertEquals(View.VISIBLE, language.findViewById(R.id.lang3_chk).getVisibility());

		click(language, "Español");
		assertEquals("Escuche Love FM Guinée en directo", text(main, R.id.caption1));
		assertEquals("Idioma", text(settings, R.id.language_str));
		assertEquals("Español", text(settings, R.id.language_sub));

		click(language, "English");
		// The resource is read through main, so this passes only once the app's locale is English
		// again.
		assertEquals(main.getString(R.string.caption1), "Listen live to Love FM Guinée");
		assertEquals("Settings", text(settings, R.id.setting_title));
	}

	@Test
	public void preferencesSaveTheOptionAndPlayInTheBackground() throws Exception {
		MainActivity main = launch();
		final RadioJarPlayer player = play(main);
		main.showSettings(null);
		SettingMain settings = next(main, SettingMain.class);
		settings.clickPreference(null);
		PreferenceSettings preferences = next(settings, PreferenceSettings.class);

		// Only the chosen tick shows, option2_chk's being gone. The choice is stored under the key
		// option and also set on main.option.
		click(preferences, "Option 3");
		assertEquals(View.VISIBLE, preferences.findViewById(R.id.option3_chk).getVisibility());
		assertEquals(View.GONE, preferences.findViewById(R.id.option2_chk).getVisibility());
		// With a default of 0, a value that was never stored fails the assertion.
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(main).getInt("option", 0));
		assertEquals(3, main.option);

		// The preferences page's play button also drives the shared player, and its state shows on
		// the settings page still open underneath: stopped gives the barplaybutton1 background,
		// restarted gives a checked toggle.
		clickOn(preferences, R.id.playbutton);
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.barplaybutton1, background(settings, R.id.playbutton));
		clickOn(preferences, R.id.playbutton);
		waitFor("the stream again", () -> player.isPlaying());
		assertTrue(((ToggleButton) settings.findViewById(R.id.playbutton)).isChecked());
	}

	@Test
	public void signingOutOfTheFirstNameClearsIt() throws Exception {
		MainActivity main = launch();
		// Seeds a signed-in state: a stored first name and the skip flag set.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("surveyFirstname", "Mariama").putBoolean("skip", true).commit();
		// MicNotification is built without an intent, so the first name is submitted as a user
		// would submit it.
		MicNotification mic = Robolectric.buildActivity(MicNotification.class).setup().get();
		((EditText) mic.findViewById(R.id.firstname)).setText("Mariama");
		click(mic, "OK");
		AccountSetting account = Robolectric.buildActivity(AccountSetting.class).setup().get();
		// The status is the signed_in_as string, one space, then the stored first name.
		assertEquals(main.getString(R.string.signed_in_as) + " Mariama", text(account, R.id.account_status));

		click(account, "Sign out");
		// skip is read with a default of true, so the check below passes only if signing out
		// writes false, not if it just removes the key.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertNull(prefs.getString("surveyFirstname", null));
		assertFalse(prefs.getBoolean("skip", true));
		assertFalse(main.isUserDataLogged());
		assertEquals(main.getString(R.string.not_signed_in), text(account, R.id.account_status));
	}

	@Test
	public void voiceCallAsksTheListeningMethodUnlessOption3() throws Exception {
		MainActivity main = launch();
		String tel = "tel:" + main.getString(R.string.phoneno);

		// The first press has no listening choice yet, so it starts ListeningMethod, which must
		// return a result.
		clickOn(main, R.id.voicecall);
		Intent asked = shadowOf(main).getNextStartedActivity();
		ListeningMethod method = Robolectric.buildActivity(ListeningMethod.class, asked).setup().get();
		click(method, "Listen with data");
		// receiveResult hands ListeningMethod's result code and intent back to main, as Android
		// does when that screen returns.
		shadowOf(main).receiveResult(asked, shadowOf(method).getResultCode(), shadowOf(method).getResultIntent());
		assertNull(shadowOf(main).getNextStartedActivity());

		// Once a choice is made, the next press starts an intent for the tel: URI directly,
		// without asking again.
		clickOn(main, R.id.voicecall);
		assertEquals(tel, shadowOf(main).getNextStartedActivity().getData().toString());

		// A fresh launch asks again, and choosing the phone call places it at once with
		// ACTION_CALL.
		main = launch();
		clickOn(main, R.id.voicecall);
		asked = shadowOf(main).getNextStartedActivity();
		method = Robolectric.buildActivity(ListeningMethod.class, asked).setup().get();
		click(method, "Listen by phone call");
		shadowOf(main).receiveResult(asked, shadowOf(method).getResultCode(), shadowOf(method).getResultIntent());
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(tel, call.getData().toString());

		main = launch();
		// With option 3 selected, the press goes straight to ACTION_CALL and skips
		// ListeningMethod.
		main.selectOption(3);
		clickOn(main, R.id.voicecall);
		assertEquals(Intent.ACTION_CALL, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void shareFavouriteAndInfoPanel() throws Exception {
		MainActivity main = launch();
		main.showPopup(null);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// showPopup wraps the share intent in a chooser, and the share intent travels as the
		// chooser's EXTRA_INTENT parcelable.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share text must carry the app's package name as an id= parameter.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=org.bratebex.lovefmguinee2"));
		assertEquals(main.getString(R.string.stationname), share.getStringExtra(Intent.EXTRA_SUBJECT));

		clickOn(main, R.id.favorite);
		// The like outlives its screen: a fresh launch reads like as true and shows the favourite
		// toggle checked.
		assertTrue(launch().like);
		assertTrue(((ToggleButton) MainActivity.main.findViewById(R.id.favorite)).isChecked());

		// The static MainActivity.main is read as the screen just launched, since launch()'s
		// result was not kept.
		main = MainActivity.main;
		View info = main.findViewById(R.id.info_panel);
		// The panel opens from the button labelled i and closes from Close.
		click(main, "i");
		assertEquals(View.VISIBLE, info.getVisibility());
		click(main, "Close");
		assertEquals(View.GONE, info.getVisibility());
		click(main, "i");
		// a downward swipe beside the Close button
		long now = SystemClock.uptimeMillis();
		// The swipe starts on the panel's last pixel column at y 5 and ends 100 ms later at y 150,
		// 145 pixels lower.
		float x = info.getWidth() - 1;
		info.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
		info.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, 150, 0));
		assertEquals(View.GONE, info.getVisibility());
	}

	// The threads that scroll a caption or title (the only threads MainActivity starts)
	private static int scrollers() {
		int count = 0;
		// A thread is counted when the frame just above its bottom frame belongs to an inner class
		// of MainActivity. stack.length > 1 skips threads with too few frames for that check.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			if (stack.length > 1 && stack[stack.length - 2].getClassName().startsWith(MainActivity.class.getName() + "$")) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void holdingTheCaptionScrollsItUntilReleased() throws Exception {
		MainActivity main = launch();
		View caption = main.findViewById(R.id.caption1);
		long now = SystemClock.uptimeMillis();
		// A press followed by three one-pixel moves to the right, to x 2, 3 and 4, starts the
		// scrolling.
		caption.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 5, 0));
		for (int i = 1; i <= 3; i++) {
			caption.dispatchTouchEvent(MotionEvent.obtain(now, now + i, MotionEvent.ACTION_MOVE, 1 + i, 5, 0));
		}
		waitFor("the scrolling", () -> scrollers() > 0);
		// The pause gives the later moves time to start a second thread, if they were to, before
		// the count is checked.
		Thread.sleep(100);
		// one thread, which the moves keep going
		assertEquals(1, scrollers());
		caption.dispatchTouchEvent(MotionEvent.obtain(now, now + 4, MotionEvent.ACTION_UP, 4, 5, 0));
		// The release must end the thread; waitFor fails if it is still running after 20 seconds.
		waitFor("the scrolling stopped", () -> scrollers() == 0);
	}

	@Test
	public void headsetTurnsTheSpeakerphoneOffAndOn() throws Exception {
		MainActivity main = launch();
		AudioManager audio = (AudioManager) main.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		// The state extra is 1 for a plugged headset and 0 for an unplugged one; the speakerphone
		// must be off while plugged and on again after unplugging.
		main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// The broadcast is delivered on the main looper, so the looper is idled before the
		// speakerphone is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(audio.isSpeakerphoneOn());
		main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(audio.isSpeakerphoneOn());
	}

	@Test
	public void backKeyMovesToTheBackWhilePlayingElseFinishes() throws Exception {
		MainActivity main = launch();
		play(main);
		// While the stream plays, back does not finish the screen and playback goes on.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		assertTrue(main.playing);

		main = launch();
		// When not playing, back finishes the screen, which must already have dropped the headset
		// receiver and the timer and unbound the service.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		assertNull(field(main, "headsetPlugReceiver"));
		assertNull(field(main, "timer"));
		assertFalse(shadowOf(main.getApplication()).getBoundServiceConnections().contains(field(main, "mConnection")));
	}

	@Test
	public void offAirNotificationQueuesOrCancels() throws Exception {
		MainActivity main = launch();
		OffAirNotification notification = Robolectric.buildActivity(OffAirNotification.class).setup().get();
		// When not playing, Back to the queue finishes the notification and leaves the queue panel
		// hidden.
		click(notification, "Back to the queue");
		assertEquals(View.INVISIBLE, main.findViewById(R.id.queue_panel).getVisibility());
		assertTrue(notification.isFinishing());

		// With the stream playing, the same choice shows the queue panel.
		play(main);
		notification = Robolectric.buildActivity(OffAirNotification.class).setup().get();
		click(notification, "Back to the queue");
		assertEquals(View.VISIBLE, main.findViewById(R.id.queue_panel).getVisibility());

		notification = Robolectric.buildActivity(OffAirNotification.class).setup().get();
		// Cancel finishes the notification.
		click(notification, "Cancel");
		assertTrue(notification.isFinishing());
	}
}
