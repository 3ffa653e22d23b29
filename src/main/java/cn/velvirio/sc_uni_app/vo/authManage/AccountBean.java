/*
 * Holds one account's settings for five services as a plain mutable object tree. AccountBean owns
 * one object per service, and four of them share one shape: two boolean flags, a state record and
 * a config record of hosts and ports. The fifth, ApolloConfig, is only a config record. No method
 * computes or checks anything; every accessor reads or assigns a field directly, so callers fill
 * the tree through the setters and read it back through the getters in any order. References start
 * as null and primitives as false or 0 until set, and the toString overrides nest so that printing
 * the root prints its children.
 */
package cn.velvirio.sc_uni_app.vo.authManage;

/**
 * Root of the tree; it only aggregates the five service objects, so a child that was never set
 * comes back from its getter as null rather than as a default instance.
 */
public class AccountBean {

    /**
     * WhiteboardBean overrides no toString, so inside AccountBean.toString this field prints as
     * Object's default class-name-and-hash text, not its contents.
     */
    private WhiteboardBean whiteboard;

    private SipBean sip;

    /**
     * Typed as ApolloConfig rather than as a flags-plus-state wrapper like the other four fields,
     * so it carries only addresses and ports.
     */
    private ApolloConfig basic;

    private AppMsgBean appMsg;

    private VideoBean video;


    /**
     * Returns the stored instance itself, so edits made through it change this AccountBean too;
     * the same holds for every getter below that returns a nested object.
     */
    public WhiteboardBean getWhiteboard() {
        return whiteboard;
    }

    /**
     * Stores the given reference as is, null included, without copying it; the other setters in
     * this class do the same.
     */
    public void setWhiteboard(WhiteboardBean whiteboard) {
        this.whiteboard = whiteboard;
    }

    public SipBean getSip() {
        return sip;
    }

    public void setSip(SipBean sip) {
        this.sip = sip;
    }

    public ApolloConfig getBasic() {
        return basic;
    }

    public void setBasic(ApolloConfig basic) {
        this.basic = basic;
    }

    public AppMsgBean getAppMsg() {
        return appMsg;
    }

    public void setAppMsg(AppMsgBean appMsg) {
        this.appMsg = appMsg;
    }

    public VideoBean getVideo() {
        return video;
    }

    public void setVideo(VideoBean video) {
        this.video = video;
    }

    @Override
    public String toString() {
        // String concatenation turns a null child into the text null, so an AccountBean with
        // nothing set prints as AccountBean{whiteboard=null, sip=null, basic=null, appMsg=null,
        // video=null}.
        return "AccountBean{" +
                "whiteboard=" + whiteboard +
                ", sip=" + sip +
                ", basic=" + basic +
                ", appMsg=" + appMsg +
                ", video=" + video +
                '}';
    }

    /**
     * Holds an apolloIp/apolloPort pair, an outApolloIp/outApolloPort pair and a
     * msgQueueIp/msgQueuePort pair; nothing here chooses between the plain and the out pair, so
     * that choice is left to the caller.
     */
    public static class ApolloConfig {
        private String apolloIp;
        /**
         * Ports are kept as String, so nothing here parses or range-checks them and any text is
         * stored unchanged.
         */
        private String apolloPort;
        private String outApolloIp;
        private String outApolloPort;
        /**
         * The message-queue endpoint has no out counterpart, unlike the Apollo pair above it.
         */
        private String msgQueueIp;
        private String msgQueuePort;

        public String getApolloIp() {
            return apolloIp;
        }

        public void setApolloIp(String apolloIp) {
            this.apolloIp = apolloIp;
        }

        public String getApolloPort() {
            return apolloPort;
        }

        public void setApolloPort(String apolloPort) {
            this.apolloPort = apolloPort;
        }

        public String getMsgQueueIp() {
            return msgQueueIp;
        }

        public void setMsgQueueIp(String msgQueueIp) {
            this.msgQueueIp = msgQueueIp;
        }

