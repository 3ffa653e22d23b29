package com.vallevan.system.moffice.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.vallevan.system.moffice.MainActivity;
import com.vallevan.system.moffice.MediaStoreProvider;
import com.vallevan.system.moffice.PortalFixture;
import com.vallevan.system.moffice.TabMainActivity;
import com.vallevan.system.moffice.bean.AccountBean;
import com.vallevan.system.moffice.unit.ConfigProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jy:// links of the portal pages, as the web view hands them to WpwWebView.
 */
@RunWith(RobolectricTestRunner.class)
public class WpwWebViewTest {
    private PortalFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new PortalFixture();
        // The user registered on the fixture's portal; the login links below use these
        // credentials.
        fixture.portal.addUser("alice", "s3cret");
        // Loading the configuration here makes ConfigProvider.getConfigUrl return the server's
        // page URLs in every test.
        fixture.loadConfig();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /** the login page as WelcomeActivity opens it */
    private MainActivity openPage(String headerType, String url) {
        Intent intent = new Intent().putExtra("headerType", headerType).putExtra("url", url);
        MainActivity page = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The page sets up its client and loads its URL asynchronously; both must be in place
        // before click can call the client.
        PortalFixture.waitFor("web view", () -> page.mPullRefreshWebView.getRefreshableView().getWebViewClient() != null
                && shadowOf(page.mPullRefreshWebView.getRefreshableView()).getLastLoadedUrl() != null);
        return page;
    }

    private static void click(MainActivity page, String link) {
        WebView web = page.mPullRefreshWebView.getRefreshableView();
        // The override hook is called directly, so no page JavaScript runs; the link is handled as
        // a navigation that the client intercepts.
        web.getWebViewClient().shouldOverrideUrlLoading(web, link);
    }

    @Test
    public void loginWithGoodCredentialsStoresTheAccountAndOpensTheTabs() {
        MainActivity login = openPage("Login", ConfigProvider.getConfigUrl("login"));
        click(login, "jy://OpenLogin?username=alice&password=s3cret&code=1234&codeid=1");

        Intent tabs = PortalFixture.nextStarted("tabs");
        assertEquals(TabMainActivity.class.getName(), PortalFixture.target(tabs));
        AccountBean account = AccountDBTask.getAccountBean();
        assertEquals("alice", account.getUser().getUserName());
        // The stored token must be one that the portal issued for that same user.
        assertEquals("alice", fixture.portal.userOfToken(account.getAccessToken()));
        // Opening another page makes its session cookie available, and the cookie is then read
        // back for that page's URL.
        openPage("Login", ConfigProvider.getConfigUrl("mine"));
        String cookies = CookieManager.getInstance().getCookie(ConfigProvider.getConfigUrl("mine"));
        // The cookie string is split on "; ", so the token must be a whole cookie and not part of
        // another; the assertion message shows the cookies on failure.
        assertTrue(cookies, Arrays.asList(cookies.split("; ")).contains("token=" + account.getAccessToken()));
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginWithWrongPasswordStaysOnTheLoginPage() {
        MainActivity login = openPage("Login", ConfigProvider.getConfigUrl("login"));
        click(login, "jy://OpenLogin?username=alice&password=wrong&code=1234&codeid=1");

        // The error toast appears only after the server answers, so the test waits for it.
        PortalFixture.waitFor("error toast", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(AccountDBTask.getAccountBean());
        assertFalse(login.isFinishing());
    }

    @Test
    public void logoutEndsTheSessionAndOpensTheLoginPage() {
        MainActivity login = openPage("Login", ConfigProvider.getConfigUrl("login"));
        click(login, "jy://OpenLogin?username=alice&password=s3cret&code=1234&codeid=1");
        PortalFixture.nextStarted("tabs");
        // Kept so that after logout the test can check the portal no longer maps this token to a
        // user.
        String token = AccountDBTask.getAccountBean().getAccessToken();

        MainActivity mine = openPage("Login", ConfigProvider.getConfigUrl("mine"));
        click(mine, "jy://OpenLogout");

        Intent next = PortalFixture.nextStarted("login page");
        assertEquals(MainActivity.class.getName(), PortalFixture.target(next));
        assertEquals(ConfigProvider.getConfigUrl("login"), next.getStringExtra("url"));
        // A null user means the session ended on the server too, not only the local account
        // record.
        assertNull(fixture.portal.userOfToken(token));
        assertNull(AccountDBTask.getAccountBean());
        assertTrue(mine.isFinishing());
    }

    @Test
    public void fileChooserReturnsTheGalleryImageToThePage() throws Exception {
        // Registers MediaStoreProvider under the media authority, so the gallery result can be
        // opened through the content resolver below.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MainActivity page = openPage("default", ConfigProvider.getConfigUrl("mine"));
        WebView web = page.mPullRefreshWebView.getRefreshableView();
        // Starts as an empty array, so a later null proves the callback was really called with
        // null.
        Uri[][] chosen = {{}};
        web.getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, null);
        // The third child is the cancel button; cancelling must answer the callback with null and
        // clear the static MainActivity.mFilePathCallback.
        choices().getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(chosen[0]);
        assertNull(MainActivity.mFilePathCallback);

        web.getWebChromeClient().onShowFileChooser(web, uris -> chosen[0] = uris, null);
        // The second child opens the gallery, which starts an activity for result with request
        // code 3.
        choices().getChildAt(1).performClick();

        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(3, pick.requestCode);
        File photo = new File(page.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 8 by 8 PNG is written, so the decode at the end can succeed only if the page
            // passes on a readable image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the gallery result to the page as a file URI.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        assertEquals(1, chosen[0].length);
        // The page must pass on exactly one URI that the content resolver can open and that
        // decodes as an image.
        assertNotNull(BitmapFactory.decodeStream(page.getContentResolver().openInputStream(chosen[0][0])));
    }

    /** the buttons of the picture chooser: 拍照, 从相册选择, 取消 */
    private static ViewGroup choices() {
        return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void versionCheckWithANewerVersionOffersTheUpdate() throws Exception {
        // The portal now reports version name "1.1"; the configuration is reloaded so the page
        // sees it.
        fixture.portal.setVersion(2, "1.1", "修复问题");
        fixture.loadConfig();
        MainActivity mine = openPage("Login", ConfigProvider.getConfigUrl("mine"));
        click(mine, "jy://DetectionVersion");

        // The dialog's title carries the version name from the server.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("发现新版本(1.1)", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void copiedTextWithoutTheMarkerStaysOnTheClipboard() {
        MainActivity page = openPage("default", ConfigProvider.getConfigUrl("mine"));
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        // The plain text is set before focus changes, so the check triggered next runs on it.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "会议室 302"));

        // Gaining window focus triggers the clipboard check under test.
        page.onWindowFocusChanged(true);

        assertEquals("会议室 302", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
