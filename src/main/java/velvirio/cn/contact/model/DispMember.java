package velvirio.cn.contact.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class DispMember implements Parcelable {
    @Id(autoincrement = false)
    private Long id;
    private Integer centerId;
    private Long groupId;
    private Long orgMemId;
    private Integer memLevel;
    private Integer sortIndex;
    private Integer isActive;
    private String centerTel;     // 中心号码
    private String groupName;
    private String memName;
    private String memTel;
    private Integer memType;

    private String memTel2;
    private String memMobile;
    private String memFax;
    private String memVideo;
    private String memGis;


    @Generated(hash = 1596974760)
    public DispMember(Long id, Integer centerId, Long groupId, Long orgMemId,
            Integer memLevel, Integer sortIndex, Integer isActive,
            String centerTel, String groupName, String memName, String memTel,
            Integer memType, String memMobile, String memTel2, String memFax,
            String memVideo, String memGis) {
        this.id = id;
        this.centerId = centerId;
        this.groupId = groupId;
        this.orgMemId = orgMemId;
        this.memLevel = memLevel;
        this.sortIndex = sortIndex;
        this.isActive = isActive;
        this.centerTel = centerTel;
        this.groupName = groupName;
        this.memName = memName;
        this.memTel = memTel;
        this.memType = memType;
        this.memMobile = memMobile;
        this.memTel2 = memTel2;
        this.memFax = memFax;
        this.memVideo = memVideo;
        this.memGis = memGis;
    }

    @Generated(hash = 26764286)
    public DispMember() {
    }


    protected DispMember(Parcel in) {
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readLong();
        }
        if (in.readByte() == 0) {
            centerId = null;
        } else {
            centerId = in.readInt();
        }
        if (in.readByte() == 0) {
            groupId = null;
        } else {
            groupId = in.readLong();
        }
        if (in.readByte() == 0) {
            orgMemId = null;
        } else {
            orgMemId = in.readLong();
        }
        if (in.readByte() == 0) {
            memLevel = null;
        } else {
            memLevel = in.readInt();
        }
        if (in.readByte() == 0) {
            sortIndex = null;
        } else {
            sortIndex = in.readInt();
        }
        if (in.readByte() == 0) {
            isActive = null;
        } else {
            isActive = in.readInt();
        }
        centerTel = in.readString();
        groupName = in.readString();
        memName = in.readString();
        memTel = in.readString();
        if (in.readByte() == 0) {
            memType = null;
        } else {
            memType = in.readInt();
        }
        memMobile = in.readString();
        memTel2 = in.readString();
        memFax = in.readString();
        memVideo = in.readString();
        memGis = in.readString();
    }

    public static final Creator<DispMember> CREATOR = new Creator<DispMember>() {
        @Override
        public DispMember createFromParcel(Parcel in) {
            return new DispMember(in);
        }

        @Override
        public DispMember[] newArray(int size) {
            return new DispMember[size];
        }
    };

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getCenterId() {
        return centerId;
    }

    public void setCenterId(Integer centerId) {
        this.centerId = centerId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getOrgMemId() {
        return orgMemId;
    }

    public void setOrgMemId(Long orgMemId) {
        this.orgMemId = orgMemId;
    }

    public Integer getMemLevel() {
        return memLevel;
    }

    public void setMemLevel(Integer memLevel) {
        this.memLevel = memLevel;
    }

    public Integer getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(Integer sortIndex) {
        this.sortIndex = sortIndex;
    }

    public Integer getIsActive() {
        return isActive;
    }

    public void setIsActive(Integer isActive) {
        this.isActive = isActive;
    }

    public String getCenterTel() {
        return centerTel;
    }

    public void setCenterTel(String centerTel) {
        this.centerTel = centerTel;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getMemName() {
        return memName;
    }

    public void setMemName(String memName) {
        this.memName = memName;
    }

    public String getMemTel() {
        return memTel;
    }

    public void setMemTel(String memTel) {
        this.memTel = memTel;
    }

    public Integer getMemType() {
        return memType;
    }

    public void setMemType(Integer memType) {
        this.memType = memType;
    }

    public String getMemTel2() {
        return memTel2;
    }

    public String getMemMobile() {
        return memMobile;
    }

    public void setMemMobile(String memMobile) {
        this.memMobile = memMobile;
    }

    public void setMemTel2(String memTel2) {
        this.memTel2 = memTel2;
    }

    public String getMemFax() {
        return memFax;
    }

    public void setMemFax(String memFax) {
        this.memFax = memFax;
    }

    public String getMemVideo() {
        return memVideo;
    }

    public void setMemVideo(String memVideo) {
        this.memVideo = memVideo;
    }

    public String getMemGis() {
        return memGis;
    }

    public void setMemGis(String memGis) {
        this.memGis = memGis;
    }

    @Override
    public String toString() {
        return memName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(id);
        }
        if (centerId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(centerId);
        }
        if (groupId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(groupId);
        }
        if (orgMemId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(orgMemId);
        }
        if (memLevel == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(memLevel);
        }
        if (sortIndex == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(sortIndex);
        }
        if (isActive == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(isActive);
        }
        dest.writeString(centerTel);
        dest.writeString(groupName);
        dest.writeString(memName);
        dest.writeString(memTel);
        if (memType == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(memType);
        }
        dest.writeString(memMobile);
        dest.writeString(memTel2);
        dest.writeString(memFax);
        dest.writeString(memVideo);
        dest.writeString(memGis);
    }
}
