package cn.velvirio.sc_uni_app.view.contact;

import cn.velvirio.sc_uni_app.vo.SelectMember;

import java.util.Map;

/**
 * Callbacks an adapter uses to read and change the shared member selection.
 */
public interface MemberActionListener {

    /**
     * 获取所有已选择的成员
     * @return
     */
    Map<String, SelectMember> getSelectedMap();

    /**
     * 适配器对执行成员是否处于选中状态，需要使用此接口
     * @param tel
     * @param data
     * @param selected
     * @return
     */
    boolean changeSelect(String tel, Object data, boolean selected);

    /**
     * 清除搜索框, 用于多选时点击确定时调用
     */
    void cleanSearch();
}
