/*
 * Shows the off-air notice: cancel just closes it, while queue first has the main screen show its
 * queue panel.
 */
package org.bratebex.lovefmguinee2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class OffAirNotification extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pause_gooffair);
	}

	public void cancel(View v){
		finish();
	}
	

	
	public void queue(View v){
		// Reached through the static field main on MainActivity.
		MainActivity.main
		.displayQueuePanel();
		
		finish();
	}
}
