// Stand-in for PJSIP's pjsua2 Java binding (native, not served): what an account is.
package org.pjsip.pjsua2;

public class AccountInfo {
	String id;

	public String getId() {
		return id;
	}
}
