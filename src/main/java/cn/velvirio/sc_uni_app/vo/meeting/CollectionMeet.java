/*
 * Holds a saved meeting (name, media type, host number and members) as a greenDAO entity that can
 * also be passed through an Android Parcel. Members come from one of two places: the Parcel
 * constructor reads them directly, or getMeetMembers loads them once from the attached DaoSession
 * and caches them until resetMeetMembers is called. The session and DAO are injected through
 * __setDaoSession, and delete, refresh and update work only after that call with a non-null
 * session. MediaTypeConverter stores the media type in the database as its getValue() integer.
 */
package cn.velvirio.sc_uni_app.vo.meeting;

import android.os.Parcel;
import android.os.Parcelable;

import cn.velvirio.sc_uni_app.dao.CollectionMeetDao;
import cn.velvirio.sc_uni_app.dao.DaoSession;
import cn.jaldevel.sc_sip.SipCallMediaType;

import java.util.List;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.converter.PropertyConverter;

public class CollectionMeet implements Parcelable {
    public static final String ACTION_REFRESH_MEET = "action_refresh_meet";

    private Long id;
    private String recordId;
    /**
     * Defaults to None so an instance built with the no-arg constructor still gives writeToParcel
     * a value to call ordinal() on.
     */
    private SipCallMediaType mediaType = SipCallMediaType.None;
    private String meetName;
    private String hostTel;
    private long userId;
    private int index;

    /**
     * Null means not loaded yet, and getMeetMembers then fills it from the session.
     */
    private List<CollectionMeetMember> meetMembers;

    /**
     * Neither the all-fields constructor nor the Parcel sets this, so it is false on those paths
     * until setChecked or setIsChecked changes it.
     */
    private boolean isChecked;

    public CollectionMeet() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. recordId, userId, index and
     * isChecked are not in the parcel, so they come back as null, 0, 0 and false.
     */
    protected CollectionMeet(Parcel in) {
        id = in.readLong();
        // The int is an ordinal index. It only maps back to the same constant if
        // SipCallMediaType's constant order is the same on the writing and reading sides.
        mediaType = SipCallMediaType.values()[in.readInt()];
        meetName = in.readString();
        hostTel = in.readString();
        meetMembers = in.createTypedArrayList(CollectionMeetMember.CREATOR);
    }

    public CollectionMeet(Long id, String recordId, SipCallMediaType mediaType, String meetName,
            String hostTel, long userId, int index) {
        this.id = id;
        this.recordId = recordId;
        this.mediaType = mediaType;
        this.meetName = meetName;
        this.hostTel = hostTel;
        this.userId = userId;
        this.index = index;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must stay in step with the Parcel constructor. Adding a field means
        // adding it at the same position in both.
        dest.writeLong(id);
        dest.writeInt(mediaType.ordinal());
        dest.writeString(meetName);
        dest.writeString(hostTel);
        // Writes the field, not getMeetMembers(), so members that have not been loaded are not
        // queried from the database while parcelling.
        dest.writeTypedList(meetMembers);
    }

    public static final Creator<CollectionMeet> CREATOR = new Creator<CollectionMeet>() {
        @Override
        public CollectionMeet createFromParcel(Parcel in) {
            return new CollectionMeet(in);
        }

        @Override
        public CollectionMeet[] newArray(int size) {
            return new CollectionMeet[size];
        }
    };

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public SipCallMediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(SipCallMediaType mediaType) {
        this.mediaType = mediaType;
    }

    public String getMeetName() {
        return meetName;
    }

    public void setMeetName(String meetName) {
        this.meetName = meetName;
    }

    public String getHostTel() {
        return hostTel;
    }

    public void setHostTel(String hostTel) {
        this.hostTel = hostTel;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<CollectionMeetMember> getMeetMembers() {
        // Lazy load: the query runs outside the lock, and the result is stored only if no other
        // thread stored a list first, so every caller sees the same cached list.
        if (meetMembers == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                // A detached entity whose members were never loaded returns null instead of an
                // empty list, so callers must check for null.
                return null;
            }
            List<CollectionMeetMember> meetMembersNew = daoSession.getCollectionMeetMemberDao()
                    ._queryCollectionMeet_MeetMembers(id);
            synchronized (this) {
                if (meetMembers == null) {
                    meetMembers = meetMembersNew;
                }
            }
        }
        return meetMembers;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetMeetMembers() {
        // After this, the next getMeetMembers call queries again. A detached entity then gets
        // null.
        meetMembers = null;
    }

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient CollectionMeetDao myDao;

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // myDao is set only by __setDaoSession, so an entity that was created with new or read
        // from a Parcel throws here until a session is attached.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    public boolean getIsChecked() {
        return this.isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null clears both references, which detaches the entity: delete, refresh and
        // update then throw and getMeetMembers stops querying.
        myDao = daoSession != null ? daoSession.getCollectionMeetDao() : null;
    }

    /**
     * Stores getValue() rather than ordinal(), unlike the Parcel code, so stored rows do not
     * depend on the order of the enum constants.
     */
    public static class MediaTypeConverter implements PropertyConverter<SipCallMediaType, Integer> {

        @Override
        public SipCallMediaType convertToEntityProperty(Integer databaseValue) {
            if (databaseValue == null) {
                return null;
            }

            // Linear search over all constants for the one whose getValue() equals the stored
            // integer.
            for (SipCallMediaType callMediaType : SipCallMediaType.values()) {
                if (callMediaType.getValue() == databaseValue) {
                    return callMediaType;
                }
            }

            // A stored integer that matches no constant reads back as a null media type.
            return null;
        }

        @Override
        public Integer convertToDatabaseValue(SipCallMediaType entityProperty) {
            return entityProperty.getValue();
        }
    }
}
