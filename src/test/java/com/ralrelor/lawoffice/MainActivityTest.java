/*
 * Drives MainActivity under Robolectric through its visible behaviour: the first-run address form,
 * address normalization, loading with splash and progress bar, the error panel, link routing,
 * downloads, file picking, printing, back handling and recreation. Each test calls start, which
 * can seed the stored address in shared preferences and then builds the activity through setup.
 * Tests reach views by their child position in the root FrameLayout and call the WebView's clients
 * directly, as the WebView itself would. A before-hook installs a cookie manager that counts
 * flushes, so tests can check when cookies are persisted.
 */
package com.ralrelor.lawoffice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.util.Pair;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.Collections;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowSslErrorHandler;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostShadows.FileChooserParams.class, HostShadows.Printer.class })
public class MainActivityTest {
    // This is the normalized form of the test host: normalize adds the https scheme and a trailing
    // slash, as the open-button test shows.
    static final String SERVER = "https://law.example.com/";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    // Counts CookieManager.flush calls made through the replacement that is installed before each
    // test.
    int flushes;

    @Before
    public void countCookieFlushes() {
        // Replaces the static instance that ShadowCookieManager hands out from
        // CookieManager.getInstance. It runs before start, so the activity flushes through this
        // counting manager.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager",
                new RoboCookieManager() { @Override public void flush() { flushes++; } });
    }

    void start(String stored) {
        // commit writes synchronously, so the value is in place before onCreate reads it; null
        // leaves preferences empty, which is the first-run case.
        if (stored != null) prefs().edit().putString("server_url", stored).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    // Uses the same file name and key the activity uses, so tests can seed the stored address and
    // read it back.
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ralrelor", Context.MODE_PRIVATE);
    }

    // The overlays in the order onCreate stacks them on its root FrameLayout.
    ViewGroup root() { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
    // Child positions: 0 is the WebView, 1 the progress bar, 2 the splash, 3 the error panel and 4
    // the setup form. Reordering the views in onCreate breaks every helper here.
    WebView web() { return (WebView) root().getChildAt(0); }
    View bar() { return root().getChildAt(1); }
    View splash() { return root().getChildAt(2); }
    ViewGroup error() { return (ViewGroup) root().getChildAt(3); }
    ViewGroup setup() { return (ViewGroup) root().getChildAt(4); }
    // In the setup form, child 0 is the logo, 3 the address field, 4 the message and 5 the open
    // button. In the error panel, child 1 is the text, 2 is retry and 3 is change address.
    EditText field() { return (EditText) setup().getChildAt(3); }
    String setupMsg() { return ((TextView) setup().getChildAt(4)).getText().toString(); }
    String errorText() { return ((TextView) error().getChildAt(1)).getText().toString(); }
    // Robolectric's WebView shadow records the clients, download listener, JavaScript interfaces
    // and last loaded URL that the activity set.
    WebViewClient client() { return shadowOf(web()).getWebViewClient(); }
    WebChromeClient chrome() { return shadowOf(web()).getWebChromeClient(); }
    String loaded() { return shadowOf(web()).getLastLoadedUrl(); }
    static boolean shows(View v) { return v.getVisibility() == View.VISIBLE; }

    // A minimal request stub in which only the URL and the main-frame flag vary, since the error
    // and navigation handlers branch on those.
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void firstRunShowsTheAddressFormAndLoadsNothing() {
        start(null);
        assertTrue(shows(setup()));
        // The count of six children fixes the layout that the field and button helpers index into.
        assertEquals(6, setup().getChildCount());
        assertNotNull(((ImageView) setup().getChildAt(0)).getDrawable());
        assertNull(loaded());
        assertFalse(shows(splash()));
    }

    @Test
    public void openButtonStoresAndLoadsTheNormalizedAddress() {
        start(null);
        field().setText(" law.example.com ");
        setup().getChildAt(5).performClick();
        assertEquals(SERVER, prefs().getString("server_url", null));
        assertEquals(SERVER, loaded());
        assertTrue(shows(splash()));
        assertFalse(shows(setup()));
        // A real WebView keeps its current entry on clearHistory, so it is cleared once the new page is that entry.
        assertFalse(shadowOf(web()).wasClearHistoryCalled());
        client().onPageFinished(web(), SERVER);
        assertTrue(shadowOf(web()).wasClearHistoryCalled());
    }

    @Test
    public void goActionRejectsBadInputWithTheReasonAndStoresNothing() {
        start(null);
        // Plain http to a public host is refused with a message naming https, and nothing is
        // stored. The second address is a 192.168 private host, which is accepted over http and
        // loaded exactly as typed, with its port and path.
        field().setText("http://law.example.com");
        field().onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(setupMsg().contains("https"));
        assertNull(prefs().getString("server_url", null));
        assertNull(loaded());
        field().setText("http://192.168.1.20:8080/office");
        field().onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://192.168.1.20:8080/office", loaded());
    }

    @Test
    public void storedAddressLoadsAtOnceAndThePageFinishHidesTheSplash() {
        start(SERVER);
        assertEquals(SERVER, loaded());
        assertTrue(shows(splash()));
        // Progress 40 shows the bar and 100 hides it.
        chrome().onProgressChanged(web(), 40);
        assertTrue(shows(bar()));
        chrome().onProgressChanged(web(), 100);
        assertFalse(shows(bar()));
        // The page finish hides the splash, flushes cookies once and evaluates a script that
        // routes window.print to the RalreLorApp bridge.
        client().onPageFinished(web(), SERVER);
        assertFalse(shows(splash()));
        assertEquals(1, flushes);
        assertEquals("window.print=function(){RalreLorApp.print();};", shadowOf(web()).getLastEvaluatedJavascript());
    }

    @Test
    public void offlineShowsTheErrorPanelWithoutARequest() {
        // With no active network, the activity skips the request and shows the error panel ending
        // with the address.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start(SERVER);
        assertTrue(shows(error()));
        assertTrue(errorText().endsWith(SERVER));
        assertNull(loaded());
    }

    @Test
    public void loadFailuresShowThePanelAndItsButtonsWork() {
        start(SERVER);
        WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null);
        WebResourceResponse down = new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null);
        // A main-frame 404, a 503 on an image and a network error on a script all leave the panel
        // hidden; only the main-frame 503 below shows it, with the status code in the text.
        client().onReceivedHttpError(web(), request(SERVER, true), notFound);
        client().onReceivedHttpError(web(), request(SERVER + "logo.png", false), down);
        client().onReceivedError(web(), request(SERVER + "app.js", false), null);
        assertFalse(shows(error()));

        client().onReceivedHttpError(web(), request(SERVER, true), down);
        assertTrue(shows(error()));
        assertTrue(errorText().contains("(503)"));
        // A later page finish does not clear the error panel.
        client().onPageFinished(web(), SERVER);
        assertTrue(shows(error()));

        // Change address opens the form prefilled with the current address. Back from that form
        // returns to the panel instead of finishing.
        error().getChildAt(3).performClick();            // change server address
        assertTrue(shows(setup()));
        assertEquals(SERVER, field().getText().toString());
        activity.onBackPressed();
        assertTrue(shows(error()));
        assertFalse(activity.isFinishing());

        // Retry hides the panel and reloads behind the splash, which the next page finish hides.
        error().getChildAt(2).performClick();            // retry
        assertFalse(shows(error()));
        assertTrue(shows(splash()));
        client().onPageFinished(web(), SERVER);
        assertFalse(shows(splash()));
    }

    @Test
    public void mainFrameNetworkAndSslErrorsShowThePanel() {
        start(SERVER);
        client().onReceivedError(web(), request(SERVER, true), null);
        assertTrue(errorText().startsWith("\u062a\u0639\u0630\u0631"));
        SslErrorHandler handler = new SslErrorHandler();
        // The SSL error is cancelled, never proceeded, and the panel text then mentions HTTPS.
        client().onReceivedSslError(web(), handler, null);
        ShadowSslErrorHandler shadow = shadowOf(handler);
        assertTrue(shadow.wasCancelCalled());
        assertFalse(shadow.wasProceedCalled());
        assertTrue(errorText().contains("HTTPS"));
    }

    @Test
    public void linksOnTheServersHostStayAndOthersLeave() {
        start(SERVER);
        // Host matching ignores case. A host that merely begins with the server's host does not
        // match, so it leaves the WebView as an ACTION_VIEW intent.
        assertFalse(client().shouldOverrideUrlLoading(web(), request("https://LAW.example.com/cases/7", true)));
        assertTrue(client().shouldOverrideUrlLoading(web(), request("https://law.example.com.attacker.example/", true)));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://law.example.com.attacker.example/", out.getDataString());
        // Non-web schemes such as tel are also handed to the system.
        assertTrue(client().shouldOverrideUrlLoading(web(), request("tel:+20123", true)));
        assertEquals("tel:+20123", shadowOf(activity).getNextStartedActivity().getDataString());

        // checkActivities makes startActivity fail when no activity resolves the intent, so the
        // mailto link is still consumed but shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(web(), request("mailto:office@law.example.com", true)));
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void downloadsAreQueuedWithTheSessionAndNamed() {
        start(SERVER);
        // The session cookie set for the server URL must travel with the download request,
        // together with the WebView's user agent.
        CookieManager.getInstance().setCookie(SERVER, "session=abc");
        // The Content-Disposition filename becomes the title, the file name under Downloads and
        // the end of the toast text.
        shadowOf(web()).getDownloadListener().onDownloadStart(SERVER + "files/get?id=3", "TestAgent",
                "attachment; filename=\"contract.pdf\"", "application/pdf", 10);
        ShadowDownloadManager dm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(0));
        assertTrue(r.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertTrue(r.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent")));
        assertEquals("contract.pdf", r.getTitle().toString());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, r.getNotificationVisibility());
        assertTrue(r.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/contract.pdf"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("contract.pdf"));

        // A blob URL is not queued: the count stays at 1 and a fixed failure toast appears.
        shadowOf(web()).getDownloadListener().onDownloadStart("blob:https://law.example.com/1", "TestAgent", null, null, 0);
        assertEquals(1, dm.getRequestCount());
        assertEquals("\u062a\u0639\u0630\u0631 \u0627\u0644\u062a\u0646\u0632\u064a\u0644", ShadowToast.getTextOfLatestToast());
    }

    // A stub for opening a PDF; createIntent is the picker intent whose type the test checks after
    // launch.
    static class Params extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[] { "application/pdf" }; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(getAcceptTypes()[0]);
        }
    }

    @Test
    public void fileInputOpensThePickerAndHandsBackTheChoice() {
        start(SERVER);
        Uri[][] got = new Uri[3][];
        int[] calls = new int[3];
        // Two choosers are opened back to back, and the second replaces the first, whose callback
        // gets null exactly once. The arrays let the lambdas record a value and a call count for
        // each chooser.
        for (int i = 0; i < 2; i++) {
            int n = i;
            assertTrue(chrome().onShowFileChooser(web(), v -> { got[n] = v; calls[n]++; }, new Params()));
        }
        assertEquals(1, calls[0]);                      // the first chooser is answered with null
        assertNull(got[0]);
        // Only the second picker's result is delivered, and the shadow parseResult turns the OK
        // intent into a one-element array.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("application/pdf", picker.getType());
        Uri file = Uri.parse("content://docs/contract.pdf");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] { file }, got[1]);

        assertTrue(chrome().onShowFileChooser(web(), v -> { got[2] = v; calls[2]++; }, new Params()));
        // A cancelled pick still calls back exactly once, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, calls[2]);
        assertNull(got[2]);

        // With no picker app resolvable, onShowFileChooser returns false and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(chrome().onShowFileChooser(web(), v -> { }, new Params()));
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void windowPrintReachesThePrintDialog() throws Exception {
        start(SERVER);
        // The bridge is fetched by its JavaScript name and print is invoked reflectively, as page
        // script would call it; the Printer shadow records the job name.
        Object bridge = shadowOf(web()).getJavascriptInterface("RalreLorApp");
        bridge.getClass().getMethod("print").invoke(bridge);
        assertEquals("\u0645\u0633\u062a\u0646\u062f \u0627\u0644\u0645\u0643\u062a\u0628", HostShadows.Printer.lastJob);
    }

    @Test
    public void backWalksHistoryThenAsksTwiceBeforeLeaving() throws InterruptedException {
        start(SERVER);
        // With history available, back goes back once. Without it, the first press only shows a
        // toast.
        shadowOf(web()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        shadowOf(web()).setCanGoBack(false);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertNotNull(ShadowToast.getLatestToast());
        Thread.sleep(2_100);                              // MainActivity reads the wall clock
        // The 2.1 second pause outlasts the confirmation window, so this press again only warns,
        // and the immediate next press finishes.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesFromTheFirstRunForm() {
        start(null);
        // With only the setup form showing and no page loaded, a single back press leaves.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationRestoresTheWebViewAndPauseFlushesCookies() {
        start(SERVER);
        // The pushed entry gives the WebView state to save, and pausing must flush cookies exactly
        // once.
        shadowOf(web()).pushEntryToHistory(SERVER + "cases");
        controller.pause();
        assertEquals(1, flushes);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved).stop().destroy();
        // Rebuilt from the saved bundle, the activity restores the WebView's last page instead of
        // reloading the stored address, and it skips the splash.
        controller = Robolectric.buildActivity(MainActivity.class).setup(saved);
        activity = controller.get();
        assertEquals(SERVER + "cases", loaded());
        assertFalse(shows(splash()));
    }

    @Test
    public void recreationWithoutAnAddressStillShowsTheForm() {
        start(null);
        Bundle saved = new Bundle();
        // Without a stored address, restoring state still lands on the setup form.
        controller.pause().saveInstanceState(saved).stop().destroy();
        activity = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertTrue(shows(setup()));
    }

    @Test
    public void normalizeRules() {
        // The expected messages are escaped literals that must match the activity's texts exactly:
        // one for blank input and one for an address that cannot be parsed.
        String empty = "\u0627\u0643\u062a\u0628 \u0639\u0646\u0648\u0627\u0646 \u0627\u0644\u0645\u0648\u0642\u0639";
        String invalid = "\u0627\u0644\u0639\u0646\u0648\u0627\u0646 \u063a\u064a\u0631 \u0635\u062d\u064a\u062d";
        StringBuilder err = new StringBuilder();
        assertNull(MainActivity.normalize(null, err));
        assertEquals(empty, err.toString());
        err.setLength(0);
        assertNull(MainActivity.normalize("   ", err));
        assertEquals(empty, err.toString());
        err.setLength(0);
        // A URL with a scheme but no host counts as invalid rather than empty.
        assertNull(MainActivity.normalize("https:///foo", err));
        assertEquals(invalid, err.toString());

        // A bare host gets https and a trailing slash, while a full https URL with a path is kept
        // unchanged.
        assertEquals("https://law.example.com/", MainActivity.normalize("law.example.com", new StringBuilder()));
        assertEquals("https://law.example.com/office/login", MainActivity.normalize("https://law.example.com/office/login", new StringBuilder()));
        for (String ok : new String[] { "http://localhost", "http://office.local/", "http://10.1.2.3/", "http://10.0.2.2:8000/",
                "http://192.168.0.9/", "http://172.16.0.1/", "http://172.31.255.1/" })
            assertNotNull(ok, MainActivity.normalize(ok, new StringBuilder()));
        // Addresses just outside those ranges (172.15, 172.32 and 192.169) and public hosts are
        // refused with a message mentioning https.
        for (String bad : new String[] { "http://law.example.com", "http://172.15.0.1/", "http://172.32.0.1/", "http://192.169.0.1/" }) {
            err.setLength(0);
            assertNull(bad, MainActivity.normalize(bad, err));
            assertTrue(bad, err.toString().contains("https"));
        }
    }
}
