/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which is not served here:
 * the listener LocationClient calls with each result.
 */
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
