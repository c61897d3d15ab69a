/*
 * Lets the user pick how to listen and returns the choice to the activity that started this one as
 * a boolean "result" extra: true for voice, false for data.
 */
package org.bratebex.lovefmguinee2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class ListeningMethod extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listening_method);
	}

	public void listenViaVoice(View view){
		Intent returnIntent = new Intent();
    	returnIntent.putExtra("result",true);
    	// The result must be set before finish() so the caller receives it.
    	setResult(RESULT_OK,returnIntent);     
    	finish();
	}
	
	public void switchToData(View view){
		Intent returnIntent = new Intent();
    	returnIntent.putExtra("result",false);
    	setResult(RESULT_OK,returnIntent);     
    	finish();
	}
	
	
}
