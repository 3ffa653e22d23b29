/*
 * Defines the key names and default values for SIP account, audio, video and network settings kept
 * in SharedPreferences, plus the RotateDegree enum whose degrees feed the rotation defaults. The
 * class holds only constants; reads and writes go through SipConfigurationService, whose get calls
 * take a default as the fallback for a missing key. A value is read back only under exactly the
 * same key text it was written with. Changing any key string therefore leaves values already saved
 * under the old text unread.
 */
package cn.jaldevel.sc_sip;

/**
 * 配置信息
 */
public class SipConfigurationEntry {
    private static final String TAG = SipConfigurationEntry.class.getSimpleName();
    /**
     * Equals the simple class name "SipConfigurationEntry", so USERNAME becomes
     * "USERNAME.SipConfigurationEntry"; renaming this class changes every suffixed key.
     * SipConfigurationService names its preference file from its own class name, not from this
     * constant.
     */
    public static final String SHARED_PREF_NAME = TAG;
    public static final String USERNAME = "USERNAME." + SHARED_PREF_NAME;
    public static final String PASSWORD = "PASSWORD." + SHARED_PREF_NAME;
    public static final String HOST = "HOST." + SHARED_PREF_NAME;
    public static final String PORT = "PORT." + SHARED_PREF_NAME;
    public static final String TIME = "TIME." + SHARED_PREF_NAME;
    public static final String ACCUSERNAME = "ACCUSERNAME." + SHARED_PREF_NAME;
    public static final String ACCPASSWORD = "ACCPASSWORD." + SHARED_PREF_NAME;
    public static final String ACCHOST = "ACCHOST." + SHARED_PREF_NAME;
    public static final String ACCPORT = "ACCPORT." + SHARED_PREF_NAME;
    public static final String GENERIC_OUT = "GENERIC_OUT." + SHARED_PREF_NAME;
    public static final String GENERIC_OUTNUM = "GENERIC_OUTNUM." + SHARED_PREF_NAME;

    /**
     * The stored key text is "AUTO_LOGIN." plus the suffix; the GENERIC prefix of the constant's
     * name is not part of it.
     */
    public static final String GENERIC_AUTO_LOGIN = "AUTO_LOGIN." + SHARED_PREF_NAME;
    public static final boolean DEFAULT_AUTO_LOGIN = true;
    public static final boolean DEFAULT_OUT = false;

    public static final String AECTIME = "AECTIME." + SHARED_PREF_NAME;
    /**
     * Pairs with GENERAL_AUDIO_SCALEDOWN on the next line, not with AECTIME above.
     */
    public static final int DEFAULT_AUDIO_SCALEDOWN = 0;
    public static final String GENERAL_AUDIO_SCALEDOWN = "GENERAL_AUDIO_SCALEDOWN." + SHARED_PREF_NAME;//音频通话时，缩小回音幅值，每位一格档位
    /**
     * None of the keys from AECTIME through GENERAL_AUDIO_DELAYREDUCENOISE has a default in this
     * class except AECMUTE, whose default DEFAULT_AECMUTE (true) is declared further down; readers
     * of the others supply their own fallback.
     */
    public static final String AECPARAM1 = "AECPARAM1." + SHARED_PREF_NAME;//参数1
    public static final String AECPARAM2 = "AECPARAM2." + SHARED_PREF_NAME;//参数2
    public static final String AECINCREASE = "AECINCREASE." + SHARED_PREF_NAME;//收放幅值，影响录音通过前后处理，操作为小
    public static final String AECMUTE = "AECMUTE." + SHARED_PREF_NAME;//回声消除开关
    public static final String GENERAL_AUDIO_PLAY_MIN = "GENERAL_AUDIO_PLAY_MIN." + SHARED_PREF_NAME;//对讲播放，连接到扬声器的最小音量档
    public static final String GENERAL_AUDIO_REC_MAX = "GENERAL_AUDIO_REC_MAX." + SHARED_PREF_NAME;//音频采集线性待增益处理
    public static final String GENERAL_AUDIO_REC_MIN = "GENERAL_AUDIO_REC_MIN." + SHARED_PREF_NAME;//音频采集最小值
    public static final String GENERAL_AUDIO_FRAMEINTERVALRECL = "GENERAL_AUDIO_FRAMEINTERVALRECL." + SHARED_PREF_NAME;//音频语音检测数据集结余下数据
    public static final String GENERAL_AUDIO_FRAMEINTERVALRECS = "GENERAL_AUDIO_FRAMEINTERVALRECS." + SHARED_PREF_NAME;//音频语音检测时间
    public static final String GENERAL_AUDIO_FRAMEINTERVALPLAY = "GENERAL_AUDIO_FRAMEINTERVALPLAY." + SHARED_PREF_NAME;//音频播放延时点
    public static final String GENERAL_AUDIO_DELAYREDUCENOISE = "GENERAL_AUDIO_DELAYREDUCENOISE." + SHARED_PREF_NAME;//es降噪延时

