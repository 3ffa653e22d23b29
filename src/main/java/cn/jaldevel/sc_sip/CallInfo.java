/*
 * Plain holder for a call's type string, read and written through its getter and setter.
 */
package cn.jaldevel.sc_sip;

public class CallInfo {
    private String calltype; //"0":未接通1:接通

    public String getCalltype() {
        return this.calltype;
    }

    public void setCalltype(String calltype) {
        this.calltype = calltype;
    }


}
