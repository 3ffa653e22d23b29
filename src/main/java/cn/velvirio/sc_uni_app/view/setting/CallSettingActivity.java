/*
 * Edits two call settings stored through the SipContext configuration service: the landscape
 * switch is saved on each toggle, while the image compression quality is read from the text field
 * and saved only when the screen pauses.
 */
package cn.velvirio.sc_uni_app.view.setting;

import android.widget.CompoundButton;
import android.widget.EditText;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.jaldevel.sc_sip.SipConfigurationService;

import com.kyleduo.switchbutton.SwitchButton;

/**
 * 通话设置：视频通话横屏显示（VideoCallFragment、多路视频会议读取），
 * 发送图片的压缩质量（聊天界面发送图片时读取）。
 */
public class CallSettingActivity extends BaseActivity {

    public static final String VIDEO_LANDSCAPE = "VIDEO_LANDSCAPE.CallSettingActivity";
    public static final String FILE_UPLOAD_COMPRESS = "FILE_UPLOAD_COMPRESS.CallSettingActivity";
    public static final int DEFAULT_FILE_UPLOAD_COMPRESS = 75;

    SwitchButton sbVideoLandscape;
    EditText etUploadCompress;

    @Override
    public int getLayoutId() {
        return R.layout.activity_call_setting;
    }

    @Override
    public void initView() {
        sbVideoLandscape = (SwitchButton) findViewById(R.id.sb_video_landscape);
        etUploadCompress = (EditText) findViewById(R.id.et_upload_compress);
        // Assumes sipContext is non-null; the screen cannot open without it.
        final SipConfigurationService cfgService = sipContext.getConfigurationService();
        sbVideoLandscape.setChecked(cfgService.getBoolean(VIDEO_LANDSCAPE, false));
        // With no stored value the field shows the default of 75.
        etUploadCompress.setText(String.valueOf(cfgService.getInt(FILE_UPLOAD_COMPRESS, DEFAULT_FILE_UPLOAD_COMPRESS)));
        sbVideoLandscape.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cfgService.putBoolean(VIDEO_LANDSCAPE, isChecked, true);
            }
        });
    }

    /**
     * 压缩质量在离开时保存，只保存 1～100 的数字
     */
    @Override
    protected void onPause() {
        try {
            // Trimmed, so " 80 " is saved as 80; text that is not a number throws
            // NumberFormatException and nothing is saved.
            int quality = Integer.parseInt(etUploadCompress.getText().toString().trim());
            // Values outside 1 to 100, such as 0 or 150, are dropped and the previously stored
            // value stays.
            if (quality >= 1 && quality <= 100) {
                sipContext.getConfigurationService().putInt(FILE_UPLOAD_COMPRESS, quality, true);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        super.onPause();
    }
}
