// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): a media of a call or of the sound device.
package org.pjsip.pjsua2;

public class Media {
  final int portId;

  Media(int portId) {
    this.portId = portId;
  }
}
