/*
 * Tests the Speak to host path against Station, an in-process station whose received requests,
 * listeners, sessions and SIP calls (with their headers and events) the tests read back.
 * onAirAndPlaying brings MainActivity to the state Speak to host needs: RTAPI's update shows the
 * station on air, the stream plays, and a listener session exists. speakToHost submits a first
 * name on MicNotification, and queued waits until the call is confirmed, placed and shown in the
 * queue panel. The tests then act as the station (on air, off air, ending or refusing the call) or
 * as the caller (hold, DTMF, volume) and check that PJSUAService, MainActivity and the station's
 * records agree.
 */
package org.bratebex.lovefmguinee2;

import static org.bratebex.lovefmguinee2.Jobs.click;
import static org.bratebex.lovefmguinee2.Jobs.field;
import static org.bratebex.lovefmguinee2.Jobs.play;
import static org.bratebex.lovefmguinee2.Jobs.toasted;
import static org.bratebex.lovefmguinee2.Jobs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.util.rtapi.RTAPI;

import station.Station;
import station.StationSip;

@RunWith(RobolectricTestRunner.class)
public class SipJobsTest {

	/**
	 * Runs after each test, including a failing one, so an active call or an open listener socket
	 * does not reach the next test.
	 */
	@After
	public void endSessions() throws Exception {
		Jobs.endSessions();
	}

	private static boolean visible(MainActivity main, int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	// The station on air (RTAPI's update, as its timer runs it) and the stream playing
	private static MainActivity onAirAndPlaying() throws Exception {
		final MainActivity main = Host.launchMain().get();
		// Consumes the Login intent that the launch starts, so later checks of started activities
		// see only what the tests trigger.
		shadowOf(main).getNextStartedActivity();
		RTAPI rtapi = field(main, "rtapi");
		// Called directly, so the test does not wait for the timer's period.
		rtapi.createWebsocketForUpdate();
		waitFor("the station on air", () -> main.speakToHostFlag);
		play(main);
		// sessionID2 is private and read by reflection; the steps that follow go on only once it
		// is set.
		waitFor("the listener session", () -> field(rtapi, "sessionID2") != null);
		return main;
	}

	// Speak to host, not signed in: the first name asked on MicNotification
	private static MicNotification speakToHost(MainActivity main, String name) {
		// Not signed in, the click starts MicNotification, which is then built from that intent.
		main.findViewById(R.id.speaktohost).performClick();
		MicNotification mic = Robolectric.buildActivity(MicNotification.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) mic.findViewById(R.id.firstname)).setText(name);
		// With an empty name, OK keeps the screen open and shows a toast, as the first test
		// checks.
		click(mic, "OK");
		return mic;
	}

	private static StationSip.SipCall queued(final Station station, final MainActivity main, int calls) throws Exception {
		// confirmed: the queue panel follows 3 seconds later, the main thread going on meanwhile
		assertTrue(waitFor("the call confirmed", () -> !main.loadToQueue) < 3000);
		// calls is the count from before the request, so the new call is the last one in the list,
		// which is the one returned.
		waitFor("the call", () -> station.sip.calls.size() > calls && PJSUAService.currentCall.isActive());
		waitFor("the queue panel", () -> visible(main, R.id.queue_panel));
		return station.sip.calls.get(station.sip.calls.size() - 1);
	}

