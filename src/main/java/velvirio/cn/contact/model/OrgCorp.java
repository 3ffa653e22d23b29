package velvirio.cn.contact.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class OrgCorp implements Parcelable {
    @Id(autoincrement = false)
    private Long id;
    private String corpName;
    private String orgCode;

    @Generated(hash = 101976836)
    public OrgCorp(Long id, String corpName, String orgCode) {
        this.id = id;
        this.corpName = corpName;
        this.orgCode = orgCode;
    }

    @Generated(hash = 1364838578)
    public OrgCorp() {
    }

    protected OrgCorp(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<OrgCorp> CREATOR = new Creator<OrgCorp>() {
        @Override
        public OrgCorp createFromParcel(Parcel in) {
            return new OrgCorp(in);
        }

        @Override
        public OrgCorp[] newArray(int size) {
            return new OrgCorp[size];
        }
    };

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCorpName() {
        return corpName;
    }

    public void setCorpName(String corpName) {
        this.corpName = corpName;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getName() {
        return corpName;
    }

    public void setName(String name) {
        this.corpName = name;
    }

    public String getData() {
        return orgCode;
    }

    public void setData(String data) {
        this.orgCode = data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(corpName);
        dest.writeString(orgCode);
    }

    private void readFromParcel(Parcel in) {
        id = in.readLong();
        corpName = in.readString();
        orgCode = in.readString();
    }
}
