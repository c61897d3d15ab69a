/*
 * Lets the user pick one of three options on a settings screen. The chosen row is highlighted, the
 * choice is saved under the "option" preference key, and it is forwarded to MainActivity.main. A
 * toggle button also mirrors and changes the activity's background playback, so MainActivity.main
 * must be non-null while this screen is in use.
 */
package org.bratebex.lovefmguinee2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ToggleButton;

public class PreferenceSettings extends Activity {

	View option1V;
	View option2V;
	View option3V;
	
	View option1Chk;
	View option2Chk;
	View option3Chk;
	
	/**
	 * Restores the saved option on open; a stored 0 (no saved value) or any value outside 1 to 3
	 * selects option 2. Restoring goes through selectOptionN, so each open also rewrites the
	 * preference and notifies MainActivity.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preference_settings);
		
		// Assign View
		option1V = findViewById(R.id.option1);
		option2V = findViewById(R.id.option2);
		option3V = findViewById(R.id.option3);
		
		option1Chk = findViewById(R.id.option1_chk);
		option2Chk = findViewById(R.id.option2_chk);
		option3Chk = findViewById(R.id.option3_chk);
		
		// Get option
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this); 
		int option = prefs.getInt("option", 0); 
		if (option == 1) {
			selectOption1(null);
		} else if (option == 2) {
			selectOption2(null);
		} else if (option == 3) {
			selectOption3(null);
		} else {
			selectOption2(null);
		}
		
		ToggleButton bgPlayPause = (ToggleButton)findViewById(R.id.playbutton);
        bgPlayPause.setChecked(MainActivity.main.playing);
	}

	@Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem settingsItem = menu.findItem(R.id.action_settings);
        if (settingsItem != null) {
            settingsItem.setVisible(false);
        }
        return false;
    }
	
	public void back(View v) {
	    finish();
	}
	
	/**
	 * Resets all three rows before one is marked, so only one row is highlighted at a time.
	 */
	public void clearSelection() {
		option1V.setBackgroundResource(R.color.unselected);
		option2V.setBackgroundResource(R.color.unselected);
		option3V.setBackgroundResource(R.color.unselected);
		
		option1Chk.setVisibility(View.GONE);
		option2Chk.setVisibility(View.GONE);
		option3Chk.setVisibility(View.GONE);
	}
	
	public void selectOption1(View v) {
		clearSelection();
		option1V.setBackgroundResource(R.color.selected);
		option1Chk.setVisibility(View.VISIBLE);
		
		selectOption(1);
	}
	
	public void selectOption2(View v) {
		clearSelection();
		option2V.setBackgroundResource(R.color.selected);
		option2Chk.setVisibility(View.VISIBLE);
		
		selectOption(2);
	}
	
	public void selectOption3(View v) {
		clearSelection();
		option3V.setBackgroundResource(R.color.selected);
		option3Chk.setVisibility(View.VISIBLE);
		
		selectOption(3);
	}
	
	/**
	 * commit writes synchronously before MainActivity applies the option.
	 */
	public void selectOption(int option) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this); 
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("option", option);
		editor.commit(); 
		MainActivity.main.selectOption(option);
	}
	
	/**
	 * The toggle's state after the click is negated before it is passed to makeDataCall;
	 * SettingMain.setting is refreshed afterwards.
	 */
	public void clickPlayPause(View v) {
		ToggleButton bgPlayPause = (ToggleButton)v;
		MainActivity.main.makeDataCall(!bgPlayPause.isChecked());
		SettingMain.setting.updateBGPlay();
    }

    
}
