/*
 * Settings screen that shows and edits state held on the shared MainActivity.main instance: the
 * play/pause toggle, the station title and image, the interface language and location detection.
 * onCreate inflates the layout, sets up the buttons and title, applies the current language and
 * loads the stored location flag, and only then publishes itself through the static setting field.
 * Choices are saved in the default SharedPreferences under "language" and "location" and also
 * passed on to MainActivity.main. The click handlers open the language, account and preference
 * screens with a slide animation.
 */
package org.bratebex.lovefmguinee2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Locale;

public class SettingMain extends Activity{
	/**
	 * Assigned as the last step of onCreate, so it stays null until a first onCreate has built all
	 * the views.
	 */
	public static SettingMain setting;

	@Override
	public boolean onPrepareOptionsMenu (Menu menu){
		MenuItem settingsItem=menu.findItem(R.id.action_settings);
		if (settingsItem != null) {
			settingsItem.setVisible(false);
		}
		// Returning false tells the framework not to show the options menu for this activity.
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_main);
		this.initButton();
		// Runs after setContentView and initButton because it relabels views that exist only once
		// the layout is inflated.
		this.updateLanguage(MainActivity.main.lang);
		this.updateSubText(MainActivity.main.lang);
		this.updateLocation();
		setting = this;
		
	}
	
	public void initButton() {
		ToggleButton bgPlayPause = (ToggleButton) findViewById(R.id.playbutton);
		// The toggle mirrors MainActivity.main.playing: checked means playing, so it shows the
		// pause icon.
		bgPlayPause.setChecked(MainActivity.main.playing);

		if (bgPlayPause.isChecked())
			bgPlayPause.setBackgroundResource(R.drawable.barpausebutton1);
		else
			bgPlayPause.setBackgroundResource(R.drawable.barplaybutton1);
		
		View backgroundPlay = findViewById(R.id.background_play);
		
		// The background_play view is hidden when nothing is playing.
		if (!MainActivity.main.playing){
			backgroundPlay.setVisibility(View.GONE);
		}
		
		try{
			TextView stationname=(TextView) findViewById(R.id.login_instruction);
			stationname.setOnTouchListener(new View.OnTouchListener() {
				// Volatile because the scroller thread reads it while the UI thread writes it.
				private volatile boolean pressed;
				private Thread scroller;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					final HorizontalScrollView titleScroll=(HorizontalScrollView) findViewById(R.id.title_scroll);
					boolean returnValue = true;
					// Every touch event clears the flag first; for down and move the posted
					// runnable sets it back to true, while for up it stays false, which ends the
					// scroller loop.
					pressed = false;

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						// keep scrolling the title while the finger is held down
						titleScroll.post(new Runnable() {
							@Override
							public void run() {

								pressed = true;

								// one scrolling thread at a time, which the move events keep going
								if (scroller != null && scroller.isAlive()) {
									return;
								}
								scroller = new Thread(new Runnable() {
									@Override
									public void run() {
										// Every 20 ms it posts a 1-pixel scroll to the UI thread,
										// about 50 pixels per second, until pressed turns false.
										while (pressed) {

											try {
												Thread.sleep(20);
												titleScroll.post(new Runnable() {
													@Override
													public void run() {
														titleScroll.smoothScrollBy(1, 0);
													}
												});
											} catch (InterruptedException e) {
												e.printStackTrace();
											}

										}
									}
								});
								scroller.start();

							}
						});

						break;
					case MotionEvent.ACTION_UP:
						titleScroll.post(new Runnable() {
							@Override
							public void run() {
								try {
									pressed = false;
									// On release the title jumps smoothly back to its start.
									titleScroll.smoothScrollTo(0, 0);
								} catch (Exception e) {
								}
							}
						});
						break;
					default:
						// Other actions return false so the event is not consumed.
						returnValue = false;
						break;
					}
					return returnValue;
				}

			});
			stationname.setText(MainActivity.main.titleStr);
			Button stationBG = (Button) findViewById(R.id.thumbnail);
			Bitmap background=MainActivity.main.getBackground();
			BitmapDrawable bdrawable = new BitmapDrawable(background);
			
			// Falls back to the station_logo drawable when MainActivity.main supplies no bitmap;
			// the drawable built above is used only in the non-null case.
			if(background!=null)
				stationBG.setBackground(bdrawable);
			else
				stationBG.setBackgroundResource(R.drawable.station_logo);
		}
		catch(Exception e){
			// Any exception in the title or image setup is printed, and the remaining steps of
			// that block are skipped.
			e.printStackTrace();
		}
		
		
	}
	
	public void back(View view) {
		finish();
		// Called after finish so that the exit uses these animations.
		overridePendingTransition(R.anim.left_to_right2, R.anim.right_to_left2);
	}
	
	public void updateLocation(){
		SharedPreferences preference=PreferenceManager.getDefaultSharedPreferences(this);
		// Location detection counts as on when nothing has been stored yet.
		boolean location=preference.getBoolean("location", true);
		ToggleButton locationSwitch=(ToggleButton) findViewById(R.id.location_switch);
		locationSwitch.setChecked(location);
		
	}
	
	public void updateSubText(String lang){
		TextView subText=(TextView) findViewById(R.id.language_sub);
		// Null or empty falls back to English; any code other than en, sp or fr leaves the text
		// unchanged.
		if(lang==null||lang.isEmpty()){
			subText.setText("English");
		}
		else if(lang.equals("en")){
			subText.setText("English");
		}else if(lang.equals("sp")){
			subText.setText("Español");
		}else if(lang.equals("fr")){
			subText.setText("Français");
		}
	}
	
	public void clickLanguage(View view){
		Intent i = new Intent(SettingMain.this,
				LanguageSettings.class);
		startActivity(i);
		overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
	}
	public void clickAccount(View view){
		Intent i = new Intent(SettingMain.this,
				AccountSetting.class);
		startActivity(i);
		overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
	}

	public void clickPreference(View view){
		Intent i = new Intent(SettingMain.this,
				PreferenceSettings.class);
		startActivity(i);
		overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
	}
	
	public void updateLanguage(String lang) {
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
        // Both the JVM default locale and the resources of MainActivity's base context are
        // switched to the new locale before this screen's labels are reloaded.
        MainActivity.main.getBaseContext().getResources().updateConfiguration(config, MainActivity.main.getBaseContext().getResources().getDisplayMetrics());
        SharedPreferences preference=PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor=preference.edit();
        editor.putString("language",lang);
        // commit writes synchronously, so the language is stored before the labels below are
        // reset.
        editor.commit();
        
        //change the language of the setting activity
    	TextView settingTitle=(TextView) findViewById(R.id.setting_title);
    	settingTitle.setText(getResources().getString(R.string.action_settings));
    	TextView location=(TextView) findViewById(R.id.location_str);
    	location.setText(getResources().getString(R.string.location));
    	TextView language=(TextView) findViewById(R.id.language_str);
    	language.setText(getResources().getString(R.string.language));
    	updateSubText(lang);

	}
	
	
	public void switchLocation(View view){
		SharedPreferences preference=PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor=preference.edit();
		boolean switchAction=((ToggleButton) view).isChecked();
		editor.putBoolean("location", switchAction);
		editor.commit();
		// The preference is saved first, then MainActivity.main is told the new on/off state.
		MainActivity.main.selectLocation(switchAction);
		
		String status;
		if(switchAction){
			status=getResources().getString(R.string.enabled);
		}
		else{
			status=getResources().getString(R.string.disabled);
		}
		
		Toast.makeText(this,getResources().getString(R.string.location_detect)+" "+status, Toast.LENGTH_SHORT).show();
		
		
	}
	
	public void clickPlayPause(View view) {
		ToggleButton bgPlayPause = (ToggleButton) view;

		if (bgPlayPause.isChecked())
			bgPlayPause.setBackgroundResource(R.drawable.barpausebutton1);
		else
			bgPlayPause
					.setBackgroundResource(R.drawable.barplaybutton1);
		// The argument is the inverse of the new checked state: tapping while playing unchecks the
		// toggle, so makeDataCall receives true.
		MainActivity.main.makeDataCall(!bgPlayPause.isChecked());
	}	
	
	/**
	 * Resyncs the toggle icon with MainActivity.main.playing; unlike initButton it leaves
	 * background_play's visibility alone.
	 */
	public void updateBGPlay(){
		ToggleButton bgPlayPause = (ToggleButton) findViewById(R.id.playbutton);
		bgPlayPause.setChecked(MainActivity.main.playing);
		if (bgPlayPause.isChecked())
			bgPlayPause.setBackgroundResource(R.drawable.barpausebutton1);
		else
			bgPlayPause.setBackgroundResource(R.drawable.barplaybutton1);
	}
}
