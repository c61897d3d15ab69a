/*
 * Lets the listener sign in with Facebook or skip, and reports the result to the shared
 * MainActivity.main. While the page is open, MainActivity's onLoginPage is true. A Facebook login
 * turns on MainActivity's loading and opens a session, then asks for the user. With a user, the
 * token and id go to MainActivity and the page closes; otherwise loading stops and an error toast
 * shows.
 */
package org.bratebex.lovefmguinee2;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

/**
 * Sign in with Facebook, or skip.
 */
public class Login extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// A skip saved earlier closes the page at once
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("skip", false)) {
			finish();
			return;
		}
		MainActivity.main.onLoginPage = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared on every destroy, even on the saved-skip path, where it was never set.
		MainActivity.main.onLoginPage = false;
	}

	public void loginFacebook(View view) {
		MainActivity.main.runLoading();

		// The callback runs as the session state changes; a state that is neither open nor
		// carrying an exception does nothing, so loading stays on.
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			@Override
			public void call(final Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					Request.newMeRequest(session, new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								MainActivity.main.sendFBAccessToken(session.getAccessToken(), user.getId());
								finish();
							} else {
								loginFailed();
							}
						}
					}).executeAsync();
				} else if (exception != null) {
					loginFailed();
				}
			}
		});
	}

	private void loginFailed() {
		MainActivity.main.stopLoading2();
		Toast.makeText(this, getResources().getString(R.string.fb_error), Toast.LENGTH_LONG).show();
	}

	public void skip(View view) {
		// Saving the skip makes the next onCreate close the page at once.
		MainActivity.main.saveSkip(true);
		finish();
	}
}
