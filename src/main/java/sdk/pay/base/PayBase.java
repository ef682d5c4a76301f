/*
 * Holds the payment parameter string and Android context shared by payment types. It also holds an
 * optional listener that subclasses set in pay and fire through notifyPrepareLeave after handing
 * off to another app.
 */
package sdk.pay.base;

import android.content.Context;

/**
 * 支付对象的基类
 */

public abstract class PayBase implements PayHandler {
    /**
     * Assigned by subclasses at the start of pay; while null, notifyPrepareLeave does nothing.
     */
    protected PrepareLeaveListener listener;
    private String payParams;
    protected Context context;

    public PayBase(String payParams, Context context) {
        this.payParams = payParams;
        this.context = context;
    }


    public String getPayParams() {
        return payParams;
    }

    public void setPayParams(String payParams) {
        this.payParams = payParams;
    }

    protected void notifyPrepareLeave() {
        if (listener != null) {
            listener.prepareLeave();
        }
    }


    public interface PrepareLeaveListener {
        void prepareLeave();
    }
}
