/*
 * Mutable holder for one payment method's name, numeric id and contact string. Both strings
 * default to empty rather than null.
 */
package sdk.pay.model;

/**
 * 支付方式
 */

public final class PayTypeModel {
    private String typename="";
    private int typeid;
    private String contactWay="";

    public PayTypeModel() {

    }

    /**
     * Stores the arguments as given, so null strings here replace the empty defaults.
     */
    public PayTypeModel(String typename, int typeid, String contactWay) {
        this.typename = typename;
        this.typeid = typeid;
        this.contactWay = contactWay;
    }

    public String getContactWay() {
        return contactWay;
    }

    public int getTypeid() {
        return typeid;
    }

    public String getTypename() {
        return typename;
    }

    public void setContactWay(String contactWay) {
        this.contactWay = contactWay;
    }

    public void setTypeid(int typeid) {
        this.typeid = typeid;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }

}
