/*
 * Collects a first name and, if it is not blank after trimming, sends it with sendSurveyData,
 * stores it as MainActivity's firstname and closes. A blank name only shows a toast and keeps the
 * page open.
 */
package org.bratebex.lovefmguinee2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Asks the listener's first name before speaking to the host.
 */
public class MicNotification extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mic_notification);
	}

	public void send(View view) {
		String name = ((EditText) findViewById(R.id.firstname)).getText().toString().trim();

		// Because of the trim, a name of only spaces counts as empty.
		if (name.isEmpty()) {
			Toast.makeText(this, getResources().getString(R.string.firstname_required), Toast.LENGTH_SHORT).show();
			return;
		}

		MainActivity.main.sendSurveyData(name);
		MainActivity.main.firstname = name;
		finish();
	}

	public void cancel(View view) {
		finish();
	}
}