        public String getMsgQueuePort() {
            return msgQueuePort;
        }

        public void setMsgQueuePort(String msgQueuePort) {
            this.msgQueuePort = msgQueuePort;
        }

        public String getOutApolloIp() {
            return outApolloIp;
        }

        public void setOutApolloIp(String outApolloIp) {
            this.outApolloIp = outApolloIp;
        }

        public String getOutApolloPort() {
            return outApolloPort;
        }

        public void setOutApolloPort(String outApolloPort) {
            this.outApolloPort = outApolloPort;
        }

        @Override
        public String toString() {
            // Each String value is wrapped in single quotes, so an unset field shows as
            // apolloIp='null' and looks the same as the four-character text null.
            return "ApolloConfig{" +
                    "apolloIp='" + apolloIp + '\'' +
                    ", apolloPort='" + apolloPort + '\'' +
                    ", outApolloIp='" + outApolloIp + '\'' +
                    ", outApolloPort='" + outApolloPort + '\'' +
                    ", msgQueueIp='" + msgQueueIp + '\'' +
                    ", msgQueuePort='" + msgQueuePort + '\'' +
                    '}';
        }
    }

    /**
     * Wrapper shape shared by the SIP, whiteboard, app-message and video beans: actived and online
     * flags, an accountStateVo state record and a data config record. The four classes repeat this
     * layout instead of sharing a supertype, so a field added to one must be added to the others
     * by hand.
     */
    public static class SipBean {

        /**
         * This actived is a boolean, while SipState.actived below is an int; nothing here converts
         * one into the other, so the two can hold different answers.
         */
        private boolean actived;
        private boolean online;
        private SipState accountStateVo;

        private SipConfig data;

        public boolean isActived() {
            return actived;
        }

        public void setActived(boolean actived) {
            this.actived = actived;
        }

        public boolean isOnline() {
            return online;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }

        /**
         * Returns null until setData is called; nothing here creates a SipConfig lazily.
         */
        public SipConfig getData() {
            return data;
        }

        public void setData(SipConfig data) {
            this.data = data;
        }


        public SipState getAccountStateVo() {
            return accountStateVo;
        }

        public void setAccountStateVo(SipState accountStateVo) {
            this.accountStateVo = accountStateVo;
        }

        @Override
        public String toString() {
            // accountStateVo is printed last even though it is declared before data, and SipState
            // has no toString override, so it appears as Object's default identity text.
            return "SipBean{" +
                    "actived=" + actived +
                    ", online=" + online +
                    ", data=" + data +
                    ", accountStateVo=" + accountStateVo +
                    '}';
        }

        /**
         * State record holding a row id, the owning account id, a type tag, an int activation
         * value and timestamps kept as plain Strings, so no date parsing or formatting happens
         * here.
         */
        public static class SipState {

            private int id;
            private int accId;
            private String type;
            /**
             * Unset, this reads 0 because it is a primitive int, so callers see a value that was
             * never set and an explicit 0 the same way.
             */
            private int actived;
            private String lastOnline;
            private String modifyTime;
            /**
             * Free-form text that is stored and returned untouched.
             */
            private String ext;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public int getAccId() {
                return accId;
            }

            public void setAccId(int accId) {
                this.accId = accId;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public int getActived() {
                return actived;
            }

            public void setActived(int actived) {
                this.actived = actived;
            }

            public String getLastOnline() {
                return lastOnline;
            }

            public void setLastOnline(String lastOnline) {
                this.lastOnline = lastOnline;
            }

            public String getModifyTime() {
                return modifyTime;
            }

            public void setModifyTime(String modifyTime) {
                this.modifyTime = modifyTime;
            }

            public String getExt() {
                return ext;
            }

            public void setExt(String ext) {
                this.ext = ext;
            }
        }

        /**
         * SIP dial settings: the line's number and password, a useSbc switch, a direct
         * sipIp/sipPort pair, a natIp, an sbcIp/sbcPort pair and a tlsPort.
         */
        public static class SipConfig {

