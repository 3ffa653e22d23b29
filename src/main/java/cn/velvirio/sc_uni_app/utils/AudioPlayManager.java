/*
 * Plays a voice clip from a path at full music volume in communication mode through the speaker,
 * and uses the proximity sensor to switch between speaker and earpiece. start saves the audio
 * mode, music volume and speaker state, changes them, and prepares the MediaPlayer asynchronously.
 * The prepared callback then starts playback and takes a wake lock that turns the screen off while
 * something is near. stop restores the saved settings, and it runs on completion, on a bad path
 * and from startOrStop. The playingAudio and audioSettingsChanged flags are shared across the
 * delayed callbacks to tell whether a stop happened in between.
 */
package cn.velvirio.sc_uni_app.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import cn.jaldevel.sc_sip.utils.ToastUtil;

public class AudioPlayManager implements SensorEventListener {
    private Context context;

    private SensorManager sensorManager;
    private Sensor proximity;

    private PowerManager powerManager;
    /**
     * A PROXIMITY_SCREEN_OFF lock, set not to count references so that one release undoes any
     * number of acquires.
     */
    private PowerManager.WakeLock wakeLock;

    private MediaPlayer voiceMediaPlayer;
    private AudioManager audioManager;

    /**
     * Saved in the first start after a stop and restored in stop.
     */
    private int originalAudioMode;
    private int originalStreamVolume;
    private boolean originalSpeakerphoneOn;
    /**
     * True from the first start until stop. Delayed callbacks also read it to learn whether stop
     * ran in between.
     */
    private boolean audioSettingsChanged = false;

    private AudioPlayListener audioPlayListener;

    /**
     * Set only once the player has actually started, not while it is still preparing.
     */
    private boolean playingAudio = false;

    public interface AudioPlayListener {
        void startPlay();

        void stopPlay();
    }

    public void setAudioPlayListener(AudioPlayListener audioPlayListener) {
        this.audioPlayListener = audioPlayListener;
    }

