/*
 * Robolectric tests of how the kiosk's WebView handles browsing. Each test writes settings and
 * starts KioskActivity. It then calls the WebViewClient and WebChromeClient that the kiosk set on
 * its WebView directly, through the shadow, with hand-made requests and errors, and reads the last
 * URL the shadow saw loaded. Covered are the PDF viewer, whitelist and blacklist, load and HTTP
 * errors, a local home page that appears later, popups, basic authentication, the idle timeout and
 * the bookmarks bar. Several tests change settings after start and expect the very next event to
 * obey them.
 */
package com.velsarel.kioskbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.kioskbrowser.bus.InternalEvent;
import com.velsarel.kioskbrowser.helper.StorageHelper;
import com.velsarel.kioskbrowser.util.billing.PaidBilling;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

    @Before
    public void setUp() {
        // A fresh process state for each test. The load error test relies on starting unlicensed.
        TestSupport.freshProcess();
    }
    /**
     * The built-in page that replaces a link the lists deny.
     */
    private static final String DENIED = "file:///android_asset/accessdenied.htm";

    private static boolean follow(KioskActivity kiosk, String url) {
        WebView web = Kiosk.webView(kiosk);
        // Asks the kiosk's client about a main-frame link with a gesture. True means the kiosk
        // took the link itself (denied, redirected or sent elsewhere); false lets the WebView load
        // it as it is.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url, true));
    }

    @Test
    public void pdfLinkOpensTheShippedViewer() throws Exception {
        Kiosk.settings().putString("kiosk_url", "https://kiosk.test/").apply();
        KioskActivity kiosk = Kiosk.start();
        // This .pdf link is taken over and loaded in the bundled viewer. The PDF's full URL,
        // percent-encoded, becomes the file parameter, and #zoom=page-width is appended.
        assertTrue(follow(kiosk, "https://kiosk.test/docs/menu.pdf"));
        assertEquals("file:///android_asset/pdf/web/viewer.html?file=https%3A%2F%2Fkiosk.test%2Fdocs%2Fmenu.pdf#zoom=page-width",
                Kiosk.page(kiosk).getLastLoadedUrl());
        // Both viewer files must be in the app's assets and yield at least one byte.
        for (String asset : new String[]{"pdf/web/viewer.html", "pdf/build/pdf.worker.js"}) {
            try (InputStream in = kiosk.getAssets().open(asset)) {
                assertTrue(asset, in.read() >= 0);
            }
        }
    }

    @Test
    public void browsingKeepsToTheWhitelistAndTheToolbar() {
        Kiosk.settings().putString("kiosk_url", "https://kiosk.test/").putBoolean("url_whitelist", true)
                .putString("whitelist_urls", "allowed.test").putString("custom_app_title", "Lobby").apply();
        KioskActivity kiosk = Kiosk.start();
        ShadowWebView page = Kiosk.page(kiosk);
        assertEquals("Lobby", kiosk.getTitle().toString());

        // allowed.test is listed, so its link loads normally. other.test is not, so the kiosk
        // takes the link and shows the denied page.
        assertFalse(follow(kiosk, "https://allowed.test/a"));
        assertTrue(follow(kiosk, "https://other.test/"));
        assertEquals(DENIED, page.getLastLoadedUrl());

        // The shadow is told the page can go back, so the back item is expected to call goBack
        // once. Refresh reloads through a javascript: URL, and home loads kiosk_url.
        page.setCanGoBack(true);
        shadowOf(kiosk).clickMenuItem(R.id.action_back);
        assertEquals(1, page.getGoBackInvocations());
        shadowOf(kiosk).clickMenuItem(R.id.action_refresh);
        assertEquals("javascript:window.location.reload(true)", page.getLastLoadedUrl());
        shadowOf(kiosk).clickMenuItem(R.id.action_home);
        assertEquals("https://kiosk.test/", page.getLastLoadedUrl());
    }

    @Test
    public void whitelistMatchesOutsideTheQueryAndLetsTheKioskUrlThroughUnlessTold() {
        Kiosk.settings().putString("kiosk_url", "https://kiosk.test/home").putBoolean("url_whitelist", true)
                .putString("whitelist_urls", "allowed.test, second.test").apply();
        KioskActivity kiosk = Kiosk.start();
        // The list is split on commas with spaces around them, so second.test matches. Pages under
        // the kiosk URL pass although kiosk.test is not listed.
        assertFalse(follow(kiosk, "https://second.test/x"));
        assertFalse(follow(kiosk, "https://kiosk.test/home/page"));
        // allowed.test appears only in the query string, which does not count, so this link is
        // denied.
        assertTrue(follow(kiosk, "https://other.test/?next=allowed.test"));

        // Applied after start and obeyed on the next link: now pages under the kiosk URL are
        // denied like any other.
        Kiosk.settings().putBoolean("whitelist_deny_kiosk_url", true).apply();
        assertTrue(follow(kiosk, "https://kiosk.test/home/page"));
        assertEquals(DENIED, Kiosk.page(kiosk).getLastLoadedUrl());
    }

    @Test
    public void blacklistDeniesItsSitesButNotTheKioskUrlWithRedirectOrCustomPage() {
        Kiosk.settings().putString("kiosk_url", "https://kiosk.test/").putBoolean("url_blacklist", true)
                .putString("blacklist_urls", "bad.test").putBoolean("whitelist_redirect", true).apply();
        KioskActivity kiosk = Kiosk.start();
        // Unlisted sites pass, and so does the kiosk URL even with a listed name in its query.
        assertFalse(follow(kiosk, "https://good.test/"));
        assertFalse(follow(kiosk, "https://kiosk.test/?from=bad.test"));
        // With whitelist_redirect on, a blacklisted link sends the WebView back to kiosk_url
        // instead of to the denied page.
        assertTrue(follow(kiosk, "https://bad.test/x"));
        assertEquals("https://kiosk.test/", Kiosk.page(kiosk).getLastLoadedUrl());

        // With Pro and custom_denied_page, the denied page comes from the kiosk storage folder for
        // custom denied pages. The expected URL appends the file name to that folder path
        // directly.
        PaidBilling.buyPro();
        Kiosk.settings().putBoolean("whitelist_redirect", false).putBoolean("custom_denied_page", true).apply();
        assertTrue(follow(kiosk, "https://bad.test/x"));
        assertEquals("file://" + StorageHelper.getKioskStorageDirectory(kiosk, StorageHelper.CUSTOM_DENIED_PAGE) + "accessdenied.htm",
                Kiosk.page(kiosk).getLastLoadedUrl());
    }

    @Test
    public void loadErrorsShowTheLoadingOrTheCustomErrorPage() throws Exception {
        KioskActivity kiosk = Kiosk.start();
        WebView web = Kiosk.webView(kiosk);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Unlicensed there is no custom error page: a missing local page shows the loading page.
        client.onReceivedError(web, request("file:///sdcard/missing.htm", true), error());
        assertEquals("file:///android_asset/loading.htm", shadowOf(web).getLastLoadedUrl());

        // Licensed, with the custom error page on and an empty error.htm created in its folder.
        PaidBilling.buyPro();
        Kiosk.settings().putBoolean("custom_error_page", true).putBoolean("redirect_custom_error_page", true).apply();
        String folder = StorageHelper.getKioskStorageDirectory(kiosk, StorageHelper.CUSTOM_ERROR_PAGE);
        new File(folder).mkdirs();
        new File(folder, "error.htm").createNewFile();
        // An error on a request that is not for the main frame, such as an image, changes nothing,
        // so the last load is still the loading page.
        client.onReceivedError(web, request("https://kiosk.test/img.png", false), error());
        assertEquals("file:///android_asset/loading.htm", shadowOf(web).getLastLoadedUrl());
        // A main-frame error now loads error.htm. An HTTP error adds its status as a query, here
        // 404 as ?statuscode=404.
        client.onReceivedError(web, request("https://kiosk.test/", true), error());
        assertEquals("file://" + folder + "error.htm", shadowOf(web).getLastLoadedUrl());
        client.onReceivedHttpError(web, request("https://kiosk.test/", true),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Collections.emptyMap(), null));
        assertEquals("file://" + folder + "error.htm?statuscode=404", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void localHomePageShowsOnceItArrivesUnlessTheVisitorMovedOn() throws Exception {
        // %LOCALCONTENT% in kiosk_url is expected to become the local content folder in kiosk
        // storage, from which index.htm is loaded.
        Kiosk.settings().putString("kiosk_url", "%LOCALCONTENT%/index.htm").apply();
        KioskActivity kiosk = Kiosk.start();
        WebView web = Kiosk.webView(kiosk);
        File home = new File(StorageHelper.getKioskStorageDirectory(kiosk, StorageHelper.LOCAL_CONTENT), "index.htm");
        assertEquals("file://" + home, shadowOf(web).getLastLoadedUrl());
        // The file does not exist yet, so the load fails and the loading page shows.
        shadowOf(web).getWebViewClient().onReceivedError(web, request("file://" + home, true), error());
        assertEquals("file:///android_asset/loading.htm", shadowOf(web).getLastLoadedUrl());

        // Once the file exists, the home-page-available event loads it.
        home.getParentFile().mkdirs();
        home.createNewFile();
        EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_HOME_PAGE_AVAILABLE));
        assertEquals("file://" + home, shadowOf(web).getLastLoadedUrl());
        // After two seconds the visitor moves to another page. A second event then leaves menu.htm
        // in place.
        Kiosk.idle(Duration.ofSeconds(2));
        visit(web, "file://" + home.getParent() + "/menu.htm");
        EventBus.getDefault().post(new InternalEvent(InternalEvent.TYPE_HOME_PAGE_AVAILABLE));
        assertEquals("file://" + home.getParent() + "/menu.htm", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void popupsOpenOnlyWhenAllowedAndBackClosesThem() {
        KioskActivity kiosk = Kiosk.start();
        WebView web = Kiosk.webView(kiosk);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // Before the purchase and the setting, the request for a new window is refused.
        assertFalse(chrome.onCreateWindow(web, false, true, popupMessage(web)));

        PaidBilling.buyPro();
        Kiosk.settings().putBoolean("allow_popup_windows", true).apply();
        // The popup is expected to sit in the same parent as the main WebView and share its
        // WebViewClient, so the same link rules handle its links.
        shadowOf(kiosk).clickMenuItem(R.id.action_home);
        Message message = popupMessage(web);
        assertTrue(chrome.onCreateWindow(web, false, true, message));
        // The kiosk hands its new WebView back through the transport in the message's obj.
        WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
        assertSame(web.getParent(), popup.getParent());
        assertSame(shadowOf(web).getWebViewClient(), shadowOf(popup).getWebViewClient());

        // Back with a popup open takes the popup out of the layout.
        kiosk.onBackPressed();
        assertNull(popup.getParent());
    }

    @Test
    public void basicAuthenticationAsksForTheCredentials() {
        KioskActivity kiosk = Kiosk.start();
        WebView web = Kiosk.webView(kiosk);
        String[] answer = new String[2];
        // Records what the kiosk passes to proceed. It returns false, so stored credentials are
        // not to be used.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public boolean useHttpAuthUsernamePassword() {
                return false;
            }

            @Override
            public void proceed(String username, String password) {
                answer[0] = username;
                answer[1] = password;
            }
        };
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "kiosk.test", "staff");
        // The kiosk shows an AlertDialog with user name and password fields. Its positive button
        // passes what was typed to proceed, seen after a short idle.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.basicauth_username)).setText("ann");
        ((EditText) dialog.findViewById(R.id.basicauth_password)).setText("secret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Kiosk.idle(Duration.ofMillis(100));
        assertArrayEquals(new String[]{"ann", "secret"}, answer);
    }

    @Test
    public void idleTimeReloadsTheHomePageUnlessOneOfItsPagesShows() {
        // With idle_timeout 1, one minute of idle time makes the kiosk reload kiosk_url while a
        // foreign page shows.
        Kiosk.settings().putString("kiosk_url", "https://kiosk.test/").putBoolean("enable_timeout", true)
                .putString("idle_timeout", "1").apply();
        KioskActivity kiosk = Kiosk.start();
        WebView web = Kiosk.webView(kiosk);
        visit(web, "https://elsewhere.test/");
        Kiosk.idle(Duration.ofMinutes(1));
        assertEquals("https://kiosk.test/", shadowOf(web).getLastLoadedUrl());

        // A page under kiosk_url counts as home, so the same minute leaves it in place.
        visit(web, "https://kiosk.test/menu");
        Kiosk.idle(Duration.ofMinutes(1));
        assertEquals("https://kiosk.test/menu", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void bookmarksBarOpensFromTheToolbarAndLoadsABookmark() {
        PaidBilling.buyPro();
        // Bookmarks and their names are matching comma-separated lists, so B is the second button
        // in the row.
        Kiosk.settings().putString("bookmarks", "https://a.test/,https://b.test/").putString("bookmark_names", "A,B").apply();
        KioskActivity kiosk = Kiosk.start();
        shadowOf(kiosk).clickMenuItem(R.id.action_bookmarks);
        assertEquals(View.VISIBLE, kiosk.findViewById(R.id.bookmarks_bar).getVisibility());
        Button b = (Button) ((LinearLayout) kiosk.findViewById(R.id.bookmarks)).getChildAt(1);
        assertEquals("B", b.getText().toString());
        // Tapping a bookmark loads its URL and hides the bar again.
        b.performClick();
        assertEquals("https://b.test/", Kiosk.page(kiosk).getLastLoadedUrl());
        assertEquals(View.GONE, kiosk.findViewById(R.id.bookmarks_bar).getVisibility());
    }

    /**
     * What the WebView does for a link it was let load: load it and report the page finished.
     */
    private static void visit(WebView web, String url) {
        // onPageFinished is what tells the kiosk which page shows now. The idle timeout and home
        // page tests depend on it, because nothing runs the page.
        web.loadUrl(url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    private static Message popupMessage(WebView web) {
        // A popup request carries a main-looper Message whose obj is a fresh WebViewTransport for
        // the kiosk to fill.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = web.new WebViewTransport();
        return message;
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary. Every request is a GET with a gesture, is not
        // a redirect and has no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error() {
        // Every error is a failed host lookup. The tests check only which page follows it.
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }
}
