/*
 * Implements SipAppComponent with inject methods that change nothing: each passes its target to a
 * no-op members injector. The Builder only null-checks a SipCallModule and discards it, so nothing
 * here ever calls providesSipContext. The component is always built the same way, whether through
 * create() or builder().build().
 */
package cn.velvirio.sc_uni_app.inject;

import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.broadcast.SipCallReceiver;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;

import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

public final class DaggerSipAppComponent implements SipAppComponent {
  private DaggerSipAppComponent(Builder builder) {
  }

  public static Builder builder() {
    return new Builder();
  }

  public static SipAppComponent create() {
    return builder().build();
  }

  @Override
  public void inject(SipManager sipManager) {
    MembersInjectors.<SipManager>noOp().injectMembers(sipManager);
  }

  @Override
  public void inject(BaseActivity baseActivity) {
    MembersInjectors.<BaseActivity>noOp().injectMembers(baseActivity);
  }

  @Override
  public void inject(BaseFragment fragment) {
    MembersInjectors.<BaseFragment>noOp().injectMembers(fragment);
  }

  @Override
  public void inject(SipCallReceiver sipCallReceiver) {
    MembersInjectors.<SipCallReceiver>noOp().injectMembers(sipCallReceiver);
  }

  public static final class Builder {
    private Builder() {}

    @Deprecated
    public Builder sipCallModule(SipCallModule sipCallModule) {
      // Passing null throws NullPointerException; a non-null module is not stored.
      Preconditions.checkNotNull(sipCallModule);
      return this;
    }

    public SipAppComponent build() {
      return new DaggerSipAppComponent(this);
    }
  }
}
