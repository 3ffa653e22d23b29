/*
 * Dagger factory whose get() calls providesSipContext on the wrapped module each time it runs. It
 * throws NullPointerException with a message if the module returns null; any caching is left to
 * callers.
 */
package cn.velvirio.sc_uni_app.inject;

import cn.jaldevel.sc_sip.SipContext;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SipCallModule_ProvidesSipContextFactory implements Factory<SipContext> {
  private final SipCallModule module;

  public SipCallModule_ProvidesSipContextFactory(SipCallModule module) {
    this.module = module;
  }

  @Override
  public SipContext get() {
    return Preconditions.checkNotNull(
        module.providesSipContext(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SipContext> create(SipCallModule module) {
    return new SipCallModule_ProvidesSipContextFactory(module);
  }
}
