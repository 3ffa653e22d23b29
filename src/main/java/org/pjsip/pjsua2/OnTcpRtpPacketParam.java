/*
 * Java handle to a native packet parameter that holds a byte array and a length, both accessed
 * through pjsua2JNI by the stored pointer. delete, or finalize, frees the native object only when
 * this instance owns it, then clears the pointer.
 */
package org.pjsip.pjsua2;

public class OnTcpRtpPacketParam {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected OnTcpRtpPacketParam(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;swigCPtr = cPtr;
  }
  
  protected static long getCPtr(OnTcpRtpPacketParam obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() { delete(); }
  
  public synchronized void delete() {
    if (swigCPtr != 0)
    {
      if (swigCMemOwn)
      {
        swigCMemOwn = false;pjsua2JNI.delete_OnTcpRtpPacketParam(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public void setBYTE(byte[] value) { pjsua2JNI.OnTcpRtpPacketParam_BYTE_set(swigCPtr, this, value); }
  
  public byte[] getBYTE() { return pjsua2JNI.OnTcpRtpPacketParam_BYTE_get(swigCPtr, this); }
  
  /**
   * The length is its own field, set and read apart from the array.
   */
  public void setLength(long value) { pjsua2JNI.OnTcpRtpPacketParam_length_set(swigCPtr, this, value); }
  
  public long getLength() { return pjsua2JNI.OnTcpRtpPacketParam_length_get(swigCPtr, this); }
  
  public OnTcpRtpPacketParam() { this(pjsua2JNI.new_OnTcpRtpPacketParam(), true); }
}
