/*
 * Marks a packetizer that consumes encoder output and can be destroyed.
 */
package org.pjsip.socket;

import org.pjsip.encode.FboEncodeManager;

public interface Packetizer extends FboEncodeManager.OnEncodeFrameCallback {
    void destroy();
}
