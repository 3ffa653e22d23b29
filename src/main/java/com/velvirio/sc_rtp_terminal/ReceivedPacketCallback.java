/*
 * Package-private callbacks for received video: raw H264 packets, other codec packets with type
 * and frame time, and loss statistics.
 */
package com.velvirio.sc_rtp_terminal;

interface ReceivedPacketCallback {

    void receivedH264Packet(byte[] data, int size);

    void receivedCodecPacket(byte[] data, int size, int codecType, long frameTime);

    void packetLostRate(float videoLostRate, float videoFecRecoverRate, int nackCount,
                        float nackLostRate, float nackResendRate, int fecWindow);
}
