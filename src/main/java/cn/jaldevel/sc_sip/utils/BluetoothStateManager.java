/*
 * Tracks Bluetooth headset, A2DP and adapter connection broadcasts plus SCO audio state
 * broadcasts, and turns the Bluetooth SCO audio channel on or off on request. register must run
 * before setBluetoothSco, which throws otherwise, because it stores the application context used
 * to reach AudioManager. The requested SCO state is kept so that onReceive can restart SCO when a
 * headset connects while SCO is wanted. SCO audio updates set scoAudioConnected and switch routing
 * on; the delayed check in setBluetoothSco reads the same flag. getHeadsetStatus polls the default
 * adapter directly and needs no registration.
 */
package cn.jaldevel.sc_sip.utils;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import velvirio.cn.sc_base.log.SCLog;

/**
 * 蓝牙连接状态管理，主要用于开启SCO蓝牙音频通道
 *
 */
public class BluetoothStateManager extends BroadcastReceiver {

    private static final String TAG = BluetoothStateManager.class.getCanonicalName();
    private Context applicationContext;
    public static final int HEADSET_STATUS_ERROR = -1;
    /**
     * Last state asked for through setBluetoothSco; onReceive reads it to decide whether to
     * restart SCO after a headset connection change.
     */
    private boolean hasSetBluetoothScoOn = false;
    /**
     * True only after the latest SCO audio update reported SCO_AUDIO_STATE_CONNECTED; every other
     * update resets it to false.
     */
    private boolean scoAudioConnected = false;
    public static final int HEADSET_STATUS_DISCONNECTED = 0;
    public static final int HEADSET_STATUS_CONNECTED = 1;

    public BluetoothStateManager() {
    }

    /**
     * The receiver is registered on the given context, not on the application context, so
     * unregister must be passed that same context.
     */
    public void register(Context context) {
        applicationContext = context.getApplicationContext();
        IntentFilter KBluetoothFilter = new IntentFilter();
        KBluetoothFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        KBluetoothFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        KBluetoothFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        KBluetoothFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        context.registerReceiver(this, KBluetoothFilter);
    }

    /**
     * Once the context is cleared, any later setBluetoothSco call throws until register runs
     * again.
     */
    public void unregister(Context context) {
        applicationContext = null;
        context.unregisterReceiver(this);
    }

