/*
 * Turns a raw broadcast's extras into a Firebase RemoteMessage and hands its data payload to
 * FcmMessageHandler. onReceive copies every extra as a string into a map, then into a Bundle, adds
 * a fixed "google.to" entry and builds the RemoteMessage. handleMessage converts the data map to
 * JSON, parses it with Gson into an FcmPayload and dispatches it. Dispatch uses the context that
 * onReceive stored in the field, so onReceive must run first.
 */
package com.vallanor.rdservice.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import app.fcm.FcmMessageHandler;
import app.fcm.FcmPayload;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

import org.json.JSONObject;

public class MyFCMReciever extends BroadcastReceiver {

    public Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        try {

            if (intent.getExtras() != null) {
                Bundle msgData = new Bundle();
                Map<String, String> data = new ArrayMap<>();

                if (TextUtils.isEmpty("MyFirebaseMessagingService")) {
                    throw new IllegalArgumentException("MyFirebaseMessagingService".length() != 0 ? "Invalid to: ".concat("MyFirebaseMessagingService") : new String("Invalid to: "));
                }
                msgData.putString("google.to", "MyFirebaseMessagingService");

                for (String key : intent.getExtras().keySet()) {
                    // Each value is stored through toString, so a null extra value throws and the
                    // outer catch drops the whole broadcast.
                    data.put(key, intent.getExtras().get(key).toString());
                }

                Bundle bundle = new Bundle();
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    bundle.putString(entry.getKey(), entry.getValue());
                }
                // Added after the extras, so the fixed "google.to" entry overrides any extra with
                // the same key.
                bundle.putAll(msgData);
                msgData.remove("from");
                RemoteMessage remoteMessage = new RemoteMessage(bundle);
                handleMessage(remoteMessage);
            }
        } catch (Exception ignored) {
        }
    }

    public void handleMessage(RemoteMessage remoteMessage) {
        try {

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {
                // Goes through JSONObject so Gson can map the string-to-string data onto
                // FcmPayload fields; a message with no data entries is ignored.
                JSONObject json = new JSONObject(remoteMessage.getData());
                FcmPayload payload = new Gson().fromJson(json.toString(), FcmPayload.class);
                FcmMessageHandler handler = new FcmMessageHandler();
                handler.dispatchPayload(payload, context);
            }

        } catch (JsonSyntaxException e) {

        }
    }


}
