// Stand-in for the Facebook SDK 3.x Request (the Graph API is not rebuilt): the "me" request
// answers with the signed-in session's user.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
	private final Session session;
	private final GraphUserCallback callback;

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * The user comes only from the session's userId, not a Graph API call; a session that is not
	 * open gives a null user and an empty Response with no error.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				final String id = session.isOpened() ? session.userId : null;
				callback.onCompleted(id == null ? null : new GraphUser() {
					public String getId() {
						return id;
					}
				}, new Response());
			}
		});
	}
}
