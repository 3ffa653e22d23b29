/*
 * Callback for handling a named action on a recent-call item.
 */
package cn.velvirio.sc_uni_app.view.recent;

import cn.velvirio.sc_uni_app.vo.CallItem;

public interface IRecentCallItemAction {

    void handleItemAction(String action, CallItem item);
}
