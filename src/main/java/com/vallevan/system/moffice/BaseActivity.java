/*
 * Base Activity that keeps the shared header field for subclasses, reads string extras with a
 * fallback, and implements press-back-twice-to-exit.
 */
package com.vallevan.system.moffice;

import android.app.Activity;
import android.widget.Toast;

import com.vallevan.system.moffice.unit.Header;

/**
 * 页面基类：头部、取启动参数、标签页上连按两次返回键退出。
 */
public class BaseActivity extends Activity {
    protected Header header;
    /**
     * Starts at 0, so the first press always shows the toast.
     */
    private long lastBackTime;

    /**
     * 取字符串参数，没有时返回 value。
     */
    public String args(String key, String value) {
        String args = getIntent().getStringExtra(key);
        return args == null ? value : args;
    }

    /**
     * 两秒内再按一次返回键退出应用（关闭标签页所在的页面组）。
     */
    public void ToQuitTheApp() {
        long now = System.currentTimeMillis();
        // Example: a press at t and another at t+1500 finish the page. A second press at t+2500
        // shows the toast again and restarts the window.
        if (now - lastBackTime > 2000) {
            lastBackTime = now;
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
        } else {
            // When the page is hosted inside a parent, the parent is finished so the host closes
            // together with the child.
            Activity top = getParent() != null ? getParent() : this;
            top.finish();
        }
    }
}
