/* Stand-in for Facebook SDK 3's Session: signs in the StandInAccount without any UI, telling the
 * status callbacks on the main looper as the real login's result would (basic permissions first,
 * more on requestNewReadPermissions). */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
	private static Session activeSession;

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	public static final class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;

	public static Session getActiveSession() {
		return activeSession;
	}

	// Opens a new active session; the callback hears OPENED (or CLOSED_LOGIN_FAILED when refused).
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		// allowLoginUI is ignored: a session always opens here, where the SDK returns null when it
		// may show no UI and has no cached token.
		final Session session = new Session();
		activeSession = session;
		if (callback != null) {
			session.callbacks.add(callback);
		}
		session.state = SessionState.OPENING;
		session.handler.post(new Runnable() {
			@Override
			public void run() {
				if (StandInAccount.refuse) {
					session.changeState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt aborted."));
				} else {
					session.permissions.add("public_profile");
					session.changeState(SessionState.OPENED, null);
				}
			}
		});
		return session;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	// Grants the asked permissions; the callbacks hear OPENED_TOKEN_UPDATED.
	public final void requestNewReadPermissions(final NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!isOpened()) {
					return;
				}
				for (String p : request.permissions) {
					if (!permissions.contains(p)) {
						permissions.add(p);
					}
				}
				changeState(SessionState.OPENED_TOKEN_UPDATED, null);
			}
		});
	}

	public final void closeAndClearTokenInformation() {
		if (state.isClosed()) {
			return;
		}
		permissions.clear();
		changeState(SessionState.CLOSED, null);
	}

	// No login activity is ever started, so there is no result to take.
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void changeState(final SessionState newState, final Exception exception) {
		state = newState;
		for (final StatusCallback cb : new ArrayList<StatusCallback>(callbacks)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					cb.call(Session.this, newState, exception);
				}
			});
		}
	}
}
