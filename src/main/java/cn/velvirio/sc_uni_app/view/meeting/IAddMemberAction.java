/*
 * Declares the callback that the invite screen's button uses to add members.
 */
package cn.velvirio.sc_uni_app.view.meeting;

/**
 * 功能描述： 邀请成员界面按钮监听接口
 */
public interface IAddMemberAction {

    void addMember();
}
