/*
 * Links one account to a conversation, keeping its account id, name, member id and phone number.
 * It is built either from a ConvrAccountDto plus the owning conversation id, or from every column,
 * and is passed between components as a Parcelable. The parcel order is id, conversationId, accId,
 * name, memId, tel.
 */
package velvirio.cn.message.model;

import android.os.Parcel;
import android.os.Parcelable;

import velvirio.cn.message.http.dto.ConvrAccountDto;

public class ConvrAccount implements Parcelable {
    /**
     * Left null by the DTO constructor; only the full constructor or setId assigns it.
     */
    private Long id;
    private long conversationId;
    private long accId;
    private String name;
    private Long memId;
    private String tel;

    public ConvrAccount() {

    }

    protected ConvrAccount(Parcel in) {
        // Fields are read in the order writeToParcel writes them. id and memId come back as
        // primitive longs, so they are never null after unparcelling.
        this.id = in.readLong();
        this.conversationId = in.readLong();
        this.accId = in.readLong();
        this.name = in.readString();
        this.memId = in.readLong();
        this.tel = in.readString();
    }

    public static final Creator<ConvrAccount> CREATOR = new Creator<ConvrAccount>() {
        @Override
        public ConvrAccount createFromParcel(Parcel in) {
            return new ConvrAccount(in);
        }

        @Override
        public ConvrAccount[] newArray(int size) {
            return new ConvrAccount[size];
        }
    };

    /**
     * The DTO's id becomes accId, not this row's id, which stays null. The conversation id comes
     * from the caller because the DTO does not supply it here.
     */
    public ConvrAccount(ConvrAccountDto dto, long conversationId) {
        this.conversationId = conversationId;
        this.accId = dto.getId();
        this.name = dto.getName();
        this.memId = dto.getMemId();
        this.tel = dto.getTel();
    }

    public ConvrAccount(Long id, long conversationId, long accId, String name, Long memId, String tel) {
        this.id = id;
        this.conversationId = conversationId;
        this.accId = accId;
        this.name = name;
        this.memId = memId;
        this.tel = tel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeLong unboxes id and memId.
        dest.writeLong(this.id);
        dest.writeLong(this.conversationId);
        dest.writeLong(this.accId);
        dest.writeString(this.name);
        dest.writeLong(this.memId);
        dest.writeString(this.tel);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public long getAccId() {
        return accId;
    }

    public void setAccId(long accId) {
        this.accId = accId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getMemId() {
        return memId;
    }

    public void setMemId(Long memId) {
        this.memId = memId;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }
}