    /**
     * Every system service is fetched here, so the Context must be able to supply them. destroy
     * clears them, after which start must not be called.
     */
    public AudioPlayManager(Context activity) {
        this.context = activity;
        //获取传感器管理实例对象
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        //获取传感器 TYPE_PROXIMITY表示近距传感器
        proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // 获取电源管理器对象
        powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        //设置唤醒模式
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "TAG");
        //通过设置这个标记，在代码中遍意的acquire和release，而不用关心当前副本的数量
        wakeLock.setReferenceCounted(false);
        //获取音频管理器
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Uses the fastest rate, and must be paired with unregisterSensor, or this object keeps
     * receiving onSensorChanged.
     */
    public void registerSensor() {
        /**
         * 为了系统的节能考虑，当锁屏后，距离感应器会暂时停止检测的。如果需要持续检测，保证在所有的窗口状态及锁屏状态下都可以响应，
         * 需要去申请设备的唤醒锁定 android.permission.WAKE_LOCK。这个权限的作用就是系统锁屏后，保持设备内核的运行。
         */
        //注册传感器
        sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_FASTEST);
    }

    public void unregisterSensor() {
        sensorManager.unregisterListener(this);
    }

    /**
     * A toggle keyed on playingAudio, so a call made while the clip is still preparing starts it
     * again instead of stopping it.
     */
    public void startOrStop(String path) {
        if (playingAudio) {
            stop();
            if (audioPlayListener != null)
                audioPlayListener.stopPlay();
        } else {
            start(path);
        }
    }

    public void start(String path) {
        // The player is reused: any current clip is stopped and reset so setDataSource can be
        // called again.
        if (voiceMediaPlayer == null) {
            voiceMediaPlayer = new MediaPlayer();
        } else {
            voiceMediaPlayer.stop();
            voiceMediaPlayer.reset();
        }
        // Skipped while settings are already changed, so a second start before stop keeps the
        // first saved values and does not save the altered ones.
        if (!audioSettingsChanged) {
            originalAudioMode = audioManager.getMode();
            originalStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            originalSpeakerphoneOn = audioManager.isSpeakerphoneOn();
            audioSettingsChanged = true;
        }
        // Mode and volume are changed before setDataSource, so a bad path calls stop to restore
        // them.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
        // Sets the music stream to its maximum, for example 15 when getStreamMaxVolume reports 15.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_VIBRATE);
        voiceMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            voiceMediaPlayer.setDataSource(path);
        } catch (Exception e) {
            e.printStackTrace();
            stop();
            ToastUtil.showToast(context, "音频播放失败");
            if (audioPlayListener != null)
                audioPlayListener.stopPlay();
            return;
        }
        voiceMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                if (voiceMediaPlayer != null) {
                    // The first prepare starts playback. A later prepare, caused by the sensor
                    // while playing, rewinds instead.
                    if (!playingAudio) {
                        // Waits 2 s before starting below API 23, and starts at once on newer
                        // versions.
                        long delayTime = (Build.VERSION.SDK_INT < 23)
                                ? 2000
                                : 0;

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Abandons the start if stop cleared the flag during the delay.
                                if (!audioSettingsChanged)
                                    return;
                                voiceMediaPlayer.start();
                                playingAudio = true;
                                //获取唤醒锁,开启红外感应
                                wakeLock.acquire();
                            }
                        }, delayTime);
                    } else {
                        // onSeekComplete then starts the player, so the clip plays again from the
                        // beginning.
                        voiceMediaPlayer.seekTo(0);
                    }
                }
            }
        });

        voiceMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                voiceMediaPlayer.start();
            }
        });

        voiceMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                stop();
                if (audioPlayListener != null)
                    audioPlayListener.stopPlay();
            }
        });
        voiceMediaPlayer.prepareAsync();
    }

    public void stop() {
        // Does nothing unless start changed the audio settings; a still-preparing start is
        // cancelled as well.
        if (playingAudio || audioSettingsChanged) {
            // The saved settings are restored only when a player exists, and in that case the
            // flags are cleared too.
            if (voiceMediaPlayer != null) {
                audioManager.setMode(originalAudioMode);
                audioManager.setSpeakerphoneOn(originalSpeakerphoneOn);
                audioSettingsChanged = false;

                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalStreamVolume, AudioManager.FLAG_VIBRATE);
                voiceMediaPlayer.stop();
                voiceMediaPlayer.reset();
                playingAudio = false;
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }
        }
    }

    /**
     * Calls stop first so the audio settings are restored before the references are cleared.
     */
    public void destroy() {
        stop();
        context = null;
        audioManager = null;
        sensorManager = null;
        proximity = null;
        powerManager = null;
        wakeLock = null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (voiceMediaPlayer != null && audioManager != null) {
            if (playingAudio) {
                float[] its = event.values;
                Log.i("MsgSendListAdapter", "distance: " + its[0]);
                // A reading equal to the sensor's maximum range means nothing is near. Playback
                // switches to the speaker, pauses, and resumes after 3 s unless it was stopped
                // meanwhile.
                if (its[0] == proximity.getMaximumRange()) {
                    audioManager.setSpeakerphoneOn(true);
                    if (voiceMediaPlayer.isPlaying() && playingAudio) {
                        voiceMediaPlayer.pause();
                        //3s后再继续播放
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (voiceMediaPlayer != null && playingAudio && !voiceMediaPlayer.isPlaying()) {
                                    voiceMediaPlayer.start();
                                }
                            }
                        }, 3000);
                    }
                } else {
                    // Anything nearer switches to the earpiece at full volume. The player is
                    // stopped and prepared again 1 s later, and the prepared callback, seeing
                    // playingAudio set, restarts the clip from the start.
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    if (voiceMediaPlayer.isPlaying() && playingAudio) {
                        voiceMediaPlayer.stop();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (playingAudio)
                                    voiceMediaPlayer.prepareAsync();
                            }
                        }, 1000);
                    }
                }
            }
        }
    }
}
