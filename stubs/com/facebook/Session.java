// Stand-in for the Facebook SDK 3.x Session (Facebook sign-in is a service, not rebuilt here).
// There is no active session and none can be opened, unless a test hands in a signed-in one
// with setActiveSession.
package com.facebook;

import android.app.Activity;

public class Session {
	private static Session activeSession;
	private final String accessToken;
	final String userId;
	private SessionState state;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/**
	 * Test-only constructor: the session starts OPENED at once, while the SDK's Session(Context)
	 * starts CREATED.
	 */
	public Session(String accessToken, String userId) {
		this.accessToken = accessToken;
		this.userId = userId;
		this.state = SessionState.OPENED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Activity and allowLoginUI are ignored and no login UI ever shows; without an open active
	 * session the callback gets CLOSED_LOGIN_FAILED and null comes back.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (activeSession != null && activeSession.isOpened()) {
			callback.call(activeSession, activeSession.state, null);
			return activeSession;
		}
		Session failed = new Session(null, null);
		failed.state = SessionState.CLOSED_LOGIN_FAILED;
		callback.call(failed, failed.state, new Exception("Facebook sign-in is not reachable"));
		return null;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return !isOpened();
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		if (activeSession == this) {
			activeSession = null;
		}
	}
}
