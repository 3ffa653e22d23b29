// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): media type of a SIP session.
package org.pjsip.pjsua2;

public enum SipMediaType {
  SIP_MEDIA_AUDIO(1),
  SIP_MEDIA_VIDEO(2),
  SIP_MEDIA_AUDIO_VIDEO(3);

  public final int swigValue() {
    return swigValue;
  }

  public static SipMediaType swigToEnum(int swigValue) {
    for (SipMediaType v : values()) {
      if (v.swigValue == swigValue) {
        return v;
      }
    }
    throw new IllegalArgumentException("No enum " + SipMediaType.class + " with value " + swigValue);
  }

  private final int swigValue;

  SipMediaType(int swigValue) {
    this.swigValue = swigValue;
  }
}
