package velvirio.cn.contact.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Index;

@Entity(indexes = {//设置联合索引，唯一
        @Index(value = "id, accId, groupName DESC", unique = true)
})
public class DispGroup implements Parcelable {
    @Id(autoincrement = false)
    private Long id;
    private Integer centerId;
    private String groupName;
    private Integer groupLevel;
    private Integer groupType;
    private String groupNo;
    private Integer sortIndex;
    private Integer isActive;
    private Integer maxMemNum;
    private Long accId;

    @Generated(hash = 1352322317)
    public DispGroup(Long id, Integer centerId, String groupName,
            Integer groupLevel, Integer groupType, String groupNo,
            Integer sortIndex, Integer isActive, Integer maxMemNum, Long accId) {
        this.id = id;
        this.centerId = centerId;
        this.groupName = groupName;
        this.groupLevel = groupLevel;
        this.groupType = groupType;
        this.groupNo = groupNo;
        this.sortIndex = sortIndex;
        this.isActive = isActive;
        this.maxMemNum = maxMemNum;
        this.accId = accId;
    }

    @Generated(hash = 2028667605)
    public DispGroup() {
    }

    protected DispGroup(Parcel in) {
        readFromParcel(in);
    }

    public DispGroup(Long id, Integer centerId, String groupName, Integer groupLevel, Integer groupType, String groupNo, Integer sortIndex, Integer isActive) {
        this.id = id;
        this.centerId = centerId;
        this.groupName = groupName;
        this.groupLevel = groupLevel;
        this.groupType = groupType;
        this.groupNo = groupNo;
        this.sortIndex = sortIndex;
        this.isActive = isActive;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(centerId);
        dest.writeString(groupName);
        dest.writeInt(groupLevel);
        dest.writeInt(groupType);
        dest.writeString(groupNo);
        dest.writeInt(sortIndex);
        dest.writeInt(isActive);
        dest.writeValue(maxMemNum);
        dest.writeValue(accId);
    }

    private void readFromParcel(Parcel in) {
        id = in.readLong();
        centerId = in.readInt();
        groupName = in.readString();
        groupLevel = in.readInt();
        groupType = in.readInt();
        groupNo = in.readString();
        sortIndex = in.readInt();
        isActive = in.readInt();
        maxMemNum = (Integer) in.readValue(Integer.class.getClassLoader());
        accId = (Long) in.readValue(Long.class.getClassLoader());
    }

    public static final int TYPE_SHORTCUTS = 0;  //!< 快速分组
    public static final int TYPE_PTT = 1;        //!< 对讲组
    public static final int TYPE_BROADCAST = 2;  //!< 广播组

    public static final Creator<DispGroup> CREATOR = new Creator<DispGroup>() {
        @Override
        public DispGroup createFromParcel(Parcel in) {
            return new DispGroup(in);
        }

        @Override
        public DispGroup[] newArray(int size) {
            return new DispGroup[size];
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

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Integer getGroupLevel() {
        return groupLevel;
    }

    public void setGroupLevel(Integer groupLevel) {
        this.groupLevel = groupLevel;
    }

    public Integer getGroupType() {
        return groupType;
    }

    public void setGroupType(Integer groupType) {
        this.groupType = groupType;
    }

    public String getGroupNo() {
        return groupNo;
    }

    public void setGroupNo(String groupNo) {
        this.groupNo = groupNo;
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

    public Integer getMaxMemNum() {
        return maxMemNum;
    }

    public void setMaxMemNum(Integer maxMemNum) {
        this.maxMemNum = maxMemNum;
    }

    public Long getAccId() {
        return accId;
    }

    public void setAccId(Long accId) {
        this.accId = accId;
    }
}
