/*
 * Talks to one WebSocket endpoint over three separate sockets, each driven by its own callbacks.
 * wsForUpdate fetches content data for the current key every 15 seconds, using a timer started by
 * the constructor, and forwards the parsed fields to MainActivity.updateData. mWebSocketClient
 * runs a login, listener-session, hand-raise and subscribe sequence tracked by STAGE: each
 * incoming message advances it by exactly one step, and afterwards a 60-second update keeps the
 * session alive. listenerSocket runs a shorter login-and-session sequence tracked by STAGE2, with
 * its own 60-second keep-alive. The stages and sockets are static and therefore shared by all
 * instances, while timers, tokens and session ids belong to each instance.
 */
package org.util.rtapi;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_10;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.bratebex.lovefmguinee2.MainActivity;

public class RTAPI {
	 
	/**
	 * A null timer means it is not running; the activate methods create one only when the field is
	 * null, and the deactivate methods set it back to null.
	 */
	Timer update, refresh;
	Timer listenerUpdate;

	public enum RTAPI_STAGE {
		SYS_LOGIN, READ_CONTENT, LOGIN, LIS_SESSION, LIS_SESSION2, RAISE_HAND, SUBSCRIBE, DISCON_EVENT, DISCON_LIS, SIP_CALL, SUBSCRIBE_DONE
	}

	public enum RTAPI_STAGE2 {
		LOGIN, LOGOUT, LOAD_SESSID, REFRESH, NONE, CLOSE
	}

	/**
	 * Decides how the next message on mWebSocketClient is handled. SYS_LOGIN means idle, and a
	 * message that arrives in a stage without a case in onMessage is ignored.
	 */
	private static RTAPI_STAGE STAGE = RTAPI_STAGE.SYS_LOGIN;
	private static RTAPI_STAGE2 STAGE2 = RTAPI_STAGE2.LOGIN;
	private static String RTAPI_URL = "ws://rtapi.stream.example/ws";

	static WebSocketClient mWebSocketClient, wsForUpdate;
	static WebSocketClient listenerSocket;
	private String sessionID;
	private String listenerToken, listenerToken2;
	private String sessionID2;
	/**
	 * Content id used in data reads, session creation and event subscription; setKey affects only
	 * requests sent afterwards.
	 */
	private int key = 10677;

	public boolean connected = false;

	/**
	 * Raw message that onOpen sends when STAGE is LOGIN. It stays empty unless it was set first.
	 */
	String command = "";

	/**
	 * Example: the first timer run comes 15 s after construction. Since connected is still false,
	 * that run opens wsForUpdate, and its onOpen then sends the first read.
	 */
	public RTAPI() {
		activateUpdate();
	}

