/*
 * Contract for a socket that sends packets and reports its last send time.
 */
package org.pjsip.socket;

public interface ISCSocket {
    void sendPacket(byte [] data, int length);
    void sendPreCallId();
    long getLastSendPacketTime();
    void destroy();
}
