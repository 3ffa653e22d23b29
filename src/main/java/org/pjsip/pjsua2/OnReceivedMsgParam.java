/*
 * Java handle to a native message parameter whose text is read and written through pjsua2JNI by
 * the stored pointer. delete, called directly or from finalize, frees the native object only when
 * this instance owns it.
 */
package org.pjsip.pjsua2;

public class OnReceivedMsgParam {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected OnReceivedMsgParam(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;swigCPtr = cPtr;
  }
  
  protected static long getCPtr(OnReceivedMsgParam obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() { delete(); }
  
  /**
   * Zeroing the pointer makes repeated calls, including the one from finalize, free nothing twice.
   */
  public synchronized void delete() {
    if (swigCPtr != 0)
    {
      if (swigCMemOwn)
      {
        swigCMemOwn = false;pjsua2JNI.delete_OnReceivedMsgParam(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public void setMsg(String value) { pjsua2JNI.OnReceivedMsgParam_msg_set(swigCPtr, this, value); }
  
  public String getMsg() { return pjsua2JNI.OnReceivedMsgParam_msg_get(swigCPtr, this); }
  
  public OnReceivedMsgParam() { this(pjsua2JNI.new_OnReceivedMsgParam(), true); }
}
