/*
 * Holds one entry of the corp list and builds an OrgCorp from its id, name and org code on each
 * call.
 */
package velvirio.cn.contact.model;

/**
 * 企业列表(listOrgCorpByParent)的元素
 */
public class CorpResponseBean {
    private Long id;
    private String corpName;
    private String orgCode;

    public Long getId() {
        return id;
    }

    public OrgCorp getOrgCorp() {
        return new OrgCorp(id, corpName, orgCode);
    }
}
