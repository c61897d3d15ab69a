// Stand-in for PJSIP's pjsua2 Java binding (native, not served): a call's media settings.
package org.pjsip.pjsua2;

public class CallSetting {
	private long audioCount = 1;
	private long videoCount;
	private long flag;

	public long getAudioCount() {
		return audioCount;
	}

	public void setAudioCount(long audioCount) {
		this.audioCount = audioCount;
	}

	public long getVideoCount() {
		return videoCount;
	}

	public void setVideoCount(long videoCount) {
		this.videoCount = videoCount;
	}

	public long getFlag() {
		return flag;
	}

	public void setFlag(long flag) {
		this.flag = flag;
	}
}
