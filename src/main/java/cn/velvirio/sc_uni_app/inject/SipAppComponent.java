/*
 * Declares a singleton-scoped Dagger component backed by SipCallModule, with one inject method for
 * each of four targets: SipManager, BaseActivity, BaseFragment and SipCallReceiver.
 */
package cn.velvirio.sc_uni_app.inject;

import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.broadcast.SipCallReceiver;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = {SipCallModule.class})
public interface SipAppComponent {
    void inject(SipManager sipManager);

    void inject(BaseActivity baseActivity);

    void inject(BaseFragment fragment);

    void inject(SipCallReceiver sipCallReceiver);
}