	public void createListenerWebSocket() {
		try {
			URI uri = new URI(RTAPI_URL);
			listenerSocket = new WebSocketClient(uri, new Draft_10()) {

				@Override
				public void onMessage(String rawData) {
					try {
						JSONObject data;

						// Sequence: onOpen sends a login; the reply's listenerToken triggers a
						// session create (LOAD_SESSID); the reply's id starts the keep-alive
						// (NONE).
						switch (STAGE2) {

						case LOGIN:
							try {
								data = new JSONObject(rawData).getJSONObject("data");
								listenerToken2 = data.getString("listenerToken");
								callListenerSessionCreate2(listenerToken2);
								STAGE2 = RTAPI_STAGE2.LOAD_SESSID;
							} catch (Exception e) {
								e.printStackTrace();
								// When no token can be read the stage is parked at NONE, and the
								// socket stays open with nothing further sent.
								STAGE2 = RTAPI_STAGE2.NONE;
							}
							break;

						// stopListener only sets this stage, so the delete goes out only when the
						// next message arrives, and the message after that closes the socket.
						case LOGOUT:
							send("{\"command\":\"ListenerSession\",\"method\":\"delete\",\"data\":{\"id\":\"" + sessionID2 + "\"}}");
							STAGE2 = RTAPI_STAGE2.CLOSE;
							break;

						case LOAD_SESSID:
							try {
								data = new JSONObject(rawData).getJSONObject("data");
								sessionID2 = data.getString("id");
								activateListenerUpdate();
								STAGE2 = RTAPI_STAGE2.NONE;
							} catch (Exception e) {
								e.printStackTrace();
							}
							// NONE is set whether or not the id was read, so a failed parse leaves
							// no keep-alive running.
							STAGE2 = RTAPI_STAGE2.NONE;
							break;

						case NONE:
							break;

						case CLOSE:
							// NONE is set before close(), so nothing that arrives while the socket
							// is closing gets acted on.
							STAGE2 = RTAPI_STAGE2.NONE;

							close();
							break;

						default:
							break;
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onOpen(ServerHandshake handshake) {
					STAGE2 = RTAPI_STAGE2.LOGIN;
					callLoginCreate2();
				}

				@Override
				public void onClose(int code, String reason, boolean remote) {
					System.out.println("close: " + code + ", boolean: " + remote);
					deactivateListenerUpdate();
					// Clearing the field lets startListener build a new socket later.
					listenerSocket = null;
					STAGE2 = RTAPI_STAGE2.NONE;
				}

				@Override
				public void onError(Exception e) {
					System.out.println("error: " + e.getMessage());
					e.printStackTrace();
					deactivateListenerUpdate();
					listenerSocket = null;
					STAGE2 = RTAPI_STAGE2.NONE;
				}

			};
			listenerSocket.connect();

		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}
	
	public void createWebsocketForUpdate() {

		try {
			URI uri = new URI(RTAPI_URL);
			wsForUpdate = new WebSocketClient(uri, new Draft_10()) {

				@Override
				public void onMessage(String rawData) {
					try {
						JSONObject data = null;
						boolean onAir = false;
						String airTitle = "", info = "", name = "", radiojar_mount = "", playerBackgroundUrl = "";

						// Each field is read on its own; a missing field keeps its default value.
						data = new JSONObject(rawData).getJSONObject("data");
						try { onAir = data.getBoolean("onAir"); } catch (Exception e) { }
						try { airTitle = data.getString("onAirTitle"); } catch (Exception e) { }
						try { info = data.getString("info"); } catch (Exception e) { }
						try { name = data.getString("name"); } catch (Exception e) { }
						try { radiojar_mount = data.getString("radiojar_mount"); } catch (Exception e) { }
						try { playerBackgroundUrl = data.getString("playerBackgroundUrl"); } catch (Exception e) { }

						MainActivity.main.updateData(onAir, airTitle, info, name, radiojar_mount, playerBackgroundUrl);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onOpen(ServerHandshake handshake) {
					// Reads right away on open instead of waiting for the next 15-second tick.
					// After that, the timer keeps sending as long as connected is true.
					send("{\"command\":\"DataContent\",\"method\":\"read\",\"data\":{\"id\":" + key + "}}");
					connected = true;
				}

				@Override
				public void onClose(int code, String reason, boolean remote) {
					System.out.println("close: " + code + ", boolean: " + remote);
					connected = false;
				}

				@Override
				public void onError(Exception e) {
					System.out.println("error: " + e.getMessage());
					e.printStackTrace();
					connected = false;
				}

			};
			wsForUpdate.connect();

		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	public void createWebsocket() {

		try {
			URI uri = new URI(RTAPI_URL);
			// The field is pointed at the new socket before the old one is closed. That way the
			// old socket's onClose sees it is no longer current and leaves STAGE alone.
			WebSocketClient previous = mWebSocketClient;
			mWebSocketClient = new WebSocketClient(uri, new Draft_10()) {

				@Override
				public void onMessage(String rawData) {
					JSONObject data;
					System.out.println("Message: " + rawData);

					// Each message moves forward one step whatever it contains: LOGIN, then
					// LIS_SESSION, LIS_SESSION2, SUBSCRIBE, SUBSCRIBE_DONE, and back to SYS_LOGIN.
					// Later messages in SYS_LOGIN match no case.
					switch (STAGE) {
					case LOGIN:
						try {
							data = new JSONObject(rawData).getJSONObject("data");
							listenerToken = data.getString("listenerToken");
						} catch (Exception e) {
							e.printStackTrace();
						}
						// This is sent even when the token could not be read; a null token is
						// concatenated as the text "null".
						callLoginCreate(listenerToken);
						STAGE = RTAPI_STAGE.LIS_SESSION;
						break;

					case LIS_SESSION:
						callListenerSessionCreate(listenerToken);
						STAGE = RTAPI_STAGE.LIS_SESSION2;
						break;

					case LIS_SESSION2:
						try {
							data = new JSONObject(rawData).getJSONObject("data");
							sessionID = data.getString("id");

							callListenerUpdate();
						} catch (Exception e) {
							e.printStackTrace();

							// On failure loading stops in the UI, but the stage still moves on to
							// SUBSCRIBE.
							MainActivity.main.stopLoading3();
						}

						STAGE = RTAPI_STAGE.SUBSCRIBE;
						break;

					case SUBSCRIBE:
						callSubscribeEvent();
						STAGE = RTAPI_STAGE.SUBSCRIBE_DONE;
						break;

					case DISCON_EVENT:
						// DISCON_EVENT is set only by callWebSocketPostDisconnect, so this answers
						// the reply to that request.
						callListenerSessionDelete();
						STAGE = RTAPI_STAGE.SYS_LOGIN;
						break;

					case SUBSCRIBE_DONE:

						// The keep-alive starts only once subscribing has finished; its first
						// update goes out 60 s later.
						activateRefresh();
						MainActivity.main.afterSend();
						STAGE = RTAPI_STAGE.SYS_LOGIN;
						break;

					}

				}

				@Override
				public void onOpen(ServerHandshake handshake) {
					// Only a login started through callListenerCreate sends here. First the
					// listener session on listenerSocket is ended, then the stored command is
					// sent.
					if (STAGE == RTAPI_STAGE.LOGIN) {
						System.out.println("Calling raisehand 1");
						stopListener2();
						mWebSocketClient.send(command);
					}
				}

				@Override
				public void onClose(int code, String reason, boolean remote) {
					// a replaced socket leaves the stage to the new one
					if (this != mWebSocketClient) {
						return;
					}

					// A close in SYS_LOGIN, whether after a finished sequence or with none
					// started, is silent. In any other stage the sequence was cut off, so an error
					// is shown and the UI flags are reset.
					if (STAGE != RTAPI_STAGE.SYS_LOGIN) {
						MainActivity.main.displayMessage("Error connecting, please try again");

						// Stop loading
						MainActivity.main.stopLoading3();

						// set processing to false
						MainActivity.main.processing = false;
					}

					System.out.println("close: " + code + ", boolean: " + remote);

					// Stop refreshing
					deactivateRefresh();

					// Always reset to Sys Login.
					STAGE = RTAPI_STAGE.SYS_LOGIN;
				}

				@Override
				public void onError(Exception e) {
					System.out.println("error: " + e.getMessage());
					e.printStackTrace();
				}

			};
			// the previous session's socket is done with
			if (previous != null) {
				previous.close();
			}
			mWebSocketClient.connect();

		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	public void activateRefresh() {
		try {
			if (refresh == null) {
				int timeRate = 60 * 1000;
				refresh = new Timer();
				refresh.scheduleAtFixedRate(new TimerTask() {

					@Override
					public void run() {
						// This sends on whichever socket mWebSocketClient points to at the moment
						// the timer fires.
						callListenerUpdate2();
					}
				}, timeRate, timeRate);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void activateListenerUpdate() {
		try {
			if (listenerUpdate == null) {
				int timeRate = 60 * 1000;
				listenerUpdate = new Timer();
				listenerUpdate.scheduleAtFixedRate(new TimerTask() {

					@Override
					public void run() {
						// Reads sessionID2 on every run, so it always uses the latest listener
						// session id.
						listenerSocket.send("{\"command\":\"ListenerSession\",\"method\":\"update\",\"data\":{\"id\":\"" + sessionID2 + "\"}}");
					}
				}, timeRate, timeRate);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This timerTask will run every 15 seconds for getting the Current-Song
	 */
	public void activateUpdate() {
		try {
			if (update == null) {
				int timeRate = 15 * 1000;
				update = new Timer();
				update.scheduleAtFixedRate(new TimerTask() {

					@Override
					public void run() {
						if (connected) {
							try {
								// If the send throws, for example because the socket is not open,
								// the flag is cleared and a new socket is opened, whose onOpen
								// reads at once.
								wsForUpdate.send("{\"command\":\"DataContent\",\"method\":\"read\",\"data\":{\"id\":" + key + "}}");
							} catch (Exception e) {
								connected = false;
								createWebsocketForUpdate();
							}
						} else {
							createWebsocketForUpdate();
						}

					}
				}, timeRate, timeRate);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deactivateRefresh() {
		if (refresh != null) {
			// A cancelled Timer cannot be scheduled again, so clearing the field below lets
			// activateRefresh create a new one.
			refresh.cancel();
			refresh.purge();
			// RELEASE RESOURCES
			refresh = null;
		}
	}

	public void deactivateListenerUpdate() {
		if (listenerUpdate != null) {
			listenerUpdate.cancel();
			listenerUpdate.purge();
			// RELEASE RESOURCES
			listenerUpdate = null;
		}
	}

	public void deactivateUpdate() {
		if (update != null) {
			update.cancel();
			update.purge();
			// RELEASE RESOURCES
			update = null;
		}
	}

	public void callListenerCreate(String command) {
		// STAGE has to be LOGIN before the socket opens, because onOpen checks it to decide
		// whether to send the command.
		STAGE = RTAPI_STAGE.LOGIN;
		this.command = command;
		createWebsocket();
	}

	public void callListenerCreate() {
		STAGE = RTAPI_STAGE.LOGIN;
		System.out.println("Calling raisehand 1.1");
		createWebsocket();
	}

	public void callDataContentRead() {
		mWebSocketClient.send("{\"command\":\"DataContent\",\"method\":\"read\",\"data\":{\"id\":" + key + "}}");
	}

	public void callLoginCreate(String listenerToken) {
		mWebSocketClient.send("{\"command\":\"Login\",\"method\":\"create\",\"data\":{\"handler\":\"listener\",\"listenerToken\":\"" + listenerToken + "\"}}");
	}

	public static void callLoginCreate2() {
		// Static, so it sends on the shared listenerSocket, whichever instance opened it.
		listenerSocket.send("{\"command\":\"Login\",\"method\":\"create\",\"data\":{\"handler\":\"listener\"}}");
	}

	public void callListenerSessionCreate(String listenerToken) {
		mWebSocketClient.send("{\"command\":\"ListenerSession\",\"method\":\"create\"," + "\"data\":{\"contentId\":" + key + ",\"callType\":\"ANDROID\",\"state\":\"listen\",\"realTime\":true,\"listenerToken\":\""	+ listenerToken	+ "\"}}");
	}

	public void callListenerSessionCreate2(String listenerToken) {
		listenerSocket.send("{\"command\":\"ListenerSession\",\"method\":\"create\"," + "\"data\":{\"contentId\":" + key + ",\"callType\":\"ANDROID\",\"state\":\"listen\",\"realTime\":true,\"listenerToken\":\"" + listenerToken + "\"}}");
	}

	public void callListenerUpdate() {
		mWebSocketClient.send("{\"command\":\"ListenerSession\",\"method\":\"update\",\"data\":{\"id\":\"" + sessionID + "\",\"state\":\"hand\"}}");
	}

	public void callListenerUpdate2() {
		mWebSocketClient.send("{\"command\":\"ListenerSession\",\"method\":\"update\",\"data\":{\"id\":\"" + sessionID + "\"}}");
	}

	public void callSubscribeEvent() {
		mWebSocketClient.send("{\"command\":\"EventSubscription\",\"method\":\"create\"," + "\"data\":{\"command\":\"ListenerSession\",\"key\":\"" + key + "\"}}");
	}

	public void callListenerRead() {
		mWebSocketClient.send("{\"command\":\"Listener\",\"method\":\"read\",\"data\":{}}");
	}

	public void callWebSocketPostDisconnect() {
		// The stage is set before sending so the server's reply is handled as DISCON_EVENT, and
		// stopping the refresh prevents keep-alives after the delete request.
		STAGE = RTAPI_STAGE.DISCON_EVENT;

		// Stop refreshing
		deactivateRefresh();

		mWebSocketClient.send("{\"command\":\"WebSocketPostDisconnect\",\"method\":\"create\"," + "\"data\":{\"command\":\"ListenerSession\",\"method\":\"delete\",\"data\":{\"id\":\"" + sessionID + "\"}}}");
	}

	public void callListenerSessionDelete() {
		mWebSocketClient.send("{\"command\":\"ListenerSession\",\"method\":\"delete\",\"data\":{\"id\":\"" + sessionID + "\"}}");
	}

	public void startListener() {
		// onClose and onError reset listenerSocket to null, which allows a new socket to be
		// created here afterwards.
		if (listenerSocket == null) {
			createListenerWebSocket();
		}
	}

	public void stopListener() {
		STAGE2 = RTAPI_STAGE2.LOGOUT;
	}

	public void stopListener2() {
		// Unlike stopListener, the delete is sent immediately; CLOSE then makes the next incoming
		// message close the socket.
		listenerSocket.send("{\"command\":\"ListenerSession\",\"method\":\"delete\",\"data\":{\"id\":\"" + sessionID2 + "\"}}");
		STAGE2 = RTAPI_STAGE2.CLOSE;
	}

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public String getSessionID() {
		return sessionID;
	}

	public String getListenerToken() {
		return listenerToken;
	}
	
	/**
	 * Stores the message that onOpen sends when STAGE is LOGIN.
	 */
	public void setCommand(String toSend) {
		this.command = toSend;
	}
}
