// Stand-in for the Facebook SDK 3.x SessionState (Facebook sign-in is not rebuilt).
package com.facebook;

/**
 * Only three of the SDK's states; CREATED, OPENING and OPENED_TOKEN_UPDATED never occur.
 */
public enum SessionState {
	OPENED, CLOSED, CLOSED_LOGIN_FAILED
}
