/*
 * Enumerates PTZ_UNKNOW and the four directions up, down, left and right.
 */
package cn.jaldevel.sc_sip.cloudplatform;

public enum CloudPlatformMessageType {
    PTZ_UNKNOW,
    PTZ_UP,
    PTZ_DOWN,
    PTZ_LEFT,
    PTZ_RIGHT
}
