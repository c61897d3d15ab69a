// Stand-in for the station's servers, which cannot be had here: RTAPI, the station's real-time API
// (websocket, ws://rtapi.stream.example/ws, port 80), its HTTP API (port 8080: the Facebook
// logout of api_link3 and the background images) and its SIP server (StationSip). Loopback only;
// the names reach it through stubs/hosts. Its answers come from the requests, its own state and
// the data file station.json.
// Run alone: mvn -q exec:java -Dexec.mainClass=station.Station -Dexec.classpathScope=test
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class Station {
	public static final int RTAPI_PORT = 80;
	public static final int HTTP_PORT = 8080;
	private static Station running;

	/** A listener known to RTAPI. */
	public static class Listener {
		public final String id, token, cookie;
		public String fbUid, firstName;
		public boolean signedIn = true;

		Listener(int number) {
			id = String.valueOf(number);
			token = UUID.randomUUID().toString().replace("-", "");
			cookie = token + "|";
		}
	}

	/** A listener session: who listens, and in which state (listen, hand). */
	public static class Session {
		public final String id, token;
		public String state;

		Session(String id, String token, String state) {
			this.id = id;
			this.token = token;
			this.state = state;
		}
	}

	private final File dir;
	private final JSONObject data;
	private WebSocketServer rtapi;
	private HttpServer http;
	public final StationSip sip = new StationSip(this);
	private int counter = 0;

	public final Map<String, Listener> listeners = Collections.synchronizedMap(new HashMap<String, Listener>());
	public final Map<String, Session> sessions = Collections.synchronizedMap(new HashMap<String, Session>());
	public final Map<WebSocket, List<JSONObject>> subscriptions = Collections.synchronizedMap(new HashMap<WebSocket, List<JSONObject>>());
	private final Map<WebSocket, List<JSONObject>> onDisconnect = Collections.synchronizedMap(new HashMap<WebSocket, List<JSONObject>>());
	/** Every request received, RTAPI's and the HTTP API's, in order. */
	public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());

	public Station(File dir) throws IOException, JSONException {
		this.dir = dir;
		this.data = new JSONObject(new String(Files.readAllBytes(new File(dir, "station.json").toPath()), StandardCharsets.UTF_8));
	}

	/** The stand-in of this run, started at its first use. */
	public static synchronized Station get() throws Exception {
		if (running == null) {
			Station station = new Station(new File(System.getProperty("station.dir", "stubs/station")));
			station.start();
			running = station;
		}
		return running;
	}

	public String did() throws JSONException {
		return data.getString("did");
	}

	public void start() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		rtapi = new WebSocketServer(new InetSocketAddress(loopback, RTAPI_PORT)) {
			@Override
			public void onOpen(WebSocket conn, ClientHandshake handshake) {
			}

			@Override
			public void onMessage(WebSocket conn, String message) {
				try {
					JSONObject request = new JSONObject(message);
					received.add(request);
					conn.send(reply(request, handle(conn, request)).toString());
				} catch (JSONException e) {
					conn.send("{\"data\":{\"error\":\"bad request\"}}");
				}
			}

			@Override
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
				subscriptions.remove(conn);
				List<JSONObject> requests = onDisconnect.remove(conn);
				if (requests != null) {
					for (JSONObject request : requests) {
						received.add(request);
						handle(conn, request);
					}
				}
			}

			@Override
			public void onError(WebSocket conn, Exception ex) {
				System.out.println("RTAPI stand-in: " + ex);
			}
		};
		rtapi.start();

		http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
		http.createContext("/api/Listener/logout", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				JSONObject answer = new JSONObject();
				try {
					JSONObject request = new JSONObject(new String(readAll(exchange), StandardCharsets.UTF_8));
					received.add(request);
					answer.put("data", logout(request));
				} catch (JSONException e) {
					answer = new JSONObject(Collections.singletonMap("error", "bad request"));
				}
				send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		http.createContext("/images/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File image = new File(dir, new File(exchange.getRequestURI().getPath()).getName());
				if (image.isFile()) {
					send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
				} else {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		});
		http.start();
		sip.start();
	}

	public void stop() throws Exception {
		rtapi.stop();
		http.stop(0);
		sip.stop();
	}

	private static byte[] readAll(HttpExchange exchange) throws IOException {
		return exchange.getRequestBody().readAllBytes();
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static JSONObject reply(JSONObject request, JSONObject data) throws JSONException {
		JSONObject reply = new JSONObject();
		reply.put("command", request.optString("command"));
		reply.put("method", request.optString("method"));
		reply.put("data", data);
		return reply;
	}

	private static JSONObject error(String message) {
		return new JSONObject(Collections.singletonMap("error", message));
	}

	/** Computes the answer of one RTAPI request and changes the state it names. */
	synchronized JSONObject handle(WebSocket conn, JSONObject request) {
		try {
			String call = request.optString("command") + " " + request.optString("method");
			JSONObject in = request.optJSONObject("data");
			if (in == null) {
				in = new JSONObject();
			}

			if (call.equals("DataContent read")) {
				JSONObject content = data.getJSONObject("contents").optJSONObject(in.optString("id"));
				return content != null ? new JSONObject(content.toString()) : error("no content " + in.optString("id"));
			} else if (call.equals("Listener create")) {
				return listenerAnswer(createListener(in));
			} else if (call.equals("Login create")) {
				if (!"listener".equals(in.optString("handler"))) {
					return error("unknown handler");
				}
				if (in.has("listenerToken")) {
					Listener listener = listeners.get(in.optString("listenerToken"));
					return listener != null ? listenerAnswer(listener) : error("unknown listenerToken");
				}
				return listenerAnswer(newListener());
			} else if (call.equals("ListenerSession create")) {
				if (!listeners.containsKey(in.optString("listenerToken"))) {
					return error("unknown listenerToken");
				}
				Session session = new Session("S" + (++counter), in.optString("listenerToken"), in.optString("state", "listen"));
				sessions.put(session.id, session);
				return sessionAnswer(session);
			} else if (call.equals("ListenerSession update") || call.equals("ListenerSession delete")) {
				Session session = sessions.get(in.optString("id"));
				if (session == null) {
					return error("no session " + in.optString("id"));
				}
				if (call.endsWith("delete")) {
					sessions.remove(session.id);
				} else if (in.has("state")) {
					session.state = in.getString("state");
				}
				return sessionAnswer(session);
			} else if (call.equals("EventSubscription create")) {
				if (!subscriptions.containsKey(conn)) {
					subscriptions.put(conn, new ArrayList<JSONObject>());
				}
				subscriptions.get(conn).add(in);
				return new JSONObject().put("id", "E" + (++counter));
			} else if (call.equals("WebSocketPostDisconnect create")) {
				if (!onDisconnect.containsKey(conn)) {
					onDisconnect.put(conn, new ArrayList<JSONObject>());
				}
				onDisconnect.get(conn).add(in);
				return new JSONObject().put("id", "D" + (++counter));
			}
			return error("unknown command " + call);
		} catch (JSONException e) {
			return error(e.getMessage());
		}
	}

	private Listener newListener() {
		Listener listener = new Listener(++counter);
		listeners.put(listener.token, listener);
		return listener;
	}

	/** The same listener again for the same Facebook uid or persistenceCookie, else a new one. */
	private Listener createListener(JSONObject in) throws JSONException {
		JSONObject facebook = in.optJSONObject("facebook");
		JSONObject survey = in.optJSONObject("survey");
		String cookie = in.optString("persistenceCookie");
		synchronized (listeners) {
			for (Listener known : listeners.values()) {
				if (known.cookie.equals(cookie)
						|| (facebook != null && facebook.optString("fbUid").equals(known.fbUid))) {
					known.signedIn = true;
					return known;
				}
			}
		}
		Listener listener = newListener();
		if (facebook != null) {
			listener.fbUid = facebook.getString("fbUid");
		}
		if (survey != null) {
			listener.firstName = survey.optString("firstName");
		}
		return listener;
	}

	private static JSONObject listenerAnswer(Listener listener) throws JSONException {
		return new JSONObject().put("id", listener.id).put("listenerToken", listener.token)
				.put("persistenceCookie", listener.cookie);
	}

	private static JSONObject sessionAnswer(Session session) throws JSONException {
		return new JSONObject().put("id", session.id).put("listenerToken", session.token).put("state", session.state);
	}

	/** api_link3: signs out the Facebook listener of that persistenceCookie. */
	synchronized JSONObject logout(JSONObject request) throws JSONException {
		JSONObject facebook = request.optJSONObject("facebook");
		if (facebook == null || facebook.optInt("logout") != 1) {
			return error("not a logout");
		}
		String cookie = request.optString("persistenceCookie");
		synchronized (listeners) {
			for (Listener listener : listeners.values()) {
				if (listener.cookie.equals(cookie)) {
					listener.signedIn = false;
					return new JSONObject().put("id", listener.id).put("logout", 1);
				}
			}
		}
		return error("no listener for that persistenceCookie");
	}

	/** Alone: the host's console reads onair, offair and bye, for the latest call. */
	public static void main(String[] args) throws Exception {
		Station station = get();
		System.out.println("Station stand-in: RTAPI on port " + RTAPI_PORT + ", HTTP on port " + HTTP_PORT
				+ ", SIP on port " + StationSip.PORT + "; type onair, offair or bye");
		java.io.BufferedReader console = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			StationSip.SipCall call = station.sip.latest();
			if (call == null) {
				System.out.println("no call");
			} else if (line.trim().equals("onair")) {
				station.sip.onAir(call);
			} else if (line.trim().equals("offair")) {
				station.sip.offAir(call);
			} else if (line.trim().equals("bye")) {
				station.sip.endCall(call);
			}
		}
	}
}
