package org.bratebex.lovefmguinee2;

import android.os.Handler;

/**
 * Holds the handler of the call screen, to which PJSUAService forwards call states.
 * Null while no call screen is open.
 */
public class CallActivity {
	public static Handler handler_ = null;
}
