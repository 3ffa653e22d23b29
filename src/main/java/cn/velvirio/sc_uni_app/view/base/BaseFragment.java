package cn.velvirio.sc_uni_app.view.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.velvirio.sc_uni_app.SipManager;
import cn.jaldevel.sc_sip.SipContext;

/**
 * 调度模块页面的基类：onCreateView 中加载 getLayoutResource() 到 rootView，onViewCreated 中调用 initView()；
 * 子类在调用 super.onViewCreated 之前设置 initView() 要用的字段，之后使用 initView() 找到的控件。
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Set in onCreateView, so it is null before that and cannot be used in the constructor.
     */
    protected View rootView;
    /**
     * 所在的界面，onAttach 时设置，onDetach 后为 null
     */
    protected Activity mContext;
    /**
     * Read when the fragment is constructed; if SipManager had no context yet, onAttach tries
     * again.
     */
    protected SipContext sipContext = SipManager.getInstance().getSipContext();

    protected abstract int getLayoutResource();

    protected abstract void initView();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Assumes every host is an Activity; the cast fails otherwise.
        mContext = (Activity) context;
        if (sipContext == null) {
            sipContext = SipManager.getInstance().getSipContext();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayoutResource(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the layout is inflated, so findViewById on rootView works inside initView.
        initView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
    }

    public void startActivity(Class<?> cls) {
        // getActivity() is null once detached, so these helpers are only meant for an attached
        // fragment.
        startActivity(new Intent(getActivity(), cls));
    }

    public void startActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(getActivity(), cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }
}