    /**
     * Unlike most keys, this one has no SHARED_PREF_NAME suffix and is stored exactly as written;
     * the same holds for GENERIC_VIDEO_FPS, GENERIC_VIDEO_UPLOAD_KBPS and CAMERA_AUTO_FOCUS.
     */
    public static final String GENERIC_LOCATION_SPACE_TIME = "GENERIC_LOCATION_SPACE_TIME";
    public static final int DEFAULT_LOCATION_SPACE_TIME = 30;
    //数据文件上传压缩，压缩尺寸在分辨率基础上按比例缩小
    public static final int DEFAULT_DATA_FILE_UPLOAD_COMPRESS = 100;//Integer

    public static final boolean DEFAULT_MEETING_VOICE = false;//是否专业会议音质
    /**
     * Joined without a dot, giving "MEETING_VOICESipConfigurationEntry". Dotted and undotted forms
     * are different strings, so the separator must stay as written for each key.
     */
    public static final String MEETING_VOICE = "MEETING_VOICE" + SHARED_PREF_NAME;//Boolean

    public static final boolean DEFAULT_AUTO_ANSWER = false;
    public static final String AUTO_ANSWER = "auto_answer." + SHARED_PREF_NAME;//Boolean

    /**
     * Stored as a String, not a number: read it with getString and parse it, since getInt on a key
     * holding a String throws ClassCastException.
     */
    public static final String DEFAULT_AUDIO_RECORD_SCALE = "1";
    public static final String GENERIC_AUDIO_RECORD_SCALE = "GENERIC_AUDIO_RECORD_SCALE" + SHARED_PREF_NAME;
    public static final boolean DEFAULT_GENERAL_USE_FFC = false;
    public static final String GENERAL_USE_FFC = "GENERAL_USE_FFC" + SHARED_PREF_NAME;

    public static final boolean DEFAULT_AECMUTE = true;

    public static final String GENERIC_AUDIO_EC_TAIL_LEN = "GENERIC_AUDIO_EC_TAIL_LEN" + SHARED_PREF_NAME;
    public static final int DEFAULT_AUDIO_EC_TAIL_LEN = 120;

    public static final String GENERIC_AUDIO_CODEC_FLAG = "GENERIC_AUDIO_CODEC_FLAG" + SHARED_PREF_NAME;

    public static final String GENERIC_VIDEO_FPS = "GENERIC_VIDEO_FPS";//发送帧率
    public static final int DEFAULT_VIDEO_FPS = 20;

    public static final String GENERIC_VIDEO_UPLOAD_KBPS = "GENERIC_VIDEO_UPLOAD_KBPS";
    public static final int DEFAULT_VIDEO_UPLOAD_KBPS = 512;

    public static final String PSTNNUM = "PSTNNUM" + SHARED_PREF_NAME;

    public static final boolean DEFAULT_CELL_MODE = true;
    public static final String CELL_MODE = "CELL_MODE" + SHARED_PREF_NAME;

    public static final String GENERIC_AUDIO_PORT_AS_ONE = "GENERIC_AUDIO_PORT_AS_ONE" + SHARED_PREF_NAME;
    public static final String GENERIC_AUDIO_STREAM_ADD_EXTRA = "GENERIC_AUDIO_STREAM_ADD_EXTRA" + SHARED_PREF_NAME;

