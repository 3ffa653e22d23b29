/*
 * Call states; each constant's ordinal follows its declaration order.
 */
package cn.jaldevel.sc_sip;

/**
 * 电话状态
 */
public enum SipCallStatusType {
    Outgoing,
    Incoming,
    Missed,
    Failed
}
