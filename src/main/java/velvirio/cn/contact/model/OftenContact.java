package velvirio.cn.contact.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.greenrobot.greendao.annotation.Convert;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Transient;
import org.greenrobot.greendao.converter.PropertyConverter;

@Entity
public class OftenContact implements Parcelable {
    @Id(autoincrement = true)
    private Long id;

    @Convert(converter = DataTypeConverter.class, columnType = Integer.class)
    private DataType dataType;

    private long dataId;

    private String name;
    private String tel;

    @Convert(converter = DataFromTypeConverter.class, columnType = Integer.class)
    private DataFromType dataFromType;

    private int useCount;

    @Transient
    private Object data;

    public enum DataType {
        Unknown(0),
        Dial(1),
        Private(2),
        Member(3),
        Group(4);

        private final int id;

        DataType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static DataType convert(int id) {
            if (id == -1) {
                return null;
            }

            for (DataType mode : DataType.values()) {
                if (mode.getId() == id) {
                    return mode;
                }
            }

            return Unknown;
        }
    }

    public static class DataTypeConverter implements PropertyConverter<DataType, Integer> {

        @Override
        public DataType convertToEntityProperty(Integer databaseValue) {
            return databaseValue != null ? DataType.convert(databaseValue) : null;
        }

        @Override
        public Integer convertToDatabaseValue(DataType entityProperty) {
            return entityProperty != null ? entityProperty.getId() : null;
        }
    }

    public enum DataFromType {
        Unknown(0),
        Meeting(1);

        private final int id;

        DataFromType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public static DataFromType convert(int id) {
            if (id == -1) {
                return null;
            }

            for (DataFromType mode : DataFromType.values()) {
                if (mode.getId() == id) {
                    return mode;
                }
            }

            return Unknown;
        }
    }

    public static class DataFromTypeConverter implements PropertyConverter<DataFromType, Integer> {

        @Override
        public DataFromType convertToEntityProperty(Integer databaseValue) {
            return databaseValue != null ? DataFromType.convert(databaseValue) : null;
        }

        @Override
        public Integer convertToDatabaseValue(DataFromType entityProperty) {
            return entityProperty != null ? entityProperty.getId() : null;
        }
    }

    @Generated(hash = 717332072)
    public OftenContact(Long id, DataType dataType, long dataId, String name,
            String tel, DataFromType dataFromType, int useCount) {
        this.id = id;
        this.dataType = dataType;
        this.dataId = dataId;
        this.name = name;
        this.tel = tel;
        this.dataFromType = dataFromType;
        this.useCount = useCount;
    }

    @Generated(hash = 1837890081)
    public OftenContact() {
    }

    /*
     * Parcelable
     * */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeValue(id);
        parcel.writeInt(dataType != null ? dataType.getId() : -1);
        parcel.writeLong(dataId);
        parcel.writeString(name);
        parcel.writeString(tel);
        parcel.writeInt(dataFromType != null ? dataFromType.getId() : -1);
        parcel.writeInt(useCount);
    }

    protected OftenContact(Parcel in) {
        readFromParcel(in);
    }

    protected void readFromParcel(Parcel parcel) {
        id = (Long) parcel.readValue(Long.class.getClassLoader());
        dataType = DataType.convert(parcel.readInt());
        dataId = parcel.readLong();
        name = parcel.readString();
        tel = parcel.readString();
        dataFromType = DataFromType.convert(parcel.readInt());
        useCount = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OftenContact> CREATOR = new Creator<OftenContact>() {
        @Override
        public OftenContact createFromParcel(Parcel in) {
            return new OftenContact(in);
        }

        @Override
        public OftenContact[] newArray(int size) {
            return new OftenContact[size];
        }
    };

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DataType getDataType() {
        return this.dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public long getDataId() {
        return this.dataId;
    }

    public void setDataId(long dataId) {
        this.dataId = dataId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTel() {
        return this.tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public DataFromType getDataFromType() {
        return this.dataFromType;
    }

    public void setDataFromType(DataFromType dataFromType) {
        this.dataFromType = dataFromType;
    }

    public int getUseCount() {
        return this.useCount;
    }

    public void setUseCount(int useCount) {
        this.useCount = useCount;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
