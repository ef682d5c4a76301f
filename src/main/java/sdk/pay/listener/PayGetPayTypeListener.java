/*
 * Has no arguments; AppRun reads getPayTypeModels after it fires.
 */
package sdk.pay.listener;

/**
 * 支付方式获取完成的回调
 */
public interface PayGetPayTypeListener {

    void onPayDataResult();
}
