/*
 * Sets up and tears down the single shared SCEndPoint that wraps pjsua2, loading the native
 * libraries once when the class loads. init creates the native library, reads pjsua2.json from the
 * application directory if present or else uses SIP_PORT, then sets logging, the user agent and
 * media options before libInit. After libInit it opens UDP and TLS transports and starts the
 * library. Codec priority, Opus rates and RTP flags can be changed afterwards through ep. deinit
 * destroys and frees ep, and the next init builds a new one.
 */
package cn.jaldevel.sc_sip.app;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import org.pjsip.pjsua2.CodecInfo;
import org.pjsip.pjsua2.CodecInfoVector;
import org.pjsip.pjsua2.ContainerNode;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.JsonDocument;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.MediaConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_file_access;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjsip_transport_type_e;

import velvirio.cn.sc_base.log.SCLog;

public class SipApp {

    private static final String TAG = "SipApp";

    static {
        // Video libraries load in order inside one try; if one fails the rest are skipped and only
        // a message is printed, so audio can still work.
        try {
            System.loadLibrary("x264");
            System.loadLibrary("avutil-54");
            System.loadLibrary("swscale-3");
            System.loadLibrary("swresample-1");
            System.loadLibrary("avcodec-56");
            System.loadLibrary("avformat-56");
            System.loadLibrary("sc_videocodec");
            System.loadLibrary("webrtc");
        } catch (UnsatisfiedLinkError ule) {
            System.out.println("UnsatisfiedLinkError: " + ule.getMessage());
            System.out.println(
                    "This could be safely ignored if you " +
                            "don't need video.");
        }

        // Outside the try, so a failure here aborts class loading.
        System.loadLibrary("sc_sip");
        System.out.println("Library loaded");
        // One shared endpoint is created when the class loads; deinit destroys it and sets ep to
        // null, and the next init creates a new one.
        ep = new SCEndPoint();
    }

    // SIP port
    public static int SIP_PORT = 5090;            // Default SIP port

    // Config filename
    private final String configName = "pjsua2.json";

    // Log level for PJSIP library, 0-5, 5 being the most verbose
    final private int LOG_LEVEL = 5;

    // Endpoint
    public static SCEndPoint ep;
    /**
     * Kept across init calls on one SipApp, so settings written into these configs persist into
     * later inits.
     */
    private EpConfig epConfig = new EpConfig();
    private TransportConfig sipTpConfig = new TransportConfig();
    private SipLogWriter logWriter;

    // Directory where the config file resides
    private String appDir;

    // Indicator whether library has been started
    private boolean isStarted = false;

    /**
     * Constructor
     */
    public SipApp() {

    }

    public void init(String applicationPath, String savePath, int tailLength, int sipPort) {
        // Static, so the new port also applies to later init calls on any SipApp.
        SipApp.SIP_PORT = sipPort;
        init(applicationPath, savePath, tailLength);
    }

    public void init(final String applicationPath, final String savePath, int tailLength) {
        init(applicationPath, savePath, false, tailLength);
    }

    /**
     * mainThreadOnly true makes pjsua2 run without worker threads, polled from the main thread;
     * the overloads above pass false.
     */
    public void init(final String applicationPath, final String savePath, boolean mainThreadOnly, int tailLength) {

        // Cleared first and set again only after libCreate and libInit succeed.
        isStarted = false;
        appDir = applicationPath;

        // Recreates the endpoint after deinit has set ep to null.
        if (ep == null) {
            ep = new SCEndPoint();
        }
        try {
            ep.libCreate();
        } catch (Exception e) {
            Log.e(TAG, "libCreate failed", e);
            return;
        }

        // Override log level setting by the configuration
        File f = new File(appDir + "/" + configName);

        // When the JSON file exists its transport settings are used and SIP_PORT is not applied.
        if (f.exists())
            loadConfig(appDir + "/" + configName);
        else {
            // Set to internal default when there is
            // no configuration from the app
            sipTpConfig.setPort(SIP_PORT);
        }

        // Set after loading the config, so level 5 overrides any level in the JSON.
        epConfig.getLogConfig().setLevel(LOG_LEVEL);
        epConfig.getLogConfig().setConsoleLevel(LOG_LEVEL);

        // Adjust some log parameters
        LogConfig log_cfg = epConfig.getLogConfig();
        logWriter = new SipLogWriter();
        log_cfg.setWriter(logWriter);
        // Clears the CR and newline decorations, since SipLogWriter's println already ends each
        // entry with a line break.
        log_cfg.setDecor(log_cfg.getDecor() &
                ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |
                        pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));


        if (!TextUtils.isEmpty(savePath)) {
            File logFile = new File(savePath);
            Log.e("SipApp", logFile.getAbsolutePath());
            log_cfg.setFilename(logFile.getAbsolutePath());
            // Appends to an existing log file instead of truncating it.
            log_cfg.setFileFlags(pj_file_access.PJ_O_APPEND.swigValue());
        }

