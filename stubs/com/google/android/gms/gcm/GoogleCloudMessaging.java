/* Stand-in for Play services' GoogleCloudMessaging: register() hands back this install's
 * registration id (a random UUID kept in SharedPreferences); getMessageType reads an intent as GCM does. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	// A fresh handle each time, so none outlives its application (the id lives in the preferences).
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	// Blocking, as the real call: refused on the main thread.
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IOException("MAIN_THREAD");
		}
		synchronized (GoogleCloudMessaging.class) {
			SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.gcm.standin", Context.MODE_PRIVATE);
			String id = prefs.getString("registration_id", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				prefs.edit().putString("registration_id", id).commit();
			}
			return id;
		}
	}

	// null when the intent is not a GCM receive intent.
	public String getMessageType(Intent intent) {
		if (!ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
