package velvirio.cn.contact.event;

import android.os.Parcel;
import android.os.Parcelable;

import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.OrgDept;
import velvirio.cn.contact.model.OrgMember;

/**
 * 联系人事件参数对象
 */
public class ContactEventArgs extends AbsEventArgs {
    public static final String EXTRA_ARGS = AbsEventArgs.EXTRA_ARGS;
    private static final String TAG = BASE_TAG + ".ContactEventArgs";

    // ACTION开头
    public static final String ACTION_LOADED = BASE_TAG + ".ContactEventArgs.ACTION_LOADED"; // 加载事件
    public static final String ACTION_RESET = BASE_TAG + ".ContactEventArgs.ACTION_RESET"; // 重置事件

    // KEY开头
    public static final String KEY_DISP_GROUP_UPDATED = BASE_TAG + ".ContactEventArgs.KEY_DISP_GROUP_UPDATED"; // 拨号群组更新事件
    public static final String KEY_ORG_DEPT_UPDATED = BASE_TAG + ".ContactEventArgs.KEY_ORG_DEPT_UPDATED"; // 组织单位更新事件
    public static final String KEY_ORG_MEMBER_UPDATED = BASE_TAG + ".ContactEventArgs.KEY_ORG_MEMBER_UPDATED"; // 组织成员更新事件

    // TYPE开头
    public static final int TYPE_DISP_GROUP = 1; // 拨号组
    public static final int TYPE_ORG_DEPARTMENT = 2; // 组织机构部门
    public static final int TYPE_ORG_MEMBER = 3; // 组织机构成员
    public static final int TYPE_LOCAL_CONTACT = 4; // 本地联系人
    public static final int TYPE_ORG_CORP = 5; // 组织机构集团
    public static final int TYPE_DISP_MEMBER = 6; // 拨号组成员

    private int type;
    /**
     * -1 marks "no id" for events built without one.
     */
    private long id = -1L;
    private Parcelable data = null;

    public ContactEventArgs() {}

    public ContactEventArgs(int type) {
        this.type = type;
    }

    public ContactEventArgs(int type, long id, Parcelable data) {
        this.type = type;
        this.id = id;
        this.data = data;
    }

    public ContactEventArgs(Parcel in) {
        readFromParcel(in);
    }

    public int getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    public Parcelable getData() {
        return data;
    }

    /**
     * Reads type, then id, then a presence flag and, if set, a payload chosen by type. Only types
     * 1 to 3 read a payload; any other type leaves data null and reads nothing more.
     */
    @Override
    protected void readFromParcel(Parcel in) {
        // 读出type
        type = in.readInt();

        // 读出id
        id = in.readLong();

        if (in.readInt() == 0) {
            return;
        }
        switch (type) {
            case TYPE_DISP_GROUP:
                data = DispGroup.CREATOR.createFromParcel(in);
                break;
            case TYPE_ORG_DEPARTMENT:
                data = OrgDept.CREATOR.createFromParcel(in);
                break;
            case TYPE_ORG_MEMBER:
                data = OrgMember.CREATOR.createFromParcel(in);
                break;
        }
    }

    /**
     * Write order must match readFromParcel: int type, long id, an int presence flag, then the
     * payload. The payload is written without a class name, since the reader picks the creator
     * from type.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // 写入type
        dest.writeInt(type);

        // 写入id
        dest.writeLong(id);
        // The payload is written only when present and of type 1 to 3, which readFromParcel can parse.
        boolean hasPayload = null != data && type >= TYPE_DISP_GROUP && type <= TYPE_ORG_MEMBER;
        dest.writeInt(hasPayload ? 1 : 0);
        if (hasPayload) {
            data.writeToParcel(dest, flags);
        }
    }

    /**
     * Required by Parcelable so events can travel inside Intent extras under EXTRA_ARGS.
     */
    public static final Creator<ContactEventArgs> CREATOR = new Creator<ContactEventArgs>() {
        @Override
        public ContactEventArgs createFromParcel(Parcel in) {
            return new ContactEventArgs(in);
        }

        @Override
        public ContactEventArgs[] newArray(int size) {
            return new ContactEventArgs[size];
        }
    };
}
