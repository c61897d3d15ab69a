// Stand-in for PJSIP's pjsua2 Java binding (native, not served): a SIP call and its callbacks.
package org.pjsip.pjsua2;

public class Call {
	protected final Account account;
	final CallInfo info = new CallInfo();
	final AudioMedia audio = new AudioMedia();

	public Call(Account acc, int call_id) {
		account = acc;
	}

	public boolean isActive() {
		return false;
	}

	public void makeCall(String dst_uri, CallOpParam prm) throws Exception {
		throw new Exception("No SIP stack");
	}

	public void hangup(CallOpParam prm) throws Exception {
	}

	public void setHold(CallOpParam prm) throws Exception {
	}

	public void reinvite(CallOpParam prm) throws Exception {
	}

	public void dialDtmf(String digits) throws Exception {
	}

	public CallInfo getInfo() throws Exception {
		return info;
	}

	public Media getMedia(long med_idx) throws Exception {
		return audio;
	}

	public void delete() {
	}

	public void onCallState(OnCallStateParam prm) {
	}

	public void onCallMediaState(OnCallMediaStateParam prm) {
	}

	public void onInstantMessage(OnInstantMessageParam prm) {
	}

	public void onDtmfDigit(OnDtmfDigitParam prm) {
	}

	public void onCallTsxState(OnCallTsxStateParam prm) {
	}

	public void onCallTransferStatus(OnCallTransferStatusParam prm) {
	}

	public void onCallSdpCreated(OnCallSdpCreatedParam prm) {
	}

	public void onStreamCreated(OnStreamCreatedParam prm) {
	}

	public void onStreamDestroyed(OnStreamDestroyedParam prm) {
	}

	public void onCallTransferRequest(OnCallTransferRequestParam prm) {
	}

	public void onCallReplaceRequest(OnCallReplaceRequestParam prm) {
	}

	public void onCallReplaced(OnCallReplacedParam prm) {
	}

	public void onCallRxOffer(OnCallRxOfferParam prm) {
	}

	public void onTypingIndication(OnTypingIndicationParam prm) {
	}

	public pjsip_redirect_op onCallRedirected(OnCallRedirectedParam prm) {
		return pjsip_redirect_op.PJSIP_REDIRECT_STOP;
	}

	public void onCallMediaTransportState(OnCallMediaTransportStateParam prm) {
	}

	public void onCallMediaEvent(OnCallMediaEventParam prm) {
	}

	public void onCreateMediaTransport(OnCreateMediaTransportParam prm) {
	}
}
