/*
 * Links a member id to an account id and a member name. The member id is the greenDAO key and is
 * set by the caller, not generated. There are only getters and setters.
 */
package velvirio.cn.contact.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

@Entity
public class OrgMemberAccount {
    @Id(autoincrement = false)
    private Long memId;
    private Long accId;
    private String memName;

    public Long getMemId() {
        return memId;
    }

    public void setMemId(Long memId) {
        this.memId = memId;
    }

    public Long getAccId() {
        return accId;
    }

    public void setAccId(Long accId) {
        this.accId = accId;
    }

    public String getMemName() {
        return memName;
    }

    public void setMemName(String memName) {
        this.memName = memName;
    }
}