	@Test
	public void speakToHostCallsTheStationWithTheListenersSession() throws Exception {
		final Station station = Station.get();
		MainActivity main = onAirAndPlaying();
		// Both counts are taken before the request, so only the records this test adds are
		// examined.
		int calls = station.sip.calls.size();
		int requests = station.received.size();

		// An empty first name is refused with a toast and keeps MicNotification open.
		MicNotification mic = speakToHost(main, "");
		assertTrue(toasted(mic.getString(R.string.firstname_required)));
		assertFalse(mic.isFinishing());
		((EditText) mic.findViewById(R.id.firstname)).setText("Mariama");
		click(mic, "OK");
		assertTrue(mic.isFinishing());
		assertTrue(main.isUserDataLogged());

		StationSip.SipCall call = queued(station, main, calls);
		// RTAPI's chain, in order (the listener socket's own requests come in between)
		String[] chain = { "Listener create", "Login create", "ListenerSession create", "ListenerSession update", "EventSubscription create" };
		// Walks the new requests once and advances step only on the next expected command and
		// method, skipping any others, so the order is checked but gaps are allowed. Example:
		// Listener, a socket request, Login, ListenerSession create, ListenerSession update,
		// EventSubscription gives step 5.
		int step = 0;
		for (int i = requests; i < station.received.size() && step < chain.length; i++) {
			if (chain[step].equals(station.received.get(i).optString("command") + " " + station.received.get(i).optString("method"))) {
				step++;
			}
		}
		assertEquals(chain.length, step);
		// The call's X-ZR headers tie it to RTAPI's records: the token names the listener and msid
		// names the session, whose state must be hand.
		assertEquals(main.getListenerToken(), call.headers.get("X-ZR-token"));
		assertEquals("Mariama", station.listeners.get(main.getListenerToken()).firstName);
		assertEquals(main.getSessionID(), call.headers.get("X-ZR-msid"));
		assertEquals("hand", station.sessions.get(main.getSessionID()).state);
		assertEquals("ANDROID", call.headers.get("X-ZR-call_type"));
		assertEquals("0", call.headers.get("X-ZR-microphone"));
		assertEquals("1", call.headers.get("X-ZR-auto_extension"));
		// During the call the stream is stopped and the stopwatch started, its private mStarted
		// read by reflection.
		assertFalse(((RadioJarPlayer) field(main, "rjPlayer")).isPlaying());
		assertTrue((Boolean) field(main.stopwatch, "mStarted"));

		// signed in already: straight to RTAPI, after the queue is cancelled
		click(main, "Cancel");
		// Cancelling hangs up: the station marks the call ended, the app's call becomes inactive,
		// and the stream then plays again.
		waitFor("the call hung up at the station", () -> call.ended && !PJSUAService.currentCall.isActive());
		final RadioJarPlayer player = field(main, "rjPlayer");
		waitFor("the stream again", () -> player.isPlaying());
		// The first request's socket is kept so that its closing can be checked once the second
		// request replaces it.
		final org.java_websocket.client.WebSocketClient first = field(RTAPI.class, "mWebSocketClient");
		main.findViewById(R.id.speaktohost).performClick();
		// With the name already stored, no screen is started.
		assertNull(shadowOf(main).getNextStartedActivity());
		// calls + 1, because the cancelled call is already in the station's list.
		queued(station, main, calls + 1);
		// the first request's socket, replaced, is closed
		waitFor("the first socket closed", () -> first.getConnection().isClosed());
	}

	@Test
	public void speakToHostNeedsTheStationOnAirAndTheStream() throws Exception {
		Station station = Station.get();
		MainActivity main = Host.launchMain().get();
		shadowOf(main).getNextStartedActivity();
		int requests = station.received.size();
		// The on-air flag is forced true but the stream is not playing, so the press must start no
		// screen and send no request.
		main.speakToHostFlag = true;
		main.findViewById(R.id.speaktohost).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(requests, station.received.size());
	}

