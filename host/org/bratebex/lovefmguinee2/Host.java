// The host's part of Android, done under Robolectric (which stands in for the device): what Android
// does before and around MainActivity's launch, used by the Launcher and the tests.
package org.bratebex.lovefmguinee2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class Host {
	/** The MainActivity screens launched so far. */
	public static final java.util.List<ActivityController<MainActivity>> launched = new java.util.ArrayList<ActivityController<MainActivity>>();

	// The radio stream and the notification sound, known to Robolectric's MediaPlayer as playable.
	// setDataSource in a wrong state throws, as on a device, instead of resetting the player (but
	// MediaPlayer.create, which Robolectric emulates by calling it in a wrong state, is left as it is).
	public static void registerMedia(String radiojarMount) {
		Application app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
				for (StackTraceElement caller : new Throwable().getStackTrace()) {
					if (caller.getClassName().equals(ShadowMediaPlayer.class.getName()) && caller.getMethodName().equals("create")) {
						return;
					}
				}
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			}
		});
		// a live stream: it does not end (a day long)
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("http://stream.radiojar.com/" + radiojarMount)),
				new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.notif_audio),
				new ShadowMediaPlayer.MediaInfo());
	}

	// Creates PJSUAService and hands its binder to bindService, as Android does
	public static PJSUAService bindService() {
		Application app = RuntimeEnvironment.getApplication();
		PJSUAService service = Robolectric.buildService(PJSUAService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PJSUAService.class),
				service.onBind(new Intent(app, PJSUAService.class)));
		return service;
	}

	// Launches MainActivity as the launcher does
	public static ActivityController<MainActivity> launchMain() {
		Application app = RuntimeEnvironment.getApplication();
		registerMedia(app.getString(R.string.radiojar_mount));
		bindService();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, MainActivity.class);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
		launched.add(main);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return main;
	}

	// Starts the Login page that MainActivity asked for
	public static ActivityController<Login> startLogin(MainActivity main) {
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(Login.class, next).setup();
	}
}
