// Stand-in for PJSIP's pjsua2 Java binding (native, not served): the sound device, a plain stand-in
// with one capture and one playback port.
package org.pjsip.pjsua2;

/**
 * Two separate ports here; in pjsua2 both are the sound device's conference slot 0.
 */
public class AudDevManager {
	private final AudioMedia capture = new AudioMedia();
	private final AudioMedia playback = new AudioMedia();

	public AudioMedia getCaptureDevMedia() {
		return capture;
	}

	public AudioMedia getPlaybackDevMedia() {
		return playback;
	}
}
