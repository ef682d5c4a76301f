/*
 * Public entry point that forwards every call to a PayManager held as BasePay. Both getToken
 * forms, getPayTypeModels and getPayParam first check isInitialized. When that is false they
 * report INIT_PARAMS_ERROR through the callback instead of running. setPayParam, getPayStatus and
 * destroy are forwarded without that check.
 */
package sdk.pay;

import android.app.Activity;

import java.util.List;

import sdk.pay.constant.PayExceptionType;
import sdk.pay.listener.Pay;
import sdk.pay.listener.PayGetPayStatusListener;
import sdk.pay.listener.PayGetPayTypeListener;
import sdk.pay.listener.PayUtilCallBack;
import sdk.pay.model.PayTypeModel;
import sdk.pay.model.TokenParam;

/**
 * 支付工具类
 */

public class PayUtil implements Pay {


    BasePay payImpl;

    /**
     * Constructor
     *
     * @param activity     上下文
     * @param appId        开发者id
     * @param key          接口秘钥
     * @param vector       接口向量
     * @param paySystemName 支付场景
     * @param payUtilCallBack 回调方法
     * @param isDebug      调试标志符
     */
    public PayUtil(Activity activity, String appId, String key, String vector
            , String paySystemName, PayUtilCallBack payUtilCallBack, boolean isDebug) {
        // The implementation type is fixed here; callers only work through the Pay interface.
        payImpl = new PayManager(activity, appId, key, vector, paySystemName, payUtilCallBack, isDebug);
    }


    /**
     * Constructor
     *
     * @param activity        上下文
     * @param payUtilCallBack 回调方法
     */
    public PayUtil(Activity activity, PayUtilCallBack payUtilCallBack) {
        // Debug output is off by default.
        this(activity, payUtilCallBack, false);
    }

    /**
     * Constructor
     *
     * @param activity 上层活动
     * @param isDebug  是否显示调试信息
     */

    public PayUtil(Activity activity, PayUtilCallBack payUtilCallBack, boolean isDebug) {
        // Passes null for the app id, key, vector and system name.
        this(activity, null, null, null, null, payUtilCallBack, isDebug);
    }

    /**
     * 设置支付参数
     */

    @Override
    public void setPayParam(String... params) {
        payImpl.setPayParam(params);
    }

    /**
     * 获取支付token
     *
     * @param params    向服务器请求支付参数的TokenParam
     */
    @Override
    public void getToken(TokenParam params, int payType) {
        if (payImpl.isInitialized()) {
            payImpl.getToken(params, payType);
        } else {
            //当初始化参数出错时,给出一个提示
            payImpl.notifyException(PayExceptionType.INIT_PARAMS_ERROR.getMessage());
        }
    }


    /**
     * 设置参数以请求提交定单数据
     *
     * @param params    向服务器请求支付参数的TokenParam
     * @param listener  请求结果的回调
     */
    @Override
    public void getToken(TokenParam params, PayGetPayTypeListener listener) {
        if (payImpl.isInitialized()) {
            payImpl.getToken(params, listener);
        } else {//当初始化参数出错时,给出一个提示
            payImpl.notifyException(PayExceptionType.INIT_PARAMS_ERROR.getMessage());
        }
    }

    /**
     * 释放资源
     */

    @Override
    public void destroy() {
            payImpl.destroy();
    }

    /**
     * 获取支付方式
     * @return List<PayTypeModel> 支付方式的实体类的集合，初始化参数出错时为null
     */


    @Override
    public List<PayTypeModel> getPayTypeModels() {
        // Stays null when the check fails, so callers must handle a null list.
        List<PayTypeModel> payTypeModels = null;
            if (payImpl.isInitialized()) {
                payTypeModels = payImpl.getPayTypeModels();
            } else {
                payImpl.notifyException(PayExceptionType.INIT_PARAMS_ERROR.getMessage());
            }
        return payTypeModels;
    }

    /**
     * 获取某一笔订单的状态
     * @param listener 一个回调接口，在这个接口回调的方法中实现所需要的支付状态处理
     */
    @Override
    public void getPayStatus(PayGetPayStatusListener listener) {
        payImpl.getPayStatus(listener);
    }

    /**
     * 获取支付参数
     */

    @Override
    public void getPayParam(int payType) {
        if (payImpl.isInitialized()) {
            payImpl.getPayParam(payType);
        } else {
            payImpl.notifyException(PayExceptionType.INIT_PARAMS_ERROR.getMessage());
        }
    }
}
