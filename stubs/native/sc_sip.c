/* Stand-in for the native pjsua2 library libsc_sip.so: the binding (org.pjsip.pjsua2) is stood in
 * for in Java, so this library only has to load; it exports nothing. */
