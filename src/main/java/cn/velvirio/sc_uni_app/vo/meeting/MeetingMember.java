/*
 * Models one participant in a live SIP meeting. It can be built from a contact, organisation
 * member, account, saved member or bare phone number, and can be passed through a Parcel, cloned
 * and sorted by creation time. setState records the latest SipMeetingMessageState and also updates
 * allState, a bit set of flags (LEAVE, WAITING, CALLST_RING, AUDIENCE, ALONG, FOLLOW, LOOK_VIDEO).
 * Some states replace the whole set and others only add or clear bits. The is* methods read these
 * flags, AUDIENCE hides the leave, ring and fail answers, and the cancel methods clear the video
 * bits directly.
 */
package cn.velvirio.sc_uni_app.vo.meeting;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cn.velvirio.sc_uni_app.view.meeting.SipMeetingMemberType;
import cn.velvirio.sc_uni_app.vo.SelectMember;
import cn.jaldevel.sc_sip.meeting.SipMeetingMessageState;

import java.util.Random;

import velvirio.cn.contact.model.DispMember;
import velvirio.cn.contact.model.OrgMember;
import velvirio.cn.message.model.ConvrAccount;

public class MeetingMember implements Parcelable, Cloneable, Comparable<MeetingMember> {
    /**
     * The flags are bits in allState, but CALLST_FAIL (0x5) is not its own bit: it is LEAVE (0x1)
     * and CALLST_RING (0x4) set together.
     */
    public static final int NORMAL = 0;
    /**
     * 离开
     */
    public static final int LEAVE = 0x1;
    /**
     * 呼叫中，待应答
     */
    public static final int WAITING = 0x2;
    /**
     * 已被叫，振铃中
     */
    public static final int CALLST_RING = 0x4;

    /**
     * 呼叫失败
     */
    public static final int CALLST_FAIL = 0x5;
    /**
     * 批准等待中、观众
     */
    public static final int AUDIENCE = 0x8;
    /**
     * 私信中
     */
    public static final int ALONG = 0x40;
    /**
     * 请求跟随中
     */
    public static final int FOLLOW = 0x10;
    /**
     * 请求查看视频中
     */
    public static final int LOOK_VIDEO = 0x20;

    private boolean host = false;
    private long id;
    private String tel;
    private String name;
    private SipMeetingMemberType memberType;
    private SipMeetingMessageState state = SipMeetingMessageState.Waiting;
    private boolean video = false;
    /**
     * Changed only through setState, cancelSendVideo, cancelLookVideo and the Parcel, never
     * through a direct setter.
     */
    private int allState = 0;
    /**
     * 音量等级
     */
    private int volLevel;
    /**
     * 发言颜色
     */
    private Integer color;

    /**
     * 用于显示  多视频画面时的排序
     */
    private long createTime;

    /**
     * Always has full alpha. The RGB part is 0x444444 plus a random value below 0x9C9C9C, which
     * gives 0x444444 to 0xE0E0DF, so the colour is never 0.
     */
    public static int randColor() {
        Random r = new Random();
        return 0xff000000 | (0x444444 + r.nextInt(0x9C9C9C));
    }

    public MeetingMember() {
    }

