/*
 * Advanced settings screen that binds its buttons after the base activity's onCreate. One button
 * asks for confirmation, then wipes the locally stored contacts and reloads local and remote
 * contacts on a new background thread. Two other buttons open the other-config and video-rotation
 * screens. The contact manager is fetched once in onCreate and used later by the dialog handler.
 */
package cn.velvirio.sc_uni_app.view.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.widget.BaseDialog;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.sc_base.log.SCLog;

public class AdvanceSettingActivity extends BaseActivity {
    private final static String TAG = AdvanceSettingActivity.class.getCanonicalName();
    View clearLocalData;
    TextView mClearLocalContact;
    View updateLocalContact;
    View otherSetting;
    View rotateButton;

    private ContactManager contactManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clearLocalData = findViewById(R.id.clear_local_data);
        mClearLocalContact = (TextView) findViewById(R.id.clear_local_contact);
        updateLocalContact = findViewById(R.id.update_local_contact);
        otherSetting = findViewById(R.id.other_setting);
        rotateButton = findViewById(R.id.video_rotate_setting);

        contactManager = ContactManager.getInstance(this);

        updateLocalContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BaseDialog(context).builder()
                        .setMessage(getStrFromRes(R.string.confirm_update_contacts))
                        .setPositiveButton(getStrFromRes(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing runs on the UI thread and finishes before the reload
                                // thread is started.
                                contactManager.clearLocalData();
                                // Reload local and remote contacts in the background
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Local contacts load first, then remote ones, one after
                                        // the other on this thread. If either call throws, the
                                        // rest is skipped, the message is logged as a warning, and
                                        // logout() is called from this background thread.
                                        try {
                                            contactManager.getLocalContactManager().loadLocalData();
                                            // The manager is fetched again through getInstance
                                            // with the base activity's context, instead of through
                                            // the field.
                                            ContactManager.getInstance(context).loadRemoteData();
                                        } catch (Exception ex) {
                                            SCLog.w(TAG, ex.getMessage());
                                            logout();
                                        }
                                    }
                                }).start();
                                // The dialog closes right away without waiting for the reload
                                // thread, which keeps running after the dialog is gone.
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getStrFromRes(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel only closes the dialog; nothing is cleared or reloaded.
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
        otherSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens OtherConfigActivity on top of this screen, which stays on the back stack.
                startActivity(new Intent(AdvanceSettingActivity.this, OtherConfigActivity.class));
            }
        });

        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AdvanceSettingActivity.this, VideoRotateSettingActivity.class));
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_advance_setting;
    }

    @Override
    public void initView() {

    }
}
