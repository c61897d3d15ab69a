// Stand-in for PJSIP's pjsua2 Java binding (native, not served): the library's endpoint. Its SIP
// work is handed on to JAIN-SIP (UDP); requests and answers go to the Call of their Call-ID, whose
// callbacks run on the stack's threads, as PJSIP's do.
package org.pjsip.pjsua2;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Endpoint implements SipListener {
	static Endpoint instance;
	private static int stacks = 0;

	final String host = InetAddress.getLoopbackAddress().getHostAddress();
	int port;
	SipStack stack;
	SipProvider provider;
	AddressFactory addresses;
	HeaderFactory headers;
	MessageFactory messages;
	final Map<String, Call> calls = new ConcurrentHashMap<String, Call>();
	private final AudDevManager audDevManager = new AudDevManager();

	public void libCreate() throws Exception {
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		addresses = factory.createAddressFactory();
		headers = factory.createHeaderFactory();
		messages = factory.createMessageFactory();
		instance = this;
	}

	/**
	 * EpConfig is ignored, so a log writer set in it gets no output here, unlike pjsua2.
	 */
	public void libInit(EpConfig prm) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "pjsua2-" + (++stacks));
		stack = SipFactory.getInstance().createSipStack(properties);
	}

	/**
	 * The type is ignored, and a UDP listening point is always made.
	 */
	public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
		port = (int) cfg.getPort();
		if (port == 0) {
			DatagramSocket free = new DatagramSocket(0, InetAddress.getByName(host));
			port = free.getLocalPort();
			free.close();
		}
		ListeningPoint point = stack.createListeningPoint(host, port, ListeningPoint.UDP);
		provider = stack.createSipProvider(point);
		provider.addSipListener(this);
		return 0;
	}

	public void libStart() throws Exception {
		stack.start();
	}

	public void libDestroy() {
		if (stack != null) {
			stack.stop();
		}
		if (instance == this) {
			instance = null;
		}
	}

	public AudDevManager audDevManager() {
		return audDevManager;
	}

	private Call callOf(Message message) {
		return calls.get(((CallIdHeader) message.getHeader(CallIdHeader.NAME)).getCallId());
	}

	/**
	 * A request with an unknown Call-ID gets 481, so an incoming INVITE never becomes a new call
	 * for an account, as it would in PJSIP.
	 */
	@Override
	public void processRequest(RequestEvent event) {
		Call call = callOf(event.getRequest());
		try {
			if (call != null) {
				call.received(event);
			} else if (!Request.ACK.equals(event.getRequest().getMethod())) {
				provider.sendResponse(messages.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, event.getRequest()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void processResponse(ResponseEvent event) {
		Call call = callOf(event.getResponse());
		if (call != null) {
			call.received(event);
		}
	}

	@Override
	public void processTimeout(TimeoutEvent event) {
		if (event.getClientTransaction() != null) {
			Call call = callOf(event.getClientTransaction().getRequest());
			if (call != null) {
				call.timedOut(event.getClientTransaction());
			}
		}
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
