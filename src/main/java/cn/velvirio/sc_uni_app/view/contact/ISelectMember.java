/*
 * Declares how a member-picking view receives its MemberActionListener and is told that a member's
 * selection state has changed.
 */
package cn.velvirio.sc_uni_app.view.contact;

import cn.velvirio.sc_uni_app.vo.SelectMember;

/**
 * 成员选择接口
 */

public interface ISelectMember {

    void setMemberActionListener(MemberActionListener listener);

    /**
     * 成员的选中状态发生变化
     * @param selectMember
     * @param selected
     */
    void changeItemSelected(SelectMember selectMember, boolean selected);
}
