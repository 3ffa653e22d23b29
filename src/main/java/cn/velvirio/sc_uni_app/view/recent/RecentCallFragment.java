/*
 * Hosts a slide-up dial pad above a child-fragment area that holds one of three pages: dial-number
 * search results, all recent calls and missed calls. Radio buttons and dial-pad number changes
 * call showFragment, which swaps the current child and records the previous page index, so
 * clearing the number returns to that page. A broadcast receiver, registered in initView and
 * removed in onDestroyView, reruns checkServerConnection on connectivity and SIP registration
 * changes to update two error banners. Scrolling or touching any child list hides the dial pad
 * with an animation, and tapping rlShowDial slides it back in.
 */
package cn.velvirio.sc_uni_app.view.recent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.CallUtil;
import cn.velvirio.sc_uni_app.utils.VersionConfig;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.widget.DialView;
import cn.velvirio.sc_uni_app.widget.ScrollListenerListView;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import velvirio.cn.sc_base.NetUtils;

public class RecentCallFragment extends BaseFragment implements ScrollListenerListView.OnListScrollListener {


    /**
     * The page constants double as indices into fragments, so they must stay 0, 1 and 2 and match
     * its length.
     */
    public static final int PAGE_DIAL = 0;
    public static final int PAGE_ALL = 1;
    public static final int PAGE_MISSED = 2;

    private BroadcastReceiver connectionReceiver;

    protected RadioGroup topButtons;
    protected DialView dialView;
    protected RelativeLayout rlShowDial;
    protected RadioButton btnMissedCall;
    protected RelativeLayout rlActionBar;
    protected TextView tvServerConnectionFailed;
    protected TextView tvNetworkDisconnected;

    private Fragment currentFragment;
    /**
     * Starts at PAGE_ALL, so the first initView shows all calls; lastFragmentIndex defaults to 0,
     * which is PAGE_DIAL.
     */
    private int currentFragmentIndex = 1;
    private int lastFragmentIndex;
    private String search;
    /**
     * True while a slide-in or slide-out runs, so a second animation cannot start on top of it.
     */
    private boolean dialDoAnimation = false;
    /**
     * Set only during initView, so showFragment re-adds the page even when index equals
     * currentFragmentIndex and leaves the action bar alone.
     */
    private boolean firstLoad = false;

    /**
     * -1 means no view has been destroyed yet; otherwise it holds lastFragmentIndex across a view
     * rebuild.
     */
    private int lastFragmentIndexOnDestroy = -1;

    /**
     * Filled all at once by getFragmentItem and emptied by onDestroyView, so the slots are either
     * all set or all null.
     */
    private Fragment[] fragments = new Fragment[3];

    public RecentCallFragment() {
    }

    public static RecentCallFragment newInstance() {
        RecentCallFragment fragment = new RecentCallFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_recent_call;
    }