	@Test
	public void theHostPutsTheCallerOnAirAndOffAir() throws Exception {
		final Station station = Station.get();
		final MainActivity main = onAirAndPlaying();
		speakToHost(main, "Mariama");
		final StationSip.SipCall call = queued(station, main, station.sip.calls.size());

		// The station puts the call on air; the app must toast and replace the queue panel with
		// the on-air grid.
		station.sip.onAir(call);
		waitFor("on air", () -> toasted("You're On Air with the host."));
		assertTrue(visible(main, R.id.onairgrid_panel));
		assertFalse(visible(main, R.id.queue_panel));

		// Taking the call off air makes the station send bye, after which the stream plays again.
		station.sip.offAir(call);
		waitFor("off air", () -> toasted("You are no longer on air"));
		waitFor("the call hung up at the station", () -> call.events.contains("bye"));
		final RadioJarPlayer player = field(main, "rjPlayer");
		waitFor("the stream again", () -> player.isPlaying());

		// Ending on air from the app first asks in a dialog.
		main.endOnAir(null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theStationEndingOrRefusingTheCallEndsItInTheApp() throws Exception {
		final Station station = Station.get();
		final MainActivity main = onAirAndPlaying();
		speakToHost(main, "Mariama");
		StationSip.SipCall call = queued(station, main, station.sip.calls.size());
		// The session id is kept so that its deletion at the station can be checked.
		final String session = main.getSessionID();

		// The station ending the call must also delete the listener session and hide both the
		// queue panel and the loading view.
		station.sip.endCall(call);
		waitFor("the call ended", () -> !PJSUAService.currentCall.isActive());
		waitFor("the listener session deleted", () -> !station.sessions.containsKey(session));
		assertFalse(visible(main, R.id.queue_panel));
		assertEquals(View.GONE, main.findViewById(R.id.station_loading).getVisibility());

		// a number the station does not have: 404
		int calls = station.sip.calls.size();
		// A service is bound directly, as Host does, to place a call outside the Speak to host
		// path.
		PJSUAService service = Host.bindService();
		service.play("sip:999@sip.stream.example");
		// The call is active at once, before the refusal arrives.
		assertTrue(PJSUAService.currentCall.isActive());
		waitFor("the call refused", () -> !PJSUAService.currentCall.isActive());
		// A refused call is not added to the station's list, and processing is left false.
		assertEquals(calls, station.sip.calls.size());
		assertFalse(main.processing);

		// the service left running without the station screen: a call that cannot be placed fails quietly
		MainActivity.main = null;
		// Without the station screen, play returns 0 for an address it cannot call instead of
		// throwing.
		assertEquals(0, service.play("not a SIP address"));
	}

	@Test
	public void callerOperationsAndVolumeReachTheCall() throws Exception {
		final Station station = Station.get();
		MainActivity main = Host.launchMain().get();
		PJSUAService service = Host.bindService();
		int calls = station.sip.calls.size();
		// Calls main.sipURL through the service, with no RTAPI session behind it.
		service.play(main.sipURL);
		// MyCall.am must be set before the transmit level is read from it further down.
		waitFor("the call", () -> station.sip.calls.size() > calls && MyCall.am != null && service.isCallActive());
		final StationSip.SipCall call = station.sip.calls.get(calls);
		// Waiting for the ACK lets the call's setup finish before the first re-INVITE is sent.
		waitFor("the ACK", () -> call.events.contains("ack"));

		// one re-INVITE at a time, as PJSIP allows
		service.onhold();
		// Each wait lets the previous re-INVITE complete before the next one starts.
		waitFor("the hold", () -> call.events.contains("hold"));
		service.unhold();
		waitFor("the unhold", () -> call.events.contains("unhold"));
		service.dtmfCall("5");
		waitFor("the DTMF", () -> call.events.contains("dtmf 5"));

		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		// Stream 0 is the voice call stream. The expected transmit level is volume / (max - 1):
		// with a maximum of 7, volume 3 gives 0.5, compared within 0.001.
		int max = audio.getStreamMaxVolume(0);
		audio.setStreamVolume(0, 3, 0);
		// The change is announced on Settings.System's URI, where MainActivity's volume observer
		// is registered.
		main.getApplicationContext().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
		waitFor("the transmit level", () -> Math.abs(MyCall.am.getTxLevel() - 3f / (max - 1)) < 0.001);
		audio.setStreamVolume(0, 0, 0);
		main.getApplicationContext().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
		// Volume 0 must give a transmit level of exactly 0.
		waitFor("no transmit level", () -> MyCall.am.getTxLevel() == 0);

		// stop ends the call; the station must mark it ended and the service must report no active
		// call.
		service.stop();
		waitFor("the BYE", () -> call.ended && !service.isCallActive());
	}
}
