/*
 * Payment type that treats its parameter string as an intent URI and opens it as a browsable
 * activity in a new task. It reports failures and then fires the inherited leave listener. When
 * pilotRun is true, pay stores the listener but skips both the launch and the notification, and
 * only logs.
 */
package sdk.pay.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import java.net.URISyntaxException;

import sdk.pay.base.PayBase;
import sdk.pay.utils.ErrorReporter;
import sdk.pay.utils.Logger;

/**
 * 网页支付
 */

public class WapPay extends PayBase {
    /**
     * Trial-run switch read on each launch; true suppresses the activity start.
     */
    private boolean pilotRun = false;

    public WapPay(String payParams,boolean pilotRun, Context context) {
        super(payParams, context);
        this.pilotRun = pilotRun;
    }

    private void launchWapPay() {
        Logger.debug("wapPay url = " + getPayParams());
        if (!pilotRun) {
            try {
                Intent intent = Intent.parseUri(getPayParams(), Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (URISyntaxException | ActivityNotFoundException e) {
                e.printStackTrace();
                ErrorReporter.getInstance().reportException("wapPay exception message = " + e.getMessage());
            } finally {
                // Inside the non-pilot branch only, so the listener fires after any real launch
                // attempt, successful or not.
                notifyPrepareLeave();
            }
        }
        Logger.info("wapPay end mIsPilotRun = " + pilotRun);
    }


    @Override
    public void pay(PrepareLeaveListener listener) {
        // Must be stored before launching, because notifyPrepareLeave reads this field.
        this.listener = listener;
        launchWapPay();
    }
    /**
     * Takes effect on the next pay call, since launchWapPay reads the flag each time.
     */
    public void setPilotRun(boolean pilotRun) {
        this.pilotRun = pilotRun;
    }
}