    public static final String DISPATCH_NUM = "DISPATCH_NUM" + SHARED_PREF_NAME;
    /**
     * The default is the String "998", so a value saved under DISPATCH_NUM must also be written
     * with putString to be read back with getString.
     */
    public static final String DEFAULT_DISPATCH_NUM = "998";

    public static final String CALL_FREE_BRODCAST = "CALL_FREE_BRODCAST" + SHARED_PREF_NAME;
    /**
     * Declared as a boxed Float, which unboxes to 1.0f when passed to getFloat. The key must be
     * written with putFloat, because getFloat on a value of another type throws
     * ClassCastException.
     */
    public static final Float DEFAULT_CALL_FREE_BRODCAST = 1f;

    public static final String SHOW_NAME = "SHOW_NAME" + SHARED_PREF_NAME;//是否显示名称

    public static final String NOT_DISTURB = "not_disturb" + SHARED_PREF_NAME;
    public static final boolean DEFAULT_NOT_DISTURB = false;

    public static final String GENERAL_SYS_CONFIG = "GENERAL_SYS_CONFIG." + SHARED_PREF_NAME;
    /**
     * Default for GENERAL_SYS_CONFIG, despite the VIDEO in its name.
     */
    public static final boolean DEFAULT_VIDEO_SYS_CONFIG = false;

    public static final String GENERAL_VIDEO_IOS = "GENERAL_VIDEO_IOS." + SHARED_PREF_NAME;
    public static final boolean DEFAULT_VIDEO_IOS = false;//默认，卡掉帧

    /**
     * Stored as "AUTO_MATCH.SipConfigurationEntry"; the GENERIC_VIDEO part of the constant's name
     * is not in the key text.
     */
    public static final String GENERIC_VIDEO_AUTO_MATCH = "AUTO_MATCH." + SHARED_PREF_NAME;
    public static final boolean DEFAULT_VIDEO_AUTO_MATCH = true;//默认，自适应

    public static final String GENERAL_VIDEO_FULL_FILL = "GENERAL_VIDEO_FULL_FILL." + SHARED_PREF_NAME;
    public static final boolean DEFAULT_VIDEO_FULL_FILL = true;//默认，充满屏幕，裁剪超出部分

    public static final String QOS_PREF_VIDEO_SIZE = "QOS_PREF_VIDEO_SIZE" + SHARED_PREF_NAME;
    /**
     * 1 is the code that PrefVideoSize.fromTMedia maps to VideoSize4Cif. The multi-party default 0
     * below maps to VideoSizeCif, as does any code fromTMedia does not recognize.
     */
    public static final int DEFAULT_QOS_PREF_VIDEO_SIZE = 1;//4CIF(704x576)

    public static final String QOS_PREF_VIDEO_MULTI_SIZE = "QOS_PREF_VIDEO_MULTI_SIZE." + SHARED_PREF_NAME;
    public static final int DEFAULT_QOS_PREF_VIDEO_MULTI_SIZE = 0;//多方通话0 CIF (352x288)

    public static final String GENERAL_TEST_RESULT1 = "GENERAL_TEST_RESULT1" + SHARED_PREF_NAME;
    public static final String GENERAL_TEST_RESULT2 = "GENERAL_TEST_RESULT2" + SHARED_PREF_NAME;

    public static final String GENERAL_USE_HARD_ENCODE = "GENERAL_USE_HARD_ENCODE" + SHARED_PREF_NAME;
    public static final boolean DEFAULT_USE_HARD_ENCODE = true;//默认，硬编码

    public static final String GENERAL_USE_HARD_DECODE = "GENERAL_USE_HARD_DECODE" + SHARED_PREF_NAME;
    public static final boolean DEFAULT_USE_HARD_DECODE = true;//默认，硬解码

    public static final String GENERAL_USE_TRANS_OPTIM = "GENERAL_USE_TRANS_OPTIM" + SHARED_PREF_NAME;
    public static final boolean DEFAULT_USE_TRANS_OPTIM = true;//默认，自动编码优化

