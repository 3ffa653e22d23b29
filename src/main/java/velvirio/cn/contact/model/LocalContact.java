/*
 * Holds one contact's id, name, phone numbers and sort key, plus a flag for whether the name is
 * itself a phone number, and carries them across Android parcels. writeToParcel and readFromParcel
 * must keep the same field order: id, name, flag, number list. The sort key is not parceled, so a
 * contact rebuilt from a parcel has a null sort key.
 */
package velvirio.cn.contact.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class LocalContact implements Parcelable {
    private Integer id;
    private String name;
    private boolean nameIsPhone;
    private List<String> phone;
    private String sortKey;

    public LocalContact() {
    }

    public LocalContact(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The list is stored as passed, so later changes through addPhoneNumber also show in the
     * caller's list.
     */
    public LocalContact(int id, String name, List<String> phone, String sortKey) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.sortKey = sortKey;
    }


    public static final Creator<LocalContact> CREATOR = new Creator<LocalContact>() {
        @Override
        public LocalContact createFromParcel(Parcel in) {
            return new LocalContact(in);
        }

        @Override
        public LocalContact[] newArray(int size) {
            return new LocalContact[size];
        }
    };

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the name and its phone flag together, so the two cannot fall out of step.
     */
    public void setName(String name, boolean isPhone) {
        this.setName(name);
        this.setNameIsPhone(isPhone);
    }

    public boolean getNameIsPhone() {
        return nameIsPhone;
    }

    public void setNameIsPhone(boolean nameIsPhone) {
        this.nameIsPhone = nameIsPhone;
    }

    public List<String> getPhone() {
        return phone;
    }

    public void setPhone(List<String> phone) {
        this.phone = phone;
    }

    /**
     * Creates the list on the first number, so a contact from the no-arg constructor can be filled
     * one number at a time.
     */
    public void addPhoneNumber(String number) {
        if (this.phone == null)
            this.phone = new ArrayList<>();

        this.phone.add(number);
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    /**
     * Returns "" when the list is null or empty, as for a contact built with the
     * no-arg constructor and no numbers added.
     */
    public String getFirstPhone() {
        String firstPhone = "";
        if (this.phone != null && this.phone.size() > 0) {
            firstPhone = this.phone.get(0);
        }

        return firstPhone;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeInt unboxes the Integer id, so id must be set before parceling; a null id throws
        // NullPointerException.
        dest.writeInt(id);
        dest.writeString(name);
        // The flag travels as 1 or 0, and readFromParcel treats only 1 as true.
        dest.writeInt(nameIsPhone ? 1 : 0);
        dest.writeStringList(phone);
    }

    private void readFromParcel(Parcel in) {
        id = in.readInt();
        name = in.readString();
        nameIsPhone = in.readInt() == 1;
        // readStringList fills the list it is given, so a new empty list is made first.
        phone = new ArrayList<>();
        in.readStringList(phone);
    }
}