    public void setBluetoothSco(final boolean setBluetoothScoOn) {
        // Only a change of the requested state does any work; for example, two calls with true
        // start SCO once.
        if (setBluetoothScoOn != hasSetBluetoothScoOn) {
            checkContext();
            final AudioManager kAudioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
            if (kAudioManager != null) {
                SCLog.e(TAG, "setBluetoothSco ScoOn:" + kAudioManager.isBluetoothScoOn() + " set:" + setBluetoothScoOn);
                // The requested state is stored only when AudioManager was found, so a failed
                // lookup leaves it unchanged and a later call tries again.
                hasSetBluetoothScoOn = setBluetoothScoOn;
                if (setBluetoothScoOn) {
                    // startBluetoothSco works asynchronously; its outcome arrives later in
                    // onReceive as ACTION_SCO_AUDIO_STATE_UPDATED.
                    kAudioManager.startBluetoothSco();
                    // After 100 ms on the main thread, if an SCO audio connection has already been
                    // reported but audio is not routed to SCO, routing is switched on.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SCLog.e(TAG, "setBluetoothSco ScoOn:" + kAudioManager.isBluetoothScoOn());
                            if (scoAudioConnected && !kAudioManager.isBluetoothScoOn()) {
                                kAudioManager.setBluetoothScoOn(true);
                            }
                        }
                    }, 100);
                } else {
                    // Disable Bluetooth SCO once app has finished using it.
                    kAudioManager.setBluetoothScoOn(false);
                    kAudioManager.stopBluetoothSco();
                }
            }
        }
    }

    /**
     * Returns CONNECTED when any of the A2DP, HEADSET or HEALTH profiles is connected,
     * DISCONNECTED when the adapter is off or no profile is connected, and ERROR when the device
     * has no adapter.
     */
    public int getHeadsetStatus() {
        int kBluetoothA2dpStatus, kBluetoothHeadsetStatus, kBluetoothHealthStatus;
        final BluetoothAdapter kBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (kBluetoothAdapter == null) {
            return HEADSET_STATUS_ERROR;
        }
        if (kBluetoothAdapter.isEnabled()) {
            kBluetoothA2dpStatus = kBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
            kBluetoothHeadsetStatus = kBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            kBluetoothHealthStatus = kBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);
            if (kBluetoothA2dpStatus == BluetoothProfile.STATE_CONNECTED
                    || kBluetoothHeadsetStatus == BluetoothProfile.STATE_CONNECTED
                    || kBluetoothHealthStatus == BluetoothProfile.STATE_CONNECTED) {
                return HEADSET_STATUS_CONNECTED;
            }
        }
        return HEADSET_STATUS_DISCONNECTED;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final AudioManager kAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (kAudioManager != null && intent != null) {
            final String kAction = intent.getAction();
            // All three connection actions are handled alike: the state is read from the adapter's
            // HEADSET profile rather than from intent extras, so an A2DP or adapter event also
            // re-checks the headset.
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(kAction)
                    || BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(kAction)
                    || BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(kAction)) {
                BluetoothAdapter localBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // A disconnected headset is only logged; SCO is not stopped here and the requested
                // state is kept.
                if (localBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_DISCONNECTED) {
                    SCLog.e(TAG, "bluetooth:" + kAction + " STATE_DISCONNECTED");
                } else if (BluetoothProfile.STATE_CONNECTED == localBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {
                    SCLog.e(TAG, "bluetooth:" + kAction + " STATE_CONNECTED");
                    // SCO is restarted only when it was requested, so a headset that reconnects
                    // during use gets the audio channel back.
                    if (hasSetBluetoothScoOn) {
                        kAudioManager.startBluetoothSco();
                    }
                } else if (BluetoothProfile.STATE_CONNECTING == localBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {
                    SCLog.e(TAG, "bluetooth:" + kAction + " STATE_CONNECTING");
                    if (hasSetBluetoothScoOn) {
                        kAudioManager.startBluetoothSco();
                    }
                }
            } else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(kAction)) {
                // A missing extra yields -1, which is logged below as an error state.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                String stateStr;
                scoAudioConnected = false;
                if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
                    stateStr = "SCO_AUDIO_STATE_CONNECTED";
                    SCLog.e(TAG, "bluetooth:" + kAction + " " + stateStr);
                    scoAudioConnected = true;
                    // Routing is switched on as soon as SCO audio connects, which covers a
                    // connection reported after the 100 ms check in setBluetoothSco.
                    kAudioManager.setBluetoothScoOn(true);
                } else if (AudioManager.SCO_AUDIO_STATE_CONNECTING == state) {
                    stateStr = "SCO_AUDIO_STATE_CONNECTING";
                    SCLog.e(TAG, "bluetooth:" + kAction + " " + stateStr);
                } else if (AudioManager.SCO_AUDIO_STATE_DISCONNECTED == state) {
                    stateStr = "SCO_AUDIO_STATE_DISCONNECTED";
                    SCLog.e(TAG, "bluetooth:" + kAction + " " + stateStr);
                } else if (state == -1) {
                    stateStr = "SCO_AUDIO_STATE_ERROR";
                    SCLog.e(TAG, "bluetooth:" + kAction + " " + stateStr);
                } else {
                    stateStr = "unknown";
                    SCLog.e(TAG, "bluetooth:" + kAction + " " + stateStr);
                }
            }
        }
    }

    /**
     * Throws when register was never called or unregister has cleared the context.
     */
    private void checkContext() {
        if (applicationContext == null) {
            throw new NullPointerException("BluetoothStateManager must be registered");
        }
    }
}
