// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): transaction state event.
package org.pjsip.pjsua2;

public class TsxStateEvent {
  final TsxStateEventSrc src;

  TsxStateEvent(TsxStateEventSrc src) {
    this.src = src;
  }

  public TsxStateEventSrc getSrc() {
    return src;
  }
}
