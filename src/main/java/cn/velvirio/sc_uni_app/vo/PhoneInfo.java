/*
 * Holds one phone-number attribution record and turns its province, city and carrier into a single
 * display string. The constructor or setters fill the fields, and getDetail is the only way to
 * read them back.
 */
package cn.velvirio.sc_uni_app.vo;

/**
 * 手机号码归属地信息（TBL_PHONEINFO 一行）
 */
public class PhoneInfo {

    private Integer id;
    private String prefix;
    private String mobileType;
    private String phoneHeader;
    private String province;
    private String city;
    private String areaCode;
    private String postCode;

    public PhoneInfo(Integer id, String prefix, String mobileType, String phoneHeader, String province,
                     String city, String areaCode, String postCode) {
        this.id = id;
        this.prefix = prefix;
        this.mobileType = mobileType;
        this.phoneHeader = phoneHeader;
        this.province = province;
        this.city = city;
        this.areaCode = areaCode;
        this.postCode = postCode;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setMobileType(String mobileType) {
        this.mobileType = mobileType;
    }

    public void setPhoneHeader(String phoneHeader) {
        this.phoneHeader = phoneHeader;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    /**
     * 归属地描述，如“广东 深圳 中国移动”
     */
    public String getDetail() {
        // Parts are joined with single spaces and null parts are skipped. The final trim removes
        // the leading space left when province is null, so all-null fields give an empty string.
        StringBuilder sb = new StringBuilder();
        if (province != null) {
            sb.append(province);
        }
        // City is dropped when it equals the province, so province "北京", city "北京" and carrier
        // "中国移动" give "北京 中国移动" instead of the name twice.
        if (city != null && !city.equals(province)) {
            sb.append(' ').append(city);
        }
        if (mobileType != null) {
            sb.append(' ').append(mobileType);
        }
        return sb.toString().trim();
    }
}
