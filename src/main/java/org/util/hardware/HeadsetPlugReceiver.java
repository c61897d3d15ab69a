/*
 * Switches audio output on wired-headset plug events: a "state" extra of 1 turns the speakerphone
 * off, and any other value turns it on. The AudioManager must be given through setAudioManager
 * before a broadcast arrives, because onReceive uses it directly.
 */
package org.util.hardware;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

public class HeadsetPlugReceiver extends BroadcastReceiver {
	private AudioManager audioManager;
	private TextView stationname;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
			// A broadcast without the "state" extra falls back to 0, so it is handled as an unplug
			// and sends sound to the speaker.
			boolean connectedHeadphones = intent.getIntExtra("state", 0) == 1;

			if (connectedHeadphones) {
				getAudioManager().setSpeakerphoneOn(false);
			} else {
				getAudioManager().setSpeakerphoneOn(true);
			}
		}
	}

	public AudioManager getAudioManager() {
		return audioManager;
	}

	public void setAudioManager(AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	public TextView getStationname() {
		return stationname;
	}

	public void setStationname(TextView stationname) {
		this.stationname = stationname;
	}

}
