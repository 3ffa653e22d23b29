/*
 * Subclasses the JPush library's JCommonService without overriding anything, so it inherits all of
 * that service's behavior unchanged.
 */
package com.vallevan.system.moffice.push;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService {
}
