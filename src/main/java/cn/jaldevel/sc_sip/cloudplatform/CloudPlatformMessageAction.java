/*
 * Two-value command kind for cloud-platform messages: START or STOP.
 */
package cn.jaldevel.sc_sip.cloudplatform;

public enum CloudPlatformMessageAction {
    START, // 开始
    STOP // 停止
}
