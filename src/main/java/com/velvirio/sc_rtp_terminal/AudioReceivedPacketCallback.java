/*
 * Single-method callback that the audio terminal hands to native code to deliver received PCM
 * bytes.
 */
package com.velvirio.sc_rtp_terminal;

public interface AudioReceivedPacketCallback {

    void receivedPcmPacket(byte[] data, int size);
}
