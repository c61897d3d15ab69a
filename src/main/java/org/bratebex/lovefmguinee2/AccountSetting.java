/*
 * Shows the listener's sign-in state from the fields of the shared MainActivity.main and signs out
 * through MainActivity. signOut checks the same branches in the same order as updateAccount, then
 * redraws the label.
 */
package org.bratebex.lovefmguinee2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows how the listener is signed in, and signs out.
 */
public class AccountSetting extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_setting);
		updateAccount();
	}

	public void updateAccount() {
		MainActivity main = MainActivity.main;
		TextView account = (TextView) findViewById(R.id.account_status);

		// Facebook is checked first, so a Facebook login is shown even when user data is also
		// logged.
		if (main.logged && main.isFB) {
			account.setText(getResources().getString(R.string.signed_in_fb));
		} else if (main.isUserDataLogged()) {
			account.setText(getResources().getString(R.string.signed_in_as) + " " + main.firstname);
		} else {
			account.setText(getResources().getString(R.string.not_signed_in));
		}
	}

	public void signOut(View view) {
		MainActivity main = MainActivity.main;

		if (main.logged && main.isFB) {
			main.setFBLogout();
		} else if (main.isUserDataLogged()) {
			main.logoutUserData();
		}
		// Redrawn at once, so the label shows whatever MainActivity's fields hold after the logout
		// call.
		updateAccount();
	}

	public void back(View view) {
		finish();
		// Called right after finish, so the slide animations replace the default exit animation.
		overridePendingTransition(R.anim.left_to_right2, R.anim.right_to_left2);
	}
}
