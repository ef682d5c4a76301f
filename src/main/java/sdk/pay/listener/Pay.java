/*
 * Public contract of the pay SDK: set developer parameters, get a token for an order either with a
 * pay type or with a listener, read pay types, parameters and status, and release resources with
 * destroy.
 */
package sdk.pay.listener;

import java.util.List;

import sdk.pay.model.PayTypeModel;
import sdk.pay.model.TokenParam;

/**
 * 支付SDK对外提供的接口
 */
public interface Pay {

    void setPayParam(String... params);

    void getToken(TokenParam params, int payType);

    void getToken(TokenParam params, PayGetPayTypeListener listener);

    void destroy();

    List<PayTypeModel> getPayTypeModels();

    void getPayStatus(PayGetPayStatusListener listener);

    void getPayParam(int payType);
}
