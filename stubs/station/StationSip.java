// Stand-in for the station's SIP server (sip:<did>@<server>, UDP port 5060 on the loopback address,
// over JAIN-SIP), part of the station stand-in. An INVITE to the station's number with no token or a
// token that RTAPI issued is answered 180, then 200 with an SDP answer; another number gets 404, an
// unknown token 403. The host's console puts the latest caller on air (MESSAGE CSeq 104), off air
// (CSeq 105) or ends the call (BYE): from Java, or from standard input when the station stand-in runs
// alone.
package station;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.Header;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class StationSip implements SipListener {
	public static final int PORT = 5060;

	/** A call to the station: the X-ZR headers it came with and what happened in it. */
	public static class SipCall {
		public final String callId;
		public final Map<String, String> headers = new HashMap<String, String>();
		/** ack, hold, unhold, dtmf <digit>, bye, cancel, in order. */
		public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		public volatile boolean ended;
		Dialog dialog;

		SipCall(String callId) {
			this.callId = callId;
		}
	}

	public final List<SipCall> calls = Collections.synchronizedList(new ArrayList<SipCall>());
	private final Station station;
	private SipStack stack;
	private SipProvider provider;
	private AddressFactory addresses;
	private HeaderFactory headers;
	private MessageFactory messages;
	private int tags = 0;
	private final String host = java.net.InetAddress.getLoopbackAddress().getHostAddress();

	StationSip(Station station) {
		this.station = station;
	}

	void start() throws Exception {
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		addresses = factory.createAddressFactory();
		headers = factory.createHeaderFactory();
		messages = factory.createMessageFactory();
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "station");
		stack = factory.createSipStack(properties);
		provider = stack.createSipProvider(stack.createListeningPoint(host, PORT, ListeningPoint.UDP));
		provider.addSipListener(this);
		stack.start();
	}

	void stop() {
		stack.stop();
	}

	private SipCall callOf(Request request) {
		String id = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
		synchronized (calls) {
			for (SipCall call : calls) {
				if (call.callId.equals(id)) {
					return call;
				}
			}
		}
		return null;
	}

	/** The latest call that has not ended, or null. */
	public SipCall latest() {
		synchronized (calls) {
			for (int i = calls.size() - 1; i >= 0; i--) {
				if (!calls.get(i).ended) {
					return calls.get(i);
				}
			}
		}
		return null;
	}

	@Override
	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		String method = request.getMethod();
		SipCall call = callOf(request);
		try {
			if (Request.ACK.equals(method)) {
				if (call != null) {
					call.events.add("ack");
				}
				return;
			}
			ServerTransaction transaction = event.getServerTransaction();
			if (transaction == null) {
				transaction = provider.getNewServerTransaction(request);
			}
			if (Request.INVITE.equals(method)) {
				invite(transaction, request, call);
			} else if (call == null) {
				transaction.sendResponse(messages.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request));
			} else {
				transaction.sendResponse(messages.createResponse(Response.OK, request));
				if (Request.INFO.equals(method)) {
					String body = new String(request.getRawContent(), StandardCharsets.UTF_8);
					call.events.add("dtmf " + body.substring(body.indexOf('=') + 1, body.indexOf('\r')));
				} else if (Request.BYE.equals(method) || Request.CANCEL.equals(method)) {
					call.events.add(method.toLowerCase());
					call.ended = true;
				}
			}
		} catch (Exception e) {
			System.out.println("SIP stand-in: " + e);
		}
	}

	private void invite(ServerTransaction transaction, Request request, SipCall call) throws Exception {
		String offer = request.getRawContent() == null ? "" : new String(request.getRawContent(), StandardCharsets.UTF_8);
		if (call != null) {
			// re-INVITE: hold with a sendonly offer, unhold with sendrecv
			boolean hold = offer.contains("a=sendonly");
			call.events.add(hold ? "hold" : "unhold");
			answer(transaction, request, offer.replace("a=sendonly", "a=recvonly"), null);
			return;
		}
		String user = ((SipURI) request.getRequestURI()).getUser();
		Header token = request.getHeader("X-ZR-token");
		if (!station.did().equals(user)) {
			transaction.sendResponse(messages.createResponse(Response.NOT_FOUND, request));
		} else if (token != null && !station.listeners.containsKey(value(token))) {
			transaction.sendResponse(messages.createResponse(Response.FORBIDDEN, request));
		} else {
			call = new SipCall(((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId());
			Iterator<?> names = request.getHeaderNames();
			while (names.hasNext()) {
				String name = (String) names.next();
				if (name.startsWith("X-ZR-")) {
					call.headers.put(name, value(request.getHeader(name)));
				}
			}
			calls.add(call);
			String tag = "station" + (++tags);
			Response ringing = messages.createResponse(Response.RINGING, request);
			((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(tag);
			transaction.sendResponse(ringing);
			answer(transaction, request, offer, tag);
			call.dialog = transaction.getDialog();
		}
	}

	private static String value(Header header) {
		String text = header.toString();
		return text.substring(text.indexOf(':') + 1).trim();
	}

	private void answer(ServerTransaction transaction, Request request, String sdp, String tag) throws Exception {
		Response ok = messages.createResponse(Response.OK, request);
		if (tag != null) {
			((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(tag);
		}
		SipURI contact = addresses.createSipURI(station.did(), host);
		contact.setPort(PORT);
		ok.addHeader(headers.createContactHeader(addresses.createAddress(contact)));
		ok.setContent(sdp.replace("s=pjsua2", "s=station"), headers.createContentTypeHeader("application", "sdp"));
		transaction.sendResponse(ok);
	}

	/** The host's console: MESSAGE CSeq 104 puts the caller on air, 105 off air. */
	public void message(SipCall call, long cseq) throws Exception {
		Request message = call.dialog.createRequest(Request.MESSAGE);
		((CSeqHeader) message.getHeader(CSeqHeader.NAME)).setSeqNumber(cseq);
		message.setContent(cseq == 104 ? "on air" : "off air", headers.createContentTypeHeader("text", "plain"));
		ClientTransaction transaction = provider.getNewClientTransaction(message);
		call.dialog.sendRequest(transaction);
	}

	public void onAir(SipCall call) throws Exception {
		message(call, 104);
	}

	public void offAir(SipCall call) throws Exception {
		message(call, 105);
	}

	/** The host's console: ends the call with a BYE. */
	public void endCall(SipCall call) throws Exception {
		call.dialog.sendRequest(provider.getNewClientTransaction(call.dialog.createRequest(Request.BYE)));
		call.events.add("bye");
		call.ended = true;
	}

	@Override
	public void processResponse(ResponseEvent event) {
	}

	@Override
	public void processTimeout(TimeoutEvent event) {
	}

	@Override
	public void processIOException(IOExceptionEvent event) {
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent event) {
	}
}
