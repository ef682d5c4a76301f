/*
 * Single callback that gets an exception message as plain text.
 */
package sdk.pay.listener;

/**
 * 支付异常的回调
 */
public interface PayUtilCallBack {

    void onPayException(String message);
}
