/*
 * Splash screen that shows a welcome image while fetching a remote configuration with OkHttp, then
 * routes the user. The response body goes to ConfigProvider.initApiUrl, and CommitHand runs
 * whether that succeeds, fails or the request fails. On a first run (SpUtil "first" is false),
 * CommitHand posts message 2 to the main-thread handler, which opens the privacy consent dialog.
 * On later runs it opens login or the tab screen, depending on whether a stored account exists.
 * Agreeing stores "first" as true and opens login. Declining leaves the app.
 */
package com.vallevan.system.moffice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.hjq.toast.ToastUtils;
import com.vallevan.system.moffice.bean.AccountBean;
import com.vallevan.system.moffice.custom.AccountDBTask;
import com.vallevan.system.moffice.unit.ConfigProvider;
import com.vallevan.system.moffice.unit.ServerRequest;
import com.vallevan.system.moffice.unit.SpUtil;
import com.vallevan.system.moffice.unit.UiJump;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WelcomeActivity extends Activity implements ServerRequest.InterfaceCode, Handler.Callback {
    /**
     * Created in onCreate on the main thread, so its messages run on the UI thread even when they
     * are sent from OkHttp's worker thread.
     */
    private Handler handler;
    //图片
    private ImageView l_welcome;
    //跳转页面
    private Intent intent;
    //设置欢迎图片为res下的图片文件
    private final int startImg = R.mipmap.icon_welcome;
    //欢迎界面时长
    private final int TIMING = 2000;
    //数据库用户信息
    final AccountBean accountBean = AccountDBTask.getAccountBean();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appstart);
        l_welcome = (ImageView) findViewById(R.id.l_welcome);
        l_welcome.setImageResource(startImg);
        // The activity itself is the handler's callback, so message 2 arrives in handleMessage.
        handler = new Handler(this);
        //先拉取配置，再决定跳转
        getUrl();
    }

    /**
     * The config URL comes from R.string.config, or from the system property "moffice.config" when
     * set. Connect, write and read each give up after 15 s.
     */
    public void getUrl() {
        // With retryOnConnectionFailure, OkHttp may retry the request silently after a connection
        // failure before onFailure is called.
        final OkHttpClient client = new OkHttpClient.Builder()
                //设置发生异常时后自动重连
                .retryOnConnectionFailure(true)
                // 连接超时
                .connectTimeout(15, TimeUnit.SECONDS)
                //设置写入超时
                .writeTimeout(15, TimeUnit.SECONDS)
                //设置读取超时
                .readTimeout(15, TimeUnit.SECONDS)
                .build();

        final Request request = new Request.Builder()
                .url(System.getProperty("moffice.config", getResources().getString(R.string.config))).build();

        final Call call = client.newCall(request);
        // enqueue is asynchronous, and both callbacks run on an OkHttp background thread. That is
        // why the dialog path goes through the handler.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure still advances, so the user is not left on the splash screen.
                // ConfigProvider's URLs are then left as whatever they were before.
                CommitHand();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // OkHttp also delivers non-2xx responses here, so an error page's body is passed
                // to initApiUrl too. Both branches advance, and a false result only adds a toast.
                if (ConfigProvider.initApiUrl(response.body().string())) {
                    CommitHand();
                } else {
                    ToastUtils.show("系统初始化失败，请检查网络");
                    CommitHand();
                }
            }
        });
    }
    //延时后按是否首次运行跳转到登录页或主页
    private void startTimer() {
        // TimerTask runs on the Timer's own thread after TIMING (2000 ms). Cancelling inside run
        // makes it fire only once.
        final Timer timer = new Timer();//实例化计时器对象
        timer.schedule(new TimerTask() {   //开始计时
            @Override
            public void run() {
                timer.cancel();  //停止计时器
                // In the not-yet-consented case login opens without finishing this activity, while
                // the consented case opens the tab screen and finishes.
                if (!SpUtil.getBoolean("first")) {
                    UiJump.MainGo(WelcomeActivity.this, "Login", ConfigProvider.getConfigUrl("login"));

                } else {
                    UiJump.TabMainShopGo(WelcomeActivity.this, 0);
                    finish();
                }
            }
        }, TIMING);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 2 is the only one handled, and it opens the consent dialog on the main thread,
        // unless the user has already backed out of this screen.
        switch (msg.what) {
            case 2:
                if (!isFinishing())
                    startDialog();
                break;
        }
        return false;
    }

    /**
     * Routing table. Before consent, it posts message 2 for the dialog. After consent, with no
     * stored account it opens login, and with an account it opens the tab screen at index 0. Both
     * post-consent branches finish this activity.
     */
    public void CommitHand() {
        if (!SpUtil.getBoolean("first")) {
            if (handler != null) {
                handler.sendEmptyMessage(2);
            }
        } else {
            if (accountBean == null) {
                UiJump.MainGo(this, "Login", ConfigProvider.getConfigUrl("login"));
                finish();
            } else {
                UiJump.TabMainShopGo(this, 0);
                finish();
            }
        }
    }

    @Override
    public void Success(String response) {
        if (ConfigProvider.initApiUrl(response)) {
            CommitHand();
        } else {
            ToastUtils.show("系统初始化失败，请检查网络");
            CommitHand();
        }
    }

    //请求状态码失败时
    @Override
    public void Fail(String error) {
        // Only error texts containing "请求状态码" show a toast and advance. Any other error text does
        // nothing here.
        if (error.contains("请求状态码")) {
            ToastUtils.show("网络请求失败请重试");
            CommitHand();
        }
    }

    private void startDialog() {
        // show() comes before setContentView on the window, because AlertDialog installs its own
        // layout when it is created. Setting the content afterwards replaces that layout.
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        // The dialog cannot be dismissed with back or an outside touch, so the user has to choose
        // one of the two buttons.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.dialog_intimate);
            window.setGravity(Gravity.CENTER);
            TextView tv_content = (TextView) window.findViewById(R.id.tv_content);
            TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
            TextView tv_agree = (TextView) window.findViewById(R.id.tv_agree);

            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            // The first two sentences use <<...>> brackets, so only the last sentence contains the
            // 《...》 titles that the spans below look for.
            String message = "(1) <<隐私政策>>中关于个人设备用户信息的收集和使用说明。\n(2) <<隐私政策>>中与第三方SDK类相关信息收集和使用说明。\n为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《隐私政策》和《用户协议》内的所有条款";
            spannableStringBuilder.append(message);

            //隐私政策
            String name1 = "《隐私政策》";
            // Finds the single 《隐私政策》 in the last sentence. The span runs 6 characters, from
            // start1 to start1 + 6.
            int start1 = message.indexOf(name1);
            int end1 = start1 + name1.length();

            //设置颜色
            spannableStringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    // Opens PolicyActivity on the configured "privacy" page.
                    agreement("privacy", "隐私协议");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Draws the link text in the primary colour and removes the default underline.
                    ds.setColor(getResources().getColor(R.color.colorPrimary));
                    ds.setUnderlineText(false);
                }
            }, start1, end1, 0);
            //用户协议
            String name2 = "《用户协议》";
            // 《用户协议》 occurs once, so lastIndexOf finds the same position indexOf would.
            int start2 = message.lastIndexOf(name2);
            int end2 = start2 + name2.length();

            spannableStringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    agreement("agreement", "用户协议");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.colorPrimary));
                    ds.setUnderlineText(false);
                }
            }, start2, end2, 0);

            // LinkMovementMethod is what routes touches on the text to the ClickableSpans, and
            // without it the links do not respond.
            tv_content.setMovementMethod(LinkMovementMethod.getInstance());
            tv_content.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);

            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Declining finishes this screen, sends the user to the launcher, and then
                    // ends the process with System.exit(0). Because "first" stays false, the
                    // dialog appears again on the next launch.
                    dialog.cancel();
                    finish();
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                    System.exit(0);
                }
            });
            tv_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Consent is stored before navigating, so later launches skip the dialog in
                    // CommitHand.
                    SpUtil.setBoolean("first", true);
                    dialog.cancel();
                    UiJump.MainGo(WelcomeActivity.this, "Login", ConfigProvider.getConfigUrl("login"));
                    finish();
                }
            });
        }
    }

    /**
     * The extra keys "LinkUrl" and "title" are the ones PolicyActivity.onCreate reads. The URL is
     * looked up in ConfigProvider under agreementName.
     */
    private void agreement(String agreementName, String Title) {
        Intent intent = new Intent(this, PolicyActivity.class);
        intent.putExtra("LinkUrl", ConfigProvider.getConfigUrl(agreementName));
        intent.putExtra("title", Title);
        startActivity(intent);
    }

}