    @Override
    protected void initView() {
        rlActionBar = (RelativeLayout) rootView.findViewById(R.id.action_bar);
        topButtons = (RadioGroup) rootView.findViewById(R.id.top_buttons);
        btnMissedCall = (RadioButton) rootView.findViewById(R.id.missed_call);
        tvServerConnectionFailed = (TextView) rootView.findViewById(R.id.tv_server_connection_failed);
        tvNetworkDisconnected = (TextView) rootView.findViewById(R.id.error_info);
        rlShowDial = (RelativeLayout) rootView.findViewById(R.id.rl_show_dial);
        dialView = (DialView) rootView.findViewById(R.id.dial_view);

        topButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.all_talks) {
                    showFragment(RecentCallFragment.PAGE_ALL);

                } else if (checkedId == R.id.missed_call) {
                    showFragment(RecentCallFragment.PAGE_MISSED);
                }
            }
        });

        rlShowDial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDial();
            }
        });

        dialView.showCallButton(true);
        dialView.setShowTelNumber(false);
        dialView.setOnCallButtonClickListener(new DialView.OnCallButtonClickListener() {
            @Override
            public void onVoiceCallClick(String telNumber) {
                // makeCall runs before the empty check, so CallUtil handles an empty number; the
                // dial pad is cleared and the previous page restored only when a number was
                // entered.
                makeCall("voice_call", telNumber);
                if (TextUtils.isEmpty(telNumber)) {
                    return;
                }
                if (onCleanDialListener != null) {
                    onCleanDialListener.onClean();
                }
            }

            @Override
            public void onVideoCallClick(String telNumber) {
                makeCall("video_call", telNumber);
                if (TextUtils.isEmpty(telNumber)) {
                    return;
                }
                if (onCleanDialListener != null) {
                    onCleanDialListener.onClean();
                }
            }
        });

        dialView.setOnTelNumberChangeListener(new DialView.OnTelNumberChangeListener() {
            @Override
            public void onNumberChange(String oldNumber, String number) {
                // An empty number returns to the page shown before dialing; if that was the dial
                // page, checking the missed-call button makes the RadioGroup listener show
                // PAGE_MISSED instead.
                if (TextUtils.isEmpty(number)) {
                    if (lastFragmentIndex != PAGE_DIAL) {
                        showFragment(lastFragmentIndex);
                    } else {
                        btnMissedCall.setChecked(true);
                    }
                } else {
                    // The dial page is shown first so getFragmentItem has created the fragments
                    // before search is called; search is kept so a later DialSearchFragment starts
                    // with the same text.
                    showFragment(PAGE_DIAL);
                    DialSearchFragment fragment = (DialSearchFragment) getFragmentItem(PAGE_DIAL);
                    if (fragment != null) {
                        fragment.search(number);
                    }
                    search = number;
                }
            }
        });


        tvNetworkDisconnected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("android.settings.SETTINGS");
                startActivity(intent);
            }
        });

        // The child fragments were removed in onDestroyView, so the current page is re-added even
        // though its index is unchanged.
        firstLoad = true;
        if (currentFragmentIndex == PAGE_ALL) {
            showFragment(PAGE_ALL);
        } else if (currentFragmentIndex == PAGE_MISSED) {
            showFragment(PAGE_MISSED);
        } else if (currentFragmentIndex == PAGE_DIAL) {
            showFragment(PAGE_DIAL);
        }

        // showFragment just set lastFragmentIndex to currentFragmentIndex; for example, with page
        // 2 current it becomes 2, and this restores the value saved before the view was destroyed.
        if (lastFragmentIndexOnDestroy != -1) {
            lastFragmentIndex = lastFragmentIndexOnDestroy;
        }

        firstLoad = false;

        initReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkServerConnection();
    }

    @Override
    public void onDestroyView() {

        // Saved before the children are dropped so initView can restore where "back" leads.
        lastFragmentIndexOnDestroy = lastFragmentIndex;

        if (currentFragment != null) {
            // commitAllowingStateLoss lets the removal go through even if the host state has
            // already been saved.
            getChildFragmentManager().beginTransaction().remove(currentFragment).commitAllowingStateLoss();
        }
        currentFragment = null;

        //删除所有fragment

        for (int i = 0; i < fragments.length; i++) {

            // Listeners are cleared so the discarded fragments stop calling back into this parent;
            // nulling every slot makes the next getFragmentItem build fresh ones.
            if (fragments[i] instanceof DialSearchFragment) {
                ((DialSearchFragment) fragments[i]).setOnListScrollListener(null);
                ((DialSearchFragment) fragments[i]).setOnCleanDialListener(null);
            }

            if (fragments[i] instanceof RecentAllFragment) {
                ((RecentAllFragment) fragments[i]).setOnListScrollListener(null);
            }

            fragments[i] = null;
        }

        destroyReceiver();
        super.onDestroyView();
    }

    private void initReceiver() {
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkServerConnection();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("cn.jaldevel.sip.SipRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
        // Registered on mContext, so destroyReceiver must run once per initView to unregister it.
        mContext.registerReceiver(connectionReceiver, filter);
    }

    private void destroyReceiver() {
        if (connectionReceiver != null) {
            mContext.unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
    }

    private void checkServerConnection() {
        // sipContext comes from BaseFragment; without it neither banner is updated.
        if (sipContext == null) return;

        // The toast appears every time this runs while unregistered, including on each resume and
        // each broadcast.
        if (sipContext.isRegistered() == false) {
            ToastUtil.showToast(mContext, "sip服务没有连接注册");
        }
        // Both banners are hidden first and at most one is shown again: the network banner when
        // offline, otherwise the server banner when SIP is not registered.
        tvNetworkDisconnected.setVisibility(View.GONE);
        tvServerConnectionFailed.setVisibility(View.GONE);
        boolean connected = NetUtils.checkNet(mContext);
        if (!connected) {
            tvNetworkDisconnected.setVisibility(View.VISIBLE);
        } else {
            int visibility = sipContext.isRegistered() ? View.GONE : View.VISIBLE;
            tvServerConnectionFailed.setVisibility(visibility);
        }
    }

    private void showFragment(int index) {
        // Outside initView the action bar is hidden only on the dial page, and asking for the
        // current page does nothing.
        if (!firstLoad) {
            if (index != PAGE_DIAL) {
                rlActionBar.setVisibility(View.VISIBLE);
            } else {
                rlActionBar.setVisibility(View.GONE);
            }

            if (index == currentFragmentIndex) {
                return;
            }
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Remove and add are in one transaction, so only one child sits in R.id.pager at a time.
        if (currentFragment != null) {
            transaction.remove(currentFragment);
        }
        Fragment fragment = getFragmentItem(index);
        transaction.add(R.id.pager, fragment).commit();
        // The page being left becomes lastFragmentIndex; for example, going from missed (2) to
        // dial (0) sets last to 2 and current to 0.
        lastFragmentIndex = currentFragmentIndex;
        currentFragmentIndex = index;
        currentFragment = fragment;
    }

    private Fragment getFragmentItem(int index) {
        // Indices outside 0..2 give null, so callers must pass one of the page constants.
        if (index < 0) return null;
        if (index >= fragments.length) return null;

        // Because the slots fill together, one null slot means all are null; the first call for
        // any index, e.g. 1, builds all three and returns fragments[1].
        if (fragments[index] != null) {
            return fragments[index];
        }

        //DIAL
        DialSearchFragment dialSearchFragment = new DialSearchFragment();
        dialSearchFragment.setOnCleanDialListener(onCleanDialListener);
        dialSearchFragment.setOnListScrollListener(this);
        // Seeds the new search page with the last typed number, which is null before any input.
        dialSearchFragment.search(search);
        dialSearchFragment.initData(mContext);
        fragments[PAGE_DIAL] = dialSearchFragment;

        //ALL
        RecentAllFragment allFragment = RecentAllFragment.getInstance();
        allFragment.setOnListScrollListener(this);
        fragments[PAGE_ALL] = allFragment;

        //Missed
        RecentMissedFragment missedFragment = RecentMissedFragment.getInstance();
        missedFragment.setOnListScrollListener(this);
        fragments[PAGE_MISSED] = missedFragment;

        return fragments[index];
    }

    private void makeCall(String callType, String telNumber) {
        CallUtil.makeCall(getActivity(), sipContext, callType, telNumber);
    }

    @Override
    public void onScroll(boolean touchDown, boolean scrollFlag) {
        Log.w("RecentCallFragment", "scrollFlag = " + scrollFlag + " touchDown = " + touchDown);

        if (touchDown || scrollFlag) {
            hideDial();
        }
    }

    /**
     * Built at construction, before initView, so it is ready when getFragmentItem passes it to
     * DialSearchFragment; it clears the number and returns to the previous page, like an empty
     * number does.
     */
    private DialSearchFragment.OnCleanDialListener onCleanDialListener = new DialSearchFragment.OnCleanDialListener() {
        @Override
        public void onClean() {
            dialView.cleanTelNumber(false);

            if (lastFragmentIndex != PAGE_DIAL) {
                showFragment(lastFragmentIndex);
            } else {//如果上次就是在拨号界面，则显示未接来电
                btnMissedCall.setChecked(true);
            }
        }
    };

    private void showDial() {
        // Does nothing if the pad is already visible or an animation is running.
        if (dialView.getVisibility() == View.VISIBLE) {
            return;
        }

        if (dialDoAnimation) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The pad is made INVISIBLE before the start and VISIBLE only when the slide
                // begins; dialDoAnimation stays true until the end.
                dialView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dialDoAnimation = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        dialView.setVisibility(View.INVISIBLE);
        dialView.startAnimation(animation);
        dialDoAnimation = true;
    }

    private void hideDial() {
        // When VersionConfig reports isAR_EYE, the pad is never hidden, so scrolling leaves it in
        // place.
        if (VersionConfig.getInstance().isAR_EYE()) {
            return;
        }
        if (dialView.getVisibility() == View.GONE) {
            return;
        }

        if (dialDoAnimation) {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE is set only after the slide-out ends, which is also when showDial will
                // accept a new call.
                dialView.setVisibility(View.GONE);
                dialDoAnimation = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        dialView.startAnimation(animation);
        dialDoAnimation = true;
    }
}
