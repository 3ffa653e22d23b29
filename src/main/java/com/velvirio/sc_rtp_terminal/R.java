package com.velvirio.sc_rtp_terminal;

@SuppressWarnings("all")
public final class R {
}
