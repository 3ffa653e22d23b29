// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): media settings.
package org.pjsip.pjsua2;

public class MediaConfig {
  private long clockRate = 16000;
  private long sndClockRate = 0;
  private boolean noVad;
  private long ecOptions = 0;
  private long ecTailLen = 200;

  public MediaConfig() {
  }

  public long getClockRate() {
    return clockRate;
  }

  public void setClockRate(long value) {
    clockRate = value;
  }

  public long getSndClockRate() {
    return sndClockRate;
  }

  public void setSndClockRate(long value) {
    sndClockRate = value;
  }

  public boolean getNoVad() {
    return noVad;
  }

  public void setNoVad(boolean value) {
    noVad = value;
  }

  public long getEcOptions() {
    return ecOptions;
  }

  public void setEcOptions(long value) {
    ecOptions = value;
  }

  public long getEcTailLen() {
    return ecTailLen;
  }

  public void setEcTailLen(long value) {
    ecTailLen = value;
  }
}
