/*
 * Wraps one MediaPlayer that streams from a fixed host prefix joined with the given path. play
 * prepares asynchronously. The prepared listener then starts playback, the stopwatch and the
 * listener, and hides the loading view, while the error listener undoes this. If prepare fails,
 * play releases the player, builds a fresh one through initMedia and tries once more. Every
 * callback assumes MainActivity.main is set.
 */
package org.bratebex.lovefmguinee2;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import java.io.IOException;

public class RadioJarPlayer {
	private String url;
	private MediaPlayer player;
	private Context cont;
	
	public RadioJarPlayer(Context cont, String url) {
		this.cont = cont;
		this.url = url;
		initMedia();
	}
	
	/**
	 * Creates a new player, wires its listeners and sets the data source; an IOException there is
	 * only printed.
	 */
	public void initMedia() {
		player = new MediaPlayer();
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
		        	displayMessage("Unable to play, please try again.");
	                stopPlayButton();
	                MainActivity.main.stopwatch.stop();
					MainActivity.main.stopListener();
		        	return true;
				}
			}
		);
			
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
				}
		   	}
		);
			
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {  
	    		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			    }
		    }
		);
		    	
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	    		public void onPrepared(MediaPlayer player) {
		    		player.start();
		    		MainActivity.main.stopwatch.start();
		    		MainActivity.main.startListener();
		    		stopLoading();
		    	}
		    }
	    );
		
		
		try {
			player.setDataSource(cont,Uri.parse("http://stream.radiojar.com/"+ url));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * setDataSource is valid only on an idle player, so callers reset first, as pause does.
	 */
	public void setSource(String url) {
		try {
			player.setDataSource(cont, Uri.parse("http://stream.radiojar.com/"+ url));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * On failure, the old player is stopped and released, and its own errors are ignored. A new
	 * player is then prepared once; if that also fails, a message is shown and the play button is
	 * reset.
	 */
	public void play() {
		try {
			player.prepareAsync();
    	} catch (Exception e) {
    		try {
    			if (player != null) {
    				try {
	    				player.stop();
			    		player.release();
			    		
			    		MainActivity.main.stopListener();
    				} catch (Exception e2) {
    				}
    			}
    			
    			
				
				// Re-instantialize
				initMedia();
				
				// Play now
				player.prepareAsync();
			} catch (Exception e1) {
				// Display message
				displayMessage("Error playing: "+e.getMessage());
				
				// Just stop it
				stopPlayButton();
			}
    	}
	}
	
	/**
	 * Releases the player whether or not it was playing; after this the player cannot be used
	 * until initMedia runs again.
	 */
	public void stop() {
		if (player.isPlaying()) {
			player.stop();
			
			MainActivity.main.stopListener();
		}
		player.release();
	}
	
	/**
	 * Does nothing when not playing. Otherwise the player is reset and given the same URL again,
	 * so the next play prepares the stream from the start.
	 */
	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			player.reset();
			setSource(url);
		}
	}
	
	public void setVolume(float left, float right) {
		player.setVolume(left, right);
	}
	
	public boolean isPlaying() {
		return player.isPlaying();
	}
	
	/**
	 * Moves to the UI thread and waits 10 ms before handing the text to
	 * MainActivity.displayMessage.
	 */
	public void displayMessage(final String message) {
		MainActivity.main.runOnUiThread(new Runnable() {
		    public void run() {
		        try {
					Handler uiHandler = new Handler();
					uiHandler.postDelayed(new Runnable() {
						@Override 
					    public void run() {
							MainActivity.main.displayMessage(message);
					    }
					}, 10);
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
		});
	}
	
	/**
	 * Pauses through the activity, then hides the loading view.
	 */
	public void stopPlayButton() {
		MainActivity.main.pausePlayer();
		
		stopLoading();
	}
	
	public void stopLoading() {
		MainActivity.main.runOnUiThread(new Runnable() {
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
					e.printStackTrace();
				}
		    }
		});
	}
}
