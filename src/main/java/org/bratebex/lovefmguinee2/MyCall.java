/*
 * Wraps one pjsua2 call and reacts to its callbacks. State changes go to MyApp.observer, and
 * media-state changes wire each active audio stream to the device microphone and speaker. Instant
 * messages carry a number that drives MainActivity's on-air display. Most other callbacks only
 * print to standard output. The static am holds the audio media of whichever call connected last,
 * and MyApp.ep and MainActivity.main must exist before media or message handling runs.
 */
package org.bratebex.lovefmguinee2;

import android.os.Handler;
import android.widget.Toast;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaEventParam;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallMediaTransportStateParam;
import org.pjsip.pjsua2.OnCallRedirectedParam;
import org.pjsip.pjsua2.OnCallReplaceRequestParam;
import org.pjsip.pjsua2.OnCallReplacedParam;
import org.pjsip.pjsua2.OnCallRxOfferParam;
import org.pjsip.pjsua2.OnCallSdpCreatedParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnCallTransferRequestParam;
import org.pjsip.pjsua2.OnCallTransferStatusParam;
import org.pjsip.pjsua2.OnCallTsxStateParam;
import org.pjsip.pjsua2.OnCreateMediaTransportParam;
import org.pjsip.pjsua2.OnDtmfDigitParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnStreamCreatedParam;
import org.pjsip.pjsua2.OnStreamDestroyedParam;
import org.pjsip.pjsua2.OnTypingIndicationParam;
import org.pjsip.pjsua2.StreamInfo;
import org.pjsip.pjsua2.TimeVal;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_redirect_op;
import org.pjsip.pjsua2.pjsua_call_media_status;

class MyCall extends Call {
    /**
     * Static, so each new media connection overwrites it for every call.
     */
    public static AudioMedia am;
    public static CallInfo callInfo;
    public static StreamInfo info;

    MyCall(MyAccount acc, int call_id) {
        super(acc, call_id);
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        // Every state change is forwarded unfiltered; the observer decides how to react.
        MyApp.observer.notifyCallState(this);
    }

    @Override
    public void onDtmfDigit(OnDtmfDigitParam prm) {
    	System.out.println("DTMF : "+prm.getDigit());
    }

    @Override
    public void onCallTsxState(OnCallTsxStateParam prm) {
    	System.out.println("Tsx state :"+ prm.hashCode());
    }

    @Override
    public void onCallTransferStatus(OnCallTransferStatusParam prm) {
    	System.out.println("Transfer status : ");
    }

    @Override
    public void onCallSdpCreated(OnCallSdpCreatedParam prm) {
    	System.out.println("Call sdp : "+prm.getRemSdp().getPjSdpSession().hashCode());
    	
    }

    @Override
    public void onStreamCreated(OnStreamCreatedParam prm) {
    	System.out.println("stream created : "+prm.getStreamIdx());
    }

    @Override
    public void onStreamDestroyed(OnStreamDestroyedParam prm) {
    	System.out.println("stream destroyed : "+prm.getStreamIdx());

    }

    @Override
    public void onCallTransferRequest(OnCallTransferRequestParam prm) {
    	System.out.println("call transfer : ");

    } 

    @Override
    public void onCallReplaceRequest(OnCallReplaceRequestParam prm) {
    	System.out.println("call replace : ");

    }   

    @Override
    public void onCallReplaced(OnCallReplacedParam prm) {
    	System.out.println("call replaced: "+ prm.getNewCallId());
    }

    @Override
    public void onCallRxOffer(OnCallRxOfferParam prm) {
    	System.out.println("call rx: "+ prm.getStatusCode());

    }


    /**
     * Last number parsed from an incoming message; written by onInstantMessage and read by the
     * delayed UI runnable.
     */
    private String cseq;
    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
    	System.out.println("instant message: ");
    	
    	// Takes the text between the last "cseq=" and the first "(": for "... cseq=104 (...)" that
    	// is "104 ", trimmed later to 104. If "cseq=" is missing or at position 0, or the first
    	// "(" comes before it, the value stays "0", which triggers nothing.
    	String rdataInfo = prm.getRdata().getInfo();
    	String cseqValue = "0";
    	if(rdataInfo != null && !rdataInfo.isEmpty()){
    		int index = rdataInfo.lastIndexOf("cseq=");
    		int last = rdataInfo.indexOf("(");
    		if(index > 0 && last > index){
    			cseqValue = rdataInfo.substring((index+5),last);
    		}
    	}
        cseq = cseqValue ;

