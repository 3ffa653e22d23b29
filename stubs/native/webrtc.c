/* Stand-in for libwebrtc.so, one of the codec libraries SipApp loads before the soft video decoder
 * library (libsc_videocodec.so). Nothing calls into it from Java, so it exports nothing. */
