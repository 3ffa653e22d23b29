package cn.velvirio.sc_uni_app.view.contact;

/**
 * Per-member selection state, recording which number of the member was chosen.
 */
public enum MemberSelectedType {

//    未选中
    Unselected,
//    选中电话
    Tel,
//    选中手机
    Mobile
}
