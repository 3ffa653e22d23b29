/*
 * Dagger module that keeps the Context it was built with and provides a SipContext made from it,
 * scoped so a component holds one.
 */
package cn.velvirio.sc_uni_app.inject;

import android.content.Context;
import android.util.Log;

import cn.jaldevel.sc_sip.SipContext;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class SipCallModule {
    public Context context;

    public SipCallModule(Context mContext) {
        this.context = mContext;
    }

    @Provides
    @Singleton
    public SipContext providesSipContext() {
        Log.e("-------------", "new SipContext");
        return new SipContext(context);
    }
}
