/*
 * Shows the device's local contacts that have a first phone number and lets the user pick numbers
 * from them for the selection held by a MemberActionListener. Tapping a contact with one number
 * toggles it directly. Tapping a contact with several numbers opens a TelSelectDialog so the user
 * can choose which number to use. The adapter's selection marks change only when the listener's
 * changeSelect accepts the change. A broadcast receiver is registered in initView and removed in
 * onDestroyView; while registered, it rebuilds the list whenever the contact store reports a
 * local-contact reset or load.
 */
package cn.velvirio.sc_uni_app.view.contact.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.contact.ISelectMember;
import cn.velvirio.sc_uni_app.view.contact.MemberActionListener;
import cn.velvirio.sc_uni_app.view.contact.list.PrivateContactListAdapter;
import cn.velvirio.sc_uni_app.vo.SelectMember;
import cn.velvirio.sc_uni_app.widget.TelSelectDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import velvirio.cn.contact.event.ContactEventArgs;
import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.LocalContact;

public class PrivateContactFragment extends BaseFragment implements ISelectMember {

    protected ListView listView;
    protected TextView emptyTextView;

    /**
     * Obtained in onViewCreated and cleared in onDestroyView; the posted reload checks it for null
     * to tell whether the view is still alive.
     */
    private ContactManager contactManager;

    private PrivateContactListAdapter listAdapter;
    private MemberActionListener memberActionListener;

    /**
     * Non-null only while registered, so initContactReceiver and destroyContactReceiver can each
     * run more than once without registering or unregistering twice.
     */
    private BroadcastReceiver contactReceiver;


    /**
     * Created on the first tap of a multi-number contact and reused for every later one.
     */
    private TelSelectDialog telSelectDialog;

    @Override
    public void setMemberActionListener(MemberActionListener memberActionListener) {
        this.memberActionListener = memberActionListener;
    }

    @Override
    public void changeItemSelected(SelectMember item, boolean selected) {
        // Ignored until this fragment's adapter is attached to the list, and ignored for any
        // member that is not a local contact.
        if (listAdapter != null && listView.getAdapter() == listAdapter) {
            if (item.getType() == SelectMember.TYPE_LOCAL_CONTACT) {
                // The id is converted to text and parsed as an Integer, so it must fit in the int
                // range; for example, 42L becomes "42" and then 42, while a larger id would throw
                // NumberFormatException.
                listAdapter.setSelected(Integer.valueOf(String.valueOf(item.getId())), selected, item.getTel());
            }
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_contact_node;
    }

    @Override
    protected void initView() {
        emptyTextView = rootView.findViewById(R.id.empty);
        listView = rootView.findViewById(R.id.listView);
        listView.setEmptyView(emptyTextView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // In this branch memberActionListener is used without a null check, so it must be
                // set before any row is tapped.
                final LocalContact localContact = listAdapter.getItem(position);
                // With exactly one number the tap acts as a toggle. If the adapter already records
                // a selected number for the row, that number is deselected; otherwise the first
                // phone is selected.
                if (localContact.getPhone().size() == 1) {
                    String selectedTel = listAdapter.getSelectedTel(position);
                    if (!TextUtils.isEmpty(selectedTel)) {
                        // The row mark is updated only when changeSelect returns true, so a
                        // refused change leaves the list as it was.
                        if (memberActionListener.changeSelect(selectedTel, localContact, false)) {
                            listAdapter.setSelected(localContact.getId(), false, selectedTel);
                        }
                    } else {
                        if (memberActionListener.changeSelect(localContact.getFirstPhone(), localContact, true)) {
                            listAdapter.setSelected(localContact.getId(), true, localContact.getFirstPhone());
                        }
                    }
                } else {
                    if (telSelectDialog == null) {
                        telSelectDialog = new TelSelectDialog(mContext);
                    }
                    // The callback is replaced on every tap so that it captures the contact that
                    // was tapped, not one from an earlier tap.
                    telSelectDialog.setOnSelectTelListener(new TelSelectDialog.OnSelectTelListener() {
                        @Override
                        public void selectTel(String tel, String tel2) {
                            if (memberActionListener != null) {
                                // tel is the number to drop and tel2 the number to add. The drop
                                // runs first, so the adapter's final state comes from the add when
                                // both are given.
                                if (!TextUtils.isEmpty(tel)) {
                                    if (memberActionListener.changeSelect(tel, localContact, false)) {
                                        // The drop passes a null number, unlike the add below,
                                        // which records tel2 as the row's selected number.
                                        listAdapter.setSelected(localContact.getId(), false, null);
                                    }
                                }
                                if (!TextUtils.isEmpty(tel2)) {
                                    if (memberActionListener.changeSelect(tel2, localContact, true)) {
                                        listAdapter.setSelected(localContact.getId(), true, tel2);
                                    }
                                }
                            }
                        }
                    });
                    // The dialog receives the current selection so it can show which of the
                    // numbers is already chosen.
                    telSelectDialog.setData(localContact.getPhone(), listAdapter.getSelectedTel(position));
                    telSelectDialog.show();
                }
            }
        });

