/*
 * Drives the station's main screen. The play button toggles either a stream player or a SIP call
 * placed through a bound PJSUAService, and the loading overlay and the speak-to-host, queue and
 * on-air panels follow the shared playing, calling, loading and processing flags. onCreate must
 * run first: it creates the preference editor, the RTAPI object, the stream player and the service
 * binding, and most other methods use these without null checks. Listener login is sent through
 * RTAPI as a Facebook or survey payload. Per-user listener tokens are cached in a private file or
 * in preferences. The static main field lets other classes call back into the running instance.
 */
package org.bratebex.lovefmguinee2;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.util.hardware.HeadsetPlugReceiver;
import org.util.network.NetworkUtility;
import org.util.others.ImageLoadTask;
import org.util.rtapi.RTAPI;

public class MainActivity extends Activity {
	/**
	 * Set to this in onCreate. updateLanguage, stopLoading, stopPlayButton and sendSurveyData
	 * reach the context, views or UI thread through it, so it must point at the live instance.
	 */
	public static MainActivity main;
	private boolean networkCheckFlag;
	private AudioManager audioManager = null;
	public boolean speakToHostFlag;
	
	//Variables for detecting touch action on info panel
	private float y1 = 0, y2 = 0;
	/**
	 * Measured in raw touch y units, so the same value covers less physical distance on denser
	 * screens.
	 */
	static final int MIN_DISTANCE = 50; //Minimum swipe distance to close the info panel
	
	//initial states for the received data
	private TextView title;
	private TextView caption, caption1;
	private TextView infoPanel;
	
	//these animations holders are for load animation
	public ImageView iv; 
	private RotateAnimation anim;
	public static int REQUEST_CODE = 11;
	public static boolean notifAllowed = true;
	
	//to access the preference file
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	
	//Variables for peforming call
	private PJSUAService pjsuaService;
	private Intent serviceIntent;
	private String serverAdd, didNo;
	public TransparentProgressDialog loadDialog = null;
	private String directNo;

	//For receiving headset unplug state
	private HeadsetPlugReceiver headsetPlugReceiver;
	private Timer timer, networkCheck;
	private Bitmap background;
	private ImageView stationBG;
	/**
	 * runLoading(String, short) writes this field, and both stopLoading(short) and stopLoading3
	 * reset it to NONE. runLoading(String) leaves it unchanged.
	 */
	public static short curState; //state for checking whether an audio is currently loading or playing
	public static final short DISCON = 0; //Disconnected State 
	public static final short LOADING = 1; //Loading State 
	public static final short NONE = 2; //Normal State 
	
	//Variables for storing tokens and cookies
	private HashMap <String,String> fbTokens = new HashMap<String, String>(); //To store FB Tokens
	private HashMap <String,String> surveyTokens = new HashMap<String, String>(); //To store Survey
	public String tokenWhole,cookie;
	String publicIP;
	public String listenerID;
	protected boolean isFB;
	public String firstname; //store firstname
	protected JSONObject rtapi_data; //store the data to be sent to send to rtapi
	public boolean restarting;
	
	//For checking logging state and playing state
	public boolean processing = false, logged = false, checkPause = false;
	public boolean playing = false;
	public boolean like = false;
	public boolean loading = false;
	/**
	 * While this is true and option is not 3, makeVoiceCall opens ListeningMethod instead of
	 * dialling. onActivityResult clears it for any returned result, so the chooser is offered at
	 * most once per activity instance.
	 */
	public boolean flag = true;
	
	public boolean calling = false;
	
	
	private Dialog dialog, onairDialog;

	/**
	 * Read from preferences at startup with a default of 1, and saved by selectOption. With value
	 * 3, makeVoiceCall dials straight away and onActivityResult ignores the chooser's answer.
	 */
	public int option = -1;
	
	protected String radiojarMount;
	protected String token;
	private RadioJarPlayer rjPlayer;
	