            private String sipTel;
            private String sipPwd;
            /**
             * An int rather than a boolean, and this class does not limit it to 0 or 1; nothing
             * here selects the SBC address over the direct one based on it.
             */
            private int useSbc;

            private String sipIp;
            private String sipPort;
            private String natIp;
            private String sbcIp;
            private String sbcPort;
            private String tlsPort;

            public String getSipTel() {
                return sipTel;
            }

            public void setSipTel(String sipTel) {
                this.sipTel = sipTel;
            }

            public String getSipPwd() {
                return sipPwd;
            }

            public void setSipPwd(String sipPwd) {
                this.sipPwd = sipPwd;
            }

            public int getUseSbc() {
                return useSbc;
            }

            public void setUseSbc(int useSbc) {
                this.useSbc = useSbc;
            }

            public String getSipIp() {
                return sipIp;
            }

            public void setSipIp(String sipIp) {
                this.sipIp = sipIp;
            }

            public String getSipPort() {
                return sipPort;
            }

            public void setSipPort(String sipPort) {
                this.sipPort = sipPort;
            }

            public String getNatIp() {
                return natIp;
            }

            public void setNatIp(String natIp) {
                this.natIp = natIp;
            }

            public String getSbcIp() {
                return sbcIp;
            }

            public void setSbcIp(String sbcIp) {
                this.sbcIp = sbcIp;
            }

            public String getSbcPort() {
                return sbcPort;
            }

            public void setSbcPort(String sbcPort) {
                this.sbcPort = sbcPort;
            }

            public String getTlsPort() {
                return tlsPort;
            }

            public void setTlsPort(String tlsPort) {
                this.tlsPort = tlsPort;
            }

            @Override
            public String toString() {
                // useSbc is the only unquoted value because it is an int; the String fields print
                // inside single quotes, and a null prints as 'null'.
                return "SipConfig{" +
                        "sipTel='" + sipTel + '\'' +
                        ", sipPwd='" + sipPwd + '\'' +
                        ", useSbc=" + useSbc +
                        ", sipIp='" + sipIp + '\'' +
                        ", sipPort='" + sipPort + '\'' +
                        ", natIp='" + natIp + '\'' +
                        ", sbcIp='" + sbcIp + '\'' +
                        ", sbcPort='" + sbcPort + '\'' +
                        ", tlsPort='" + tlsPort + '\'' +
                        '}';
            }
        }
    }

    /**
     * Same flags, state and config layout as SipBean, but neither this class nor its two nested
     * classes override toString.
     */
    public static class WhiteboardBean {

        private boolean actived;
        private boolean online;

        private WhiteboardState accountStateVo;

        private WhiteboardConfig data;

        public boolean isActived() {
            return actived;
        }

        public void setActived(boolean actived) {
            this.actived = actived;
        }

        public boolean isOnline() {
            return online;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }

        public WhiteboardConfig getData() {
            return data;
        }

        public void setData(WhiteboardConfig data) {
            this.data = data;
        }


        public WhiteboardState getAccountStateVo() {
            return accountStateVo;
        }

        public void setAccountStateVo(WhiteboardState accountStateVo) {
            this.accountStateVo = accountStateVo;
        }

        /**
         * Field for field the same as SipState, but it is a separate type, so an instance of one
         * cannot be passed to the other bean's setter.
         */
        public static class WhiteboardState {

            private int id;
            private int accId;
            private String type;
            private int actived;
            private String lastOnline;
            private String modifyTime;
            private String ext;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public int getAccId() {
                return accId;
            }

            public void setAccId(int accId) {
                this.accId = accId;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public int getActived() {
                return actived;
            }

            public void setActived(int actived) {
                this.actived = actived;
            }

            public String getLastOnline() {
                return lastOnline;
            }

            public void setLastOnline(String lastOnline) {
                this.lastOnline = lastOnline;
            }

            public String getModifyTime() {
                return modifyTime;
            }

            public void setModifyTime(String modifyTime) {
                this.modifyTime = modifyTime;
            }

            public String getExt() {
                return ext;
            }

            public void setExt(String ext) {
                this.ext = ext;
            }
        }

