// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): the sound device, port 0 of the bridge.
package org.pjsip.pjsua2;

public class AudDevManager {
  private final AudioMedia devMedia = new AudioMedia(0);

  public AudioMedia getCaptureDevMedia() {
    return devMedia;
  }

  public AudioMedia getPlaybackDevMedia() {
    return devMedia;
  }
}
