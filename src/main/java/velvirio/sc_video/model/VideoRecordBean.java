/*
 * Stores a playback record with start and stop times and a devTel string, linked by videoId to one
 * VideoLayerInfo in the local greenDAO database. The link is resolved lazily. getMVideoLayerInfo
 * loads the target through the attached DaoSession and caches it against the key it used, while
 * setMVideoLayerInfo writes the object and its key together. __setDaoSession must be given a
 * non-null session before the relation can be loaded or delete, refresh and update can run;
 * otherwise they throw DaoException. The record is also Parcelable, but the session fields are
 * transient and not parcelled, so a copy rebuilt from a Parcel starts detached.
 */
package velvirio.sc_video.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.greenrobot.greendao.DaoException;

import velvirio.sc_video.dao.DaoSession;
import velvirio.sc_video.dao.VideoLayerInfoDao;
import velvirio.sc_video.dao.VideoRecordBeanDao;

/**
 * 监控回放记录
 */
public class VideoRecordBean implements Parcelable {
    private Long id;
    //和VideoLayer做一对一关联，存储现在本地数据库
    private Long videoId;
    private Date startTime;
    private Date stopTime;
    private String devTel ;

    private VideoLayerInfo mVideoLayerInfo;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient VideoRecordBeanDao myDao;

    /**
     * Holds the key the cached mVideoLayerInfo was loaded for; null means nothing has been
     * resolved yet.
     */
    private transient Long mVideoLayerInfo__resolvedKey;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getVideoId() {
        return videoId;
    }

    public void setVideoId(Long videoId) {
        this.videoId = videoId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getStopTime() {
        return stopTime;
    }

    public void setStopTime(Date stopTime) {
        this.stopTime = stopTime;
    }

    /** To-one relationship, resolved on first access. */
    public VideoLayerInfo getMVideoLayerInfo() {
        Long __key = this.videoId;
        // Reloads only when the key has changed. For example, after a load for videoId 5,
        // setVideoId(7) makes the next call load node 7. Repeated calls with 5 return the cached
        // object without touching the session, even when the record is detached.
        if (mVideoLayerInfo__resolvedKey == null || !mVideoLayerInfo__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            VideoLayerInfoDao targetDao = daoSession.getVideoLayerInfoDao();
            VideoLayerInfo mVideoLayerInfoNew = targetDao.load(__key);
            // The object and its key are written under the same monitor that setMVideoLayerInfo
            // locks, so the two change together.
            synchronized (this) {
                mVideoLayerInfo = mVideoLayerInfoNew;
                mVideoLayerInfo__resolvedKey = __key;
            }
        }
        return mVideoLayerInfo;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void setMVideoLayerInfo(VideoLayerInfo mVideoLayerInfo) {
        synchronized (this) {
            this.mVideoLayerInfo = mVideoLayerInfo;
            // videoId follows the object's nodeId and is marked as resolved, so the next get
            // returns this object without a database load. Passing null clears videoId.
            videoId = mVideoLayerInfo == null ? null : mVideoLayerInfo.getNodeId();
            mVideoLayerInfo__resolvedKey = videoId;
        }
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)}.
     * Entity must attached to an entity context.
     */
    public void delete() {
        // delete, refresh and update each need myDao, which only __setDaoSession sets, and only
        // when it receives a non-null session.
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

    public VideoRecordBean(Long id, Long videoId, Date startTime, Date stopTime,
            String devTel) {
        this.id = id;
        this.videoId = videoId;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.devTel = devTel;
    }

    public VideoRecordBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDevTel() {
        return this.devTel;
    }

    public void setDevTel(String devTel) {
        this.devTel = devTel;
    }
    public static final int LOOKTYPE = 0;
    public static final int PUSHTYPE = 1;


    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity, because myDao becomes null as well.
        myDao = daoSession != null ? daoSession.getVideoRecordBeanDao() : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used because id and videoId may be null, which writeLong could not carry.
        dest.writeValue(this.id);
        dest.writeValue(this.videoId);
        // Dates travel as epoch milliseconds, with -1 marking null, so a Date at exactly -1 ms
        // also reads back as null.
        dest.writeLong(this.startTime != null ? this.startTime.getTime() : -1);
        dest.writeLong(this.stopTime != null ? this.stopTime.getTime() : -1);
        dest.writeString(this.devTel);
        // The linked VideoLayerInfo is nested whole, but mVideoLayerInfo__resolvedKey is not
        // written. The first getMVideoLayerInfo on the copy therefore still tries to load, and it
        // throws unless a session has been set.
        dest.writeParcelable(this.mVideoLayerInfo, flags);
    }

    protected VideoRecordBean(Parcel in) {
        // Must read the values in the same order that writeToParcel writes them.
        this.id = (Long) in.readValue(Long.class.getClassLoader());
        this.videoId = (Long) in.readValue(Long.class.getClassLoader());
        long tmpStartTime = in.readLong();
        this.startTime = tmpStartTime == -1 ? null : new Date(tmpStartTime);
        long tmpStopTime = in.readLong();
        this.stopTime = tmpStopTime == -1 ? null : new Date(tmpStopTime);
        this.devTel = in.readString();
        this.mVideoLayerInfo = in.readParcelable(VideoLayerInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<VideoRecordBean> CREATOR = new Parcelable.Creator<VideoRecordBean>() {
        @Override
        public VideoRecordBean createFromParcel(Parcel source) {
            return new VideoRecordBean(source);
        }

        @Override
        public VideoRecordBean[] newArray(int size) {
            return new VideoRecordBean[size];
        }
    };
}
