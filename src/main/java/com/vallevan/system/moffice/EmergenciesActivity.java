/*
 * Runs a four-tab screen on top of SipManager. onCreate points VersionConfig and SipManager at the
 * dispatch host and ports, logs in with the name from the launching intent, marks the tab of the
 * fragment in R.id.content, wires each tab to swap in a new fragment, and registers a receiver for
 * message-update and signed-in-elsewhere broadcasts. onTabClicked and setUnSlected keep one tab's
 * icon and label marked selected. onResume reloads messages, and onDestroy unregisters the
 * receiver and logs out.
 */
package com.vallevan.system.moffice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.SipManager;
import cn.velvirio.sc_uni_app.utils.VersionConfig;
import cn.velvirio.sc_uni_app.view.contact.ContactFragment;
import cn.velvirio.sc_uni_app.view.main.MoreFragment;
import cn.velvirio.sc_uni_app.view.recent.RecentCallFragment;
import cn.velvirio.sc_uni_app.view.task.TaskFragment;

import com.hjq.toast.ToastUtils;

public class EmergenciesActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getCanonicalName();
    private LinearLayout callTab, contactTab, settingTab;
    /**
     * Each tab has an icon and a label that are selected together; setUnSlected clears all eight
     * before one pair is set again.
     */
    private ImageView messageImg, contactImg, callImg, settingImg;
    private TextView messageTXt, callTXt, contactTXt, settingTXt;
    private RelativeLayout messageTab;


    /**
     * Created and registered in onCreate; onDestroy unregisters it only when it is non-null.
     */
    BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_activity_main);
        // The host and ports have to be set before loginWithUserName below, because the login uses
        // whatever address is configured when it runs. The system properties moffice.dispatch.host,
        // .port and .sipPort replace the fixed values (tests point them at 127.0.0.1).
        VersionConfig.getInstance().setDefaultHost(System.getProperty("moffice.dispatch.host", "203.0.113.10"));
        VersionConfig.getInstance().setDefaultPort(Integer.getInteger("moffice.dispatch.port", 8187));
        SipManager.getInstance().setSipIp(System.getProperty("moffice.dispatch.host", "203.0.113.10"));
        SipManager.getInstance().setSipPort(Integer.getInteger("moffice.dispatch.sipPort", 8194));
        SipManager.getInstance().setInner(false);
        // The user name comes from the launching intent's "name" extra, read as a Serializable and
        // cast to String, so a non-String extra under that key throws ClassCastException here; a
        // successful login does nothing further in this class.
        SipManager.getInstance().loginWithUserName(this, (String) getIntent().getSerializableExtra("name"), new SipManager.LoginListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailed(String reason) {
                // A failed login closes this screen and shows the reason text as a toast.
                finish();
                ToastUtils.show(reason);
            }
        });
        messageTab = (RelativeLayout) findViewById(R.id.message_layout);
        callTab = (LinearLayout) findViewById(R.id.call_layout);
        contactTab = (LinearLayout) findViewById(R.id.contact_layout);
        settingTab = (LinearLayout) findViewById(R.id.setting_layout);
        messageImg = (ImageView) findViewById(R.id.message_img);
        contactImg = (ImageView) findViewById(R.id.contact_img);
        callImg = (ImageView) findViewById(R.id.call_img);
        settingImg = (ImageView) findViewById(R.id.setting_img);
        messageTXt = (TextView) findViewById(R.id.message_txt);
        contactTXt = (TextView) findViewById(R.id.contact_txt);
        callTXt = (TextView) findViewById(R.id.call_txt);
        settingTXt = (TextView) findViewById(R.id.setting_txt);
        // Only on a fresh start: after recreation the FragmentManager restores the fragment that
        // was in R.id.content, and adding another would stack a second one in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content, TaskFragment.newInstance()).commit();
        }
        // Marks the tab whose fragment is shown as selected; the first tab when none is restored.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content);
        if (shown instanceof RecentCallFragment) {
            callImg.setSelected(true);
            callTXt.setSelected(true);
        } else if (shown instanceof ContactFragment) {
            contactImg.setSelected(true);
            contactTXt.setSelected(true);
        } else if (shown instanceof MoreFragment) {
            settingImg.setSelected(true);
            settingTXt.setSelected(true);
        } else {
            messageImg.setSelected(true);
            messageTXt.setSelected(true);
        }
        // Each click builds a new fragment instance, even when that tab is already showing, and
        // onTabClicked swaps it in.
        messageTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClicked(messageImg, messageTXt, TaskFragment.newInstance());
            }
        });
        callTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClicked(callImg, callTXt, RecentCallFragment.newInstance());
            }
        });
        contactTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClicked(contactImg, contactTXt, ContactFragment.newInstance());
            }
        });
        settingTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClicked(settingImg, settingTXt, MoreFragment.newInstance());
            }
        });
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(SipManager.SC_UPDATE_MSG)) {
                    intent.getIntExtra(SipManager.SC_UPDATE_MSG_COUNT, 0);
                } else if (intent.getAction().equals(SipManager.SC_LOGIN_OTHER)) {
                    // When the account is signed in elsewhere, the SIP session is logged out; the
                    // activity itself stays open.
                    Log.d(TAG, "SC_LOGIN_OTHER");
                    SipManager.getInstance().logout();
                }
            }
        };
        IntentFilter filter = new IntentFilter(SipManager.SC_UPDATE_MSG);
        filter.addAction(SipManager.SC_UPDATE_MSG);
        filter.addAction(SipManager.SC_LOGIN_OTHER);
        // Registered with this activity as context, so it has to be unregistered before the
        // activity goes away; onDestroy does that.
        registerReceiver(receiver, filter);
    }


    /**
     * Clears every tab, marks the chosen icon and label, then replace removes whatever fragment
     * sits in R.id.content and puts the new one there.
     */
    private void onTabClicked(ImageView selectedIcon, TextView selectedText, Fragment fragment) {
        setUnSlected();
        selectedIcon.setSelected(true);
        selectedText.setSelected(true);
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    private void setUnSlected() {
        messageImg.setSelected(false);
        messageTXt.setSelected(false);
        callImg.setSelected(false);
        callTXt.setSelected(false);
        contactImg.setSelected(false);
        contactTXt.setSelected(false);
        settingImg.setSelected(false);
        settingTXt.setSelected(false);
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // Logout runs on every destroy, including recreation after a configuration change, after
        // which onCreate logs in again.
        SipManager.getInstance().logout();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Messages are reloaded on every return to the foreground, not only at creation.
        SipManager.getInstance().loadMsg();
    }
}
