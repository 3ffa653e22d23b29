/*
 * Shows the user's display name and SIP number, four switches for auto login, TLS, auto answer and
 * do-not-disturb, and a read-only outbound-number status. initData runs on every resume. It reads
 * each switch from the SIP configuration service, then attaches listeners that write a switch's
 * key as soon as it changes. Nothing is written in onPause; each toggle is stored on its own.
 */
package cn.velvirio.sc_uni_app.view.setting;

import android.os.Handler;
import android.util.SparseLongArray;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.jaldevel.sc_sip.SipConfigurationService;

import com.kyleduo.switchbutton.SwitchButton;

public class UserSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Public key names and defaults for a data-server on/off flag and its URL.
	 */
	public static final boolean DEFAULT_SET_DATA_SERVER = false;
	public static final String DEFAULT_DATA_SERVER_URL = "http://192.168.2.186:8082";
	public static final String GENERIC_SET_DATA_SERVER = "SET_DATA_SERVER.UserSettingActivity";
	public static final String GENERIC_DATA_SERVER_URL = "DATA_SERVER_URL.UserSettingActivity";

	private static final String TAG = "UserSettingActivity";

	SwitchButton mSbLogin;
	SwitchButton mSbTls;
	SwitchButton mNotDisturb;
	TextView mTvOutState;
	TextView userName;
	TextView userTel;
	protected SwitchButton mAutoAnswer;

	private SparseLongArray clickIds = new SparseLongArray();

	private Handler clickHandler = new Handler();

	@Override
	public int getLayoutId() {
		return R.layout.activity_user_setting;
	}

	@Override
	public void initView() {
		mSbLogin = (SwitchButton)findViewById(R.id.sb_login);
		mSbTls = (SwitchButton)findViewById(R.id.sb_tls);
		mAutoAnswer = (SwitchButton)findViewById(R.id.sb_auto_answer);
		mNotDisturb = (SwitchButton)findViewById(R.id.sb_not_disturb);
		mTvOutState = (TextView)findViewById(R.id.tv_outstate);
		userName = (TextView)findViewById(R.id.user_name);
		userTel = (TextView)findViewById(R.id.user_tel);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on each resume refreshes the widgets with any values changed while this screen
		// was hidden.
		initData();
	}

	private void initData() {
		userTel.setText(DataModel.getSipTel());
		userName.setText(DataModel.getShowName());
		final SipConfigurationService cfgService = sipContext.getConfigurationService();
		// Auto login and TLS default to on, and auto answer and do-not-disturb default to off.
		mSbLogin.setChecked(cfgService.getBoolean("AUTO_LOGIN.SipConfigurationEntry",true));
		mSbTls.setChecked(cfgService.getBoolean("OPEN_TLS.SipConfigurationEntry", true));
		mAutoAnswer.setChecked(cfgService.getBoolean("auto_answer.SipConfigurationEntry", false));
		mNotDisturb.setChecked(cfgService.getBoolean("not_disturbSipConfigurationEntry", false));
		// When outbound is enabled, the label shows the on state with the stored outbound number
		// in parentheses, otherwise the off label; the number defaults to empty text.
		boolean aBoolean = cfgService.getBoolean("GENERIC_OUT.SipConfigurationEntry", false);
		if(aBoolean) {
			String outNumber = cfgService.getString("GENERIC_OUTNUM.SipConfigurationEntry", "");
			mTvOutState.setText(String.format("开启（%s)",outNumber));
		} else {
			mTvOutState.setText("关闭");
		}
		// Listeners are attached after the setChecked calls above, so on the first resume loading
		// the switches writes nothing back.
		mSbLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Auto login and TLS fetch the service again on each toggle, while the two
				// switches below use the cfgService captured in initData.
				sipContext.getConfigurationService().putBoolean("AUTO_LOGIN.SipConfigurationEntry",isChecked,true);
			}
		});
		mSbTls.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sipContext.getConfigurationService().putBoolean("OPEN_TLS.SipConfigurationEntry",isChecked,true);
			}
		});
		mAutoAnswer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				cfgService.putBoolean("auto_answer.SipConfigurationEntry", isChecked, true);
			}
		});
		mNotDisturb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				cfgService.putBoolean("not_disturbSipConfigurationEntry", isChecked, true);
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

}
