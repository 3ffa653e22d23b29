/*
 * Hosts a calls screen whose lower area swaps among four child pages, DialSearchFragment,
 * RecentAllFragment, RecentMissedFragment and ContactFragment, kept in one array indexed by the
 * PAGE constants, above a slide-in dial pad and two connection banners. The radio buttons, number
 * changes on the pad and its call buttons all go through showFragment. It replaces the current
 * child and records the previous index in lastFragmentIndex, so clearing the number returns to
 * that page. Scrolling a dial-search or recent-call list hides the pad through onScroll. A
 * broadcast receiver, registered in initView and unregistered in onDestroyView, refreshes the
 * banners, as does onResume.
 */
package cn.velvirio.sc_uni_app.view.recent;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cn.velvirio.sc_uni_app.view.contact.ContactFragment;

public class CallContactFragment extends cn.velvirio.sc_uni_app.view.base.BaseFragment implements cn.velvirio.sc_uni_app.widget.ScrollListenerListView.OnListScrollListener {

    /**
     * Index of the page now shown. It starts at PAGE_ALL and, as a field, outlives onDestroyView,
     * so initView can reopen the same page.
     */
    private int currentFragmentIndex = PAGE_ALL;
    /**
     * Each PAGE constant is also the slot of its page in fragments, so the values must stay within
     * 0..3.
     */
    public static final int PAGE_DIAL = 0;
    public static final int PAGE_ALL = 1;
    public static final int PAGE_MISSED = 2;
    public static final int PAGE_CONTACT = 3;

    protected android.widget.RadioGroup topButtons;
    protected android.widget.RelativeLayout rlActionBar;
    protected android.widget.RadioButton btnMissedCall;
    protected android.widget.TextView tvServerConnectionFailed;
    protected android.widget.TextView tvNetworkDisconnected;

    protected android.widget.RelativeLayout rlShowDial;

    protected cn.velvirio.sc_uni_app.widget.DialView dialView;

