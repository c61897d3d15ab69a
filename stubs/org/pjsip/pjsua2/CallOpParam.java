// Stand-in for PJSIP's pjsua2 Java binding (native, not served): the parameters of a call operation.
package org.pjsip.pjsua2;

public class CallOpParam {
	private CallSetting opt = new CallSetting();
	private SipTxOption txOption = new SipTxOption();

	public CallOpParam() {
	}

	public CallOpParam(boolean useDefaultCallSetting) {
	}

	public CallSetting getOpt() {
		return opt;
	}

	public SipTxOption getTxOption() {
		return txOption;
	}

	public void setTxOption(SipTxOption txOption) {
		this.txOption = txOption;
	}
}
