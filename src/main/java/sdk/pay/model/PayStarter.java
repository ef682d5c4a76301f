/*
 * Starts a payment by passing the listener to the payment object's pay.
 */
package sdk.pay.model;

import sdk.pay.base.PayBase;

/**
 * 支付启动器
 */

public class PayStarter {


    public static void startPay(PayBase.PrepareLeaveListener prepareLeaveListener,PayBase payObj) {
        payObj.pay(prepareLeaveListener);
    }

}
