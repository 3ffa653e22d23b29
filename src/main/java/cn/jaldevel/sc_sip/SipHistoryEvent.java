/*
 * A mutable bean for one call-history entry: media type, status, remote party, display name, and
 * start and end times, each read and written through plain accessors. The bean does no validation
 * and derives no values. The no-argument constructor leaves the object fields null and both times
 * at 0 until their setters run.
 */
package cn.jaldevel.sc_sip;

/**
 * 一条通话记录
 */
public class SipHistoryEvent {

    /**
     * 名称与 SipCallStatusType 一致，读取方按名称转换
     */
    public enum StatusType {
        /**
         * Renaming a constant breaks conversion from SipCallStatusType, because that lookup
         * matches on the exact spelling.
         */
        Outgoing,
        Incoming,
        Missed,
        Failed
    }

    private SipCallMediaType mMediaType;
    private StatusType mStatus;
    private String mRemoteParty;
    private String mDisplayName;
    private long mStartTime;
    /**
     * There is no check that the end time is not before the start time, so end minus start can be
     * negative.
     */
    private long mEndTime;

    public SipHistoryEvent() {
    }

    public SipCallMediaType getMediaType() {
        return mMediaType;
    }

    public void setMediaType(SipCallMediaType mediaType) {
        mMediaType = mediaType;
    }

    public StatusType getStatus() {
        return mStatus;
    }

    public void setStatus(StatusType status) {
        mStatus = status;
    }

    public String getRemoteParty() {
        return mRemoteParty;
    }

    public void setRemoteParty(String remoteParty) {
        mRemoteParty = remoteParty;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }
}
