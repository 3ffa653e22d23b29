// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): media counts of a call.
package org.pjsip.pjsua2;

public class CallSetting {
  private long audioCount;

  public long getAudioCount() {
    return audioCount;
  }

  public void setAudioCount(long value) {
    audioCount = value;
  }

  public CallSetting() {
    this(false);
  }

  public CallSetting(boolean useDefaultValues) {
    if (useDefaultValues) {
      audioCount = 1;
    }
  }
}