    protected MeetingMember(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Local contacts become Private, organisation members become Public, and every other
     * SelectMember type becomes Dial.
     */
    public MeetingMember(SelectMember member){
        this.host = false;
        this.id = member.getId();
        this.tel = member.getTel();
        this.name = member.getName();
        if (member.getType() == SelectMember.TYPE_LOCAL_CONTACT) {
            this.memberType = SipMeetingMemberType.Private;
        } else if (member.getType() == SelectMember.TYPE_ORG_MEMBER) {
            this.memberType = SipMeetingMemberType.Public;
        } else {
            this.memberType = SipMeetingMemberType.Dial;
        }
        this.createTime = System.currentTimeMillis();
    }

    /**
     * Copies the saved member's dataId, not its row id, into id. Unboxing the Long means dataId
     * must be non-null.
     */
    public MeetingMember(CollectionMeetMember member) {
        this.host = false;
        this.id = member.getDataId();
        this.tel = member.getTel();
        this.name = member.getName();
        this.memberType = member.getType();
        this.createTime = System.currentTimeMillis();
    }

    public MeetingMember(String tel) {
        this.host = false;
        this.tel = tel;
        this.name = tel;
        this.memberType = SipMeetingMemberType.Dial;
        this.createTime = System.currentTimeMillis();
    }

    public MeetingMember(DispMember member) {
        this.host = false;
        this.id = member.getOrgMemId();
        this.tel = member.getMemTel();
        this.name = member.getMemName();
        this.memberType = SipMeetingMemberType.Public;
        this.createTime = System.currentTimeMillis();
    }

    public MeetingMember(OrgMember member) {
        this.host = false;
        this.id = member.getId();
        this.tel = member.getMemTel();
        this.name = member.getMemName();
        this.memberType = SipMeetingMemberType.Public;
        this.createTime = System.currentTimeMillis();
    }

    /**
     * A positive memId marks an organisation member (Public, with that id). A null or non-positive
     * memId makes a dialled number with id -1.
     */
    public MeetingMember(ConvrAccount account) {
        this.host = false;
        this.tel = account.getTel();
        this.name = account.getName();
        if (account.getMemId() != null && account.getMemId() > 0) {
            this.memberType = SipMeetingMemberType.Public;
            this.id = account.getMemId();
        } else {
            this.memberType = SipMeetingMemberType.Dial;
            this.id = -1;
        }
        this.createTime = System.currentTimeMillis();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel field by field. Booleans travel as 1 or 0, and
        // null enums as -1.
        dest.writeInt(host ? 1 : 0);
        dest.writeLong(id);
        dest.writeString(tel);
        dest.writeString(name);
        dest.writeInt(memberType == null ? -1 : memberType.ordinal());
        dest.writeInt(state == null ? -1 : state.ordinal());
        dest.writeInt(video ? 1 : 0);
        dest.writeInt(allState);
        dest.writeInt(volLevel);
        // 0 stands for no colour yet. randColor never returns 0, so the marker cannot clash with a
        // real colour.
        dest.writeInt(color == null ? 0 : color);
        dest.writeLong(createTime);
    }

    private void readFromParcel(Parcel dest) {
        host = dest.readInt() == 1;
        id = dest.readLong();
        tel = dest.readString();
        name = dest.readString();
        int t;
        t = dest.readInt();
        memberType = t == -1 ? null : SipMeetingMemberType.values()[t];
        t = dest.readInt();
        state = t == -1 ? null : SipMeetingMessageState.values()[t];
        video = dest.readInt() == 1;
        allState = dest.readInt();
        volLevel = dest.readInt();
        int c = dest.readInt();
        // A 0 read back becomes null, so getColor picks a new random colour on the receiving side.
        color = c == 0 ? null : c;
        createTime = dest.readLong();
    }

    public static final Creator<MeetingMember> CREATOR = new Creator<MeetingMember>() {
        @Override
        public MeetingMember createFromParcel(Parcel in) {
            return new MeetingMember(in);
        }

        @Override
        public MeetingMember[] newArray(int size) {
            return new MeetingMember[size];
        }
    };

    public boolean isHost() {
        return host;
    }

    public void setHost(boolean host) {
        this.host = host;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SipMeetingMemberType getMemberType() {
        return memberType;
    }

    public void setMemberType(SipMeetingMemberType memberType) {
        this.memberType = memberType;
    }

    public SipMeetingMessageState getState() {
        return state;
    }

    public void setState(SipMeetingMessageState state) {
        this.state = state;
        // state must not be null, because switching on a null enum throws NullPointerException.
        switch (state) {
            case Leave:
                // Leave, Waiting, CallstRing and CallstFail replace the whole flag set, so any
                // AUDIENCE, ALONG, FOLLOW or LOOK_VIDEO bit is dropped. For example, 0x48 becomes
                // 0x1 on Leave.
                allState = LEAVE;
                break;
            case Waiting:
                allState = WAITING;
                break;
            case CallstRing:
                allState = CALLST_RING;
                break;
            case CallstFail:
                allState = CALLST_FAIL;
                break;
            case Audience:
                // Audience only adds its bit and keeps the call-status bits, which the is* checks
                // then hide.
                allState |= AUDIENCE;
                break;
            case Speaking:
                // Clears the four low bits (0xF), which also clears a CALLST_FAIL value, and keeps
                // ALONG, FOLLOW and LOOK_VIDEO. For example, 0x15 becomes 0x10.
                allState &= ~(LEAVE | WAITING | CALLST_RING | AUDIENCE);
                break;
            case PrivateTalk:
                allState &= ~AUDIENCE;
                // Private talk leaves the audience and sets ALONG. The call-status bits are kept.
                allState |= ALONG;
                break;
            case MeetTalk:
                // Leaves private talk and clears the call-status bits, but keeps AUDIENCE. For
                // example, 0x4A becomes 0x08.
                allState &= ~(ALONG | CALLST_RING | WAITING | LEAVE);
                break;
            case SENDVIDEO:
                allState &= ~LOOK_VIDEO;
                // Sending video replaces a pending look request with FOLLOW.
                allState |= FOLLOW;
                break;
            case LOOKVIDEO:
                allState |= LOOK_VIDEO;
                break;
            default:
                break;
        }
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public int getAllState() {
        return allState;
    }

    public int getvLevel() {
        return volLevel;
    }

    public void setvLevel(int vLevel) {
        this.volLevel = vLevel;
    }

    public boolean isCallstFail() {
        // CALLST_RING alone (0x4) is a call still ringing, not a failed one.
        if (allState == CALLST_RING) return false;
        // While AUDIENCE is set, none of isCallstFail, isLeave or isCallstRing reports true.
        if (isAudience()) return false;

        // CALLST_FAIL (0x5) is LEAVE and CALLST_RING together; only both bits set count as failed,
        // so this never overlaps isLeave or isCallstRing.
        return (allState & CALLST_FAIL) == CALLST_FAIL;
    }

    public boolean isLeave() {
        if (isAudience()) return false;
        // For example, 0x1 gives true, while 0x5 (fail) and 0x9 (audience plus leave) give false.
        return (allState & CALLST_RING) == 0 && (allState & LEAVE) != 0;
    }

    public boolean isCallstRing() {
        if (isAudience()) return false;
        // For example, 0x4 gives true, while 0x5 gives false because the LEAVE bit marks it as
        // failed.
        return (allState & CALLST_RING) != 0 && (allState & LEAVE) == 0;
    }

    public boolean isAudience() {
        return (allState & AUDIENCE) != 0;
    }

    public boolean isAlong() {
        return (allState & ALONG) != 0;
    }

    public boolean isFollow() {
        return (allState & FOLLOW) != 0;
    }

    public boolean isLookVideo() {
        return (allState & LOOK_VIDEO) != 0;
    }

    public void cancelSendVideo() {
        // Clears only the FOLLOW bit and leaves state unchanged, so getState can still report
        // SENDVIDEO.
        allState &= ~FOLLOW;
    }

    public void cancelLookVideo() {
        allState &= ~LOOK_VIDEO;
    }

    @Override
    public MeetingMember clone() throws CloneNotSupportedException {
        // Uses Object.clone's field-by-field copy, so the clone shares the same String and Integer
        // objects.
        return (MeetingMember) super.clone();
    }

    public Integer getColor() {
        // Picks a random colour on first call and keeps it, so later calls return the same colour
        // until it is parcelled without one.
        if (color == null) {
            color = randColor();
        }

        return color;
    }

    public String getShortName() {
        // Returns the last two characters when the name is longer than two. For example, "ABCD"
        // gives "CD". Shorter, empty or null names are returned unchanged.
        if (!TextUtils.isEmpty(getName()) && getName().length() > 2) {
            return getName().substring(getName().length() - 2);
        }
        return getName();
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public boolean isMultiVideoAbnormal() {
        // Checks the latest state value, not allState, so flags changed through cancelSendVideo or
        // cancelLookVideo do not affect the result.
        return state == SipMeetingMessageState.CallstRing
                || state == SipMeetingMessageState.CallstFail
                || state == SipMeetingMessageState.Waiting
                || state == SipMeetingMessageState.Leave;
    }

    @Override
    public String toString() {
        return "{" +
                "host=" + host +
                ", id=" + id +
                ", tel='" + tel + '\'' +
                ", name='" + name + '\'' +
                ", state=" + state +
                ", video=" + video +
                ", allState=" + allState +
                '}';
    }

    @Override
    public int compareTo(MeetingMember o) {
        // Orders members by creation time, earliest first, for arranging the multi-video display.
        // Members created in the same millisecond compare as equal.
        return Long.compare(this.createTime, o.createTime);
    }
}
