/*
 * Opaque holder for a native int pointer. The ownership flag is ignored, and nothing is ever
 * freed.
 */
package org.pjsip.pjsua2;

public class SWIGTYPE_p_int {
  private transient long swigCPtr;
  
  public SWIGTYPE_p_int(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }
  
  protected SWIGTYPE_p_int() { swigCPtr = 0; }
  
  protected static long getCPtr(SWIGTYPE_p_int obj) { return (obj == null) ? 0 : obj.swigCPtr; }
}
