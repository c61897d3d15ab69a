/*
 * Launches MainActivity through Host and checks what it shows, that it asks for Login, and that
 * the SIP account and call are ready on the bound PJSUAService. It then checks that destroying the
 * screen unregisters its volume observer and unbinds the service.
 */
package org.bratebex.lovefmguinee2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void launchShowsTheStationAndBindsTheService() throws Exception {
		MainActivity main = Host.launchMain().get();

		assertEquals("Love FM Guinée", text(main, R.id.stationname_display));
		assertEquals(main.getString(R.string.caption1), text(main, R.id.caption1));
		assertEquals(main.getString(R.string.notspeaktohost), text(main, R.id.speaktohost_label));
		// getNextStartedActivity removes the intent it returns, so a later call in this test would
		// no longer see this Login request.
		assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		assertNotNull(PJSUAService.account);
		assertEquals("sip:10000000000@sip.example", PJSUAService.account.getInfo().getId());
		assertNotNull(PJSUAService.currentCall);
		assertTrue(main.sipURL.startsWith("sip:" + main.getString(R.string.did) + "@"));

		// destroyed (turned, or ended by the system): the volume observer and the service are let go
		Host.launched.remove(0).pause().stop().destroy();
		// The observer is looked up on the shadow content resolver under Settings.System's URI,
		// where the screen registered it.
		assertFalse(shadowOf(main.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).contains(main.mSettingsContentObserver));
		// mConnection is private, so Jobs.field reads it by reflection to compare it with the
		// unbound connections.
		assertTrue(shadowOf(main.getApplication()).getUnboundServiceConnections().contains(Jobs.field(main, "mConnection")));
	}
}
