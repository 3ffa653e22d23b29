/*
 * Read-only member record: the primitive id reads 0 when unset, while the boxed memId may be null.
 */
package velvirio.cn.message.http.dto;

/**
 * 会话成员：id 为账号id
 */
public class ConvrAccountDto {

    private long id;
    private Long memId;
    private String name;
    private String tel;

    public long getId() {
        return id;
    }

    public Long getMemId() {
        return memId;
    }

    public String getName() {
        return name;
    }

    public String getTel() {
        return tel;
    }
}
