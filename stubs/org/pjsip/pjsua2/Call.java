// Stand-in for PJSIP's pjsua2 Java binding (native, not served): a SIP call over JAIN-SIP, and its
// callbacks, which run on the stack's threads. There is no real media: the SDP offers name an audio
// line per audio count, and the call's AudioMedia is a plain port.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.List;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Call {
	private static final long UNHOLD = 1;

	protected final Account account;
	private final AudioMedia audio = new AudioMedia();
	private volatile pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
	private volatile pjsua_call_media_status mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
	private volatile boolean active = false;
	private long audioCount = 1;
	private String direction = "sendrecv";
	private String callId, user;
	private ClientTransaction invite;
	private Dialog dialog;

	/**
	 * call_id is ignored, so every Call here starts as a new outgoing call; in pjsua2 an id binds
	 * the object to an existing call, such as an incoming one.
	 */
	public Call(Account acc, int call_id) {
		account = acc;
	}

	public boolean isActive() {
		return active;
	}

	/** Sends an INVITE from the account's id to the URI, with the option's headers and an SDP offer. */
	public void makeCall(String dst_uri, CallOpParam prm) throws Exception {
		Endpoint ep = Endpoint.instance;
		if (ep == null || active) {
			throw new Exception(ep == null ? "No endpoint" : "Call is active");
		}
		SipURI from = (SipURI) ep.addresses.createURI(account.config.getIdUri());
		URI to = ep.addresses.createURI(dst_uri);
		user = from.getUser();
		audioCount = prm.getOpt().getAudioCount();
		direction = "sendrecv";

		List<ViaHeader> via = new ArrayList<ViaHeader>();
		via.add(ep.headers.createViaHeader(ep.host, ep.port, "udp", null));
		CallIdHeader id = ep.provider.getNewCallId();
		Request request = ep.messages.createRequest(to, Request.INVITE, id,
				ep.headers.createCSeqHeader(1L, Request.INVITE),
				ep.headers.createFromHeader(ep.addresses.createAddress(from), Long.toHexString(System.nanoTime())),
				ep.headers.createToHeader(ep.addresses.createAddress(to), null),
				via, ep.headers.createMaxForwardsHeader(70));
		request.addHeader(contact(ep));
		for (SipHeader header : prm.getTxOption().getHeaders()) {
			request.addHeader(ep.headers.createHeader(header.getHName(), header.getHValue()));
		}
		request.setContent(offer(ep), ep.headers.createContentTypeHeader("application", "sdp"));

		callId = id.getCallId();
		invite = ep.provider.getNewClientTransaction(request);
		dialog = invite.getDialog();
		ep.calls.put(callId, this);
		active = true;
		state = pjsip_inv_state.PJSIP_INV_STATE_CALLING;
		mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
		try {
			invite.sendRequest();
		} catch (Exception e) {
			ep.calls.remove(callId);
			active = false;
			state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
			throw e;
		}
		onCallState(new OnCallStateParam());
	}

	private ContactHeader contact(Endpoint ep) throws Exception {
		SipURI uri = ep.addresses.createSipURI(user, ep.host);
		uri.setPort(ep.port);
		return ep.headers.createContactHeader(ep.addresses.createAddress(uri));
	}

	private String offer(Endpoint ep) {
		StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.currentTimeMillis() + " 1 IN IP4 " + ep.host
				+ "\r\ns=pjsua2\r\nc=IN IP4 " + ep.host + "\r\nt=0 0\r\n");
		for (int i = 0; i < audioCount; i++) {
			sdp.append("m=audio ").append(4000 + 2 * i).append(" RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=")
					.append(direction).append("\r\n");
		}
		return sdp.toString();
	}

	/** Hangs up: CANCEL before an answer, BYE after it. */
	public void hangup(CallOpParam prm) throws Exception {
		Endpoint ep = Endpoint.instance;
		if (!active) {
			return;
		}
		if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
			ClientTransaction bye = ep.provider.getNewClientTransaction(dialog.createRequest(Request.BYE));
			dialog.sendRequest(bye);
			disconnected();
		} else {
			try {
				ep.provider.getNewClientTransaction(invite.createCancel()).sendRequest();
			} catch (Exception e) {
				disconnected();
			}
		}
	}

	public void setHold(CallOpParam prm) throws Exception {
		reinvite("sendonly");
	}

	public void reinvite(CallOpParam prm) throws Exception {
		reinvite((prm.getOpt().getFlag() & UNHOLD) != 0 ? "sendrecv" : direction);
	}

	private void reinvite(String newDirection) throws Exception {
		Endpoint ep = Endpoint.instance;
		if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
			throw new Exception("Call is not confirmed");
		}
		direction = newDirection;
		Request request = dialog.createRequest(Request.INVITE);
		request.addHeader(contact(ep));
		request.setContent(offer(ep), ep.headers.createContentTypeHeader("application", "sdp"));
		dialog.sendRequest(ep.provider.getNewClientTransaction(request));
	}

	/** Sends each digit in an INFO of application/dtmf-relay. */
	public void dialDtmf(String digits) throws Exception {
		Endpoint ep = Endpoint.instance;
		if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
			throw new Exception("Call is not confirmed");
		}
		for (char digit : digits.toCharArray()) {
			Request info = dialog.createRequest(Request.INFO);
			info.setContent("Signal=" + digit + "\r\nDuration=160\r\n",
					ep.headers.createContentTypeHeader("application", "dtmf-relay"));
			dialog.sendRequest(ep.provider.getNewClientTransaction(info));
		}
	}

	/**
	 * Only the state and each media entry's status are set, while pjsua2 also fills in the call's
	 * URIs, durations and other details.
	 */
	public CallInfo getInfo() throws Exception {
		CallInfo info = new CallInfo();
		info.state = state;
		for (int i = 0; i < audioCount; i++) {
			CallMediaInfo media = new CallMediaInfo();
			media.status = mediaStatus;
			info.media.add(media);
		}
		return info;
	}

	/**
	 * Every index gives the same AudioMedia, a port with no stream behind it, whereas pjsua2 gives
	 * the media at that index.
	 */
	public Media getMedia(long med_idx) throws Exception {
		return audio;
	}

	/** Drops the call. */
	public void delete() {
		Endpoint ep = Endpoint.instance;
		if (ep != null && callId != null) {
			ep.calls.remove(callId);
		}
		active = false;
		if (dialog != null) {
			dialog.delete();
		}
	}

	private void disconnected() {
		Endpoint ep = Endpoint.instance;
		if (ep != null) {
			ep.calls.remove(callId);
		}
		active = false;
		mediaStatus = pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
		state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
		onCallState(new OnCallStateParam());
	}

	void received(ResponseEvent event) {
		Response response = event.getResponse();
		int code = response.getStatusCode();
		CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		if (!Request.INVITE.equals(cseq.getMethod())) {
			return;
		}
		try {
			if (code < 200) {
				if (code > 100 && state == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
					state = pjsip_inv_state.PJSIP_INV_STATE_EARLY;
					onCallState(new OnCallStateParam());
				}
			} else if (code < 300) {
				if (event.getDialog() != null) {
					dialog = event.getDialog();
				}
				dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
				mediaStatus = "sendonly".equals(direction) ? pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD
						: pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
				if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
					state = pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
					onCallState(new OnCallStateParam());
				}
				onCallMediaState(new OnCallMediaStateParam());
			} else if (event.getClientTransaction() == invite && active) {
				disconnected();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every request except ACK is answered 200 with no body, so an incoming re-INVITE gets no SDP
	 * answer and raises no callback, unlike PJSIP.
	 */
	void received(RequestEvent event) throws Exception {
		Endpoint ep = Endpoint.instance;
		Request request = event.getRequest();
		if (Request.ACK.equals(request.getMethod())) {
			return;
		}
		ServerTransaction transaction = event.getServerTransaction();
		if (transaction == null) {
			transaction = ep.provider.getNewServerTransaction(request);
		}
		transaction.sendResponse(ep.messages.createResponse(Response.OK, request));

		if (Request.BYE.equals(request.getMethod())) {
			disconnected();
		} else if (Request.MESSAGE.equals(request.getMethod())) {
			OnInstantMessageParam prm = new OnInstantMessageParam();
			long cseq = ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).getSeqNumber();
			prm.rdata.info = "Request msg MESSAGE/cseq=" + cseq + " (rdata" + Integer.toHexString(request.hashCode()) + ")";
			onInstantMessage(prm);
		}
	}

	void timedOut(ClientTransaction transaction) {
		if (transaction == invite && active && state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
			disconnected();
		}
	}

	/**
	 * This stub invokes only onCallState, onCallMediaState and onInstantMessage; PJSIP also raises
	 * the others, such as onCallTsxState and onDtmfDigit.
	 */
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
