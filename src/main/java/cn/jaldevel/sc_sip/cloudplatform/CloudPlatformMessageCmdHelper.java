/*
 * Builds CloudPlatformMessageCmd objects for start, stop and speed requests. Each call creates a
 * new command, stores it in cmd and returns it.
 */
package cn.jaldevel.sc_sip.cloudplatform;

import android.content.Context;

public class CloudPlatformMessageCmdHelper {
    private CloudPlatformMessageCmd cmd;
    private int currentType = 0;
    private boolean isPresent = false;
    private Context context;

    public CloudPlatformMessageCmdHelper(Context context) {
        this.context = context;
    }

    /**
     * Types 15 and 17 get 0 as the third argument and 1 as the fifth. Every other type gets 150 as
     * the third and 0 as the fifth, so start(3) yields (0, 3, 150, 0, 0, 0).
     */
    public CloudPlatformMessageCmd start(int type) {
        if (type == 15 || type == 17) {
            cmd = new CloudPlatformMessageCmd(0, type, 0, 0, 1, 0);
        } else {
            cmd = new CloudPlatformMessageCmd(0, type, 150, 0, 0, 0);
        }
        return cmd;
    }

    public CloudPlatformMessageCmd stop() {
        // Uses 1 as the first argument where start uses 0, with type 0 and 100 as the third
        // argument.
        cmd = new CloudPlatformMessageCmd(1, 0, 100, 0, 0, 0);
        return cmd;
    }

    public CloudPlatformMessageCmd setSpeed(int channel, int speed) {
        // Places speed where start places 150, and uses currentType as the type.
        cmd = new CloudPlatformMessageCmd(0, currentType, speed, 0, 0, 0);
        return cmd;
    }
}
