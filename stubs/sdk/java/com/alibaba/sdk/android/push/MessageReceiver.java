/*
 * Stand-in for the Alibaba Cloud push SDK's MessageReceiver (outside SDK, served by no reachable
 * registry). A BroadcastReceiver that turns the push service's broadcasts into calls of the
 * protected handlers AliyunPushMessageReceiver overrides. The broadcasts (this stand-in's own
 * protocol; the actions are the ones the app's manifest declares for its receiver):
 *   ACTION_RECEIVE, EXTRA_TYPE = TYPE_MESSAGE              -> onMessage(title, content)
 *   ACTION_RECEIVE, EXTRA_TYPE = TYPE_NOTIFICATION         -> onNotification(title, content, extraMap)
 *   ACTION_RECEIVE, EXTRA_TYPE = TYPE_NOTIFICATION_IN_APP  -> onNotificationReceivedInApp(title, content,
 *                                                             extraMap, openType, openActivity, openUrl)
 *   ACTION_NOTIFICATION_OPENED                             -> onNotificationOpened(title, content, extraMap)
 *       with EXTRA_OPEN_TYPE = OPEN_TYPE_NO_ACTION         -> onNotificationClickedWithNoAction(...) instead
 *   ACTION_NOTIFICATION_REMOVED                            -> onNotificationRemoved(messageId)
 * EXTRA_EXTRA_MAP is a JSON object string of string values.
 */
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MessageReceiver extends BroadcastReceiver {
    private static final String TAG = "MessageReceiver";

    public static final String ACTION_RECEIVE = "com.alibaba.sdk.android.push.RECEIVE";
    public static final String ACTION_NOTIFICATION_OPENED = "com.alibaba.push2.action.NOTIFICATION_OPENED";
    public static final String ACTION_NOTIFICATION_REMOVED = "com.alibaba.push2.action.NOTIFICATION_REMOVED";

    public static final String EXTRA_TYPE = "type";
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_NOTIFICATION = "notification";
    public static final String TYPE_NOTIFICATION_IN_APP = "notification_in_app";

    public static final String EXTRA_MESSAGE_ID = "messageId";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_EXTRA_MAP = "extraMap";
    public static final String EXTRA_OPEN_TYPE = "openType";
    public static final String EXTRA_OPEN_ACTIVITY = "openActivity";
    public static final String EXTRA_OPEN_URL = "openUrl";
    public static final int OPEN_TYPE_NO_ACTION = 4;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        String content = intent.getStringExtra(EXTRA_CONTENT);
        String extraMap = intent.getStringExtra(EXTRA_EXTRA_MAP);
        switch (action) {
            case ACTION_RECEIVE: {
                String type = intent.getStringExtra(EXTRA_TYPE);
                if (TYPE_MESSAGE.equals(type)) {
                    onMessage(context, new CPushMessage(title, content));
                } else if (TYPE_NOTIFICATION.equals(type)) {
                    onNotification(context, title, content, toMap(extraMap));
                } else if (TYPE_NOTIFICATION_IN_APP.equals(type)) {
                    onNotificationReceivedInApp(context, title, content, toMap(extraMap),
                            intent.getIntExtra(EXTRA_OPEN_TYPE, 0),
                            intent.getStringExtra(EXTRA_OPEN_ACTIVITY), intent.getStringExtra(EXTRA_OPEN_URL));
                } else {
                    Log.w(TAG, "unknown push type: " + type);
                }
                break;
            }
            case ACTION_NOTIFICATION_OPENED:
                if (intent.getIntExtra(EXTRA_OPEN_TYPE, 0) == OPEN_TYPE_NO_ACTION) {
                    onNotificationClickedWithNoAction(context, title, content, extraMap);
                } else {
                    onNotificationOpened(context, title, content, extraMap);
                }
                break;
            case ACTION_NOTIFICATION_REMOVED:
                onNotificationRemoved(context, intent.getStringExtra(EXTRA_MESSAGE_ID));
                break;
            default:
                Log.w(TAG, "unknown push action: " + action);
        }
    }

    /** A JSON object string of string values as a map; null when absent or not such an object. */
    private static Map<String, String> toMap(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            Map<String, String> map = new LinkedHashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, object.optString(key));
            }
            return map;
        } catch (JSONException e) {
            Log.w(TAG, "extraMap is not a JSON object: " + json);
            return null;
        }
    }

    protected void onMessage(Context context, CPushMessage message) {
    }

    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
    }

    protected void onNotificationOpened(Context context, String title, String summary, String extraMap) {
    }

    protected void onNotificationRemoved(Context context, String messageId) {
    }

    protected void onNotificationReceivedInApp(Context context, String title, String summary,
            Map<String, String> extraMap, int openType, String openActivity, String openUrl) {
    }

    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extraMap) {
    }
}
