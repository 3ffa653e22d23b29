/*
 * Lists the SIP request methods recognized here; MessageObj.isRequest checks whether the start
 * line begins with a method's token.
 */
package cn.jaldevel.sc_sip.sipsdp;

public enum SipRequestMethod {
    INVITE("INVITE"),
    BYE("BYE"),
    ACK("ACK"),

    INFO("INFO"),
    ;

    String method;

    SipRequestMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