        /**
         * An inner and an out host/port pair for the whiteboard service, all four stored as given
         * in String form.
         */
        public static class WhiteboardConfig {

            private String whiteboardIp;
            private String whiteboardPort;
            private String outWhiteboardIp;
            private String outWhiteboardPort;

            public String getWhiteboardIp() {
                return whiteboardIp;
            }

            public void setWhiteboardIp(String whiteboardIp) {
                this.whiteboardIp = whiteboardIp;
            }

            public String getWhiteboardPort() {
                return whiteboardPort;
            }

            public void setWhiteboardPort(String whiteboardPort) {
                this.whiteboardPort = whiteboardPort;
            }

            public String getOutWhiteboardIp() {
                return outWhiteboardIp;
            }

            public void setOutWhiteboardIp(String outWhiteboardIp) {
                this.outWhiteboardIp = outWhiteboardIp;
            }

            public String getOutWhiteboardPort() {
                return outWhiteboardPort;
            }

            public void setOutWhiteboardPort(String outWhiteboardPort) {
                this.outWhiteboardPort = outWhiteboardPort;
            }
        }
    }

    /**
     * Same layout as SipBean, built on its own AppMsgState and AppMsgConfig types.
     */
    public static class AppMsgBean {

        private boolean actived;
        private boolean online;
        private AppMsgState accountStateVo;

        private AppMsgConfig data;

        public boolean isActived() {
            return actived;
        }

        public void setActived(boolean actived) {
            this.actived = actived;
        }

        public boolean isOnline() {
            return online;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }

        public AppMsgConfig getData() {
            return data;
        }

        public void setData(AppMsgConfig data) {
            this.data = data;
        }

        public AppMsgState getAccountStateVo() {
            return accountStateVo;
        }

        public void setAccountStateVo(AppMsgState accountStateVo) {
            this.accountStateVo = accountStateVo;
        }

        @Override
        public String toString() {
            return "AppMsgBean{" +
                    "actived=" + actived +
                    ", online=" + online +
                    ", data=" + data +
                    ", accountStateVo=" + accountStateVo +
                    '}';
        }

        /**
         * Same fields and accessors as SipState, though modifyTime is declared ahead of lastOnline
         * here.
         */
        public static class AppMsgState {

            private int id;
            private int accId;
            private String type;
            private int actived;
            private String modifyTime;
            private String lastOnline;
            private String ext;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public int getAccId() {
                return accId;
            }

            public void setAccId(int accId) {
                this.accId = accId;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public int getActived() {
                return actived;
            }

            public void setActived(int actived) {
                this.actived = actived;
            }

            public String getLastOnline() {
                return lastOnline;
            }

            public void setLastOnline(String lastOnline) {
                this.lastOnline = lastOnline;
            }

            public String getModifyTime() {
                return modifyTime;
            }

            public void setModifyTime(String modifyTime) {
                this.modifyTime = modifyTime;
            }

            public String getExt() {
                return ext;
            }

            public void setExt(String ext) {
                this.ext = ext;
            }
        }

        /**
         * An inner and an out host/port pair for the app-message service, held as Strings with no
         * format checks.
         */
        public static class AppMsgConfig {
            private String appMsgIp;
            private String appMsgPort;
            private String outAppMsgIp;
            private String outAppMsgPort;

            public String getAppMsgIp() {
                return appMsgIp;
            }

            public void setAppMsgIp(String appMsgIp) {
                this.appMsgIp = appMsgIp;
            }

            public String getAppMsgPort() {
                return appMsgPort;
            }

            public void setAppMsgPort(String appMsgPort) {
                this.appMsgPort = appMsgPort;
            }

