/*
 * Holds one member of a saved meeting: the owning meet's id, a source data id, name, member type
 * and phone number. It serves as a greenDAO entity and can also be passed through an Android
 * Parcel. CollectionMeet lists these members, and MeetingMember copies them when a saved meeting
 * is turned into a MeetingItem. MeetTypeConverter stores the member type as its enum ordinal.
 */
package cn.velvirio.sc_uni_app.vo.meeting;

import android.os.Parcel;
import android.os.Parcelable;

import cn.velvirio.sc_uni_app.view.meeting.SipMeetingMemberType;

import org.greenrobot.greendao.converter.PropertyConverter;

public class CollectionMeetMember implements Parcelable {
    private Long id;
    private long collectionMeetId;
    private Long dataId;
    private String name;
    private SipMeetingMemberType type;
    private String tel;

    /**
     * Leaves id null, so a member built here has no row id yet.
     */
    public CollectionMeetMember(long collectionMeetId, Long dataId, String name, SipMeetingMemberType type,
                                String tel) {
        this.collectionMeetId = collectionMeetId;
        this.dataId = dataId;
        this.name = name;
        this.type = type;
        this.tel = tel;
    }

    /**
     * Must read in the same order as writeToParcel: id, collectionMeetId, dataId, name, type
     * ordinal, tel.
     */
    protected CollectionMeetMember(Parcel in) {
        id = in.readLong();
        collectionMeetId = in.readLong();
        dataId = in.readLong();
        name = in.readString();
        // Uses the ordinal written by writeToParcel as an array index, so both sides must agree on
        // the constant order of SipMeetingMemberType.
        type = SipMeetingMemberType.values()[in.readInt()];
        tel = in.readString();
    }

    public CollectionMeetMember(Long id, long collectionMeetId, Long dataId, String name,
            SipMeetingMemberType type, String tel) {
        this.id = id;
        this.collectionMeetId = collectionMeetId;
        this.dataId = dataId;
        this.name = name;
        this.type = type;
        this.tel = tel;
    }

    public CollectionMeetMember() {

    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getCollectionMeetId() {
        return collectionMeetId;
    }

    public void setCollectionMeetId(long collectionMeetId) {
        this.collectionMeetId = collectionMeetId;
    }

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public SipMeetingMemberType getType() {
        return type;
    }

    public void setType(SipMeetingMemberType type) {
        this.type = type;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public static final Creator<CollectionMeetMember> CREATOR = new Creator<CollectionMeetMember>() {
        @Override
        public CollectionMeetMember createFromParcel(Parcel in) {
            return new CollectionMeetMember(in);
        }

        @Override
        public CollectionMeetMember[] newArray(int size) {
            return new CollectionMeetMember[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Long fields are unboxed to primitive longs here, so id and dataId need values before
        // a member is parcelled.
        dest.writeLong(id);
        dest.writeLong(collectionMeetId);
        dest.writeLong(dataId);
        dest.writeString(name);
        dest.writeInt(type.ordinal());
        dest.writeString(tel);
    }


    /**
     * Stores ordinal(), unlike CollectionMeet's media type converter. Reordering or inserting
     * SipMeetingMemberType constants therefore changes what the stored integers mean.
     */
    public static class MeetTypeConverter implements PropertyConverter<SipMeetingMemberType, Integer> {

        @Override
        public SipMeetingMemberType convertToEntityProperty(Integer databaseValue) {
            if (databaseValue == null) {
                return null;
            }

            // The bound is the number of constants, so the valid range is 0 to length minus 1.
            int typeBound = SipMeetingMemberType.values().length;
            // An out-of-range value, for example -1 or a value equal to the number of constants,
            // yields null instead of throwing ArrayIndexOutOfBoundsException.
            if (databaseValue < 0 || databaseValue >= typeBound) {
                return null;
            }

            return SipMeetingMemberType.values()[databaseValue];
        }

        @Override
        public Integer convertToDatabaseValue(SipMeetingMemberType entityProperty) {
            // Null goes to a null column value, which convertToEntityProperty turns back into
            // null.
            if (entityProperty == null) {
                return null;
            }

            return entityProperty.ordinal();
        }
    }
}