    /**
     * Attaches an empty argument Bundle; nothing here reads arguments.
     */
    public static CallContactFragment newInstance() {
        CallContactFragment fragment = new CallContactFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutResource() {
        return cn.velvirio.sc_uni_app.R.layout.fragment_call_contact;
    }

    @Override
    protected void initView() {
        rlActionBar = (android.widget.RelativeLayout) rootView.findViewById(cn.velvirio.sc_uni_app.R.id.action_bar);
        topButtons = (android.widget.RadioGroup) rootView.findViewById(cn.velvirio.sc_uni_app.R.id.top_buttons);
        btnMissedCall = (android.widget.RadioButton) rootView.findViewById(cn.velvirio.sc_uni_app.R.id.missed_call);
        tvServerConnectionFailed = (android.widget.TextView) rootView.findViewById(cn.velvirio.sc_uni_app.R.id.tv_server_connection_failed);
        tvNetworkDisconnected = (android.widget.TextView) rootView.findViewById(cn.velvirio.sc_uni_app.R.id.error_info);
        rlShowDial = (android.widget.RelativeLayout) rootView.findViewById(cn.velvirio.sc_uni_app.R.id.rl_show_dial);
        dialView = (cn.velvirio.sc_uni_app.widget.DialView) rootView.findViewById(cn.velvirio.sc_uni_app.R.id.dial_view);

        // Choosing contacts also slides the dial pad out and hides its toggle bar; showFragment
        // brings the toggle back once the contact page is left.
        topButtons.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(android.widget.RadioGroup group, int checkedId) {
                if (checkedId == cn.velvirio.sc_uni_app.R.id.rb_contact) {
                    rlShowDial.setVisibility(android.view.View.GONE); // 下面Fragment + 隐藏键盘相关功能
                    hideDial();
                    showFragment(PAGE_CONTACT);
                } else if (checkedId == cn.velvirio.sc_uni_app.R.id.all_talks) {
                    showFragment(PAGE_ALL);
                } else if (checkedId == cn.velvirio.sc_uni_app.R.id.missed_call) {
                    showFragment(PAGE_MISSED);
                }
            }
        });
        // Tapping the bar clears hideDial, so both this showDial call and later returns from the
        // contact page bring the pad back.
        rlShowDial.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                hideDial = false;
                showDial();
            }
        });

        dialView.showCallButton(true);
        dialView.setShowTelNumber(false);
        dialView.setOnCallButtonClickListener(new cn.velvirio.sc_uni_app.widget.DialView.OnCallButtonClickListener() {
            @Override
            public void onVoiceCallClick(String telNumber) {
                // The call is placed even for an empty number; only a non-empty number then clears
                // the pad and returns to the previous page through onCleanDialListener.
                makeCall("voice_call", telNumber);
                if (android.text.TextUtils.isEmpty(telNumber)) {
                    return;
                }
                if (onCleanDialListener != null) {
                    onCleanDialListener.onClean();
                }
            }

            @Override
            public void onVideoCallClick(String telNumber) {
                // Same flow as the voice button, with "video_call" as the call type.
                makeCall("video_call", telNumber);
                if (android.text.TextUtils.isEmpty(telNumber)) {
                    return;
                }
                if (onCleanDialListener != null) {
                    onCleanDialListener.onClean();
                }
            }
        });

        dialView.setOnTelNumberChangeListener(new cn.velvirio.sc_uni_app.widget.DialView.OnTelNumberChangeListener() {
            @Override
            public void onNumberChange(String oldNumber, String newNumber) {
                // An empty number leaves the search page and goes back to lastFragmentIndex. When
                // that is the dial page itself, it goes to missed calls by checking that radio
                // button, whose listener then calls showFragment.
                if (android.text.TextUtils.isEmpty(newNumber)) {//显示之前一级
                    if (lastFragmentIndex != PAGE_DIAL) {
                        showFragment(lastFragmentIndex);
                    } else {
                        btnMissedCall.setChecked(true);
                    }
                    return;
                }

                // Any typed digit switches to the dial search page and runs the query. search
                // keeps the number, so a DialSearchFragment rebuilt by getFragmentItem starts with
                // it.
                showFragment(PAGE_DIAL);
                DialSearchFragment fragment = (DialSearchFragment) getFragmentItem(PAGE_DIAL);
                if (fragment != null)
                    fragment.search(newNumber);
                search = newNumber;
            }
        });

        tvNetworkDisconnected.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivity(intent);
            }
        });
        // firstLoad makes showFragment skip its same-index check, so the saved page is added even
        // though currentFragmentIndex already equals it.
        firstLoad = true;

        // The page shown before the view was destroyed is restored, the contact page included.
        if (currentFragmentIndex == PAGE_ALL) {
            showFragment(PAGE_ALL);
        } else if (currentFragmentIndex == PAGE_MISSED) {
            showFragment(PAGE_MISSED);
        } else if (currentFragmentIndex == PAGE_DIAL) {
            showFragment(PAGE_DIAL);
        } else if (currentFragmentIndex == PAGE_CONTACT) {
            // showFragment has just set lastFragmentIndex to PAGE_CONTACT, so its leaving-contacts
            // branch showed the toggle and began the slide-in. These lines undo that at once and
            // clear dialDoAnimation, so later showDial calls are not blocked.
            showFragment(PAGE_CONTACT);
            rlShowDial.setVisibility(android.view.View.GONE);
            dialView.clearAnimation();
            dialView.setVisibility(android.view.View.GONE);
            dialDoAnimation = false;
        }
        // showFragment set lastFragmentIndex to the restored page itself. The value saved in
        // onDestroyView puts back the real previous page, for example PAGE_ALL after the view died
        // on the dial page; -1 means no view was destroyed yet.
        if (lastFragmentIndexOnDestroy != -1) {
            lastFragmentIndex = lastFragmentIndexOnDestroy;
        }
        firstLoad = false;
        // Paired with destroyReceiver in onDestroyView, so each created view registers one
        // receiver.
        initReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Banners are refreshed on every resume as well as on broadcasts.
        checkServerConnection();
    }

    @Override
    public void onDestroyView() {
        // Saved for initView, which restores it after its own showFragment call overwrites
        // lastFragmentIndex.
        lastFragmentIndexOnDestroy = lastFragmentIndex;
        if (currentFragment != null) {
            // commitAllowingStateLoss lets the removal go through even after state was saved,
            // where commit would throw.
            getChildFragmentManager().beginTransaction().remove(currentFragment).commitAllowingStateLoss();
        }
        currentFragment = null;

        // Listeners are detached and every slot nulled, so the next getFragmentItem call builds a
        // fresh set of pages.
        for (int i = 0; i < fragments.length; i++) {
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
        // Each connectivity change or registration-change broadcast reruns the banner check.
        connectionReceiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                checkServerConnection();
            }
        };
        android.content.IntentFilter filter = new android.content.IntentFilter();
        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("cn.jaldevel.sip.SipRegistrationEventArgs.ACTION_REGISTRATION_CHANGED");
        mContext.registerReceiver(connectionReceiver, filter);
    }

    private void destroyReceiver() {
        if (connectionReceiver != null) {
            mContext.unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
    }

    private android.content.BroadcastReceiver connectionReceiver;

    private void checkServerConnection() {
        // Without a sipContext nothing changes, and the banners keep their last state.
        if (sipContext == null)
            return;
        // When not registered a toast is shown as well.
        if (!sipContext.isRegistered()) {
            cn.jaldevel.sc_sip.utils.ToastUtil.showToast(mContext, "sip服务没有连接注册");
        }
        // Both banners are hidden first, so at most one ends up visible: the network banner when
        // there is no network, otherwise the server banner when registration is missing.
        tvNetworkDisconnected.setVisibility(android.view.View.GONE);
        tvServerConnectionFailed.setVisibility(android.view.View.GONE);
        boolean hasNetwork = velvirio.cn.sc_base.NetUtils.checkNet(mContext);
        if (!hasNetwork) {
            tvNetworkDisconnected.setVisibility(android.view.View.VISIBLE);
        } else {
            // With the network up, the server-failure banner follows the registration state.
            tvServerConnectionFailed.setVisibility(sipContext.isRegistered() ? android.view.View.GONE : android.view.View.VISIBLE);
        }

    }

//============================ 选项卡Fragment显示隐藏逻辑

    private int lastFragmentIndex;
    /**
     * Child fragment now attached to R.id.pager; showFragment removes it before adding the next
     * one.
     */
    private Fragment currentFragment;

    /**
     * True only during initView's restoring showFragment call.
     */
    private boolean firstLoad = false;
    private int lastFragmentIndexOnDestroy = -1;

    /**
     * 选中Check 显示对应的Fragment
     *
     * @param index
     */
    private void showFragment(int index) {

        //不重复切换fragment
        if (!firstLoad) {
            // The action bar is hidden only on the dial search page. This runs before the
            // same-index check, so it is reapplied even when the page does not change.
            if (index != PAGE_DIAL)
                rlActionBar.setVisibility(android.view.View.VISIBLE);
            else
                rlActionBar.setVisibility(android.view.View.GONE);

            if (index == currentFragmentIndex)
                return;
        }

        // The old page is removed rather than hidden, so each switch rebuilds the child's view
        // from the cached instance in fragments.
        android.support.v4.app.FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        if (currentFragment != null) {
            fragmentTransaction.remove(currentFragment);
        }
        Fragment tempFragment = getFragmentItem(index);

        fragmentTransaction.add(cn.velvirio.sc_uni_app.R.id.pager, tempFragment).commit();
        // Example: moving from PAGE_ALL to PAGE_DIAL leaves lastFragmentIndex at PAGE_ALL, the
        // page an emptied number returns to.
        lastFragmentIndex = currentFragmentIndex;
        currentFragmentIndex = index;
        currentFragment = tempFragment;


        // Leaving contacts brings back the toggle bar and slides the pad in, unless a scroll has
        // set hideDial.
        if (lastFragmentIndex == PAGE_CONTACT) {
            rlShowDial.setVisibility(android.view.View.VISIBLE);
            if (!hideDial)
                showDial();
        }
    }

    /**
     * True while a slide runs; showDial and hideDial return early then, so two slides never
     * overlap.
     */
    private boolean dialDoAnimation = false;
    /**
     * Set by scrolling and cleared by tapping the toggle bar; only showFragment's return from
     * contacts reads it.
     */
    private boolean hideDial = false;

    private void showDial() {
        // A pad still INVISIBLE mid-slide passes this check but is stopped by dialDoAnimation.
        if (dialView.getVisibility() == android.view.View.VISIBLE) {
            return;
        }
        if (dialDoAnimation)
            return;
        android.view.animation.Animation animation = android.view.animation.AnimationUtils.loadAnimation(mContext, cn.velvirio.sc_uni_app.R.anim.slide_in_bottom);
        animation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
            @Override
            public void onAnimationStart(android.view.animation.Animation animation) {
                dialView.setVisibility(android.view.View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(android.view.animation.Animation animation) {
                dialDoAnimation = false;
            }

            @Override
            public void onAnimationRepeat(android.view.animation.Animation animation) {

            }
        });
        // INVISIBLE keeps the pad's layout space while the slide-in starts; onAnimationStart then
        // makes it VISIBLE.
        dialView.setVisibility(android.view.View.INVISIBLE);
        dialView.startAnimation(animation);
        dialDoAnimation = true;
    }

    private void hideDial() {
        //隐藏VIEW应该在动画播放完毕；
        if (dialView.getVisibility() == android.view.View.GONE) {
            return;
        }
        if (dialDoAnimation)
            return;
        // GONE is set only in onAnimationEnd, so the pad stays drawn while the slide-out plays.
        android.view.animation.Animation animation = android.view.animation.AnimationUtils.loadAnimation(mContext, cn.velvirio.sc_uni_app.R.anim.slide_out_bottom);
        animation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
            @Override
            public void onAnimationStart(android.view.animation.Animation animation) {

            }

            @Override
            public void onAnimationEnd(android.view.animation.Animation animation) {
                dialView.setVisibility(android.view.View.GONE);
                dialDoAnimation = false;
            }

            @Override
            public void onAnimationRepeat(android.view.animation.Animation animation) {

            }
        });
        dialView.startAnimation(animation);
        dialDoAnimation = true;

    }


    private Fragment[] fragments = new Fragment[4];

    // Creates all pages at once the first time a missing one is requested
    private Fragment getFragmentItem(int position) {
        // Positions outside 0..3 give null.
        if (position < 0)
            return null;
        if (position >= fragments.length)
            return null;
        if (fragments[position] != null)
            return fragments[position];

        // All slots are refilled together, so a request for one missing page replaces all four,
        // including any still present.
        DialSearchFragment dialSearchFragment = new DialSearchFragment();
        dialSearchFragment.setOnCleanDialListener(onCleanDialListener);
        dialSearchFragment.setOnListScrollListener(this);
        dialSearchFragment.search(search);
        dialSearchFragment.initData(mContext);
        fragments[PAGE_DIAL] = dialSearchFragment;

        RecentAllFragment allFragment = RecentAllFragment.getInstance();
        allFragment.setOnListScrollListener(this);
        fragments[PAGE_ALL] = allFragment;

        RecentMissedFragment missedFragment = RecentMissedFragment.getInstance();
        missedFragment.setOnListScrollListener(this);
        fragments[PAGE_MISSED] = missedFragment;

        ContactFragment contactFragment = ContactFragment.newInstance();
        // The contact page is the only one not given this fragment as scroll listener, so
        // scrolling it never hides the pad.
        contactFragment.setHideTitle(true);
        fragments[PAGE_CONTACT] = contactFragment;

        return fragments[position];
    }

    /**
     * Shared by every DialSearchFragment and the call buttons. It empties the pad with
     * cleanTelNumber(false) and returns to the page before dial search, as an emptied number does.
     */
    private DialSearchFragment.OnCleanDialListener onCleanDialListener = new DialSearchFragment.OnCleanDialListener() {
        @Override
        public void onClean() {
            dialView.cleanTelNumber(false);
            if (lastFragmentIndex != PAGE_DIAL)
                showFragment(lastFragmentIndex);
            else
                btnMissedCall.setChecked(true);
        }
    };


    private String search;

    /**
     * 拨号播放   呼叫之类的方法
     *
     * @param callType
     * @param callNumber
     */
    private void makeCall(String callType, String callNumber) {
        // Delegates to CallUtil with the activity and sipContext; callType here is "voice_call" or
        // "video_call".
        cn.velvirio.sc_uni_app.utils.CallUtil.makeCall(getActivity(), sipContext, callType, callNumber);
    }

//=========================================== 滑动事件处理逻辑

    /**
     * 滚动时收缩键盘,scrollFlag 表示滚动时，由Listener 触发
     *
     * @param touchDown
     * @param scrollFlag
     */
    @Override
    public void onScroll(boolean touchDown, boolean scrollFlag) {
        android.util.Log.w("RecentCallFragment", "scrollFlag = " + scrollFlag + " touchDown = " + touchDown);
        // Either a touch or a listener-reported scroll slides the pad out and sets hideDial.
        // Returning from contacts then will not reopen the pad until the toggle bar is tapped.
        if (touchDown || scrollFlag) {
            hideDial = true;
            hideDial();
        }
    }

}
