// The start: runs the app in its host (Robolectric's runner), for the seconds given with
// -Dlaunch.seconds, with the station stand-in, printing the station screen's title and caption when they change.
package org.bratebex.lovefmguinee2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void run() throws Exception {
		long seconds = Long.parseLong(System.getProperty("launch.seconds", "20"));
		station.Station.get();
		MainActivity main = Host.launchMain().get();
		Host.startLogin(main);

		String shown = "";
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			String title = ((TextView) main.findViewById(R.id.stationname_display)).getText().toString();
			String caption = ((TextView) main.findViewById(R.id.caption1)).getText().toString();
			String now = "Station: " + title + " | " + caption;
			if (!now.equals(shown)) {
				System.out.println(now);
				shown = now;
			}
			Thread.sleep(100);
		}
	}
}