        initContactReceiver();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Contacts without a first phone are skipped, because every tap path needs at least one
        // number to select.
        contactManager = ContactManager.getInstance(mContext);
        List<LocalContact> localContactList = contactManager.getAllLocalContacts();

        List<LocalContact> contactList = new ArrayList<>();
        for (LocalContact localContact : localContactList) {
            if (!TextUtils.isEmpty(localContact.getFirstPhone())) {
                contactList.add(localContact);
            }
        }

        // With no listener yet, the adapter is built with a null selection map.
        Map<String, SelectMember> selectedMap = memberActionListener != null ? memberActionListener.getSelectedMap() : null;
        listAdapter = new PrivateContactListAdapter(mContext, contactList, selectedMap);
        listView.setAdapter(listAdapter);
    }

    @Override
    public void onDestroyView() {
        destroyContactReceiver();
        // Cleared after the receiver is removed; a reload posted before that returns early on the
        // null manager.
        contactManager = null;
        super.onDestroyView();
    }

    /**
     * Registers for the contact store's reset and loaded broadcasts. Only events whose args report
     * the local-contact type trigger a reload.
     */
    protected void initContactReceiver() {
        if (contactReceiver == null) {
            contactReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }
                    // The event args travel as a parcelable extra; an intent without them is
                    // ignored.
                    ContactEventArgs eventArgs = intent.getParcelableExtra("Extra_AbsEventArgs");
                    if (eventArgs == null) {
                        return;
                    }
                    if (ContactEventArgs.TYPE_LOCAL_CONTACT == eventArgs.getType()) {
                        // The reload is posted to the main looper, so it runs on the UI thread
                        // after onReceive returns.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null manager means onDestroyView has already run, so the list
                                // is no longer touched.
                                if (contactManager == null) {
                                    return;
                                }
                                List<LocalContact> localContactList = contactManager.getAllLocalContacts();
                                List<LocalContact> contactList = new ArrayList<>();
                                for (LocalContact localContact: localContactList) {
                                    if (!TextUtils.isEmpty(localContact.getFirstPhone())) {
                                        contactList.add(localContact);
                                    }
                                }
                                Map<String, SelectMember> selectedMap = null;
                                if (memberActionListener != null) {
                                    selectedMap = memberActionListener.getSelectedMap();
                                }
                                // If the broadcast arrives before onViewCreated has built an
                                // adapter, one is created here; otherwise the existing adapter is
                                // refilled with the same filtered list and the current selection
                                // map.
                                if (listAdapter == null) {
                                    listAdapter = new PrivateContactListAdapter(mContext, contactList, selectedMap);
                                    listView.setAdapter(listAdapter);
                                } else {
                                    listAdapter.setData(contactList, selectedMap);
                                }
                            }
                        });
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("velvirio.cn.contact.ContactEventArgs.ACTION_RESET");
            filter.addAction("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
            getContext().registerReceiver(contactReceiver, filter);
        }
    }

    protected void destroyContactReceiver() {
        if (contactReceiver != null) {
            getContext().unregisterReceiver(contactReceiver);
            // Cleared so a later initView can register a fresh receiver.
            contactReceiver = null;
        }
    }
}
