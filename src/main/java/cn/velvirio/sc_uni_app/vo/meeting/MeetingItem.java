/*
 * Describes one meeting as a list row, with media type, status, start time, duration, a host and
 * the other members, and can be passed through an Android Parcel. One constructor builds it from a
 * saved CollectionMeet, splitting that meet's members into the host and the rest by phone number.
 * The others take call data directly, either as a start Date with a duration or as start and end
 * millisecond times. readFromParcel must read fields in the order writeToParcel writes them.
 */
package cn.velvirio.sc_uni_app.vo.meeting;

import android.os.Parcel;
import android.os.Parcelable;

import cn.jaldevel.sc_sip.SipCallMediaType;
import cn.jaldevel.sc_sip.SipCallStatusType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 历史会议条目
 */
public class MeetingItem implements Parcelable {

    /**
     * A UI selection flag only. It is not parcelled, so a MeetingItem read from a Parcel is
     * unchecked.
     */
    private boolean isChecked = false;

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public String uuid;

    public SipCallMediaType type;
    public String name = null;
    public SipCallStatusType status;
    public Date start;
    public long duration;
    public MeetingMember host;
    public List<MeetingMember> members;

    public MeetingItem(CollectionMeet collectionMeet) {
        this.name = collectionMeet.getMeetName();
        this.type = collectionMeet.getMediaType();
        this.members = new ArrayList<>();
        // A saved meet has no call, so duration is set to -1 while status, start and uuid stay
        // null.
        this.duration = -1L;
        // Null when the CollectionMeet is detached and its members were never loaded. The item
        // then has no host and an empty member list.
        List<CollectionMeetMember> meetMembers = collectionMeet.getMeetMembers();
        if (meetMembers != null) {
            for (CollectionMeetMember member : meetMembers) {
                MeetingMember meetingMember = new MeetingMember(member);
                // A member whose tel equals the meet's host tel becomes the host and is kept out
                // of members. If several match, the last one wins. If none match, host stays null.
                if (member.getTel().equals(collectionMeet.getHostTel())) {
                    meetingMember.setHost(true);
                    this.host = meetingMember;
                } else {
                    this.members.add(meetingMember);
                }
            }
        }
    }

    public MeetingItem(SipCallMediaType type, SipCallStatusType status, Date start, long duration, MeetingMember host, List<MeetingMember> members) {
        this.type = type;
        this.status = status;
        this.start = start;
        this.duration = duration;
        this.host = host;
        this.members = members;
        // Replaces a null list with an empty one, so members is never null after this constructor.
        if (members == null) {
            this.members = new ArrayList<MeetingMember>();
        }
    }

    public MeetingItem(SipCallMediaType type, SipCallStatusType status, long start, long end,
                       MeetingMember host, List<MeetingMember> members) {
        // The duration is end minus start. For example, start 1000 and end 61000 give a start Date
        // of 1000 ms and a duration of 60000.
        this(type, status, new Date(start), end - start, host, members);
    }

    protected MeetingItem(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        // -1 encodes a null enum, and readFromParcel maps -1 back to null.
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeInt(status == null ? -1 : status.ordinal());
        // 0 encodes a null start, so a start at exactly epoch 0 also reads back as null.
        dest.writeLong(start == null ? 0L : start.getTime());
        dest.writeLong(duration);
        dest.writeParcelable(host, flags);
        dest.writeTypedList(members);
        dest.writeString(name);
    }

    /**
     * Reads in the same order writeToParcel writes: uuid, type, status, start, duration, host,
     * members, name.
     */
    private void readFromParcel(Parcel dest) {
        uuid = dest.readString();
        int t, s;
        t = dest.readInt();
        type = (t == -1) ? null : SipCallMediaType.values()[t];
        s = dest.readInt();
        status = (s == -1) ? null : SipCallStatusType.values()[s];
        long d;
        d = dest.readLong();
        start = (d != 0L) ? new Date(d) : null;
        duration = dest.readLong();
        host = dest.readParcelable(MeetingMember.class.getClassLoader());
        members = dest.createTypedArrayList(MeetingMember.CREATOR);
        name = dest.readString();
    }

    public static final Creator<MeetingItem> CREATOR = new Creator<MeetingItem>() {
        @Override
        public MeetingItem createFromParcel(Parcel in) {
            return new MeetingItem(in);
        }

        @Override
        public MeetingItem[] newArray(int size) {
            return new MeetingItem[size];
        }
    };
}