        // Override user agent
        UaConfig ua_cfg = epConfig.getUaConfig();
        ua_cfg.setUserAgent("VELVIRIO Android");
        if (mainThreadOnly) {
            ua_cfg.setThreadCnt(0);
            ua_cfg.setMainThreadOnly(true);
        }

        // Set config
        try {
            // Turns voice activity detection off and sets the echo canceller options and tail
            // length; errors here are printed and init continues.
            epConfig.getMedConfig().setNoVad(true);
            epConfig.getMedConfig().setEcOptions(3);
            //echo tail length (msec)
            epConfig.getMedConfig().setEcTailLen(tailLength);
            SCLog.i(TAG, "回音消除 ecTailLen ：" + tailLength);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Initialize endpoint
        try {
            ep.libInit( epConfig );
        } catch (Exception e) {
            Log.e(TAG, "libInit failed", e);
            return;
        }
        // Set before transports and libStart, so it stays true even if those steps fail.
        isStarted = true;

        // Create SIP transport
        try {
            // UDP and TLS share one transport config and therefore ask for the same port number; a
            // failure in either is printed and skipped.
            ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, sipTpConfig);
        } catch (Exception e) {
            System.out.println(e);
        }

        // Create SIP TLS transport
        try {
            ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, sipTpConfig);
        } catch (Exception e) {
            System.out.println(e);
        }

        // Start the library (worker threads etc)
        try {
            // A libStart failure is logged, and init still returns normally.
            ep.libStart();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }

    }

    // 设置是否支持发送rtp的包头
    public void setPacketFlag(int packetFlag) {
        // Does nothing after deinit, when ep is null.
        if (ep == null)
            return;
        try {
            ep.streamAddPadFlag(packetFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Writes the rate into the stored epConfig, which init passes to libInit, and sets Opus rate
     * and bitrate on the running endpoint when one exists.
     */
    private void setOpusQuality(int rate, int bit){
        try {
            MediaConfig medConfig = epConfig.getMedConfig();
            medConfig.setClockRate(rate);
            epConfig.getMedConfig().setSndClockRate(rate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ep == null) return;
        try {
            ep.codecSetParamOpus(rate, bit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Every codec gets a priority above the 128 base only if it matches: with level 1 an ID
     * containing PCMA gets 130, with 0 or 2 one containing "opus" gets 131, and the rest get 128.
     * Any other level gives every codec 0. The match is case-sensitive.
     */
    public void useOnlyOpus(int level) {
        if (ep == null)
            return;
        try {
            CodecInfoVector codecs = ep.codecEnum();
            for (int i = 0; i < codecs.size(); i++) {
                CodecInfo codec = codecs.get(i);
                int priority = 0;
                if (level == 1) {//pcma
                    priority = codec.getCodecId().contains("PCMA") ? 130: 128;
                } else if (level == 0) {//默认窄带
                        priority = codec.getCodecId().contains("opus") ? 131
                                : 128;
                    // Narrowband: 8000 Hz clock, 16000 bit/s.
                    setOpusQuality(8000,16000);
                } else if (level == 2){//宽带


                    priority = codec.getCodecId().contains("opus") ? 131
                            : 128;
                    // Wideband: 48000 Hz clock, 256000 bit/s.
                    setOpusQuality(48000,256000);
                } else {//全关闭
                }
                ep.codecSetPriority(codec.getCodecId(), (short) priority);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Fills epConfig from the JSON root and sipTpConfig from its "SipTransport" container; on any
     * error the values read so far are kept.
     */
    private void loadConfig(String filename) {
        JsonDocument json = new JsonDocument();

        try {
            // Load file
            json.loadFile(filename);
            // Read endpoint config
            ContainerNode root = json.getRootContainer();
            epConfig.readObject(root);

            // Read transport config
            ContainerNode tp_node = root.readContainer("SipTransport");
            sipTpConfig.readObject(tp_node);

        } catch (Exception e) {
            System.out.println(e);
        }

        // Force delete json now
        json.delete();
    }

    public void deinit() {
        Runtime.getRuntime().gc();

        // Shutdown pjsua
        try {
            // A libDestroy failure is printed, and the endpoint is still freed below.
            ep.libDestroy();
        } catch (Exception e) {

            e.printStackTrace();

        }

        // Frees the native endpoint; use of ep before the next init throws NullPointerException.
        ep.delete();
        ep = null;

    }

    /**
     * Indicate whether library has been started
     *
     * @return whether library been started
     */
    public boolean isStarted() {
        // Reflects the last init only; deinit leaves it unchanged.
        return isStarted;
    }
}
