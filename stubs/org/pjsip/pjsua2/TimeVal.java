// Stand-in for PJSIP's pjsua2 Java binding (native, not served): a duration.
package org.pjsip.pjsua2;

/**
 * Seconds only; pjsua2's TimeVal also has msec.
 */
public class TimeVal {
	private int sec;

	public int getSec() {
		return sec;
	}

	public void setSec(int sec) {
		this.sec = sec;
	}
}
