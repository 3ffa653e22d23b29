/*
 * Holds a device's status code, account id, MAC and specification, and builds a JSON-style string
 * for them by hand in toString.
 */
package cn.velvirio.sc_uni_app.vo.deviceManage;

public class JxStateBean {

    private int devStatus;

    private int accId;

    private String mac;

    private String specification;

    public int getDevStatus() {
        return devStatus;
    }

    public void setDevStatus(int devStatus) {
        this.devStatus = devStatus;
    }

    public int getAccId() {
        return accId;
    }

    public void setAccId(int accId) {
        this.accId = accId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    @Override
    public String toString() {
        // A null mac or specification is appended as the text null inside quotes. For example,
        // devStatus 1, accId 7, mac null and specification "A" give {"devStatus":1 ,"accId":7
        // ,"mac":"null" ,"specification":"A" ,}.
        StringBuilder builder = new StringBuilder("{");
        builder.append("\"devStatus\":").append(devStatus)
                .append(" ,\"accId\":").append(accId)
                .append(" ,\"mac\":\"").append(mac).append("\" ,")
                .append("\"specification\":\"").append(specification).append("\" ,}");
        return builder.toString();
    }
}
