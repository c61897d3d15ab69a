package org.bratebex.lovefmguinee2;

import static org.bratebex.lovefmguinee2.Jobs.click;
import static org.bratebex.lovefmguinee2.Jobs.field;
import static org.bratebex.lovefmguinee2.Jobs.play;
import static org.bratebex.lovefmguinee2.Jobs.text;
import static org.bratebex.lovefmguinee2.Jobs.toasted;
import static org.bratebex.lovefmguinee2.Jobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import java.io.File;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.util.rtapi.RTAPI;

import com.facebook.Session;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class StationJobsTest {

	/**
	 * Reads RTAPI's static STAGE2, which is shared by every activity and test; the tests compare
	 * it with "LOGOUT" after a pause or an error and with "NONE" once a new session is up.
	 */
	private static String stage2() throws Exception {
		return field(RTAPI.class, "STAGE2").toString();
	}

	// The listener socket's next message: its one-minute session update
	private static void nextListenerMessage(RTAPI rtapi) throws Exception {
		WebSocketClient socket = field(RTAPI.class, "listenerSocket");
		// Sent by the test instead of waiting a minute; the station answers "ListenerSession
		// update" for this RTAPI's sessionID2, so the client receives its next message at once.
		socket.send("{\"command\":\"ListenerSession\",\"method\":\"update\",\"data\":{\"id\":\"" + field(rtapi, "sessionID2") + "\"}}");
	}

	@After
	public void endSessions() throws Exception {
		// JUnit runs this after every test, failed ones included.
		Jobs.endSessions();
	}

	@Test
	public void stationUpdatesShowTheContentAndTheBackground() throws Exception {
		Station.get();
		final MainActivity main = Host.launchMain().get();
		// The saved background is removed first, so the later wait on its length proves it was
		// fetched in this test rather than left over from an earlier one.
		new File(main.getFilesDir(), "background").delete();

		// RTAPI's first update comes after 15 seconds
		waitFor("the first update", () -> text(main, R.id.stationname_display).equals("Love FM Guinée 100.3"));
		assertEquals("Le Grand Direct", text(main, R.id.caption1));
		assertTrue(text(main, R.id.infopanel_str).startsWith("Love FM Guinée, 100.3 FM"));
		assertEquals(main.getString(R.string.notspeaktohost), text(main, R.id.speaktohost_label));
		// length() is 0 for a missing file, so the wait ends only once the image has been written
		// with content.
		waitFor("the background", () -> new File(main.getFilesDir(), "background").length() > 0);
		assertNotNull(((ImageView) main.findViewById(R.id.station_logo)).getDrawable());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// The caption is saved under "metadata"; the relaunch below overwrites this key to show
		// that the saved value is read back.
		assertEquals("Le Grand Direct", prefs.getString("metadata", null));

		// on air and playing: speak to host is offered
		play(main);
		assertEquals(main.getString(R.string.speaktohost), text(main, R.id.speaktohost_label));

		// a content with no caption: the caption is made from the station's name
		RTAPI rtapi = field(main, "rtapi");
		// Switches RTAPI to another content key and reopens the update socket; the station's
		// answer for that key is the content named "Love FM Guinée Nuit", which has no caption.
		rtapi.setKey(10678);
		rtapi.createWebsocketForUpdate();
		waitFor("the second content", () -> text(main, R.id.stationname_display).equals("Love FM Guinée Nuit"));
		// Expected caption: metadata_p1, a space, the station name, a space, metadata_p2.
		assertEquals(main.getString(R.string.metadata_p1) + " Love FM Guinée Nuit " + main.getString(R.string.metadata_p2),
				text(main, R.id.caption1));
		// With this content, speak-to-host is no longer offered even though playback was started
		// above.
		assertEquals(main.getString(R.string.notspeaktohost), text(main, R.id.speaktohost_label));
		// Pauses playback, then sends the listener message, as in
		// liveStreamOpensAndClosesTheListenerSession, before the next launch.
		main.findViewById(R.id.playbutton).performClick();
		nextListenerMessage(rtapi);

		// the saved background and caption (here an earlier show's) are shown again at the next launch,
		// until the station's update
		rtapi.deactivateUpdate();
		// commit() writes synchronously, so the value is stored before the next launch reads it.
		prefs.edit().putString("metadata", "Le Petit Matin").commit();
		final MainActivity next = Host.launchMain().get();
		assertNotNull(((ImageView) next.findViewById(R.id.station_logo)).getDrawable());
		assertEquals("Le Petit Matin", text(next, R.id.caption1));
		((RTAPI) field(next, "rtapi")).createWebsocketForUpdate();
		// imgURL stays "" until the station's update reaches the new activity.
		waitFor("the next update", () -> !"".equals(field(next, "imgURL")));
		// The update replaces the saved "Le Petit Matin" with the station's current caption.
		assertEquals("Le Grand Direct", text(next, R.id.caption1));
	}

	@Test
	public void liveStreamOpensAndClosesTheListenerSession() throws Exception {
		final Station station = Station.get();
		final MainActivity main = Host.launchMain().get();
		final RTAPI rtapi = field(main, "rtapi");

		RadioJarPlayer player = play(main);
		assertTrue(main.playing && main.calling);
		// Playback starts the stopwatch that feeds elapsedTime.
		assertTrue((Boolean) field(main.stopwatch, "mStarted"));
		// The station stores a session under the id it returns, so this waits until the client's
		// sessionID2 names a session the station knows.
		waitFor("the listener session", () -> station.sessions.containsKey(field(rtapi, "sessionID2")));
		final String session = field(rtapi, "sessionID2");
		// The station gives a session the state "listen" when the create request names none.
		assertEquals("listen", station.sessions.get(session).state);

		// pause, a minute on: the session is deleted with the listener socket's next message
		org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(1));
		main.findViewById(R.id.playbutton).performClick();
		assertFalse(player.isPlaying());
		assertFalse(main.playing);
		// elapsedTime counts seconds here: the clock was moved a minute before the pause, so at
		// least 60 was saved.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getLong("elapsedTime", 0) >= 60);
		// Right after the pause, before the next message, STAGE2 already reads LOGOUT.
		assertEquals("LOGOUT", stage2());
		nextListenerMessage(rtapi);
		waitFor("the session deleted", () -> !station.sessions.containsKey(session));
		// the socket closed: its one-minute update stops with it
		waitFor("the listener socket closed", () -> field(RTAPI.class, "listenerSocket") == null);
		assertNull(field(rtapi, "listenerUpdate"));
	}

	@Test
	public void liveStreamWithoutNetworkOrWithAPlayerErrorStops() throws Exception {
		Station.get();
		MainActivity main = Host.launchMain().get();
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The active network is kept before being removed, so it can be put back below.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		main.findViewById(R.id.playbutton).performClick();
		assertTrue(toasted(main.getString(R.string.network_con)));
		RadioJarPlayer player = field(main, "rjPlayer");
		assertFalse(player.isPlaying());
		assertFalse(main.playing);

		shadowOf(connectivity).setActiveNetworkInfo(network);
		main = Host.launchMain().get();
		player = play(main);
		final RTAPI rtapi = field(main, "rtapi");
		// STAGE2 is static and was left at LOGOUT by earlier work, so the wait also needs NONE
		// before the error is raised.
		waitFor("the listener session", () -> field(rtapi, "sessionID2") != null && "NONE".equals(stage2()));
		MediaPlayer media = field(player, "player");
		// in its Error state a device's player answers isPlaying() without another error
		shadowOf(media).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT);
		// MEDIA_ERROR_UNKNOWN with extra 0 is delivered to the app's error listener as if the
		// device's player had failed.
		shadowOf(media).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		Jobs.waitFor("the message", () -> toasted("Unable to play, please try again."));
		assertFalse(main.playing);
		assertFalse(player.isPlaying());
		// The player error moves STAGE2 to LOGOUT, just as a pause does.
		assertEquals("LOGOUT", stage2());
		nextListenerMessage(rtapi);
	}

	@Test
	public void facebookSignInSendsTheListenerWhenPlaying() throws Exception {
		final Station station = Station.get();
		final MainActivity main = Host.launchMain().get();
		Login login = Host.startLogin(main).get();
		play(main);

		// Set before the click: the stub's openActiveSession succeeds only when an opened session
		// is already active.
		Session.setActiveSession(new Session("fb-access-token", "1001"));
		click(login, "Sign in with Facebook");
		assertTrue(login.isFinishing());
		assertTrue(main.logged);
		waitFor("the listener's token", () -> main.getListenerToken() != null);
		Station.Listener listener = station.listeners.get(main.getListenerToken());
		assertEquals("1001", listener.fbUid);
		// The active session is static; clearing it leaves none for later tests, which the next
		// test relies on.
		Session.getActiveSession().closeAndClearTokenInformation();
	}

	@Test
	public void facebookSignInFailsWithoutSessionAndSkipIsKept() throws Exception {
		MainActivity main = Host.launchMain().get();
		Login login = Host.startLogin(main).get();
		// With no active session, the stub's openActiveSession reports a failed sign-in.
		click(login, "Sign in with Facebook");
		assertTrue(toasted(main.getString(R.string.fb_error)));
		assertFalse(main.logged);
		assertEquals(android.view.View.GONE, main.findViewById(R.id.station_loading).getVisibility());
		assertFalse(login.isFinishing());

		click(login, "Skip");
		assertTrue(login.isFinishing());
		main = Host.launchMain().get();
		// Skip is saved, so a Login started from a fresh launch finishes at once.
		assertTrue(Host.startLogin(main).get().isFinishing());
	}

	@Test
	public void facebookSignOutReachesTheStation() throws Exception {
		final Station station = Station.get();
		MainActivity main = Host.launchMain().get();
		// fbUser and skip are preset so AccountSetting opens in the signed-in state that sign-out
		// must undo.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("fbUser", "1001").putBoolean("skip", true).commit();
		main.sendFBAccessToken("fb-access-token", "1001");
		AccountSetting account = Robolectric.buildActivity(AccountSetting.class).setup().get();
		assertEquals(main.getString(R.string.signed_in_fb), text(account, R.id.account_status));

		// received is shared across the run, so only requests after this size count as this
		// test's.
		int before = station.received.size();
		click(account, "Sign out");
		waitFor("the logout", () -> station.received.size() > before
				&& station.received.get(station.received.size() - 1).optJSONObject("facebook") != null);
		JSONObject logout = station.received.get(station.received.size() - 1);
		// The station treats a request as a logout only when facebook.logout is 1.
		assertEquals(1, logout.getJSONObject("facebook").getInt("logout"));
		// getBoolean defaults to true here, so a missing key keeps waiting; skip has to be stored
		// as false.
		waitFor("the account cleared and skip reset", () -> PreferenceManager.getDefaultSharedPreferences(main).getString("fbUser", null) == null
				&& !PreferenceManager.getDefaultSharedPreferences(main).getBoolean("skip", true));
		assertFalse(main.logged);
		assertEquals(main.getString(R.string.not_signed_in), text(account, R.id.account_status));
	}
}