            public String getOutAppMsgIp() {
                return outAppMsgIp;
            }

            public void setOutAppMsgIp(String outAppMsgIp) {
                this.outAppMsgIp = outAppMsgIp;
            }

            public String getOutAppMsgPort() {
                return outAppMsgPort;
            }

            public void setOutAppMsgPort(String outAppMsgPort) {
                this.outAppMsgPort = outAppMsgPort;
            }

            @Override
            public String toString() {
                return "AppMsgConfig{" +
                        "appMsgIp='" + appMsgIp + '\'' +
                        ", appMsgPort='" + appMsgPort + '\'' +
                        ", outAppMsgIp='" + outAppMsgIp + '\'' +
                        ", outAppMsgPort='" + outAppMsgPort + '\'' +
                        '}';
            }
        }
    }

    /**
     * Same layout as SipBean; its toString prints data before accountStateVo, and VideoState has
     * no toString, so the state part shows as default identity text.
     */
    public static class VideoBean {

        private boolean actived;
        private boolean online;
        private VideoState accountStateVo;

        private VideoConfig data;

        public boolean isActived() {
            return actived;
        }

        public void setActived(boolean actived) {
            this.actived = actived;
        }

        public boolean isOnline() {
            return online;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }

        public VideoConfig getData() {
            return data;
        }

        public void setData(VideoConfig data) {
            this.data = data;
        }

        public VideoState getAccountStateVo() {
            return accountStateVo;
        }

        public void setAccountStateVo(VideoState accountStateVo) {
            this.accountStateVo = accountStateVo;
        }

        @Override
        public String toString() {
            return "VideoBean{" +
                    "actived=" + actived +
                    ", online=" + online +
                    ", data=" + data +
                    ", accountStateVo=" + accountStateVo +
                    '}';
        }

        /**
         * Unlike the other three state records it has no lastOnline field or accessors, so a
         * last-online time cannot be read from this record.
         */
        public static class VideoState {

            private int id;
            private int accId;
            private String type;
            private int actived;
            private String modifyTime;
            private String ext;

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public int getAccId() {
                return accId;
            }

            public void setAccId(int accId) {
                this.accId = accId;
            }

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            public int getActived() {
                return actived;
            }

            public void setActived(int actived) {
                this.actived = actived;
            }

            public String getModifyTime() {
                return modifyTime;
            }

            public void setModifyTime(String modifyTime) {
                this.modifyTime = modifyTime;
            }

            public String getExt() {
                return ext;
            }

            public void setExt(String ext) {
                this.ext = ext;
            }
        }

        /**
         * Uses the scVideo prefix for an inner and an out host/port pair, all Strings, with a
         * toString that quotes each value.
         */
        public static class VideoConfig {
            private String scVideoIp;
            private String scVideoPort;
            private String outScVideoIp;
            private String outScVideoPort;

            public String getScVideoIp() {
                return scVideoIp;
            }

            public void setScVideoIp(String scVideoIp) {
                this.scVideoIp = scVideoIp;
            }

            public String getScVideoPort() {
                return scVideoPort;
            }

            public void setScVideoPort(String scVideoPort) {
                this.scVideoPort = scVideoPort;
            }

            public String getOutScVideoIp() {
                return outScVideoIp;
            }

            public void setOutScVideoIp(String outScVideoIp) {
                this.outScVideoIp = outScVideoIp;
            }

            public String getOutScVideoPort() {
                return outScVideoPort;
            }

            public void setOutScVideoPort(String outScVideoPort) {
                this.outScVideoPort = outScVideoPort;
            }

            @Override
            public String toString() {
                return "VideoConfig{" +
                        "scVideoIp='" + scVideoIp + '\'' +
                        ", scVideoPort='" + scVideoPort + '\'' +
                        ", outScVideoIp='" + outScVideoIp + '\'' +
                        ", outScVideoPort='" + outScVideoPort + '\'' +
                        '}';
            }
        }
    }
}
