/*
 * Callback a call page uses to register itself as the host's current page.
 */
package cn.velvirio.sc_uni_app.view.call;

/**
 * 通话页面创建后告诉所在界面当前显示的是哪个页面
 */
public interface OnChangeFragmentListener {

    void setCurrentFragment(ICallView fragment);
}