        if(MainActivity.main != null){
        	// Create a runnable to be run on the UI Thread 
        	MainActivity.main.runOnUiThread(new Runnable() { 
        	    @Override 
        	    public void run() { 

        	    	 // Created inside runOnUiThread, so it is bound to the main looper and the
        	    	 // delayed runnable runs there as well.
        	    	 Handler ui = new Handler();
        	           
        	           ui.postDelayed(new Runnable() {
        	                 @Override
        	                 public void run() {
        	                	 try{
        	                		 // Reads the field at run time, not at post time. 104 opens
        	                		 // the on-air view, 105 hangs it up, and any other number or
        	                		 // non-number text is ignored.
        	                		 int code = Integer.parseInt(cseq.trim());
            	                	 if(code == 104){
            	                		 MainActivity.main.displayOnAir(null);
            	                	 }else if(code == 105){
            	          				MainActivity.main.hangupOnAir(null);
            	                	 }
        	                	 }catch(Exception e){
        	                		 
        	                	 }
        	                	 
        	                 }
        	           }, 10);
        	    	
        	    	
        	    } 
        	});
        }
  
    }

    @Override
    public void onTypingIndication(OnTypingIndicationParam prm) {
    	System.out.println("typing indication: ");
    }

    @Override
    public pjsip_redirect_op onCallRedirected(OnCallRedirectedParam prm) {
    	System.out.println("call redirected: ");
		// STOP means the redirect is not followed.
		return pjsip_redirect_op.PJSIP_REDIRECT_STOP;
    }

    @Override
    public void onCallMediaTransportState(OnCallMediaTransportStateParam prm) {
    	System.out.println("call media transport state: " + prm.getSipErrorCode());
    }

    @Override
    public void onCallMediaEvent(OnCallMediaEventParam prm) {
    	System.out.println("call media event: ");
    }
    
    @Override
    public void onCreateMediaTransport(OnCreateMediaTransportParam prm) {
    	System.out.println("call media transport: ");
    }
    
    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
    	System.out.println("call media state: "+prm.hashCode());
    	    	
		CallInfo ci;
		try {
			ci = getInfo();
			TimeVal tv = new TimeVal();
			// Sets a 24-hour connect duration (24 × 3600 = 86400 s) on the fetched info; if
			// getInfo throws, the method returns and no audio is connected.
			tv.setSec(24 * 3600);
			ci.setConnectDuration(tv);
		} catch (Exception e) {
			return;
		}
    	    
		CallMediaInfoVector cmiv = ci.getMedia();
	    
	    // Connects only audio streams that are active or on remote hold; other media types and
	    // states are skipped.
	    for (int i = 0; i < cmiv.size(); i++) {
	    	CallMediaInfo cmi = cmiv.get(i);
	    	if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
	    			(cmi.getStatus() ==
				    pjsua_call_media_status.
				    PJSUA_CALL_MEDIA_ACTIVE ||
				    cmi.getStatus() ==
				    pjsua_call_media_status.
				    PJSUA_CALL_MEDIA_REMOTE_HOLD))	
			{
			    // Connect the call to sound device
	    			try{	    		   		
		    			Media m = getMedia(i);    	
		    			am = AudioMedia.typecastFromMedia(m);    			
		    			// Scales the call port's level by 5; a factor of 1.0 would leave it
		    			// unchanged.
		    			am.adjustTxLevel(5f);
		    			// Microphone to call sends local audio and call to speaker plays the
		    			// remote side; both links are needed for two-way sound.
		    			MyApp.ep.audDevManager().getCaptureDevMedia().startTransmit(am);
		    			am.startTransmit(MyApp.ep.audDevManager().getPlaybackDevMedia());
	    			}catch(Exception e){
	    				// A failure is reported in a long toast on MainActivity and the loop moves
	    				// on to the next stream.
	    				Toast.makeText(MainActivity.main, "ERROR IN CALL STATE: "+ e.getMessage(), Toast.LENGTH_LONG).show();
	    			}

				    
			}
	    }
    }
}
