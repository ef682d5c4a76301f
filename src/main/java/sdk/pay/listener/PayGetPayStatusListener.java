/*
 * Receives the payment status from getPayStatus as a plain int.
 */
package sdk.pay.listener;

/**
 * 支付状态的回调
 */
public interface PayGetPayStatusListener {

    void onPayStatus(int status);
}
