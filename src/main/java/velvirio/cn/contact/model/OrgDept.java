package velvirio.cn.contact.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class OrgDept implements Parcelable {
    @Id(autoincrement = false)
    private Long id;
    private Long parentId;
    private String deptName;
    private String firstLetter;
    private String orgCode;
    private Integer sortIndex;
    private String pathName;
    private String syncKey;
    private String deptDesc;
    private String deptExt;
    private Integer isActive;

    @Generated
    public OrgDept(Long id, Long parentId, String deptName, String firstLetter, String orgCode, Integer sortIndex, String pathName, String syncKey, String deptDesc, String deptExt, Integer isActive) {
        this.id = id;
        this.parentId = parentId;
        this.deptName = deptName;
        this.firstLetter = firstLetter;
        this.orgCode = orgCode;
        this.sortIndex = sortIndex;
        this.pathName = pathName;
        this.syncKey = syncKey;
        this.deptDesc = deptDesc;
        this.deptExt = deptExt;
        this.isActive = isActive;
    }

    @Generated
    public OrgDept() {
    }

    protected OrgDept(Parcel in) {
        readFromParcel(in);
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
        if (parentId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(parentId);
        }
        dest.writeString(deptName);
        dest.writeString(firstLetter);
        dest.writeString(orgCode);
        if (sortIndex == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(sortIndex);
        }
        dest.writeString(pathName);
        dest.writeString(syncKey);
        dest.writeString(deptDesc);
        dest.writeString(deptExt);
        if (isActive == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(isActive);
        }
    }

    private void readFromParcel(Parcel in) {
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readLong();
        }
        if (in.readByte() == 0) {
            parentId = null;
        } else {
            parentId = in.readLong();
        }
        deptName = in.readString();
        firstLetter = in.readString();
        orgCode = in.readString();
        if (in.readByte() == 0) {
            sortIndex = null;
        } else {
            sortIndex = in.readInt();
        }
        pathName = in.readString();
        syncKey = in.readString();
        deptDesc = in.readString();
        deptExt = in.readString();
        if (in.readByte() == 0) {
            isActive = null;
        } else {
            isActive = in.readInt();
        }
    }

    public static final Creator<OrgDept> CREATOR = new Creator<OrgDept>() {
        @Override
        public OrgDept createFromParcel(Parcel in) {
            return new OrgDept(in);
        }

        @Override
        public OrgDept[] newArray(int size) {
            return new OrgDept[size];
        }
    };

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public Integer getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(Integer sortIndex) {
        this.sortIndex = sortIndex;
    }

    public String getPathName() {
        return pathName;
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

    public String getSyncKey() {
        return syncKey;
    }

    public void setSyncKey(String syncKey) {
        this.syncKey = syncKey;
    }

    public String getDeptDesc() {
        return deptDesc;
    }

    public void setDeptDesc(String deptDesc) {
        this.deptDesc = deptDesc;
    }

    public String getDeptExt() {
        return deptExt;
    }

    public void setDeptExt(String deptExt) {
        this.deptExt = deptExt;
    }

    public Integer getIsActive() {
        return isActive;
    }

    public void setIsActive(Integer isActive) {
        this.isActive = isActive;
    }
}
