// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): an audio port of the conference bridge.
// The stand-in carries no samples: levels are kept and connections are recorded by the stack.
package org.pjsip.pjsua2;

public class AudioMedia extends Media {
  private float txLevel = 1f;
  private float rxLevel = 1f;

  AudioMedia(int portId) {
    super(portId);
  }

  public static AudioMedia typecastFromMedia(Media media) {
    return media instanceof AudioMedia ? (AudioMedia) media : null;
  }

  public void startTransmit(AudioMedia sink) throws Exception {
    StandInStack.get().connect(this, sink);
  }

  public void adjustTxLevel(float level) {
    txLevel = level;
  }

  public void adjustRxLevel(float level) {
    rxLevel = level;
  }

  /** Signal level (0..255) of what this port receives; silence while no samples flow. */
  public long getRxLevel() {
    return 0;
  }
}
