/*
 * Declares one operation, pay, which receives a PayBase.PrepareLeaveListener.
 */
package sdk.pay.base;

/**
 * 支付对象的执行接口
 */
public interface PayHandler {

    void pay(PayBase.PrepareLeaveListener listener);
}
