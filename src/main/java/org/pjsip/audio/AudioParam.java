/*
 * Keeps audio tuning values as static fields that any code in the process can read or change, with
 * no synchronization. Also declares two static native calls that each take an integer switch value
 * and return an int.
 */
package org.pjsip.audio;

public class AudioParam {


    public static int switchMic = 0;
    public static int switchFlag = 0;
    public static int delayReduceNoise = 500;
    public static int frameIntervalPlay = 200;
    public static int frameIntervalRecL = 200;
    public static int frameIntervalRecS = 20;
    public static int playMin = 800;
    public static int recMin = 500;
    public static int recMax = 1300;


    public static native int changeMicScaleStatusStatic(int switchs);
    public static native int changeScaleStatusStatic(int switchs);

}
