// Stand-in for PJSIP's pjsua2 Java binding (native, not served): an audio port. The sound device is
// not rebuilt: a port only records where it transmits and at which level.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

public class AudioMedia extends Media {
	final List<AudioMedia> transmitting = new ArrayList<AudioMedia>();
	float txLevel = 1f;

	public static AudioMedia typecastFromMedia(Media media) {
		return (AudioMedia) media;
	}

	public void adjustTxLevel(float level) {
		txLevel = level;
	}

	/**
	 * Returns the factor set by adjustTxLevel; pjsua2 reports the last transmit signal level, 0 to
	 * 255.
	 */
	public float getTxLevel() {
		return txLevel;
	}

	/**
	 * No audio flows; the sink is only noted, once.
	 */
	public void startTransmit(AudioMedia sink) {
		if (!transmitting.contains(sink)) {
			transmitting.add(sink);
		}
	}
}
