/*
 * Holds a user's profile, shop and token fields as strings and can be passed between Android
 * components as a Parcelable. writeToParcel and CREATOR must handle the thirteen fields in the
 * same order, because a Parcel stores values without names. Equality and hash code depend on
 * UserId alone, so beans with the same id count as equal in sets and maps whatever their other
 * fields. AccountDBTask also stores the whole bean as Gson JSON.
 */
package com.vallevan.system.moffice.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class UserBean implements Parcelable {

    /**
     * Field names are the JSON keys when AccountDBTask stores this bean with Gson, so renaming a
     * field stops older saved rows from filling it.
     */
    private  String  UserId;

    private  String  UserName;

    private  String  domain;

    private  String  Mobile;

    private  String  IsOpenEntityShop;

    private  String  shopname;

    private  String  shopurl;

    private  String  IsOpenWpMall;

    private  String  UserSave;

    private  String  usertoken;

    private  String  usertoken_expiration_time;

    private  String  mes;

    private  String  isActivation;

    /**
     * Android looks up this public static CREATOR field to rebuild the bean; each readString must
     * match the writeString at the same place in writeToParcel.
     */
    public static final Creator<UserBean> CREATOR = new Creator<UserBean>() {
        @Override
        public UserBean createFromParcel(Parcel in) {
            // UserSave, usertoken, usertoken_expiration_time, mes and isActivation follow the
            // shop fields in the Parcel.
            UserBean user = new UserBean();
            user.UserId = in.readString();
            user.UserName = in.readString();
            user.domain = in.readString();
            user.Mobile = in.readString();
            user.IsOpenEntityShop = in.readString();
            user.shopname=in.readString();
            user.shopurl=in.readString();
            user.IsOpenWpMall=in.readString();
            user.UserSave=in.readString();
            user.usertoken=in.readString();
            user.usertoken_expiration_time=in.readString();
            user.mes=in.readString();
            user.isActivation=in.readString();
            return user;
        }

        @Override
        public UserBean[] newArray(int size) {
            return new UserBean[size];
        }
    };
    

    /**
     * Adding a field means writing it here and reading it at the same spot in createFromParcel, or
     * every later field shifts.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(UserId);
        parcel.writeString(UserName);
        parcel.writeString(domain);
        parcel.writeString(Mobile);
        parcel.writeString(IsOpenEntityShop);
        parcel.writeString(shopname);
        parcel.writeString(shopurl);
        parcel.writeString(IsOpenWpMall);
        parcel.writeString(UserSave);
        parcel.writeString(usertoken);
        parcel.writeString(usertoken_expiration_time);
        parcel.writeString(mes);
        parcel.writeString(isActivation);
    }

    /**
     * UserId must be set before the bean is hashed, since a null id throws NullPointerException
     * here.
     */
    @Override
    public int hashCode() {
       return getUserId().hashCode();
    }

    @Override
    public boolean equals(Object object) {
        UserBean o = null;
        if (object instanceof UserBean) {
            o = (UserBean)object;
            // A null UserId on this bean throws NullPointerException; a null id on the other bean
            // simply gives false.
            return  this.UserId.equals(o.getUserId());
        }
        // Reached only for non-UserBean arguments, including null, where Object identity returns
        // false.
        return super.equals(object);
    }
    @Override
    public String toString() {
        // Prints only id and name, for example "user id=7,name=amy".
        return "user id="  + UserId + ",name=" + UserName;
    }

    public String getUserId() {
        return UserId;
    }

    public void setUserId(String userId) {
        UserId = userId;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getMobile() {
        return Mobile;
    }

    public void setMobile(String mobile) {
        Mobile = mobile;
    }

    public String getIsOpenEntityShop() {
        return IsOpenEntityShop;
    }

    public void setIsOpenEntityShop(String isOpenEntityShop) {
        IsOpenEntityShop = isOpenEntityShop;
    }

    public String getShopname() {
        return shopname;
    }

    public void setShopname(String shopname) {
        this.shopname = shopname;
    }

    public String getShopurl() {
        return shopurl;
    }

    public void setShopurl(String shopurl) {
        this.shopurl = shopurl;
    }

    public String getIsOpenWpMall() {
        return IsOpenWpMall;
    }

    public void setIsOpenWpMall(String isOpenWpMall) {
        IsOpenWpMall = isOpenWpMall;
    }



    public String getUserSave() {
        return UserSave;
    }

    public void setUserSave(String userSave) {
        UserSave = userSave;
    }
    

    public String getUsertoken() {
        return usertoken;
    }

    public void setUsertoken(String usertoken) {
        this.usertoken = usertoken;
    }

    public String getUsertoken_expiration_time() {
        return usertoken_expiration_time;
    }

    public void setUsertoken_expiration_time(String usertoken_expiration_time) {
        this.usertoken_expiration_time = usertoken_expiration_time;
    }

    public String getMes() {
        return mes;
    }

    public void setMes(String mes) {
        this.mes = mes;
    }

    public String getIsActivation() {
        return isActivation;
    }

    public void setIsActivation(String isActivation) {
        this.isActivation = isActivation;
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds only strings and no file descriptors.
        return 0;
    }
}