    public static final String GENERIC_VIDEO_LOCAL_ROTATE_FRONT = "VIDEO_LOCAL_ROTATE_FRONT." + SHARED_PREF_NAME;
    public static final String GENERIC_VIDEO_LOCAL_ROTATE_BACK = "VIDEO_LOCAL_ROTATE_BACK." + SHARED_PREF_NAME;
    /**
     * RotateDegree.CW90.getDegree() yields 90, so both local rotation defaults are 90.
     */
    public static final int DEFAULT_VIDEO_LOCAL_ROTATE_FRONT = RotateDegree.CW90.getDegree();//顺时针90
    public static final int DEFAULT_VIDEO_LOCAL_ROTATE_BACK = RotateDegree.CW90.getDegree();//顺时针90


    public static final String GENERIC_VIDEO_RS_ROTATE_FRONT = "VIDEO_RS_ROTATE_FRONT." + SHARED_PREF_NAME;
    /**
     * Resolves to -90 through ACW90, so the front default is negative while the back default on
     * the next lines is 90.
     */
    public static final int DEFAULT_VIDEO_RS_ROTATE_FRONT = RotateDegree.ACW90.getDegree();
    public static final String GENERIC_VIDEO_RS_ROTATE_BACK = "VIDEO_RS_ROTATE_BACK." + SHARED_PREF_NAME;
    public static final int DEFAULT_VIDEO_RS_ROTATE_BACK = RotateDegree.CW90.getDegree();

    public static final String OPEN_TLS = "OPEN_TLS." + SHARED_PREF_NAME;
    public static final boolean DEFAULT_OPEN_TLS = true;//默认，开启，加密

    public static final String GENERIC_VIDEO_ROTATE_OPENGL = "GENERIC_VIDEO_ROTATE_OPENGL." + SHARED_PREF_NAME;
    public static final int DEFAULT_VIDEO_ROTATE_OPENGL = 0;

    public static final String GENERAL_USE_MTK = "GENERAL_USE_MTK" + SHARED_PREF_NAME;
    public static final String GENERAL_USE_H265_CODEC = "GENERAL_USE_H265_CODEC" + SHARED_PREF_NAME;
    public static final boolean DEFAULT_USE_H265_CODEC = false;//默认，H.264

    public static final String PRIORITY_PSTN = "PRIORITY_PSTN" + SHARED_PREF_NAME;

    public static final String GENERAL_USE_UDP_TRANS = "GENERAL_USE_UDP_TRANS" + SHARED_PREF_NAME;
    public static final boolean DEFAULT_USE_UDP_TRANS = false;//默认，关闭

    public static final String GENERAL_USE_UDP_TRANS_AUDIO = "GENERAL_USE_UDP_TRANS_AUDIO" + SHARED_PREF_NAME;
    public static final boolean DEFAULT_USE_UDP_TRANS_AUDIO = true;//默认，开启

    public static final String GENERIC_VIDEO_PTT = "VIDEO_PTT." + SHARED_PREF_NAME;
    public static final boolean DEFAULT_VIDEO_PTT = false;


    /**
     * Its key text differs from GENERAL_ENABLE_CAMERA_AUTO_FOCUS below, so the two values are
     * stored separately.
     */
    public static final String CAMERA_AUTO_FOCUS = "cameraAutoFocus";
    public static final String GENERAL_ENABLE_CAMERA_AUTO_FOCUS = "ENABLE_CAMERA_AUTO_FOCUS." + SHARED_PREF_NAME;
    public static final boolean DEFAULT_ENABLE_CAMERA_AUTO_FOCUS = false;


    /**
     * Gives each rotation choice a description and a signed degree; getDegree is the only public
     * accessor, and it is what the rotation defaults above read.
     */
    public enum RotateDegree {
        CW0("不旋转", 0),
        CW90("顺时针旋转90°", 90),
        CW180("顺时针旋转180°", 180),
        /**
         * Anticlockwise turns are negative degrees: ACW90 is -90, not 270, so code comparing
         * stored degrees must accept negative values.
         */
        ACW90("逆时针旋转90°", -90);
        String description;
        int degree;

        RotateDegree(String description, int degree) {
            this.description = description;
            this.degree = degree;
        }

        public int getDegree() {
            return degree;
        }
    }
}
