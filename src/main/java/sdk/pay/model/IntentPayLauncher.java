/*
 * Opens a payment page given as an intent URI as a browsable activity in a new task. It logs and
 * reports a bad URI or a missing handler, and calls the leave listener on every path.
 */
package sdk.pay.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import java.net.URISyntaxException;

import sdk.pay.base.PayBase;
import sdk.pay.utils.ErrorReporter;

/**
 * SDK微信、支付宝H5支付
 */

public class IntentPayLauncher {
    public static void launchIntent(Context context, String intentUri, PayBase.PrepareLeaveListener prepareLeaveListener) {
        try {
            Intent intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Dropping any explicit component and selector from the parsed URI leaves Android to
            // resolve the activity by action, data and categories alone.
            intent.setComponent(null);
            intent.setSelector(null);
            // A new task is required because the context need not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            e.printStackTrace();
            ErrorReporter.getInstance().reportException("intentPay exception message = " + e.getMessage());
        } finally {
            // Runs in finally, so the listener fires whether the launch succeeded or failed.
            if (prepareLeaveListener != null) {
                prepareLeaveListener.prepareLeave();
            }
        }
    }
}
