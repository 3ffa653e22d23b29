/*
 * Shows the user's frequent meeting contacts that resolve to organization members, and lets the
 * user pick one phone number for each. The list loads on a background executor: doInBackground
 * resolves the members and onPostExecute builds the adapter with the shared selected map. Three
 * header rows pass navigation to an OnClickTypeListener. Selection syncs both ways, as in the
 * group picker: onSelectedChange reports picks to memberActionListener, and changeItemSelected
 * copies outside picks into the adapter. Both listeners should be set before initView, because the
 * row clicks do not null-check and loading reads the selected map.
 */
package cn.velvirio.sc_uni_app.view.contact.fragment;

import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.ThreadPoolManager;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.contact.ISelectMember;
import cn.velvirio.sc_uni_app.view.contact.MemberActionListener;
import cn.velvirio.sc_uni_app.view.contact.list.OftenContactListAdapter;
import cn.velvirio.sc_uni_app.vo.SelectMember;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.OftenContact;
import velvirio.cn.contact.model.OrgMember;

public class SelectMeetMemberFragment extends BaseFragment implements ISelectMember, OftenContactListAdapter.OnNodeSelectedListener {
    private MemberActionListener memberActionListener;//选择谁了
    /**
     * The row click handlers call this without a null check, so it must be set before any row is
     * tapped.
     */
    private OnClickTypeListener onClickTypeListener;
    private ContactManager contactManager;
    private OftenContactListAdapter listAdapter;
    protected ListView listView;

    protected LinearLayout llMember;
    protected LinearLayout llGroup;
    protected LinearLayout llPrivate;


    @Override
    public void setMemberActionListener(MemberActionListener listener) {
        memberActionListener = listener;
    }

    public void setOnClickTypeListener(OnClickTypeListener onClickTypeListener) {
        this.onClickTypeListener = onClickTypeListener;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_select_meet_member;
    }

    @Override
    protected void initView() {
        listView = (ListView) rootView.findViewById(R.id.listView);

        llMember = (LinearLayout) rootView.findViewById(R.id.ll_member);
        llGroup = (LinearLayout) rootView.findViewById(R.id.ll_group);
        llPrivate = (LinearLayout) rootView.findViewById(R.id.ll_private);

        llMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTypeListener.onClickMember();
            }
        });
        llGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTypeListener.onClickGroup();
            }
        });
        llPrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTypeListener.onClickPrivate();
            }
        });

        contactManager = ContactManager.getInstance(mContext);

        initData();
    }

    private void initData() {

        // With no context, nothing loads and the list stays without an adapter.
        if (mContext == null) {
            return;
        }
        AsyncTask<ContactManager, Void, List<OftenContact>> asyncTask = new AsyncTask<ContactManager, Void, List<OftenContact>>() {
            @Override
            protected List<OftenContact> doInBackground(ContactManager... params) {
                // A null manager gives a null result, and onPostExecute then does nothing.
                if (params == null || params.length == 0 || params[0] == null) {
                    return null;
                }

                ContactManager mgr = params[0];
                List<OftenContact> tempList = new ArrayList<>();
                // Keeps only Member-type entries whose member record exists; other data types and
                // ids with no record are dropped. Each kept entry gets its OrgMember attached on
                // the background thread.
                for (OftenContact oftenContact : mgr.getMeetingOftenContact()) {
                    if (oftenContact.getDataType() == OftenContact.DataType.Member) {
                        OrgMember orgMember = mgr.getOrgMemberById(oftenContact.getDataId());
                        if (orgMember != null) {
                            oftenContact.setData(orgMember);
                            tempList.add(oftenContact);
                        }
                    }
                }

                return tempList;
            }

            @Override
            protected void onPostExecute(List<OftenContact> oftenContacts) {
                // Binding is skipped when the load returned null or the context is gone by the
                // time it finishes.
                if (oftenContacts == null || mContext == null) {
                    return;
                }

                // Stays null when no member listener is set, and the adapter receives it as is.
                Map<String, SelectMember> selectedMap = null;

                if (memberActionListener != null) {
                    selectedMap = memberActionListener.getSelectedMap();
                }
                listAdapter = new OftenContactListAdapter(mContext, oftenContacts, selectedMap);
                listAdapter.setOnNodeSelectedListener(SelectMeetMemberFragment.this);
                listView.setAdapter(listAdapter);
            }
        };

        // The manager is passed as a task parameter, so the background work uses the reference
        // captured here even if onDestroyView later nulls the field.
        asyncTask.executeOnExecutor(ThreadPoolManager.getInstance().getPageDataLoadExecutor(),
                contactManager);
    }


    @Override
    public void onDestroyView() {
        contactManager = null;
        // Detaches this fragment from the adapter's callbacks before the adapter reference is
        // dropped.
        if (listAdapter != null) {
            listAdapter.setOnNodeSelectedListener(null);
            listAdapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void changeItemSelected(SelectMember selectMember, boolean isSelected) {
        // Only org-member selections are copied in, and only while this adapter is the one
        // attached to the list.
        if (listAdapter != null && listView.getAdapter() == listAdapter) {
            //如果别处选择了，这里就选上
            if (selectMember.getType() == SelectMember.TYPE_ORG_MEMBER) {
                listAdapter.setSelected(selectMember.getId(), isSelected, selectMember.getTel());
            }
        }
    }

    @Override
    public void onSelectedChange(OrgMember orgMember, String tel, boolean isSelected) {
        // Same rule as the group picker: every number that is not being selected is deselected
        // first, then the chosen one is selected. Adapter ticks are keyed by getId() and change
        // only when changeSelect returns true.
        boolean tel2Selected = tel.equals(orgMember.getMemTel2()) && isSelected;
        boolean mobileSelected = tel.equals(orgMember.getMemMobile()) && isSelected;

        if (memberActionListener != null) {
            if (!tel2Selected && memberActionListener.changeSelect(orgMember.getMemTel2(), orgMember, false)) {
                listAdapter.setSelected(orgMember.getId(), false, orgMember.getMemTel2());
            }
            if (!mobileSelected && memberActionListener.changeSelect(orgMember.getMemMobile(), orgMember, false)) {
                listAdapter.setSelected(orgMember.getId(), false, orgMember.getMemMobile());
            }

            if (tel2Selected && memberActionListener.changeSelect(orgMember.getMemTel2(), orgMember, true)) {
                listAdapter.setSelected(orgMember.getId(), true, orgMember.getMemTel2());
            }
            if (mobileSelected && memberActionListener.changeSelect(orgMember.getMemMobile(), orgMember, true)) {
                listAdapter.setSelected(orgMember.getId(), true, orgMember.getMemMobile());
            }

        }

    }

    /**
     * One callback for each of the three header rows.
     */
    public interface OnClickTypeListener {

        void onClickMember();

        void onClickGroup();

        void onClickPrivate();
    }
}