	//Panels for speak to host, queue and on air
	private View speakToHost, queuePanel, onairPanel, onairgridPanel, volumeControl;
	private TextView speaktohostLabel;
	private TextView animLabel; //Label when loading
	public Chronometer stopwatch;
	public String lang;
	private Handler ui;
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Opens a Flurry session only when nothing is playing. onStop uses the same test, so a
		// session that stays open during background playback is not opened a second time on
		// return.
		if(!playing){
			// start Flurry Agent 
	        String flurryID = getResources().getString(R.string.flurry_id);
	        FlurryAgent.onStartSession( this, flurryID); 
		}
	}
	
	@Override
	protected void onResume() {
		try {
			super.onResume();
			
			if(checkPause){
				checkPause = false;
			}			
		} catch (Exception e) {
			
		}
	}

	@Override
	public void onPause() {
		try {
			super.onPause();
						
			// Saves the elapsed seconds of the stopwatch. For example, base 100000 ms and
			// elapsedRealtime 160500 ms give (100000 - 160500) / 1000 = -60 after integer
			// division, and abs yields 60. Every hang-up path below repeats this expression.
			this.editor.putLong("elapsedTime", Math.abs((stopwatch.getBase() - SystemClock.elapsedRealtime()) / 1000));
			this.editor.commit();
			
			if(playing || curState == DISCON){
				checkPause = true;
			}		
		} catch (Exception e) {

		}
	}
	
	@Override
	protected void onStop() {
		try {
			super.onStop();			
			// The timer is torn down only when playback is not running, matching the Flurry check
			// above, so a stream left playing in the background keeps its timer.
			if(!playing){
				// end Flurry Session 
				FlurryAgent.onEndSession( this ); 


				// purge drops the cancelled tasks from the timer's queue after cancel.
				if(timer != null){
					timer.cancel();
					timer.purge();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
						
			// The receiver unregistration and the RTAPI shutdown share one try block, so an
			// exception in the first step skips the refresh, update and listener stops.
			if(headsetPlugReceiver != null){
				unregisterReceiver(headsetPlugReceiver);
				headsetPlugReceiver = null;
			}
			if(rtapi!=null){
				rtapi.deactivateRefresh();
				rtapi.deactivateUpdate();
				rtapi.stopListener2();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The observer was registered on the application context's resolver in onCreate, so it has
		// to be removed from that same resolver.
		getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
		try {
			unbindService(mConnection);
		} catch (IllegalArgumentException e) {
			// unbound already, on the back key
		}
	}
	
	/**
	 * Back while playing and not processing sends the task to the background, so audio keeps
	 * running. Any other back press tears down the timers, stopwatch, headset receiver and call
	 * service, then finishes the activity. Home only saves the elapsed seconds, as onPause does.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if(keyCode == KeyEvent.KEYCODE_BACK){
												System.out.println("KEY BACK");	
										
											if(playing && !processing){								
												checkPause = false;
												// moveTaskToBack(true) keeps the activity alive
												// behind other apps. Returning true consumes the
												// key, so the default back handling does not finish
												// the activity.
												moveTaskToBack(true);
							
												return true;
											}else{
												if(timer != null){
													timer.cancel();
													timer.purge();
													timer = null;
												}
												
												if(networkCheck != null){
													networkCheck.cancel();
													networkCheck.purge();
												}
												
												if(stopwatch != null){
													stopwatch.stop();
												}
												
												if(headsetPlugReceiver != null){
													unregisterReceiver(headsetPlugReceiver);
													headsetPlugReceiver = null;
												}
												
												if(networkCheck != null){
													networkCheck.cancel();
													networkCheck.purge();
												}
												// The service is both started and bound, so it needs
												// both stopService and unbindService before it can
												// be destroyed.
												stopService(serviceIntent);
												unbindService(mConnection);
												
												finish();
											}
							}else if(keyCode == KeyEvent.KEYCODE_HOME){
								this.editor.putLong("elapsedTime", Math.abs((stopwatch.getBase() - SystemClock.elapsedRealtime()) / 1000));
								this.editor.commit();
							}
		} catch (Exception e) {

		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Blocking HTTP GET with TIME_OUT (30 s) for both the connect and the read timeout. It returns
	 * the UTF-8 body with a newline appended after every line. It returns null when the entity has
	 * no stream, or when reading fails; in that case it also posts an error toast to the UI
	 * thread. Exceptions thrown by execute itself reach the caller.
	 */
	public String GET(String stringURL) throws Exception{
        String result = null;
 
        HttpGet get = new HttpGet(stringURL);
        HttpParams myParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(myParams, TIME_OUT);
		HttpConnectionParams.setSoTimeout(myParams, TIME_OUT);
		
		// 1. create HttpClient
		HttpClient httpclient = new DefaultHttpClient(myParams);	
 
        // 2. make GET request to the given URL
    	HttpResponse httpResponse = httpclient.execute(get);

        // 3. receive response as inputStream
    	InputStream inputStream = httpResponse.getEntity().getContent(); 
         
        try {
            // 4. convert inputstream to string
            if(inputStream != null){
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream, "utf-8"), 8);

                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                inputStream.close();

                result = sb.toString();
            }
        } 
        
        catch (Exception ex) {
           runOnUiThread(new Runnable() {	
		   	    public void run() {
		   	    	Toast.makeText(MainActivity.this, "Error retrieving data from API", Toast.LENGTH_LONG).show();
				  }
			});
        }
 
        // 5. return result
        return result;
	}
	
	//Update the system language
	public void updateLanguage(String lang){
		//Tracking language update
		FlurryAgent.logEvent( "UPDATE LANGUAGE"); 
		
		// Replaces the process default locale and the base resources configuration with the given
		// code. onCreate passes "default choice" when nothing is saved, and that text goes into
		// the Locale unchanged.
		Locale locale = new Locale(lang); 
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		main.getBaseContext().getResources().updateConfiguration(config, main.getBaseContext().getResources().getDisplayMetrics());
		
		this.editor.putString("language", lang);
		this.editor.commit();
		
		//Update language in the main page		
				title = (TextView) findViewById(R.id.stationname_display);
		        caption1 = (TextView) findViewById(R.id.caption1);
		        // Only the caption and info texts are re-read from resources here. Other views
		        // keep their old language until something sets their text again.
		        caption1.setText(getResources().getString(R.string.caption1));
		        infoPanel = (TextView) findViewById(R.id.infopanel_str);
		        infoPanel.setText(getResources().getString(R.string.info_str));		
	}
	
	//Function for making a call (Choosing call via phone call)
	public void makeVoiceCall(View view){
		try {
			if(pjsuaService.isProcessing()){
				Toast.makeText(MainActivity.this, getResources().getString(R.string.processing_message), Toast.LENGTH_SHORT).show();
			}else{
				FlurryAgent.logEvent( "CLICKED VOICE CALL OPTION"); 
				
				Button playButton = (Button)findViewById(R.id.playbutton);
				
				try {
					if(calling && playing){
						pjsuaService.stop();

						displayVolumeControl();				
						playing = false;
						
						// The stopwatch base goes to the service and the elapsed seconds are
						// persisted before the stopwatch stops. The same three steps appear in
						// every hang-up path.
						pjsuaService.setTimerValue(stopwatch.getBase());
						this.editor.putLong("elapsedTime", Math.abs((stopwatch.getBase() - SystemClock.elapsedRealtime()) / 1000));
						this.editor.commit();

						stopwatch.stop();
					} else if (loading){//if currently loading
						stopLoading(LOADING);
					}
				} catch (Exception e) {					
					Toast.makeText(MainActivity.this, "Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
				}
				
				
				playing = false;
				//Update to default state			
				playButton.setBackgroundResource(R.drawable.playbutton1);
				
				displayVolumeControl();				
				
				//if User still prefers to be ask about the available call options 					
				if(flag && option != 3){
					FlurryAgent.logEvent( "POPUP DATA OPTION"); 
					
					Intent i = new Intent(MainActivity.this,ListeningMethod.class);	
					startActivityForResult(i, REQUEST_CODE);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					
				}else{//if does not prefer to be asked
					FlurryAgent.logEvent( "VOICE CALL"); 
					
					Intent intent = new Intent(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:"+directNo));
					startActivity(intent);
				}
			}
		} catch (Exception e) {	
			Toast.makeText(MainActivity.this, "Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	//Function for making a call (choosing call via data call)
	public void makeDataCall(View view){		
		FlurryAgent.logEvent( "CLICKED DATA CALL OPTION"); 
		
		// The same view id is cast to Button elsewhere. Both casts work because ToggleButton
		// extends Button. This method only unchecks the toggle and clears playing; no stream or
		// call is touched.
		ToggleButton playButton = (ToggleButton)findViewById(R.id.playbutton);				
		playButton.setChecked(false);
		playing = false;
	}
	
	//Function for the user to share the app to others
	public void showPopup(View v) {    
		// Opens the system share chooser with fixed link text as the body and the station name
		// string as the subject.
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		String stationname = getResources().getString(R.string.stationname);		
		share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=org.bratebex.lovefmguinee2");
		share.putExtra(Intent.EXTRA_SUBJECT, stationname);
	
		startActivity(Intent.createChooser(share, "Share with"));
    }
	
	//Function to open the settings page
	public void  showSettings(View view){
		FlurryAgent.logEvent( "CLICKED SETTING BUTTON"); 
		
		Intent i = new Intent(MainActivity.this,SettingMain.class);
		startActivity(i);
		overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
	}
	
	//When call option if via data call
	public void makeDataCall(boolean isChecked){
		Button playbutton = (Button)this.findViewById(R.id.playbutton);
		
		playing = isChecked;		
		makeCall(playbutton);
	}
	
	//Pause the stream player
	public void pausePlayer(){
		FlurryAgent.logEvent( "DATA CALL PAUSED"); 
		
		playing = false;
		Button b = (Button)findViewById(R.id.playbutton);
		b.setBackgroundResource(R.drawable.playbutton1);		
		
		rjPlayer.pause();
		playing = false;		
		calling = false;	
		displayVolumeControl();	
		
		pjsuaService.setTimerValue(stopwatch.getBase());
		
		this.editor.putLong("elapsedTime", Math.abs((stopwatch.getBase() - SystemClock.elapsedRealtime()) / 1000));
		this.editor.commit();

		stopwatch.stop();
	}
	
	public void pausePlayer2(){
		FlurryAgent.logEvent( "DATA CALL PAUSED"); 
		
		playing = false;
		Button b = (Button)findViewById(R.id.playbutton);
		b.setBackgroundResource(R.drawable.playbutton1);		
		
		rjPlayer.pause();
		playing = false;		
		calling = false;	
		
		pjsuaService.setTimerValue(stopwatch.getBase());
		
		this.editor.putLong("elapsedTime", Math.abs((stopwatch.getBase() - SystemClock.elapsedRealtime()) / 1000));
		this.editor.commit();

		stopwatch.stop();
	}
	
	
	/**
	 * Routes audio to the speaker unless a wired headset is plugged in, then starts the stream.
	 * Setting calling and playing before initialSpeakToHost lets that call show the speak-to-host
	 * button as active.
	 */
	public void playPlayer(){
		if(!audioManager.isWiredHeadsetOn())
			audioManager.setSpeakerphoneOn(true);
		
		headsetPlugReceiver.setAudioManager(audioManager);
		rjPlayer.play();
		calling = true;	
		playing = true;
		processing = false;
		
		initialSpeakToHost();
				
		FlurryAgent.logEvent( "MAKE DATA CALL"); 
	}
	
	//Call
	@SuppressWarnings("deprecation")
	public void makeCall(View view){
		Button play = (Button)view;
		
		//Check first for network connection
		if(!NetworkUtility.isNetworkAvailable(this)){ //No network
			try {
				if(!loading && !playing){
					
					Toast.makeText(MainActivity.this, getResources().getString(R.string.network_con), Toast.LENGTH_SHORT).show();
				}else{
					loading = false;
					playing = false;
					calling = false;
					stopwatch.stop();
										
					stopListener();
					stopLoading(LOADING);	
				}
				
				play.setBackgroundResource(R.drawable.playbutton1);
				displayVolumeControl();	
			} catch (Exception e) {
				Toast.makeText(MainActivity.this, "ERROR CHECKING NETWORK: "+e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}else{ //a network is available
			
	if(!rjPlayer.isPlaying()){
				if(playing){				
					makePJSUACall();
				}else{
					runLoading(getResources().getString(R.string.loading), LOADING);
					play.setBackgroundResource(R.drawable.pausebutton1);
					
					playPlayer();
				}
			}else{				
				pausePlayer();
				stopListener();
			}	
		}
	}
	
	// Function to select the preferred listening option
	public void selectOption(int index) {
		FlurryAgent.logEvent( "UPDATE PREFERENCE");
		// Persisted under "option" and read back by updatePreference at the next startup.
		this.option = index;

		this.editor.putInt("option", option);
		this.editor.commit();
	}

	// Function to select location
	public void selectLocation(boolean value){
		FlurryAgent.logEvent( "UPDATE LOCATION");
		// Only persists the flag under the "location" key.
		this.editor.putBoolean("location", value);
		this.editor.commit();
	}

	/**
	 * Registers the headset receiver and puts audio in normal mode. The volume keys are bound to
	 * the voice-call stream, which SettingsContentObserver also reads. Speakerphone is switched on
	 * unless a wired headset is present. The receiver is handed the same AudioManager instance.
	 */
	public void initAudioSettings(){
		// Start the headset plug receiver
		headsetPlugReceiver = new HeadsetPlugReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(headsetPlugReceiver, intentFilter);

		audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		if(!audioManager.isWiredHeadsetOn())
			audioManager.setSpeakerphoneOn(true);

		headsetPlugReceiver.setAudioManager(audioManager);	
	}
		
	/*========Show and Hide Station Info===============*/
	public void showInfo(boolean flag){
		View infoView = findViewById(R.id.info_panel);
		View captionPanel = findViewById(R.id.caption_panel);
		View bottomPanel = findViewById(R.id.bottom_panel);
		
		//automatically get the height of subsequent layout
		infoView.getLayoutParams().height = captionPanel.getHeight() + bottomPanel.getHeight();
		
		if(flag){
			FlurryAgent.logEvent( "SHOW INFO"); 
			
			Animation slide = AnimationUtils.loadAnimation(infoView.getContext(), R.anim.slideup);
			infoView.startAnimation(slide);
			
			infoView.setVisibility(View.VISIBLE);
		}else{
			Animation slide = AnimationUtils.loadAnimation(infoView.getContext(), R.anim.slidedown);
			infoView.startAnimation(slide);
			
			infoView.setVisibility(View.GONE);
		}
	}
	/*======================================*/
	
	private void updateListenerToken(){
		try {
			this.editor.putString("listenerToken", listenerToken);
			this.editor.putString("persistentCookie", cookie);
			this.editor.putString("publicIP", publicIP);
			this.editor.putString("firstname", firstname);
			this.editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//Make a pjsua call
	@SuppressWarnings({ "static-access", "deprecation" })
	public void makePJSUACall(){	
		if(!processing){//check if processing
			try {					
				Button play = (Button)findViewById(R.id.playbutton);
				
				
				//Check first for network connection
				if(!NetworkUtility.isNetworkAvailable(this)){ //No network
					try {
						if(!loading && !playing){
							Toast.makeText(MainActivity.this, getResources().getString(R.string.network_con), Toast.LENGTH_SHORT).show();
						}else{
							loading = false;
							playing = false;
							calling = false;
							stopwatch.stop();										
						
							stopLoading(LOADING);	
						}
						
						play.setBackgroundResource(R.drawable.playbutton1);
						displayVolumeControl();	
					} catch (Exception e) {
						Toast.makeText(MainActivity.this, "ERROR CHECKING NETWORK: "+e.getMessage(), Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
					
				}else{ //a network is available
							
					if(!playing){ //call the server						
						if(!audioManager.isWiredHeadsetOn())
							audioManager.setSpeakerphoneOn(true);
						
						headsetPlugReceiver.setAudioManager(audioManager);
						
						try {
							runLoading(getResources().getString(R.string.loading), LOADING);
							
							sipURL = "sip:" + didNo + "@" + serverAdd;
							
							if(pjsuaService == null){
								startService(serviceIntent);	
							} 
							else{
								pjsuaService.play(sipURL);
							}
							
							
							calling = true;
							playing = true;
							play.setBackgroundResource(R.drawable.pausebutton1);
							
							initialSpeakToHost();
							
							FlurryAgent.logEvent( "MAKE DATA CALL"); 
						} catch (Exception e) {
							Toast.makeText(MainActivity.this, "PLAY WHEN MAKING CALL: "+e.getMessage(), Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
						
						// loading is cleared as soon as the dial request is issued, not when the
						// call connects. The overlay stays up until a stopLoading variant hides
						// it.
						loading = false;
						
					}else{ //hangup the call
						FlurryAgent.logEvent( "DATA CALL PAUSED"); 
						
						playing = false;
						
						// runLoading(String) sets processing, so later taps are ignored until a
						// stopLoading variant clears it.
						runLoading("Disconnecting...");
						pjsuaService.stop();
												
						playing = false;
						calling = false;
					
						play.setBackgroundResource(R.drawable.playbutton1);
						
						displayVolumeControl();	
						
						pjsuaService.setTimerValue(stopwatch.getBase());
						
						this.editor.putLong("elapsedTime", Math.abs((stopwatch.getBase() - SystemClock.elapsedRealtime()) / 1000));
						this.editor.commit();

						stopwatch.stop();
					}
				}
				
			} catch (Exception e) {
				Toast.makeText(MainActivity.this, "PLAY ERROR: "+e.getMessage(), Toast.LENGTH_LONG).show();
			}		
		}
	}
	
	//Updating the FB token to local storage on the phone
	private void updateFBToken(){
		try {
			String data = "";
	
			Object [] keys = fbTokens.keySet().toArray();
			for(int i = 0; i < keys.length; i++){
				if(i < keys.length - 1){
					data += keys[i]+"-"+fbTokens.get(keys[i])+"<zeno>";
				}else{
					data += keys[i]+"-"+fbTokens.get(keys[i]);
				}
			}
			
			boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			
			//if sdcard is present, then update the tokens in the app's private files
			if(isSDPresent){
				//Storing details to the app's private files
				File filesDir = getFilesDir();
				File myFile = new File(filesDir,    getResources().getString(R.string.fb_filename));
				
				try{
					FileOutputStream fOut = new FileOutputStream(myFile.getAbsoluteFile());
					OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
					myOutWriter.write(data);
					myOutWriter.close();
					fOut.close();			
				}catch(IOException ie){
					ie.printStackTrace();
				}
			}else{//if no sd card is available, then save to the shared preference
				this.editor.putString(getResources().getString(R.string.fb_preference), data);
				this.editor.commit();
			}
		} catch (Exception e) {
			Toast.makeText(MainActivity.this, "Update FB Token: " +e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		
	}
	
	//Updating the survey token to local storage on the phone
	private void updateSurveyToken(){
		try {
			String data = "";
	
			Object [] keys = surveyTokens.keySet().toArray();
			for(int i = 0; i < keys.length; i++){
				if(i < keys.length - 1){
					data += keys[i]+"-"+surveyTokens.get(keys[i])+"<zeno>";
				}else{
					data += keys[i]+"-"+surveyTokens.get(keys[i]);
				}
			}
			
			boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			
			/*if sdcard is present, then update the tokens in the app's private files*/
			if(isSDPresent){
				//Storing details to the app's private files
				File filesDir = getFilesDir();
				File myFile = new File(filesDir, getResources().getString(R.string.survey_filename));
				
				try{
					FileOutputStream fOut = new FileOutputStream(myFile.getAbsoluteFile());
					OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
					myOutWriter.write(data);
					myOutWriter.close();
					fOut.close();			
				}catch(IOException ie){
					ie.printStackTrace();
				}
			}else{//if no sd card is available, then save to the shared preference
				this.editor.putString(getResources().getString(R.string.survey_preference), data);
				this.editor.commit();
			}
		} catch (Exception e) {
			Toast.makeText(MainActivity.this, "Update Survey Token "+e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		
	}
	
	//retrieve the FB tokens from the local storage
	public void retrieveFBToken(){
		try {
			fbTokens.clear();
			
			boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			
			String data = ""; //variable for retrieved string from local storage
			
			/*if sdcard is present, then read the tokens from the app's private files*/
			if(isSDPresent){
				File filesDir = getFilesDir();
				File myFile = new File(filesDir,    getResources().getString(R.string.fb_filename));
				
				try{
					if(!myFile.exists()){
						myFile.createNewFile();
					}
					
					FileInputStream fis =new FileInputStream(myFile);			
					InputStreamReader isr = new InputStreamReader(fis);
			        BufferedReader bufferedReader = new BufferedReader(isr);
			        StringBuilder sb = new StringBuilder();
			        String line;
			        while ((line = bufferedReader.readLine()) != null) {
			            sb.append(line);
			        }
			        
			        data = sb.toString();
			        
			        isr.close();
			        bufferedReader.close();
			        fis.close();
				}catch(Exception e){				
					Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();				
				}
				
			}else{ //if there is no sd card, then the token is saved to shared preference
				SharedPreferences myPreference=PreferenceManager.getDefaultSharedPreferences(this);			
				data = myPreference.getString(getResources().getString(R.string.fb_preference), "");
			}
			
			//Splitting the retireved string to be saved as FB Tokens
			String [] tokenGroup = data.split("<zeno>");
			for(int i=0; i < tokenGroup.length; i++){				
				// Each "<zeno>" group is kept only if splitting on "-" yields exactly two parts.
				// An empty store, an entry such as "a-b-c", or "a-" (trailing empty strings are
				// dropped, leaving one part) is therefore skipped, while "-b" is kept with an
				// empty key.
				String [] tokenItem = tokenGroup[i].split("-");
				if(tokenItem.length == 2){
					//put individual token to a hashmap
					fbTokens.put(tokenItem[0], tokenItem[1]);
				}
			}
		} catch (Exception e) {
			Toast.makeText(MainActivity.this, "Error Retriving FB Token: " +e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}	
	}
	
	//retrieve the survey tokens from the local storage
	private void retrieveSurveyToken(){
		try {
			surveyTokens.clear();
			
			boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			
			String data = ""; //store retrieved string
			
			/*if sdcard is present, then read the tokens from the app's private files*/
			if(isSDPresent){
				File filesDir = getFilesDir();
				File myFile = new File(filesDir,    getResources().getString(R.string.survey_filename));
				
				try{
					if(!myFile.exists()){
						myFile.createNewFile();
					}
					
					FileInputStream fis =new FileInputStream(myFile);			
					InputStreamReader isr = new InputStreamReader(fis);
			        BufferedReader bufferedReader = new BufferedReader(isr);
			        StringBuilder sb = new StringBuilder();
			        String line;
			        while ((line = bufferedReader.readLine()) != null) {
			            sb.append(line);
			        }
			        
			        data = sb.toString();
			        
			        isr.close();
			        bufferedReader.close();
			        fis.close();
				}catch(Exception e){
					Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
				
			}else{ /*if there is no sd card, then the token is saved to shared preference*/
				SharedPreferences myPreference=PreferenceManager.getDefaultSharedPreferences(this);			
				data = myPreference.getString(getResources().getString(R.string.survey_preference), "");
			}
			
			String [] tokenGroup = data.split("<zeno>");
			for(int i=0; i < tokenGroup.length; i++){				
				String [] tokenItem = tokenGroup[i].split("-");
				if(tokenItem.length == 2){
					surveyTokens.put(tokenItem[0], tokenItem[1]);
				}
			}
		} catch (Exception e) {
			Toast.makeText(MainActivity.this, "Error Retriving Survey Token: " +e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}	
	}
	
	//Updating the internal state of invite preference 
	private void updatePreference(){
		SharedPreferences myPreference=PreferenceManager.getDefaultSharedPreferences(this);
		// Default 1 when nothing is saved, so the ListeningMethod chooser is offered until option
		// 3 is stored.
		option = myPreference.getInt("option", 1);
	}
	
	//Retrieving the saved favorite state
	private void getLikeState(){
		SharedPreferences myPreference=PreferenceManager.getDefaultSharedPreferences(this);
		like = myPreference.getBoolean("like", false);
	}
	
	//Function to handle favorite
	public void makeFavorite(View view){
		ToggleButton favBtn = (ToggleButton)view;
		like = favBtn.isChecked();
		
		this.editor.putBoolean("like", like);
		this.editor.commit();
	}

	/**
	 * Logs a Base64-encoded SHA-1 digest of each signing certificate of this package, the key hash
	 * format the Facebook SDK uses. Failures are only printed.
	 */
	void getHashKey(){
		try {
	        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),PackageManager.GET_SIGNATURES );
	        for (Signature signature : info.signatures) {            
	            final MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            Log.e("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));              
	        }
	        
	    } catch (PackageManager.NameNotFoundException e) {
	    	e.printStackTrace();
	    } catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	
    //Set up the main station page
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
                
        setContentView(R.layout.activity_main);//Set the view to the layout page of the station
        main = this; //Global reference of this activity to be easily used by other classes
	    
	    /*–––Initiate RTAPI––*/
	    rtapi = new RTAPI();
	    
	    //Calling the login page
		Intent i = new Intent(MainActivity.this,Login.class);			
		// Launched with startActivity rather than for a result, so onActivityResult receives
		// nothing from it.
		startActivity(i);
		
		//access the preference file
		preferences= PreferenceManager.getDefaultSharedPreferences(this);
		// Every preference write in this class goes through this one editor, and each change is
		// committed right away.
		editor=preferences.edit();
	    	    	    	   
	    // This runs before layout, so the computed panel height is 0 here. The call serves only to
	    // hide the panel.
	    showInfo(false);//closing info panel 
	    
	    /*Start Audio Settings*/
	    initAudioSettings();
	    
	    /*For starting Pjsua lib*/
	    System.out.println("Starting service");
  		serviceIntent = new Intent(this,PJSUAService.class);
  		
  		// BIND_AUTO_CREATE creates the service if needed. pjsuaService stays null until
  		// onServiceConnected runs later on the main thread, so methods that dereference it cannot
  		// work before then.
  		bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
  		
  		System.out.println("Service binded");
  		
	    ui = new Handler();
	    
	    /*For calling the info panel to exit when user swipe down the page*/
	    View infoView = findViewById(R.id.info_panel);
		// Returning true consumes every touch, so the touches do not reach views under the panel.
		infoView.setOnTouchListener(new View.OnTouchListener() {					
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {				
				switch(event.getAction()){
				
					case MotionEvent.ACTION_DOWN:
					{
						// Get x,y coordinates
						y1 = event.getY();
						break;
					}
					case MotionEvent.ACTION_UP:
					{
						// Get x,y coordinates
						y2 = event.getY();
						
						// The movement of the swipe
						float deltaY = y2 - y1;			
						
						// Only a downward swipe counts. Down at y 100 and up at 180 gives 80 > 50,
						// which closes the panel; an upward drag never closes it.
						if (y2 > y1 && Math.abs(deltaY) > MIN_DISTANCE) {								
							showInfo(false);						
						}
					}
				}
				return true;
			}
		});
		
					

	    stopwatch = (Chronometer)findViewById(R.id.timer);
	    	    
	    /*For getting the FB tokens from local storage*/
	    retrieveSurveyToken(); //Token for guest login
	    // Both token maps must be filled before sendSurveyData or sendFBAccessToken look up cached
	    // listener tokens.
	    retrieveFBToken(); //Token for Facebook Login
	    /*--------*/
	    
	    updatePreference();
	    getLikeState();
	    ToggleButton  favorite = (ToggleButton) findViewById(R.id.favorite);
	    favorite.setChecked(like);

	    didNo = getResources().getString(R.string.did);
	    
	   
	    radiojarMount = getResources().getString(R.string.radiojar_mount);
	    	    
	    serverAdd = getResources().getString(R.string.server);
	    
	    directNo = getResources().getString(R.string.phoneno);
	
	    // Built from string resources at startup. makePJSUACall rebuilds it the same way before
	    // each dial, and restart2 reuses it as is.
	    sipURL = "sip:"+didNo+"@"+serverAdd;
	    
	    
	    // Starts with the resource mount. updateData switches the source when the server sends a
	    // non-empty mount.
	    rjPlayer = new RadioJarPlayer(this,radiojarMount);
	    

	    // The saved language is applied before first display, so the captions appear already
	    // translated.
	    lang = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "default choice");
  		updateLanguage(lang);
  		
  	
  		
	    loadDialog = new TransparentProgressDialog(this);
	    
	    //Scrolling the caption and title
	    final TextView caption1 = (TextView) findViewById(R.id.caption1);
		// Pressing or dragging the caption starts at most one background thread. While pressed is
		// true, it posts a 1-pixel scroll to the UI thread every 20 ms, about 50 px per second.
		// Releasing clears the flag, which ends the loop, and scrolls back to the start.
		caption1.setOnTouchListener(new View.OnTouchListener() {
		    private volatile boolean pressed;          
		    private Thread scroller;
		    public boolean onTouch(View v, MotionEvent event) {
	
		        final HorizontalScrollView titleScroll = (HorizontalScrollView)findViewById(R.id.caption_scroll);
		        // Cleared on every event and set true again only by the runnable posted for down
		        // or move, so any other action, such as a cancel, stops the scrolling. If the loop
		        // sees this brief false, it ends, and the posted runnable starts a fresh thread.
		        pressed = false;
		        switch(event.getAction()) {
		            case MotionEvent.ACTION_MOVE:
		            case MotionEvent.ACTION_DOWN: {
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
		                                while(pressed) {
		                                    try {
		                                        Thread.sleep(20);
	
		                                        titleScroll.post(new Runnable() {
		                                            @Override
		                                            public void run() {
		                                                titleScroll.smoothScrollBy(1, 0);
		                                            }
		                                        });
		                                    } catch(InterruptedException e) {
		                                        e.printStackTrace();
		                                    }
		                                }
		                            }
		                        });
		                        scroller.start();
		                    }
		                });
		                return true;
		            }
		            case MotionEvent.ACTION_UP: {
		                titleScroll.post(new Runnable() {
		                    @Override
		                    public void run() {
		                    	try {
		                    		pressed = false;
		                    		titleScroll.smoothScrollTo(0, 0);		
								} catch (Exception e) {
								}
		                    }
		                });
		               return true;
		            }
		        }
		        return false;
		    } 
		});
		//Scrolling the caption and title
		title.setOnTouchListener(new View.OnTouchListener() {
		    private volatile boolean pressed;          
		    private Thread scroller;
		    public boolean onTouch(View v, MotionEvent event) {
	
		        final HorizontalScrollView titleScroll = (HorizontalScrollView)findViewById(R.id.title_scroll);
		        pressed = false;
		        switch(event.getAction()) {
		            case MotionEvent.ACTION_MOVE:
		            case MotionEvent.ACTION_DOWN: {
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
		                                while(pressed) {
		                                    try {
		                                        Thread.sleep(20);
	
		                                        titleScroll.post(new Runnable() {
		                                            @Override
		                                            public void run() {
		                                                titleScroll.smoothScrollBy(1, 0);
		                                            }
		                                        });
		                                    } catch(InterruptedException e) {
		                                        e.printStackTrace();
		                                    }
		                                }
		                            }
		                        });
		                        scroller.start();
		                    }
		                });
		                return true;
		            }
		            case MotionEvent.ACTION_UP: {
		                titleScroll.post(new Runnable() {
		                    @Override
		                    public void run() {
		                    	try {
		                    		pressed = false;
		                    		titleScroll.smoothScrollTo(0, 0);		
								} catch (Exception e) {
								}
		                    }
		                });
		               return true;
		            }
		        }
		        return false;
		    } 
		});  	
		
		iv= (ImageView)findViewById(R.id.loadimage);
		stationBG = (ImageView)findViewById(R.id.station_logo);
		caption = (TextView)findViewById(R.id.caption1);
		
		speakToHost = findViewById(R.id.speaktohost);
		speaktohostLabel = (TextView)findViewById(R.id.speaktohost_label);

		volumeControl = findViewById(R.id.volume_control);
		queuePanel = findViewById(R.id.queue_panel);
		onairPanel = findViewById(R.id.onair_panel);
		onairgridPanel = findViewById(R.id.onairgrid_panel);
		
		//Setting the customize font of text view and button that appears during queue
		TextView queueTxt = (TextView)findViewById(R.id.queue_text);
		Button queueBtn = (Button)findViewById(R.id.queue_btn);
		
		TextView onairTxt = (TextView)findViewById(R.id.onair_text);
		Button onairBtn = (Button)findViewById(R.id.onair_btn);
		Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/ClearSans-Regular.ttf");
		queueTxt.setTypeface(custom_font);
		queueBtn.setTypeface(custom_font);
		onairTxt.setTypeface(custom_font);
		onairBtn.setTypeface(custom_font);
		
		// Assign dialog			
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.off_air2);      
      
		View offGrid2 = dialog.findViewById(R.id.off_air2);
		offGrid2.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	dialog.dismiss();
		    }
		      
		});
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK)
					dialog.dismiss();
					
				return true;
		       
			}
		});
		
		// Assign dialog			
		onairDialog = new Dialog(this);
		onairDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		onairDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		onairDialog.setContentView(R.layout.onair);      
    
		View onair = onairDialog.findViewById(R.id.onair);
		onair.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	onairDialog.dismiss();
		    }
		    
		});
		onairDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK)
					onairDialog.dismiss();
					
				return true;
		       
			}
		});
		
		//Initialize the speak to host
		initialSpeakToHost();
	
  		// stationBG and caption were looked up just above; this call needs them to restore the
  		// cached image and caption.
  		getImageBitmap(this, "background");
	    
  		//initializing the loading animation
	    animLabel = (TextView)findViewById(R.id.loadlabel);
	    // One full turn around the view's centre every 3 s, linear and repeating without end.
	    // runLoading attaches it and the stopLoading variants clear it.
	    anim = new
		        RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF
	                , 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	        anim.setInterpolator(new LinearInterpolator());
	        anim.setRepeatCount(Animation.INFINITE);
	        anim.setDuration(3000);
	    
	    // permitAll drops the default thread policy, so blocking network calls made on the main
	    // thread, such as the one in checkFBTokenValidity reached from speaktohost, do not throw
	    // NetworkOnMainThreadException.
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		
		//For monitoring the volume changes
		mSettingsContentObserver = new SettingsContentObserver( this,new Handler() );
		// Observes system settings and their descendants, so volume changes call madeAdjustment.
		// The observer's constructor has already applied the current level once.
		getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver );
		
		getHashKey();
	}
    
    //Update the station data received from the server
    public void updateData(boolean speakToHostFlagV, String captionV, String infoV, String titleV, String radiojarMountV, String imgURLV){
    	speakToHostFlag = speakToHostFlagV;
    	captionStr = captionV;
    	infoStr = infoV;
    	titleStr = titleV;
    	radiojarMount = radiojarMountV;
    	updateData(imgURLV);
    }

    /**
     * Applies the stored server fields on the UI thread. A null field throws inside the try and
     * skips every update after it.
     */
    public void updateData(final String imgURLV){    	
    	 	 
        runOnUiThread(new Runnable() {	
		      	    public void run() {    	      	    	
		      	    	try {
		      	    		//Intializing speak to host button
		      	    		initialSpeakToHost();
		      	    		
		      	    		// A field counts as absent when it is empty or, after trimming and
		      	    		// ignoring case, equals the text "null". Only a present title is shown
		      	    		// and saved as the station name.
		      	    		if(!titleStr.isEmpty() && !titleStr.trim().equalsIgnoreCase("null")){
			      	    		title.setText(titleStr);
			      	    		saveStationName();
		      	    		}
		      	    		
		      	    		if(!captionStr.isEmpty() && !captionStr.trim().equalsIgnoreCase("null")){
			      	    		caption1.setText(captionStr);
		      	    		}else{
		      	    			// Fallback caption built around the title currently on screen:
		      	    			// metadata_p1, a space, the title, a space, then metadata_p2.
		      	    			caption1.setText(getResources().getString(R.string.metadata_p1) + " " + title.getText() + " " + getResources().getString(R.string.metadata_p2));
		      	    		}
		      	    		
		      	    		if(!infoStr.isEmpty() && !infoStr.trim().equalsIgnoreCase("null")){
			      	    		infoPanel.setText(infoStr);
		      	    		}
		      	    		
		      	    		if((imgURLV != null && !imgURLV.isEmpty())){
		      	    			// The case-insensitive comparison with the last URL keeps repeated
		      	    			// pushes of the same image from starting another load.
		      	    			if(!imgURLV.equalsIgnoreCase(imgURL)){
		      	    				imgURL = imgURLV;
		      	    				ImageLoadTask task = new ImageLoadTask(MainActivity.this, imgURL, stationBG, caption, PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("station_bg", "default"));
				      	    		task.execute(null, null);
		      	    			}

		      	    		}
		      	    		
		      	    		// An empty or null mount keeps the player's previous source.
		      	    		if(radiojarMount!=null && !radiojarMount.isEmpty()){
		      	    			rjPlayer.setSource(radiojarMount);
		      	    		}
						} catch (Exception e) {
							e.printStackTrace();
						}
		     }
        });   
	}
    
    //For getting the bitmap of the loaded images
    public String getImageBitmap(Context context,String name){
    	String s = null;
    	
    	try {
    		background = null;
    		
    		//Create object of shared preferences to fetch and store user data
    		SharedPreferences myPreference=PreferenceManager.getDefaultSharedPreferences(this);
    		
    		FileInputStream fis = null;
    		try {
    			fis = context.openFileInput(name);
        		background = BitmapFactory.decodeStream(fis);
        		fis.close();
			} catch (Exception e) {
			}
    		
    		if(background != null){
    			stationBG.setImageBitmap(background);
        	}
    		
    		if(!myPreference.getString("metadata", "").isEmpty()){
    			caption.setText(myPreference.getString("metadata", ""));
    		}  	
    		
    		s = myPreference.getString("station_bg", "default");
		} catch (Exception e) {}
    			
		return s;
    }
    
    //convert DP value to pixels for mobile (app) specific
    public int dpToPx(int dp){
    	Resources r = getResources();
    	DisplayMetrics metrics = r.getDisplayMetrics();
    	// Uses the horizontal physical dpi rather than the density bucket. For example, dp 10 on a
    	// screen with xdpi 320 gives round(10 * 2.0) = 20 px.
    	int px = Math.round(dp * (metrics.xdpi/160f));
    	
 
    	return px;
    }
    
    /*When triggered, the info panel will appear*/
    public void showInfo(View view){
    	showInfo(true);
    }
    
    //When triggered, the info panel will disappear
    public void closeInfo(View view){
    	showInfo(false);
    }
    
    //Api Link
    private String getAPILink(){
    	// Fixed login-create URL whose query carries a URL-encoded JSON object.
    	return "http://dev-rtapi.streaming-service.example/api/Login/create?data={%22handler%22:%22listener%22}";
    } 
    
    private String getAPILink2(){
    	// Appends the DID resource to the api_link2 base; for example, base ".../x/" and DID 100
    	// give ".../x/100".
    	String apiLink = getResources().getString(R.string.api_link2);
    	String callDID = getResources().getString(R.string.did);
    	return apiLink + callDID;
    } 
    
    public void displayMessage(final String msgs){ //Method to call a toast message
    	// Posts the toast to the UI thread, so background work such as fbLogout can report errors
    	// through it. The toast is centred on screen.
    	runOnUiThread(new Runnable() {
		      	    public void run() {
		      	    	Toast toast = Toast.makeText(MainActivity.this, msgs, Toast.LENGTH_LONG);
		      	    	toast.setGravity(Gravity.CENTER, 0, 0);
		      	    	toast.show();
					  }
				});
	}
    
    /**
     * Acts only when nothing is processing, the station allows speak-to-host and a call is live.
     * It checks the Facebook session first, then sets loadToQueue. A user who is not logged in and
     * has no first name is sent to MicNotification. Everyone else gets the loading overlay while
     * RTAPI creates the listener.
     */
    public void speaktohost(View view){
    	if(!processing){
    		if(speakToHostFlag && calling && playing){ 
    			//check validity before adding the user to queue
    			checkFBTokenValidity();
    			
    			loadToQueue = true;
    			if(!logged){
    				if(firstname == null || firstname.isEmpty()){
        				Intent i = new Intent(MainActivity.this,MicNotification.class);			
        				startActivity(i);
    				}else{
    					runLoading(getResources().getString(R.string.loading), LOADING);
        				rtapi.callListenerCreate();
    				}
    			}else{
    				runLoading(getResources().getString(R.string.loading), LOADING);
    				rtapi.callListenerCreate();
    			}
    		}
    	}
    }
    
    /**
     * Returns true only when a session exists, logged is set, no first name is known, and the
     * Graph /me reply parses with success true. A parsed success of false clears the credentials
     * and loadToQueue. Unparsable JSON or a missing success field also clears logged. The request
     * runs on the calling thread with the 30 s timeouts.
     */
    private boolean checkFBTokenValidity(){
    	Session session = Session.getActiveSession();
		boolean isValidToken = false;
		
		if((session != null) && logged){
			 //if firstname is not available			 
			if(firstname == null || firstname.isEmpty()){
				try {
					
					HttpParams myParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(myParams, TIME_OUT);
					HttpConnectionParams.setSoTimeout(myParams, TIME_OUT);
					HttpClient httpclient = new DefaultHttpClient(myParams);	

					HttpPost httppost = new HttpPost("https://graph.facebook.com/me?access_token=" + session.getAccessToken());
					HttpResponse response = httpclient.execute(httppost);
					String temp = EntityUtils.toString(response.getEntity());
					
					try {
						JSONObject jObject = new JSONObject(temp);
						boolean success = jObject.getBoolean("success");
					
						//if Facebook token is valid
						if(!success){
							resetBasicAtt();
							loadToQueue = false;
						}else{
							isValidToken = true;
						}
					} catch (Exception e) {
						//check token
						logged = false;
						resetBasicAtt();
						loadToQueue = false;
					}
					
				} catch (Exception e) {						
					displayMessage(e.getMessage());
				}
			}
		}
		
		return isValidToken;
    }
    
    /**
     * True from the chooser means voice call. onActivityResult has already cleared flag, so
     * makeVoiceCall dials directly this time.
     */
    public void makeCall(boolean status){
    	if(status){//if the user prefers voice call
    		Button voicecall = (Button)findViewById(R.id.voicecall);
    		makeVoiceCall(voicecall);
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Cleared for any result, including a cancel.
    	flag = false;
    	
    		//Checking the returned code
    		if (resultCode == Activity.RESULT_OK){
    			if(requestCode == REQUEST_CODE){
						// Only RESULT_OK for REQUEST_CODE with a "result" extra leads to makeCall,
						// and a false result then does nothing.
						if(option != 3 && data.hasExtra("result")){						
							makeCall(data.getExtras().getBoolean("result"));
						}
    			}
    		}		
    }
    
    //run loading with message for data call 
    public void runLoading(final String message, final short action){
    	try {
    		curState = action;

    		runOnUiThread(new Runnable() {
    			public void run() {
    				try {
    					ui.postDelayed(new Runnable() 
    				      {
    			    	     @Override
    			    	     public void run() 
    			    	     {	      			
    			    	    	try {
    								findViewById(R.id.station_loading).setVisibility(View.VISIBLE);
    								animLabel.setText(message);
    								
    				        	    iv.requestLayout();
    				        	    iv.setAnimation(anim);
    				        	    iv.startAnimation(anim);
    		    				} catch (Exception e) {			
    		    				}
    			            }
    				       
    				      }, 1);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    			}
    		});
	        loading = true;
	        
    		if(action == DISCON){				
				pjsuaService.stop();
			
				//Update to default state			
				displayVolumeControl();				
				playing = false;
				calling = false;
				
				pjsuaService.setTimerValue(stopwatch.getBase());
				this.editor.putLong("elapsedTime", Math.abs((stopwatch.getBase() - SystemClock.elapsedRealtime()) / 1000));
				this.editor.commit();

				stopwatch.stop();
			}			
		} catch (Exception e) {
		}								
    }
    
    //RunLoading for post data
    public void runLoading(final String message){
    	processing = true;
    	
    	runOnUiThread(new Runnable() {
			public void run() {
				try {
					ui.postDelayed(new Runnable() 
				      {
			    	     @Override
			    	     public void run() 
			    	     {
			    	    	try {
								findViewById(R.id.station_loading).setVisibility(View.VISIBLE);
								animLabel.setText(message);
								
				        	    iv.requestLayout();
				        	    iv.setAnimation(anim);
				        	    iv.startAnimation(anim);
							} catch (Exception e) {			
							}
			            }
				       
				      }, 1);
				} catch (Exception e) {			
					e.printStackTrace();
				}
			}
		});
    }
    
    //Stop loading with animation for post data
    public void stopLoading3(){    	   	
    	runOnUiThread(new Runnable() {		
			public void run() {
				try {
			         ui.postDelayed(new Runnable() 
				      {
				    	 @Override
				    	 public void run() 
				    	 {			    		 	
							try {
								processing = false;
								//Stopping the loading animation
							    iv.clearAnimation();
								main.findViewById(R.id.station_loading).setVisibility(View.GONE);
								curState = NONE;
							} catch (Exception e) {}				
				         }
				       
				      }, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
    	
    }
    
    //Stop loading with animation and with button indicator for pause or play
    public void stopLoading(final short action){
    	try {
    		processing = false;
    		
    		//Stopping the loading animation
		    iv.clearAnimation();
			
		    main.findViewById(R.id.station_loading).setVisibility(View.GONE);
			curState = NONE;
			
			if(action == DISCON){
				View play = findViewById(R.id.playbutton);
				makeCall(play);
			}
		} catch (Exception e) {}		
    }
    
    /**
     * Shows only the queue panel while a call is live and sets queued, which makes
     * initialSpeakToHost leave the panels alone. Without a live call it falls back to cancelQueue.
     */
    public void displayQueuePanel(){
    	if(calling && playing){
    		queued = true;
    		speakToHost.setVisibility(View.INVISIBLE);
    		volumeControl.setVisibility(View.INVISIBLE);
    		onairPanel.setVisibility(View.INVISIBLE);
    		queuePanel.setVisibility(View.VISIBLE);
    		onairgridPanel.setVisibility(View.INVISIBLE);
    		
    		processing = false;
    	}else{
    		cancelQueue(null);
    	}
    }
    
    /**
     * Resets to the inactive speak-to-host look and hides the queue and on-air panels.
     * volumeControl's visibility is not changed. Only queued is cleared here; onair keeps its
     * value.
     */
    public void displayVolumeControl(){
    	try {
    		queued = false;
    		
    		speakToHost.setVisibility(View.VISIBLE);
    		
    		speakToHost.setBackgroundResource(R.drawable.speaktohost_bg0);
    		
    		speaktohostLabel.setBackgroundResource(R.color.s2h_inactive);
    		speaktohostLabel.setText(getResources().getString(R.string.notspeaktohost));
    		
    		queuePanel.setVisibility(View.INVISIBLE);
    		onairPanel.setVisibility(View.INVISIBLE);
    		onairgridPanel.setVisibility(View.INVISIBLE);
		} catch (Exception e) {}
		
    }
    
    /**
     * Leaves both queue and on-air state. With speak-to-host allowed, it shows the active button
     * and calls restart3, which acts only while a call is live; otherwise it shows the inactive
     * button.
     */
    public void cancelQueue(View v){
    	queued = false;
    	onair = false;
    	
    	if(speakToHostFlag){
    		speakToHost.setBackgroundResource(R.drawable.speaktohost_bg);
        	speaktohostLabel.setBackgroundResource(R.color.s2h_active);
        	speaktohostLabel.setText(getResources().getString(R.string.speaktohost));  		
    		
    		speakToHost.setVisibility(View.VISIBLE);
    		volumeControl.setVisibility(View.INVISIBLE);
    		queuePanel.setVisibility(View.INVISIBLE);
    		onairPanel.setVisibility(View.INVISIBLE);
    		onairgridPanel.setVisibility(View.INVISIBLE);    	
    		restart3();
    	}else{
    		speakToHost.setBackgroundResource(R.drawable.speaktohost_bg0);
        	speaktohostLabel.setBackgroundResource(R.color.s2h_inactive);
        	speaktohostLabel.setText(getResources().getString(R.string.notspeaktohost));    		
    		
    		speakToHost.setVisibility(View.VISIBLE);
    		volumeControl.setVisibility(View.INVISIBLE);
    		queuePanel.setVisibility(View.INVISIBLE);
    		onairPanel.setVisibility(View.INVISIBLE);
    		onairgridPanel.setVisibility(View.INVISIBLE);    		
    	}  	
    }
    
    /**
     * Plays the notice sound, then shows the on-air grid, or resets the panels if no call is live,
     * and shows a toast.
     */
    public void displayOnAir(View v){
    	playAudio();
    	
    	displayOnAirGrid(v);
    	displayMessage("You're On Air with the host.");
    }
    
    public void playAudio(){
    	 // Each call creates its own player and releases it when playback completes.
    	 MediaPlayer mPlayer = MediaPlayer.create(this, R.raw.notif_audio);
    	    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

    	         public void onCompletion(MediaPlayer mp) {
    	              mp.release();
    	         }

    	    });
    	    mPlayer.start();
    }
    
    /**
     * Same panel reset as the allowed branch of cancelQueue, preceded by the notice sound and a
     * toast. restart3 then reconnects if a call is live.
     */
    public void hangupOnAir(View v){
    	playAudio();
    	
    	queued = false;
    	onair = false;
    	
    	displayMessage("You are no longer on air");
    	
    	onairPanel.setVisibility(View.INVISIBLE);
    	
    	speakToHost.setBackgroundResource(R.drawable.speaktohost_bg);
    	speaktohostLabel.setText(getResources().getString(R.string.speaktohost));
    	speaktohostLabel.setBackgroundResource(R.color.s2h_active);
        
    	speakToHost.setVisibility(View.VISIBLE);
    	volumeControl.setVisibility(View.INVISIBLE);
		queuePanel.setVisibility(View.INVISIBLE);
		onairgridPanel.setVisibility(View.INVISIBLE); 
		
    	restart3();
    }
    
    /**
     * cancelQueue may restart the call before the off-air dialog appears.
     */
    public void endOnAir(View v){    
    	cancelQueue(null);
    	dialog.show();
    }
    
    /**
     * Setting onair freezes initialSpeakToHost, so server updates do not hide the grid while the
     * user is on air.
     */
    public void displayOnAirGrid(View v){
    	if(calling && playing){
	    	onairgridPanel.setVisibility(View.VISIBLE);
	    	
	    	onairPanel.setVisibility(View.INVISIBLE);
	    	speakToHost.setVisibility(View.INVISIBLE);
	    	volumeControl.setVisibility(View.INVISIBLE);
			queuePanel.setVisibility(View.INVISIBLE);
			
			queued = false;
	    	onair = true;	    	
    	}else{
    		cancelQueue(null);
    	}
    } 
    
	// Initialize Speak to Host (Make it available if only user is calling)
	public void initialSpeakToHost() {
		if(!queued && !onair){
			if(speakToHostFlag){
				if (calling && playing) {
					speakToHost.setBackgroundResource(R.drawable.speaktohost_bg);
					speaktohostLabel.setBackgroundResource(R.color.s2h_active);
					speaktohostLabel.setText(getResources().getString(R.string.speaktohost));
				}else {
					speakToHost.setBackgroundResource(R.drawable.speaktohost_bg0);
					speaktohostLabel.setBackgroundResource(R.color.s2h_inactive);
					speaktohostLabel.setText(getResources().getString(R.string.notspeaktohost));
				}
				speakToHost.setVisibility(View.VISIBLE);
				volumeControl.setVisibility(View.INVISIBLE);
				queuePanel.setVisibility(View.INVISIBLE);
				onairPanel.setVisibility(View.INVISIBLE);
				onairgridPanel.setVisibility(View.INVISIBLE);
			} else {
				volumeControl.setVisibility(View.INVISIBLE);
				
				speakToHost.setBackgroundResource(R.drawable.speaktohost_bg0);
				speaktohostLabel.setBackgroundResource(R.color.s2h_inactive);
				speaktohostLabel.setText(getResources().getString(R.string.notspeaktohost));
				
				queuePanel.setVisibility(View.INVISIBLE);
				onairPanel.setVisibility(View.INVISIBLE);
				onairgridPanel.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public void restart(){
		if(calling && playing){
			// Marks restarting before hanging up, and only while a call is live.
			restarting = true;
			pjsuaService.stop();
		}
	}
	/**
	 * While a call is live, makePJSUACall hangs up because playing is true. makeDataCall(false)
	 * then runs makeCall with playing false, which starts the stream if the player is idle or
	 * pauses it if it is still playing. A pending processing flag makes the hang-up step do
	 * nothing.
	 */
	public void restart3(){
		if(calling && playing){
			makePJSUACall();
			makeDataCall(false);
		}
	}
	
	public void restart2(){
		// Dials again with the current sipURL and needs a bound service.
		pjsuaService.play(sipURL);
	}
	
	
 	
    /***************PJSUA Service*************************************/
    
	private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, 
                IBinder service){              
            try{
            	System.out.println("on service....");
                PJSUAService.LocalBinder binder = (PJSUAService.LocalBinder) service;
                pjsuaService = binder.getService();
                if(pjsuaService==null){
                	System.out.println("pjsua service not started");
                	editor.putLong("elapsedTime", 0);
            		editor.commit();
                }
            }
            catch (Exception e) {
    			e.printStackTrace();
    		}
       }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
                      
        }
    };

    
    
    //Sending the user's survey data to the API server
    public void sendSurveyData(final String fname){
    	try {
    		resetBasicAtt();
    		     		
    		//Showing user status                       
	        main.runLoading("Sending user data.");
   		    
			//get the token if a user has previously send the info
    		if(fname != null){ 
    			//Get the same token if one key is found    			
    			if(surveyTokens.get(fname) != null){
    				listenerToken = surveyTokens.get(fname);
    				// The cookie is the cached token plus a bar; for example, token T gives "T|".
    				cookie = surveyTokens.get(fname) + "|";
    			}
    			
    			JSONObject survey = new JSONObject();
    			survey.put("firstName", fname);
    			survey.put("lastName", "");
    			survey.put("email", "");
    			
    			JSONObject surveyObject = new JSONObject();
    			surveyObject.put("survey", survey);
    			
    			if(cookie != null && !cookie.isEmpty()){
    				surveyObject.put("persistenceCookie", cookie);
    			}
    			
    			//Send the request to API
    			sendInfoToAPI(surveyObject, false);
    		}
		} catch (Exception e) {
			resetSurveyAtts();
		}
	}
	
	//For sending Facebook access token (Prefered)
	public void sendFBAccessToken(final String accessToken, final String fbID){
		try {
			resetBasicAtt();
						
			//send only both are not null
    		if(accessToken != null && fbID != null){
    			//get the same token if same fb user
    			if(fbTokens.get(fbID) != null){
    				listenerToken = fbTokens.get(fbID);
    				cookie = fbTokens.get(fbID) + "|";
    			}
    			
    			JSONObject fbLogin = new JSONObject();
    			fbLogin.put("fbToken", accessToken);
    			fbLogin.put("fbUid", fbID);
    			
    			JSONObject fbJSON = new JSONObject();
    			fbJSON.put("facebook", fbLogin);
    			
    			if(cookie != null && !cookie.isEmpty()){
    				fbJSON.put("persistenceCookie", cookie);
    			}
    			
    			//send the request to the server
    			sendInfoToAPI(fbJSON, true);
    		}
		} catch (Exception e) {
			resetFBAtts();
		}
	}
	
	/**
	 * Clears the credentials and the overlay, closes the Facebook session, then shows the error
	 * message.
	 */
	private void resetFBAtts(){
		//set key variables to null	
		resetBasicAtt();
		
		clearGUIStuffs();
		
		logoutFB();
		
		displayMessage(getResources().getString(R.string.fb_error));		
	}
	
	private void resetSurveyAtts(){
		resetBasicAtt();
		
		clearGUIStuffs();
		
		sendingSurvey = false;
		
		displayMessage(getResources().getString(R.string.survey_error));
	}
	
	//run loading with facebook message
	public void runLoading(){
		processing = true;
		loginLoading = true;
		runLoading(getResources().getString(R.string.sending_fb), LOADING);
	}
	
	//stop loading with facebook message
	public void stopLoading(){
		if(loginLoading){
			stopLoading(LOADING);
			processing = false;
			loginLoading = false;
		}
	}
	
	//stop loading with facebook message
	public void stopLoading2(){		
		// Posts the same check-and-stop as stopLoading() to the UI thread, for callers on
		// background threads.
		runOnUiThread(new Runnable() {
						
			public void run() {	
				if(loginLoading){
					stopLoading(LOADING);
					processing = false;
					loginLoading = false;
				}
			}
		});
	}
	
	//reset the basic account details
	private void resetBasicAtt(){
		this.listenerToken = null;
		this.cookie = null;
		this.firstname = null;
	}
	
	private void clearGUIStuffs(){
		// NONE hides the overlay without the DISCON reconnect.
		stopLoading(NONE);	
		
		loadToQueue = false;
		processing = false;
		
	}
	
	//Post the user info to the RTAPI server
	private void sendInfoToAPI(final JSONObject object, final boolean isFB){
		try {
    		logged = true;
    		this.isFB = isFB;
    		rtapi_data = object;
    		
    				String toSend;
    				
    				if(isFB){    					
    					// For example, a facebook object {...} gives
    					// {"command":"Listener","method":"create","data":{"facebook":{...}}}.
    					// getString returns the nested object's JSON text.
    					toSend =  "{\"command\":\"Listener\",\"method\":\"create\",\"data\":{\"facebook\":"+object.getString("facebook")+"}}";
    					rtapi.setCommand(toSend);
    					
    					
    					if(playing){
    						rtapi.callListenerCreate(toSend);
    					}
    					
      					
    				} else {
    					toSend = "{\"command\":\"Listener\",\"method\":\"create\",\"data\":{\"survey\":"+object.getString("survey")+"}}";
    					
    					System.out.println(toSend);
    					rtapi.callListenerCreate(toSend);
    				}
			
		} catch (Exception e) {
			Toast.makeText(MainActivity.this, "Error Sending info: "+e.getMessage(), Toast.LENGTH_LONG).show();
			
			if(isFB)
				resetFBAtts();
			else
				resetSurveyAtts();
		}
	}
		
	private void logoutFB(){
		 Session session = Session.getActiveSession();
		 
		 if(session != null && !session.isClosed()){
			 // Closes the active session and clears its cached token.
			 session.closeAndClearTokenInformation();
		 }
	}
	
	//For FB specifc that executed every loggin out FB account
	private void fbLogout(){
		// Background POST of {"facebook":{"logout":1},"persistenceCookie":cookie} to api_link3; a
		// null cookie leaves that key out. Once any response arrives, it clears logged, the saved
		// account and the skip flag. The body is read only to consume it.
		AsyncTask<Void, Void, Void> asyncLogout = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... param) {
				try {
	                JSONObject facebooklogin = new JSONObject();
	                facebooklogin.put("logout", 1);
	                
	                JSONObject holder = new JSONObject();
	                holder.put("facebook", facebooklogin);                	
	                holder.put("persistenceCookie", cookie);
	                
	                HttpParams myParams = new BasicHttpParams();
	                HttpConnectionParams.setConnectionTimeout(myParams, TIME_OUT);
	    			HttpConnectionParams.setSoTimeout(myParams, TIME_OUT);
	    			HttpClient httpclient = new DefaultHttpClient(myParams);
	    			
	                String json = holder.toString();		
	          
	                HttpPost httppost = new HttpPost(getResources().getString(R.string.api_link3));
	                httppost.setHeader("Content-type", "application/json");
	                
	                StringEntity se = new StringEntity(json);
                	se.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
                	httppost.setEntity(se);
                	
                	
                	HttpResponse response = httpclient.execute(httppost);
                	EntityUtils.toString(response.getEntity());
                	
                	logged = false;
                	deleteFBAccount();
                	saveSkip(false);
				} catch (Exception e) {
					displayMessage("Error " + e.getMessage());
				}
				return null;
			}
	    };
	    
	    asyncLogout.execute(null, null, null);
	}
	
	//Logout the user from the facebook account
	public void setFBLogout(){
		logged = false;
		
		fbLogout();
		
		runLoading("Disconnecting...");
		
		//reset the playbutton
		stopPlayButton();
	}
	
	public boolean isUserDataLogged(){
		return (firstname != null && !firstname.isEmpty());
	}
	
	//For logging out the user into the guest mode
	public void logoutUserData(){
		logged = false;
		firstname = null;
		
		deleteSurveyAccount();
			
		saveSkip(false);
		
		//reset the playbutton
		stopPlayButton();
	}
	
	/**
	 * Same hang-up steps as the stop branch of makePJSUACall, posted to the UI thread through
	 * main. Any failure, such as a null service, skips the remaining steps without a message.
	 */
	public void stopPlayButton(){
		main.runOnUiThread(new Runnable() {
			  public void run() {
				  //reset the playbutton
				  try {
					  Button play = (Button)findViewById(R.id.playbutton);
					  
					  pjsuaService.stop();
						
						playing = false;
					
						play.setBackgroundResource(R.drawable.playbutton1);
						

						displayVolumeControl();				
						
						pjsuaService.setTimerValue(stopwatch.getBase());
						
						editor.putLong("elapsedTime", Math.abs((stopwatch.getBase() - SystemClock.elapsedRealtime()) / 1000));
						editor.commit();

						stopwatch.stop();
				} catch (Exception e) {
				}
			  }
		});
	}
	
	//Saving data to shared preference of autosave login
	private void saveFBAccount(String fbID, String listenerToken, String cookie, String publicIP){
		editor.putString("fbUser", fbID);
		editor.putString("token", listenerToken);
		editor.putString("cookie", cookie);
		editor.putString("publicIP", publicIP);
		editor.commit();
	}
	
	/**
	 * A null passed to putString removes each key on commit.
	 */
	private void deleteFBAccount(){
		editor.putString("fbUser", null);
		editor.putString("token", null);
		editor.putString("cookie", null);
		editor.putString("publicIP", null);
		editor.commit();
	}
	
	/**
	 * Needs a saved fbUser and a true checkFBTokenValidity, which in turn needs a live session,
	 * logged already set and no known first name. Only then are the shared credential keys loaded.
	 */
	private boolean hasFBAccount(){
		SharedPreferences myPreference=PreferenceManager.getDefaultSharedPreferences(this);
		
		String fbUser = myPreference.getString("fbUser", "");		
		boolean has = (fbUser != null && !fbUser.trim().isEmpty() && checkFBTokenValidity());
		
		if(has){
			logged = true;
			this.listenerToken = myPreference.getString("token", "");
			this.cookie = myPreference.getString("cookie", "");
			this.publicIP = myPreference.getString("publicIP", "");
		}
		
		return has;
	}
	
	private void saveSurveyAccount(String firstname, String listenerToken, String cookie, String publicIP){
		editor.putString("surveyFirstname", firstname);
		
		editor.putString("token", listenerToken);
		editor.putString("cookie", cookie);
		editor.putString("publicIP", publicIP);
		editor.commit();
	}
	
	private void deleteSurveyAccount(){
		editor.putString("surveyFirstname", null);
		
		editor.putString("token", null);
		editor.putString("cookie", null);
		editor.putString("publicIP", null);
		editor.commit();
	}
	
	/**
	 * A non-blank saved first name is enough. The shared credential keys are then loaded,
	 * whichever account last wrote them.
	 */
	private boolean hasSurveyAccount(){
		SharedPreferences myPreference=PreferenceManager.getDefaultSharedPreferences(this);
		
		String firstname = myPreference.getString("surveyFirstname", "");
		boolean has = (firstname != null && !firstname.trim().isEmpty());
		
		if(has){
			logged = true;
			
			this.listenerToken = myPreference.getString("token", "");
			this.cookie = myPreference.getString("cookie", "");
			this.publicIP = myPreference.getString("publicIP", "");
		}
		
		return has;
	}
	
	/**
	 * Stored under "skip" and read back by isSkipped with a default of false.
	 */
	public void saveSkip(boolean skip){
		editor.putBoolean("skip", skip);
		editor.commit();
	}
	
	private boolean isSkipped(){
		SharedPreferences myPreference=PreferenceManager.getDefaultSharedPreferences(this);
		return myPreference.getBoolean("skip", false);
	}
      
    //Variables
    private final int TIME_OUT = 30000; //Timeout Timer of the socket
    
    public enum RTAPI_STAGE {
    	SYS_LOGIN, READ_CONTENT, LOGIN, LIS_SESSION, LIS_SESSION2, FB_LOGIN, SURVEY_LOGIN
    };
    
    private static RTAPI_STAGE STAGE = RTAPI_STAGE.SYS_LOGIN;
    
    String listenerToken;
    public String sipURL;
    public boolean onLoginPage = false;
    private RTAPI rtapi;
    /**
     * queued and onair make initialSpeakToHost skip all panel changes. displayQueuePanel and
     * displayOnAirGrid set them. cancelQueue and hangupOnAir clear both, and displayVolumeControl
     * clears only queued.
     */
    public boolean queued, onair, loadToQueue, sendingSurvey;
    
    /**
     * Server-pushed texts. updateData treats an empty string and the text "null" as absent.
     */
    public  String imgURL ="", msg="", captionStr="", infoStr="", titleStr="";
    
    public boolean loginLoading = false;

	public Bitmap getBackground(){
		return background;
	}
	
	public void setBackground(Bitmap newBG){
		this.background = newBG;
	}
	
	public String getStationName(){
		return PreferenceManager.getDefaultSharedPreferences(this).getString("stationname", null);
	}
	
	/**
	 * Stores titleStr; getStationName returns null until a title has been saved.
	 */
	private void saveStationName() {
		this.editor.putString("stationname", this.titleStr);
		this.editor.commit();
	}
	
	public String getListenerToken(){
		return rtapi.getListenerToken();
	}
	
	public String getSessionID(){
		return rtapi.getSessionID();
	}

	public void raiseHand(){
		rtapi.callListenerUpdate();
	}
	
	//After sending the datas to RTAPI
	public void afterSend(){		
		try {
			runOnUiThread(new Runnable() {
				  public void run() {
					  try {
						  	pausePlayer2();
						  	processing = false;
							makePJSUACall();
						} catch (Exception e) {
							e.printStackTrace();
						}
				     }
				  
			});
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public void deleteListenerSession() {
		rtapi.callWebSocketPostDisconnect();
	}
	
	public void startListener(){
		rtapi.startListener();
	}
	
	public void stopListener() {
		rtapi.stopListener();
	}
	
	/**
	 * Whenever system settings change, maps the current voice-call volume step to a level from the
	 * value table and passes it to MyCall.am.adjustTxLevel.
	 */
	public class SettingsContentObserver extends ContentObserver {
        Context context;
        AudioManager audio;
        float[] value; 
        static final float LOWMID = 1.0f;
        static final float HIGHMID = 1.1f;
        static final float MIN = 0.1f;
        static final float MAX = 2.5f;
        
		public SettingsContentObserver(Context c, Handler handler) {
	         super(handler);
	         context = c;
	         audio= (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	         initValue();
	         madeAdjustment();
		}
		
		@Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            
            madeAdjustment();
        }
        
        //Evenly spaced transmit levels, one per volume step
        private void initValue(){
        	int max = getMax();

        	// With max 5, inc is 0.25 and the table holds 0.25, 0.5, 0.75, 1.0 and 1.25, so the
        	// second-highest step gives 1.0. A max of 1 divides by zero in float and yields
        	// Infinity instead of throwing.
        	float inc = 1.0f/(max-1);
        	float curVal = inc;
        	
        	value = new float[max];
        	
        	for(int i = 0; i < value.length; i++){      		
        		value[i] = curVal;	           		
        		
        		curVal += inc;
        	}
        }
        
        private int getMax(){
        	return audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        }
        
        /**
         * Volume step v selects value[v-1], and step 0 sends 0; with max 5, v 3 gives 0.75. Steps
         * beyond the table are skipped. Nothing happens while MyCall.am is null, and the next
         * settings change tries again.
         */
        public void madeAdjustment(){
        	try {
        		int currentVolume= audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            	
            	if(MyCall.am != null)
            		if(currentVolume <= value.length)
            			MyCall.am.adjustTxLevel(currentVolume > 0 ? value[currentVolume-1] : 0);
            	
			} catch (Exception e) {
			}
        }
    }
	
	//To observe
	public SettingsContentObserver mSettingsContentObserver ;
}
