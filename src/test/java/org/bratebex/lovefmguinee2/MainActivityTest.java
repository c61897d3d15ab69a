package org.bratebex.lovefmguinee2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
		assertEquals(Login.class.getName(), org.robolectric.Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		assertNotNull(PJSUAService.account);
		assertEquals("sip:10000000000@sip.example", PJSUAService.account.getInfo().getId());
		assertNotNull(PJSUAService.currentCall);
		assertTrue(main.sipURL.startsWith("sip:" + main.getString(R.string.did) + "@"));
	}
}
