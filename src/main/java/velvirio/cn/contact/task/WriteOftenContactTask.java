/*
 * Looks up a phone number in three sources in a fixed order and records the first match as a
 * frequent contact, on a background thread. The order is org member, matched by any of its
 * numbers, then dispatch group, then local contact. Each match is written through
 * ContactManager.insertOrUpdate with that source's id and name.
 */
package velvirio.cn.contact.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.contact.model.OftenContact;
import velvirio.cn.contact.model.OrgMember;

/**
 * 通话结束后更新常用联系人: 按号码依次匹配组织机构用户、调度组、本地联系人, 匹配到的记一次
 */
public class WriteOftenContactTask extends AsyncTask<Void, Void, Void> {
    private final ContactManager contactManager;
    private final String tel;

    public WriteOftenContactTask(ContactManager contactManager, String tel) {
        this.contactManager = contactManager;
        this.tel = tel;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // A null or empty number ends the task before any lookup runs, so nothing is written.
        if (TextUtils.isEmpty(tel)) {
            return null;
        }
        // This order sets precedence: a number held by both a member and a group is recorded only
        // as the member, because each hit returns at once.
        OrgMember member = contactManager.getOrgMemberByAllTel(tel);
        if (member != null) {
            // The source is passed as Unknown for every kind of match, so records from this task
            // do not say where the call came from.
            contactManager.insertOrUpdate(OftenContact.DataType.Member, member.getId(), member.getMemName(), tel, OftenContact.DataFromType.Unknown);
            return null;
        }
        DispGroup group = contactManager.getDispGroupByTel(tel);
        if (group != null) {
            contactManager.insertOrUpdate(OftenContact.DataType.Group, group.getId(), group.getGroupName(), tel, OftenContact.DataFromType.Unknown);
            return null;
        }
        LocalContact localContact = contactManager.getLocalContactByAllTel(tel);
        if (localContact != null) {
            contactManager.insertOrUpdate(OftenContact.DataType.Private, localContact.getId(), localContact.getName(), tel, OftenContact.DataFromType.Unknown);
        }
        // When no source matches, the task finishes without writing anything.
        return null;
    }
}
