// Stand-in for PJSIP's pjsua2 Java binding (native, not served): an account's call settings.
package org.pjsip.pjsua2;

/**
 * Both timers start at 0 here; pjsua2 defaults them to 90 and 1800 seconds.
 */
public class AccountCallConfig {
	private int timerMinSESec;
	private int timerSessExpiresSec;

	public int getTimerMinSESec() {
		return timerMinSESec;
	}

	public void setTimerMinSESec(int timerMinSESec) {
		this.timerMinSESec = timerMinSESec;
	}

	public int getTimerSessExpiresSec() {
		return timerSessExpiresSec;
	}

	public void setTimerSessExpiresSec(int timerSessExpiresSec) {
		this.timerSessExpiresSec = timerSessExpiresSec;
	}
}
