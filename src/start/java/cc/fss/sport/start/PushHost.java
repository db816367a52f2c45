/*
 * Turns a "push" host step into one broadcast aimed at the app's own package and sends it through
 * the application context. handle takes only steps whose host is "push" and returns false for any
 * other, leaving them to the caller, while pushIntent builds the Intent from the step alone. The
 * action word picks the Intent action and, for received messages, the type extra. Each optional
 * field present in the step is then copied across, and an unknown action throws before anything is
 * sent.
 */
package cc.fss.sport.start;

import android.content.Intent;
import com.alibaba.sdk.android.push.MessageReceiver;
import org.json.JSONObject;

/**
 * Host steps of the start command's calls file for this area (see AppHarness): the push service's
 * part. {"host":"push","action":A, "title","content","extraMap":{..},"messageId","openType",
 * "openActivity","openUrl"} sends the broadcast the push SDK stand-in (MessageReceiver) defines, as
 * the push service would, to the app's manifest receiver. A = message | notification | inApp |
 * opened | clickedNoAction | removed.
 */
final class PushHost {
    private PushHost() {}

    static boolean handle(AppHarness h, JSONObject step) throws Exception {
        // getString throws if the step has no host; any other host value is not consumed here.
        if (!"push".equals(step.getString("host"))) {
            return false;
        }
        h.app().sendBroadcast(pushIntent(h.app().getPackageName(), step));
        return true;
    }

    /** The push broadcast for one step. */
    private static Intent pushIntent(String packageName, JSONObject step) {
        // optString yields an empty string when action is absent, which lands in the default
        // branch and throws.
        String action = step.optString("action");
        Intent intent = new Intent().setPackage(packageName);
        switch (action) {
            case "message":
            case "notification":
            case "inApp":
                // The three received kinds share one action and differ only by the type extra,
                // e.g. "inApp" gives TYPE_NOTIFICATION_IN_APP.
                intent.setAction(MessageReceiver.ACTION_RECEIVE).putExtra(MessageReceiver.EXTRA_TYPE,
                        action.equals("message") ? MessageReceiver.TYPE_MESSAGE
                                : action.equals("notification") ? MessageReceiver.TYPE_NOTIFICATION
                                : MessageReceiver.TYPE_NOTIFICATION_IN_APP);
                break;
            case "opened":
                intent.setAction(MessageReceiver.ACTION_NOTIFICATION_OPENED);
                break;
            case "clickedNoAction":
                intent.setAction(MessageReceiver.ACTION_NOTIFICATION_OPENED)
                        .putExtra(MessageReceiver.EXTRA_OPEN_TYPE, MessageReceiver.OPEN_TYPE_NO_ACTION);
                break;
            case "removed":
                intent.setAction(MessageReceiver.ACTION_NOTIFICATION_REMOVED);
                break;
            default:
                throw new IllegalArgumentException("unknown push action: " + action);
        }
        for (String key : new String[] {MessageReceiver.EXTRA_TITLE, MessageReceiver.EXTRA_CONTENT,
                MessageReceiver.EXTRA_MESSAGE_ID, MessageReceiver.EXTRA_OPEN_ACTIVITY, MessageReceiver.EXTRA_OPEN_URL}) {
            if (step.has(key)) {
                intent.putExtra(key, step.optString(key));
            }
        }
        if (step.has("extraMap")) {
            // String.valueOf gives the object's JSON text, e.g. {week:'49'} becomes {"week":"49"}.
            intent.putExtra(MessageReceiver.EXTRA_EXTRA_MAP, String.valueOf(step.opt("extraMap")));
        }
        // Skipped for clickedNoAction so a step's openType cannot overwrite the no-action type set
        // above; optInt gives 0 when the value is not a number.
        if (step.has("openType") && !action.equals("clickedNoAction")) {
            intent.putExtra(MessageReceiver.EXTRA_OPEN_TYPE, step.optInt("openType"));
        }
        return intent;
    }
}
