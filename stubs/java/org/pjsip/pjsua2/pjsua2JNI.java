// Stand-in for the pjsua2 SWIG binding (org.pjsip.pjsua2): the JNI class of the checked-in SWIG
// classes. Each "native" object is a handle into a map of value cells kept in Java.
package org.pjsip.pjsua2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The SWIG-generated pjsua2JNI declares these methods native and backs each handle with a C++
 * object; here every method runs in plain Java over the map, and a removed handle makes cell()
 * throw.
 */
public class pjsua2JNI {

  private static final AtomicLong nextHandle = new AtomicLong(1);
  private static final Map<Long, Object[]> cells = new ConcurrentHashMap<Long, Object[]>();

  private static long alloc(Object... initial) {
    long handle = nextHandle.getAndIncrement();
    cells.put(handle, initial);
    return handle;
  }

  private static Object[] cell(long handle) {
    Object[] c = cells.get(handle);
    if (c == null) {
      throw new NullPointerException("pjsua2 object " + handle + " was deleted");
    }
    return c;
  }

  public static long new_OnReceivedMsgParam() {
    return alloc("");
  }

  public static void delete_OnReceivedMsgParam(long cPtr) {
    cells.remove(cPtr);
  }

  public static void OnReceivedMsgParam_msg_set(long cPtr, OnReceivedMsgParam self, String value) {
    cell(cPtr)[0] = value;
  }

  public static String OnReceivedMsgParam_msg_get(long cPtr, OnReceivedMsgParam self) {
    return (String) cell(cPtr)[0];
  }

  public static long new_OnWillSendMsgParam() {
    return alloc("");
  }

  public static void delete_OnWillSendMsgParam(long cPtr) {
    cells.remove(cPtr);
  }

  public static void OnWillSendMsgParam_msg_set(long cPtr, OnWillSendMsgParam self, String value) {
    cell(cPtr)[0] = value;
  }

  public static String OnWillSendMsgParam_msg_get(long cPtr, OnWillSendMsgParam self) {
    return (String) cell(cPtr)[0];
  }

  public static long new_OnTcpRtpPacketParam() {
    return alloc(null, 0L);
  }

  public static void delete_OnTcpRtpPacketParam(long cPtr) {
    cells.remove(cPtr);
  }

  public static void OnTcpRtpPacketParam_BYTE_set(long cPtr, OnTcpRtpPacketParam self, byte[] value) {
    cell(cPtr)[0] = value;
  }

  public static byte[] OnTcpRtpPacketParam_BYTE_get(long cPtr, OnTcpRtpPacketParam self) {
    return (byte[]) cell(cPtr)[0];
  }

  public static void OnTcpRtpPacketParam_length_set(long cPtr, OnTcpRtpPacketParam self, long value) {
    cell(cPtr)[1] = value;
  }

  public static long OnTcpRtpPacketParam_length_get(long cPtr, OnTcpRtpPacketParam self) {
    return (Long) cell(cPtr)[1];
  }
}
