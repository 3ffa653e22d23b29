/*
 * Java handle to a native message parameter whose text goes through pjsua2JNI by the stored
 * pointer. delete frees the native side only when this instance owns it.
 */
package org.pjsip.pjsua2;

public class OnWillSendMsgParam {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;
  
  protected OnWillSendMsgParam(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;swigCPtr = cPtr;
  }
  
  protected static long getCPtr(OnWillSendMsgParam obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() { delete(); }
  
  public synchronized void delete() {
    if (swigCPtr != 0)
    {
      if (swigCMemOwn)
      {
        swigCMemOwn = false;pjsua2JNI.delete_OnWillSendMsgParam(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public void setMsg(String value) { pjsua2JNI.OnWillSendMsgParam_msg_set(swigCPtr, this, value); }
  
  public String getMsg() { return pjsua2JNI.OnWillSendMsgParam_msg_get(swigCPtr, this); }
  
  public OnWillSendMsgParam() { this(pjsua2JNI.new_OnWillSendMsgParam(), true); }
}
