/*
 * Member kinds, parsed by constant name from stored type strings.
 */
package cn.velvirio.sc_uni_app.view.meeting;

public enum SipMeetingMemberType {
    None,
    Group,
    Public,
    Private,
    Dial,
}
