/*
 * Buddy subclass that, when garbage-collected, registers the finalizer thread through the shared
 * SipContext before the base pjsua2 cleanup runs.
 */
package cn.jaldevel.sc_sip.call;

import cn.jaldevel.sc_sip.SipContext;

import org.pjsip.pjsua2.Buddy;

public class SipBuddy extends Buddy {

    private SipContext sipContext;

    public SipBuddy(SipContext sipContext) {
        this.sipContext = sipContext;
    }

    @Override
    protected void finalize() {
        sipContext.libRegisterThread(Thread.currentThread().getName());
        super.finalize();
    }

}
