/*
 * Runs one outgoing SIP audio call through the pjsua2 wrapper types, as an Android service that
 * can be both started and bound. onCreate and reinitialize set up the shared app. They reuse the
 * first existing account or register a new one, and prepare one MyCall and an audio-only
 * CallOpParam. When MainActivity.main has a listener token, play adds custom X-ZR headers to that
 * parameter, then dials the URL. The static app, currentCall, account and accCfg fields outlive
 * any single service instance, and much of the UI state lives on MainActivity.main, including the
 * processing flag the service toggles. SIP stack callbacks are posted to this service's Handler,
 * and handleMessage then reacts to call state on the main thread.
 */
package org.bratebex.lovefmguinee2;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.SipTxOption;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class PJSUAService extends Service implements Handler.Callback, MyAppObserver  {

	/**
	 * Built with this service as its callback, so every message the notify methods obtain on it
	 * ends up in handleMessage, on the looper of the thread that created the service.
	 */
	private final Handler handler = new Handler(this);
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Static, so these objects survive across service instances; onCreate builds a new MyApp only
	 * while app is still null.
	 */
	public static MyApp app = null;
	public static MyCall currentCall = null;
	public static MyAccount account = null;
	public static AccountConfig accCfg = null;

	/**
	 * Shared parameters for makeCall and hangup. onCreate, reinitialize and play rebuild them, and
	 * initCall rebuilds them only when there is no listener token.
	 */
	private CallOpParam prm;
	private String sipURL;
	/**
	 * Stored as an offset from elapsedRealtime rather than as an absolute time; see setTimerValue.
	 */
	private long timerValue;
	
	/**
	 * Message codes for handler. handleMessage acts on CALL_STATE and on a what of 0; the other
	 * codes only reach its final logging branch.
	 */
	public class MSG_TYPE
	{
	    public final static int INCOMING_CALL = 1;
	    public final static int CALL_STATE = 2;
	    public final static int REG_STATE = 3;
	    public final static int BUDDY_STATE = 4;
	};

	/**
	 * Lets in-process clients get this service object directly from the binder returned by onBind.
	 */
	public class LocalBinder extends Binder {
		PJSUAService getService() {
	    return PJSUAService.this;
	  }
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Repeats onCreate's setup without the null check on app, so app must already exist. It calls
	 * init again on that app, then reuses the first account or registers one with the activity's
	 * sipURL or the fixed fallback URI.
	 */
	public void reinitialize(){
		app.init(this, this.getFilesDir().getAbsolutePath());
		if (app.accList.size() == 0) {
		    accCfg = new AccountConfig();
		    if (MainActivity.main != null && MainActivity.main.sipURL != null) {
		    	accCfg.setIdUri(MainActivity.main.sipURL);
		    } else {
		    	accCfg.setIdUri("sip:10000000000@sip.example");
		    }
		    // Minimum session timer and session expiry are both 86400 seconds, which is one day.
		    accCfg.getCallConfig().setTimerMinSESec(86400);
		    accCfg.getCallConfig().setTimerSessExpiresSec(86400);
		    accCfg.getNatConfig().setIceEnabled(true);
		    
		    // The account returned here becomes the shared static account that every later MyCall
		    // is built on.
		    account = app.addAcc(accCfg);
		} else {
		    account = app.accList.get(0);
		    accCfg = account.cfg;
		}
		
		// A call object is created only when none exists, so an existing one is kept whether or
		// not it is active.
		if (currentCall == null) {
			currentCall = new MyCall(account, 1);
		}
		
		// Audio-only call parameters: one audio stream and no video.
		prm = new CallOpParam();
		CallSetting opt = prm.getOpt();
		opt.setAudioCount(1);
		opt.setVideoCount(0);
	}
	
	@Override
	public void onCreate() {
		System.gc();
		
		// Captures the URL now so that onStartCommand can still dial it after the activity is
		// gone.
		if (MainActivity.main != null) {
			sipURL = MainActivity.main.sipURL;
		}

		/* Create pjsua app */
		if (app == null) {
		    app = new MyApp();

		    /* Delay startup on debuggable builds */
		    if ((getApplicationInfo().flags &
		        android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)
		    {
		        // Blocks onCreate for 5000 ms; an interrupt just ends the wait early and is
		        // ignored.
		        try {
		            Thread.sleep(5000);
		        } catch (InterruptedException e) { }
		    }

		    app.init(this, this.getFilesDir().getAbsolutePath());
		}
		
		// Account Config
		if (app.accList.size() == 0) {
		    accCfg = new AccountConfig();
		    if (MainActivity.main != null && MainActivity.main.sipURL != null) {
		    	accCfg.setIdUri(MainActivity.main.sipURL);
		    } else {
		    	accCfg.setIdUri("sip:10000000000@sip.example");
		    }
		    accCfg.getCallConfig().setTimerMinSESec(86400);
		    accCfg.getCallConfig().setTimerSessExpiresSec(86400);
		    accCfg.getNatConfig().setIceEnabled(true);
		    
		    account = app.addAcc(accCfg);
		} else {
		    account = app.accList.get(0);
		    accCfg = account.cfg;
		}
		
		// Current call
		if (currentCall == null) {
			currentCall = new MyCall(account, 1);
		}
		
		// Call param
		prm = new CallOpParam();
		CallSetting opt = prm.getOpt();
		opt.setAudioCount(1);
		opt.setVideoCount(0);
		
		System.out.println("***************************\n"+accCfg.getIdUri());
	}
	
	/**
	 * Makes sure an account and a call object exist, then prepares prm. With a non-empty listener
	 * token it adds the headers to the existing prm; otherwise it replaces prm with a plain
	 * audio-only one. A new account made here uses sip:localhost as its id. MainActivity.main is
	 * dereferenced directly, and any exception goes to the catch, which shows a toast only when
	 * the activity exists.
	 */
	public void initCall() {
		try {

			// Account Config
			if (app.accList.size() == 0) {
			    accCfg = new AccountConfig();
			    accCfg.setIdUri("sip:localhost");
			    accCfg.getCallConfig().setTimerMinSESec(86400);
			    accCfg.getCallConfig().setTimerSessExpiresSec(86400);
			    accCfg.getNatConfig().setIceEnabled(true);
			    
			    account = app.addAcc(accCfg);
			    // The id read here is discarded; an exception from getInfo goes to the catch.
			    account.getInfo().getId();
			} else {
			    account = app.accList.get(0);
			    accCfg = account.cfg;
			}
		
			// Current call
			if (currentCall == null) {
				currentCall = new MyCall(account, 1);
			}
			
			// Call param
			if ((MainActivity.main.getListenerToken() != null) && (!MainActivity.main.getListenerToken().isEmpty())) {
				SipTxOption txo = new SipTxOption();
				SipHeaderVector headers = new SipHeaderVector();
	
				
				// Add header
		    	SipHeader aSipHeaderCallType = new SipHeader();
		        aSipHeaderCallType.setHName("X-ZR-call_type");
		        aSipHeaderCallType.setHValue("ANDROID");
		        SipHeader aSipHeaderToken = new SipHeader();
		        aSipHeaderToken.setHName("X-ZR-token");
		        aSipHeaderToken.setHValue(MainActivity.main.getListenerToken());
		        
		        // Header to auto dial extension
		        SipHeader aSipHeaderAdE = new SipHeader();
		        aSipHeaderAdE.setHName("X-ZR-auto_extension");
		        aSipHeaderAdE.setHValue("1");
		        
		        // Header for msid
		        SipHeader aSipHeaderMSID = new SipHeader();
		        aSipHeaderMSID.setHName("X-ZR-msid");
		        aSipHeaderMSID.setHValue(MainActivity.main.getSessionID());
		        
		        // Header for microphone on/off
		        SipHeader aSipHeaderMic = new SipHeader();
		        aSipHeaderMic.setHName("X-ZR-microphone");
		        aSipHeaderMic.setHValue("0");
		        
		        // Headers are sent in this order: call type, token, msid, microphone, auto
		        // extension. This differs from the order they are built in.
		        headers.add(aSipHeaderCallType);
		        headers.add(aSipHeaderToken);
		        headers.add(aSipHeaderMSID);
		        headers.add(aSipHeaderMic);
		        headers.add(aSipHeaderAdE);
		        txo.setHeaders(headers);
		        
				prm.setTxOption(txo);
			} else {
		        // Without a token, prm is replaced so that no headers from an earlier call carry
		        // over.
		        prm = new CallOpParam();
				CallSetting opt = prm.getOpt();
				opt.setAudioCount(1);
				opt.setVideoCount(0);
		    }
		} catch (Exception e) {
			if (MainActivity.main != null) Toast.makeText(MainActivity.main, "Header Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Each start request dials at once, preferring the activity's current URL and falling back to
	 * the one captured in onCreate. START_STICKY asks the system to recreate the service after it
	 * is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		play(MainActivity.main != null ? MainActivity.main.sipURL : sipURL);
		return START_STICKY;
	}
	
	public int getCounter() {
		return counter;
	}
	
	
	private int counter = 0;
	private int playStatus;
	/**
	 * Starts a call unless one is already active, and returns 0 whenever it returns. Results are
	 * reported through the activity's UI methods and the processing flag. With an activity, prm is
	 * rebuilt on every call so the token and session id are current. Without one, the prm prepared
	 * earlier is reused.
	 */
	public int play(String sipURL) {
		try {
			System.out.println("Start playing");
			
			if (MainActivity.main != null) {
				if (currentCall == null) {
					// initCall also sets prm here, but prm is rebuilt just below.
					initCall();
				}
				
				// The parameter hides the sipURL field, so an empty argument falls back to the
				// activity's URL, not to the one captured in onCreate.
				if (sipURL == null || sipURL.isEmpty()) {
					sipURL = MainActivity.main.sipURL;
				}
				
				if (MainActivity.main != null && (MainActivity.main.getListenerToken() != null) && (!MainActivity.main.getListenerToken().isEmpty())) {
					prm = new CallOpParam();
					CallSetting opt = prm.getOpt();
					opt.setAudioCount(1);
					opt.setVideoCount(0);
					
					SipTxOption txo = new SipTxOption();
					SipHeaderVector headers = new SipHeaderVector();
		
					
					// Add header
			    	SipHeader aSipHeaderCallType = new SipHeader();
			        aSipHeaderCallType.setHName("X-ZR-call_type");
			        aSipHeaderCallType.setHValue("ANDROID");
			        SipHeader aSipHeaderToken = new SipHeader();
			        aSipHeaderToken.setHName("X-ZR-token");
			        aSipHeaderToken.setHValue(MainActivity.main.getListenerToken());
			        
			        // Header to auto dial extension
			        SipHeader aSipHeaderAdE = new SipHeader();
			        aSipHeaderAdE.setHName("X-ZR-auto_extension");
			        aSipHeaderAdE.setHValue("1");
			        
			        // Header for msid
			        SipHeader aSipHeaderMSID = new SipHeader();
			        aSipHeaderMSID.setHName("X-ZR-msid");
			        aSipHeaderMSID.setHValue(MainActivity.main.getSessionID());
			        
			        // Header for microphone on/off
			        SipHeader aSipHeaderMic = new SipHeader();
			        aSipHeaderMic.setHName("X-ZR-microphone");
			        aSipHeaderMic.setHValue("0");
			        
			        headers.add(aSipHeaderCallType);
			        headers.add(aSipHeaderToken);
			        headers.add(aSipHeaderMSID);
			        headers.add(aSipHeaderMic);
			        headers.add(aSipHeaderAdE);
			        txo.setHeaders(headers);
			        
					prm.setTxOption(txo);
				} else {
			        prm = new CallOpParam();
					CallSetting opt = prm.getOpt();
					opt.setAudioCount(1);
					opt.setVideoCount(0);
			    }

				System.out.println("Is current call active? "+currentCall.isActive());
				
				// An active call is left alone, so repeated play requests while connected only
				// rebuild prm.
				if (!currentCall.isActive()) {
					try {
						System.out.println("Making SIP call......");
						
                        currentCall.makeCall(sipURL, prm);
                        // Processing stays set until handleMessage, a failure path here, or an
                        // error in stop or destroyCall clears it.
                        setProcessing(true);
                    } catch (Error ex) {
                    	// Re-assign new call
                    	currentCall = null;
                    	// Only Error is caught here; an Exception from makeCall goes to the outer
                    	// catch instead. The call object is dropped and rebuilt through initCall
                    	// before the UI is reset.
                    	initCall();
                    	
                    	// Notify error
                        MainActivity.main.stopPlayButton();
                        MainActivity.main.stopLoading3();
    					MainActivity.main.deleteListenerSession();
                        MainActivity.main.displayMessage(getResources().getString(R.string.sip_failed)+", " + ex.getMessage());
                        
                        setProcessing(false);
                    }
				}
			} else {
				// Without an activity there is no fallback URL, so only a non-empty argument
				// starting an idle call leads to a dial.
				if (sipURL != null && (!sipURL.isEmpty()) && (!currentCall.isActive())) {
					try {
                        currentCall.makeCall(sipURL, prm);
                        setProcessing(true);
                    } catch (Error ex) {
                    	// Re-assign new call
                    	currentCall = null;
                    	initCall();
                    	
                    	// Notify error
                    	if (MainActivity.main != null) {
                    		MainActivity.main.stopPlayButton();
                    		MainActivity.main.displayMessage(getResources().getString(R.string.sip_failed)+", " + ex.getMessage());
                    	}
                        
                        setProcessing(false);
                    }
				} else {
					// Any other case hangs up and deletes an active call, then runs onDestroy's
					// cleanup directly.
					stop();
					destroyCall();
					onDestroy();
				}
			}
		} catch (Exception e) {
			// An Exception from setup or dialing resets the play button, the loading view and the
			// listener session, and clears processing.
			if (MainActivity.main != null) MainActivity.main.displayMessage("Play error: "+e.getMessage());
			
			e.printStackTrace();
			
			// Stop, because error
			if (MainActivity.main != null) {
				MainActivity.main.stopPlayButton();
				MainActivity.main.stopLoading3();
				MainActivity.main.deleteListenerSession();
			}
			setProcessing(false);
		}
		
		return 0;
	}

	/**
	 * Sends the digits only during an active call; errors are printed and 0 is still returned.
	 */
	public int dtmfCall(String c) {
		try {
			if (currentCall != null && currentCall.isActive()) {
				currentCall.dialDtmf(c);
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Uses a fresh CallOpParam(true) instead of prm, so hold carries none of play's headers. The
	 * loading view is hidden even when no call is active.
	 */
	public int onhold() {
		CallOpParam prm = new CallOpParam(true);
		try {
			if (currentCall != null && currentCall.isActive()) {
				currentCall.setHold(prm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		stopLoading();
		
		return 0;
	}
	
	/**
	 * Resumes by re-inviting with a fresh parameter whose option flag is set to 1. As with onhold,
	 * nothing happens without an active call.
	 */
	public int unhold() {
		CallOpParam prm = new CallOpParam(true);
		prm.getOpt().setFlag(1);
		try {
			if (currentCall != null && currentCall.isActive()) {
				currentCall.reinvite(prm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Hangs up an active call with the same prm used to dial, and sets processing until
	 * handleMessage sees the disconnect. If no call is active and the activity is restarting, it
	 * clears restarting and dials again instead, so stop also triggers a restart when the call is
	 * already down.
	 */
	public int stop() {
		try {
			if (currentCall != null && currentCall.isActive()) {
				currentCall.hangup(prm);
				
				setProcessing(true);
			} else if (MainActivity.main != null && MainActivity.main.restarting) {
				// Restart stop, and turn off
				MainActivity.main.restarting = false;
				MainActivity.main.runLoading(MainActivity.main.getResources().getString(R.string.loading));
				
				this.play(MainActivity.main.sipURL);
			}
		} catch (Exception e) {
			// Stopped processing
			setProcessing(false);
			
			e.printStackTrace();
		}
		
		// Runs in every case, whether a call was hung up, restarted or neither.
		stopLoading();
		
		return 0;
	}
	
	public boolean isCallActive() {
		return (currentCall != null && currentCall.isActive());
	}
	
	/**
	 * Deletes the active call and puts a new MyCall on the same account in its place, so
	 * currentCall stays non-null. An inactive call is left as it is.
	 */
	public void destroyCall() {
		try {
			if (currentCall != null && currentCall.isActive()) {
				currentCall.delete();
				currentCall = new MyCall(account, 1);
				
				setProcessing(false);
			}
		} catch (Exception e) {
			setProcessing(false);
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Only clears processing; the pjsua app and call are torn down separately, through
	 * deinitialize or a what of 0.
	 */
	@Override
	public void onDestroy() {
		try {
			super.onDestroy();
			
			setProcessing(false);
		} catch (Exception e) {
			setProcessing(false);
			e.printStackTrace();
		}
	}
	
	public int getPlayStatus() {
		return playStatus;
	}
	
	/**
	 * Returns the time now plus the stored offset. For example, setTimerValue(6000) at time 1000
	 * stores 5000, and a read at time 3000 returns 8000: the given value plus the time passed
	 * since it was set.
	 */
	public long getTimerValue() {
		return (SystemClock.elapsedRealtime() + timerValue);
	}
	
	public void setTimerValue(long timer) {
		timerValue = timer - SystemClock.elapsedRealtime();
	}
	
	/**
	 * Builds a status text from the expiration, where 0 means unregistration, and from the code's
	 * hundreds digit. 200/100 = 2 counts as success, while 401/100 = 4 appends the reason. The
	 * text is posted as REG_STATE, which handleMessage only logs.
	 */
	@Override
	public void notifyRegState(pjsip_status_code code, String reason, int expiration) 
	{
		String msg_str = "";
		
		try {
	        if (expiration == 0) {
	            msg_str += "Unregistration";
	        } else {
	            msg_str += "Registration";
	        }
	
	        if (code.swigValue()/100 == 2) {
	            msg_str += " successful";
	        } else {
	            msg_str += " failed: " + reason;
	        }
	
	        System.out.println("Reg state: " + msg_str);
	
	        Message m = Message.obtain(handler, MSG_TYPE.REG_STATE, msg_str);
	        m.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void notifyIncomingCall(MyCall call) 
	{
		try {
	        Message m = Message.obtain(handler, MSG_TYPE.INCOMING_CALL, call);
	        m.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The call info is taken here on the callback thread and sent as the message object, so
	 * handleMessage works on that snapshot. If getInfo throws, ci stays null, toString throws into
	 * the second catch, and no message is posted.
	 */
	@Override
	public void notifyCallState(MyCall call) 
	{
		CallInfo ci = null;
		try {
	        ci = call.getInfo();
		} catch (Exception e) {
			
		}
		
		try {
			System.out.println("Reg state: " + ci.toString());
	
			Message m = Message.obtain(handler, MSG_TYPE.CALL_STATE, ci);
			m.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void notifyBuddyState(MyBuddy buddy) 
	{
		try {
	        Message m = Message.obtain(handler, MSG_TYPE.BUDDY_STATE, buddy);
	        m.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true for every message, marking it handled.
	 */
	@Override
    public boolean handleMessage(Message m) {
	   	try {
	   		System.out.println("Handling message: "+m.what);
	   		
	    	// Handle msg
	    	if (m.what == 0) {
	    		// A what of 0 deinitializes pjsua and kills the whole process, so nothing after
	    		// killProcess runs.
	    		Toast.makeText(this, "Deinitialization happen", Toast.LENGTH_LONG).show();
	
	    		app.deinit();
	    		
            	Runtime.getRuntime().gc();
            	android.os.Process.killProcess(android.os.Process.myPid());
	    	} else if (m.what == MSG_TYPE.CALL_STATE) {
	        	CallInfo ci = (CallInfo)m.obj;
	
	        	// Forwards the same CallInfo to the call screen's handler when that screen has
	        	// one.
	        	if (CallActivity.handler_ != null) {
	        		Message m2 = Message.obtain(CallActivity.handler_, MSG_TYPE.CALL_STATE, ci);
	        		m2.sendToTarget();
	        	}
	        	
	        	// Check auto restart
                if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                	// On disconnect with restarting set, the flag is cleared and play dials again.
                	// If a survey was being sent, that flag is consumed instead and processing
                	// stays set across the redial.
                	if (MainActivity.main != null && MainActivity.main.restarting) {
    					// Restart stop, and turn off
    					MainActivity.main.restarting = false;
    					MainActivity.main.runLoading(MainActivity.main.getResources().getString(R.string.loading));
    					
    					if (MainActivity.main.sendingSurvey) {
        					MainActivity.main.sendingSurvey = false;
        				} else {
        					setProcessing(false);
        				}
    					
    					play(MainActivity.main.sipURL);
                	} else {
                		// On a normal disconnect it hides the loading view and clears processing,
                		// unless a pending survey flag consumes this disconnect. It then resets
                		// the session, the queue and the stopwatch.
                		stopLoading();
                		
                		if (MainActivity.main != null && MainActivity.main.sendingSurvey) {
        					MainActivity.main.sendingSurvey = false;
        				} else {
        					setProcessing(false);
        				}
                		
                		MainActivity.main.stopLoading3();
    					MainActivity.main.deleteListenerSession();
    					
    					MainActivity.main.cancelQueue(null);
    					MainActivity.main.stopwatch.stop();
                	}
                } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                	// loadToQueue is cleared before the delayed check, so one confirmation
                	// schedules at most one panel display.
                	stopLoading();
                	
                	if (MainActivity.main != null && MainActivity.main.loadToQueue) {
                		MainActivity.main.loadToQueue = false;
                		
                		// Wait 3 seconds, without holding up the main thread
                		handler.postDelayed(new Runnable() {
                			@Override
                			public void run() {
                				// Unless the call ended or went on air meanwhile
                				if (isCallActive() && !MainActivity.main.onair) {
                					MainActivity.main.displayQueuePanel();
                				}
                			}
                		}, 3000);
                	}
                	
                	MainActivity.main.mSettingsContentObserver.madeAdjustment();
                	
                	MainActivity.main.stopwatch.start();
                	
                	// Call connected, processing done
                	setProcessing(false);
                }
	        } else {
	        	System.out.println("SIP Call failed....");
	        }
	   	} catch (Exception e) {
	   		// Stop the playing
 			if (MainActivity.main != null && MainActivity.main.playing) {
 				MainActivity.main.stopPlayButton();
 				MainActivity.main.displayMessage("Sorry, Error in making SIP call.");
	        }
 			
 			// Processing is cleared even when the activity is not playing.
 			setProcessing(false);
	   		
	   		// Failed
	   		e.printStackTrace();
	   	}
    	
		return true;
    }
	
	/**
	 * Hides station_loading through a 10 ms delayed post. The Handler is created inside
	 * runOnUiThread so that it binds to the main looper; the no-argument constructor needs a
	 * looper on the current thread.
	 */
	public void stopLoading() {
		try {
			if (MainActivity.main != null) {
				MainActivity.main.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							Handler uiHandler = new Handler();
							uiHandler.postDelayed(new Runnable() {
				                @Override 
				                public void run() {
				                	MainActivity.main.findViewById(R.id.station_loading).setVisibility(View.GONE);
				                }
			                }, 10);
						} catch (Exception e) {
								setProcessing(false);
						}
					}
				});
			}
		} catch (Exception e) {
			setProcessing(false);
			e.printStackTrace();		
		}
	}
	
	/**
	 * Uses the same UI-thread hop as stopLoading to show the text as a long toast prefixed with
	 * "Message: "; it does nothing without an activity.
	 */
	public void displayMessage(final String msg) {
		if (MainActivity.main != null) {
			MainActivity.main.runOnUiThread(new Runnable() {
				public void run() {	
					try {
						Handler uiHandler = new Handler();
						uiHandler.postDelayed(new Runnable() {
			                @Override 
			                public void run() {
			                	Toast.makeText(MainActivity.main, "Message: "+ msg, Toast.LENGTH_LONG).show();
			                }
		                }, 10);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * The flag lives on the activity: with no activity, isProcessing reports false and
	 * setProcessing does nothing.
	 */
	public boolean isProcessing() {
		return (MainActivity.main != null ? (MainActivity.main.processing) : false);
	}
	
	public void setProcessing(boolean processing) {
		if (MainActivity.main != null) {
			MainActivity.main.processing = processing;
		}
	}
	
	/**
	 * Deletes an active call, then deinitializes the app and swallows any Error from deinit.
	 * Unlike the what of 0 path, it keeps the process alive and leaves app set, so a later
	 * onCreate will not build a new MyApp.
	 */
	public void deinitialize() {
		try {
			if (currentCall != null && currentCall.isActive()) {
				currentCall.delete();
			}
			
			try {
				if (app != null) app.deinit();
			} catch (Error e) {
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
