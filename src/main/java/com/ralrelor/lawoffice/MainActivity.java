/*
 * Shows a remote web system inside a full-screen WebView, with native overlays stacked above it in
 * one FrameLayout: a splash, a load-error panel and a first-run server-address form. onCreate
 * builds every view, configures the WebView, then shows the form when no address is stored, or
 * calls load(). saveUrl checks the typed address through normalize, stores it in SharedPreferences
 * and loads it. The WebView callbacks switch the overlays: showError sets pageError, load clears
 * it, and onPageFinished hides the splash only while it is clear. Links to other hosts leave the
 * app, and downloads, file picking and printing go to Android system services.
 */
package com.ralrelor.lawoffice;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity {

    /**
     * SharedPreferences file and key that hold the normalised server address between launches;
     * saveUrl writes them and onCreate reads them.
     */
    private static final String PREFS = "ralrelor";
    private static final String KEY_URL = "server_url";
    /**
     * Request code that onActivityResult uses to tell a file-chooser result apart from other
     * activity results.
     */
    private static final int REQ_FILE = 71;

    private static final int NAVY = Color.parseColor("#160959");
    private static final int GOLD = Color.parseColor("#B08D3C");

    private WebView web;
    private ProgressBar bar;
    private View errorView, splash, setupView;
    private TextView errorText, setupMsg;
    private EditText urlInput;
    /**
     * Callback from the page's pending file chooser; it stays set until a result or cancel is
     * delivered to it, then it is reset to null.
     */
    private ValueCallback<Uri[]> filePathCallback;

    /**
     * Set by showError and cleared by load, so that a later onPageFinished for a failed load does
     * not hide the error panel.
     */
    private boolean pageError = false;
    /** Set by saveUrl so that the next onPageFinished clears the history the old address left. */
    private boolean clearHistoryOnFinish = false;
    /**
     * Time in milliseconds of the last Back press that showed the exit prompt; onBackPressed
     * compares against it for the double-press exit.
     */
    private long lastBack = 0;
    private String serverUrl = "";

    /** True only for a local/intranet host (localhost, .local, private IPv4 ranges, emulator host). */
    static boolean isPrivateHost(String host) {
        // A null host never counts as private, so normalize rejects plain http when the host
        // cannot be read.
        if (host == null) return false;
        String h = host.toLowerCase();
        return h.equals("localhost") || h.endsWith(".local") ||
                h.startsWith("10.") || h.startsWith("192.168.") ||
                h.matches("^172\\.(1[6-9]|2[0-9]|3[01])\\..*") || h.equals("10.0.2.2");
    }

    /** Validate + normalise a server URL. https is required; http is allowed only for
     *  local/private hosts (intranet deployments). Returns the normalised URL or null. */
    static String normalize(String input, StringBuilder err) {
        // A null input is treated as empty, so it gets the empty-address message instead of
        // throwing.
        String u = input == null ? "" : input.trim();
        if (u.isEmpty()) { err.append("\u0627\u0643\u062a\u0628 \u0639\u0646\u0648\u0627\u0646 \u0627\u0644\u0645\u0648\u0642\u0639"); return null; }
        // Input without a scheme is given https, so "law.example.com" becomes the https form of
        // that host and is then held to the https rule.
        if (!u.matches("(?i)^https?://.*")) u = "https://" + u;
        Uri parsed = Uri.parse(u);
        String host = parsed.getHost();
        if (host == null || host.isEmpty() || host.contains(" ")) {
            err.append("\u0627\u0644\u0639\u0646\u0648\u0627\u0646 \u063a\u064a\u0631 \u0635\u062d\u064a\u062d"); return null; // catches "https:///foo"
        }
        String scheme = parsed.getScheme();
        if (scheme.equalsIgnoreCase("http") && !isPrivateHost(host)) {
            err.append("\u064a\u062c\u0628 \u0623\u0646 \u064a\u0628\u062f\u0623 \u0627\u0644\u0639\u0646\u0648\u0627\u0646 \u0628\u0640 https (http \u0645\u0633\u0645\u0648\u062d \u0641\u0642\u0637 \u0644\u0644\u0634\u0628\u0643\u0629 \u0627\u0644\u0645\u062d\u0644\u064a\u0629)");
            return null;
        }
        // A bare host gets a trailing slash so the stored address has a root path;
        // "law.example.com" ends as its https form plus "/". An address that already has a path is
        // left unchanged.
        if (!u.endsWith("/") && (parsed.getPath() == null || parsed.getPath().isEmpty())) u += "/";
        return u;
    }

    /** True if href points at the system's own domain. Hosts are compared exactly (case-
     *  insensitive) — never by string prefix, so "law.example.com.attacker.example" does NOT match. */
    private boolean sameHost(Uri uri) {
        // The server address is parsed on every call, so a changed serverUrl takes effect at once.
        // Only the hosts are compared, not scheme or port; the caller checks the scheme.
        Uri server = Uri.parse(serverUrl);
        return uri.getHost() != null && server.getHost() != null
                && uri.getHost().equalsIgnoreCase(server.getHost());
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // root must be assigned before the build methods run, because each of them adds its
        // overlay to it. Views added later are drawn above earlier ones, so the order here sets
        // the stacking.
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        setContentView(root);

        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        root.addView(bar, new FrameLayout.LayoutParams(MATCH_PARENT, 8));
        bar.setVisibility(View.GONE);

        // The overlays are built before configureWeb because its callbacks refer to splash,
        // errorView and bar.
        buildSplash(); buildError(); buildSetup();
        configureWeb();

        // Load the saved server URL. If there is none,
        // the "first configuration" screen is shown instead of the system.
        serverUrl = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_URL, "");
        if (serverUrl.isEmpty()) serverUrl = BuildConfig.SERVER_URL;
        if (serverUrl == null) serverUrl = "";

        // After recreation the WebView restores its own history and page, so load() is skipped
        // below to avoid reloading over the restored state.
        if (savedInstanceState != null) web.restoreState(savedInstanceState);
        // The setup form is shown whenever no address is known, even on recreation, so the user
        // can never reach an empty WebView.
        if (serverUrl.isEmpty()) {
            showSetup(null);                     // first configuration
        } else if (savedInstanceState == null) {
            load();                              // open the system
        }
    }


    // ------------------------------------------------------------------ views

    private LinearLayout column() {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        // Padding is in dp: with a display density of 2.0, dp(28) gives 56 pixels.
        int p = dp(28); c.setPadding(p, p, p, p);
        return c;
    }
    /**
     * Converts dp to pixels and truncates: with density 1.5, dp(13) gives 19.5, stored as 19.
     */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density); }

    private TextView text(String s, int sizeSp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sizeSp); t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setLineSpacing(0, 1.25f);
        return t;
    }

    private Button button(String label, boolean filled) {
        Button b = new Button(this);
        b.setText(label); b.setTextSize(17);
        b.setTextColor(filled ? Color.parseColor("#1A1405") : NAVY);
        b.setBackgroundColor(filled ? GOLD : Color.parseColor("#E9E6F4"));
        // Full width and 52 dp high, with a 12 dp gap above, so stacked buttons stay apart inside
        // column().
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(52));
        lp.topMargin = dp(12); b.setLayoutParams(lp);
        return b;
    }

    private void buildSplash() {
        FrameLayout s = new FrameLayout(this);
        s.setBackgroundColor(NAVY);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.splash_logo);
        s.addView(logo, new FrameLayout.LayoutParams(dp(140), dp(140), Gravity.CENTER));
        ProgressBar spin = new ProgressBar(this);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        sp.bottomMargin = dp(80);
        s.addView(spin, sp);
        // splash, errorView and setupView are kept as fields so other methods can toggle their
        // visibility; all start GONE.
        splash = s;
        root.addView(s, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        s.setVisibility(View.GONE);
    }

    private void buildError() {
        LinearLayout c = column();
        c.setBackgroundColor(Color.WHITE);
        c.addView(text("\u062a\u0639\u0630\u0631 \u0641\u062a\u062d \u0627\u0644\u0646\u0638\u0627\u0645", 24, NAVY, true));
        errorText = text("", 18, Color.parseColor("#444444"), false);
        errorText.setPadding(0, dp(12), 0, dp(12));
        c.addView(errorText);
        Button retry = button("\u0625\u0639\u0627\u062f\u0629 \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629", true);
        // Retry reloads the stored address; the second button opens the form pre-filled with it so
        // it can be edited.
        retry.setOnClickListener(v -> load());
        Button setup = button("\u062a\u063a\u064a\u064a\u0631 \u0639\u0646\u0648\u0627\u0646 \u0627\u0644\u062e\u0627\u062f\u0645", false);
        setup.setOnClickListener(v -> showSetup(serverUrl));
        c.addView(retry); c.addView(setup);
        errorView = c;
        root.addView(c, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        c.setVisibility(View.GONE);
    }

    private void buildSetup() {
        LinearLayout c = column();
        c.setBackgroundColor(NAVY);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.splash_logo);
        c.addView(logo, new LinearLayout.LayoutParams(dp(110), dp(110)));
        c.addView(text("\u0646\u0638\u0627\u0645 \u0625\u062f\u0627\u0631\u0629 \u0645\u0643\u062a\u0628 \u0627\u0644\u0645\u062d\u0627\u0645\u0627\u0629", 22, Color.WHITE, true));
        TextView hint = text("\u0627\u0643\u062a\u0628 \u0639\u0646\u0648\u0627\u0646 \u0645\u0648\u0642\u0639 \u0627\u0644\u0645\u0643\u062a\u0628 (\u0645\u062b\u0627\u0644: law.example.com)", 17,
                Color.parseColor("#DDD6F5"), false);
        hint.setPadding(0, dp(10), 0, dp(10));
        c.addView(hint);
        urlInput = new EditText(this);
        urlInput.setSingleLine(true); urlInput.setTextSize(18);
        // The URI input variation gives a URL-style keyboard, and the field is forced
        // left-to-right so the address reads correctly in a right-to-left layout.
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        urlInput.setBackgroundColor(Color.WHITE); urlInput.setTextColor(Color.BLACK);
        urlInput.setHint("https://"); urlInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        urlInput.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        urlInput.setPadding(dp(12), dp(10), dp(12), dp(10));
        // The keyboard's Go action submits the same way as the button and returns true so the
        // keyboard does not handle it again.
        urlInput.setOnEditorActionListener((v, a, e) -> { saveUrl(); return true; });
        c.addView(urlInput, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        setupMsg = text("", 15, Color.parseColor("#FFB4B4"), false);
        c.addView(setupMsg);
        Button save = button("\u0641\u062a\u062d \u0627\u0644\u0646\u0638\u0627\u0645", true);
        save.setOnClickListener(v -> saveUrl());
        c.addView(save);
        setupView = c;
        root.addView(c, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        c.setVisibility(View.GONE);
    }

    // ---------------------------------------------------------------- setup

    private void showSetup(String prefill) {
        // The other overlays are hidden first so the form is the only one visible; the WebView
        // stays underneath.
        errorView.setVisibility(View.GONE);
        splash.setVisibility(View.GONE);
        setupMsg.setText("");
        urlInput.setText(prefill == null ? "" : prefill);
        setupView.setVisibility(View.VISIBLE);
        urlInput.requestFocus();
    }

    private void saveUrl() {
        StringBuilder err = new StringBuilder();
        String u = normalize(urlInput.getText().toString(), err);
        // On failure normalize has filled err with the reason, which is shown and nothing is
        // saved.
        if (u == null) { setupMsg.setText(err.toString()); return; }
        serverUrl = u;
        // apply() writes the preference in the background; serverUrl is already updated, so load()
        // does not wait for the write.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_URL, u).apply();
        clearHistoryOnFinish = true;   // drop earlier history once the new page finishes
        load();
    }

    // ---------------------------------------------------------------- load

    private void load() {
        // Clearing pageError here lets the next onPageFinished hide the splash again after an
        // earlier failure.
        pageError = false;
        errorView.setVisibility(View.GONE);
        setupView.setVisibility(View.GONE);
        // With no network the request is never sent and the error panel is shown at once.
        if (!online()) { showError("\u0644\u0627 \u064a\u0648\u062c\u062f \u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a."); return; }
        splash.setVisibility(View.VISIBLE);
        web.loadUrl(serverUrl);
    }

    private boolean online() {
        try {
            // Any failure in reading network state counts as online, so the load is tried and
            // WebView errors report the result.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) { return true; }
    }

    private void showError(String msg) {
        pageError = true;
        splash.setVisibility(View.GONE); bar.setVisibility(View.GONE);
        // The message is followed by a fixed line and the current server address, so the user can
        // see which address failed.
        errorText.setText(msg + "\n\u062a\u0623\u0643\u062f \u0645\u0646 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a \u062b\u0645 \u0623\u0639\u062f \u0627\u0644\u0645\u062d\u0627\u0648\u0644\u0629.\n\n\u0627\u0644\u0639\u0646\u0648\u0627\u0646: " + serverUrl);
        errorView.setVisibility(View.VISIBLE);
    }

    // ------------------------------------------------------------------ web

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWeb() {
        WebSettings s = web.getSettings();
        // Scripts and DOM storage are on for the web system; file and content access stay off and
        // mixed content is blocked.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setBuiltInZoomControls(false);
        // Adds an app marker to the default user agent so the server can tell requests come from
        // this app.
        s.setUserAgentString(s.getUserAgentString() + " RalreLorApp/1.0");
        CookieManager.getInstance().setAcceptCookie(true);

        // expose window.print -> native print dialog
        web.addJavascriptInterface(new Object() {
            // JavaScript bridge calls arrive on a background thread, so printing is posted to the
            // UI thread where the WebView can be used.
            @JavascriptInterface public void print() { runOnUiThread(() -> printPage()); }
        }, "RalreLorApp");

        web.setDownloadListener(new DownloadListener() {
            @Override public void onDownloadStart(String url, String ua, String cd, String mime, long len) {
                download(url, ua, cd, mime);
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri uri = req.getUrl();
                String scheme = uri.getScheme() == null ? "" : uri.getScheme();
                // Returning false lets the WebView load http or https links on the server's own
                // host; any other link goes to an external app.
                if ((scheme.equals("http") || scheme.equals("https")) && sameHost(uri)) return false;
                // An address no installed app can open throws, and only a short toast is shown;
                // true is returned either way so the WebView does not load it.
                try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
                catch (Exception e) { Toast.makeText(MainActivity.this, "\u062a\u0639\u0630\u0631 \u0641\u062a\u062d \u0627\u0644\u0631\u0627\u0628\u0637", Toast.LENGTH_SHORT).show(); }
                return true;
            }
            @Override public void onPageFinished(WebView v, String url) {
                // Persist cookies to disk so the login session is kept.
                CookieManager.getInstance().flush();
                // clearHistory keeps the current entry, so it waits until the new address is that entry.
                if (clearHistoryOnFinish) { v.clearHistory(); clearHistoryOnFinish = false; }
                // Page scripts reset on every navigation, so window.print is redefined after each
                // page load to call the RalreLorApp bridge registered above.
                v.evaluateJavascript("window.print=function(){RalreLorApp.print();};", null);
                if (!pageError) { splash.setVisibility(View.GONE); errorView.setVisibility(View.GONE); }
                bar.setVisibility(View.GONE);
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Only main-frame failures replace the page with the error panel; a failed image
                // or script leaves the page shown.
                if (req.isForMainFrame()) showError("\u062a\u0639\u0630\u0631 \u0627\u0644\u0648\u0635\u0648\u0644 \u0625\u0644\u0649 \u0627\u0644\u062e\u0627\u062f\u0645.");
            }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse resp) {
                // Only 5xx codes on the main frame count as errors; a 404 or other 4xx page from
                // the server is displayed as returned.
                if (req.isForMainFrame() && resp.getStatusCode() >= 500)
                    showError("\u0627\u0644\u062e\u0627\u062f\u0645 \u0644\u0627 \u064a\u0633\u062a\u062c\u064a\u0628 (" + resp.getStatusCode() + ").");
            }
            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
                // Reject broken certificates; never bypass.
                h.cancel(); showError("\u0634\u0647\u0627\u062f\u0629 \u0627\u0644\u0623\u0645\u0627\u0646 (HTTPS) \u0644\u0644\u0645\u0648\u0642\u0639 \u063a\u064a\u0631 \u0635\u0627\u0644\u062d\u0629.");
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int p) {
                // The thin bar shows while loading and hides when progress reaches 100.
                bar.setProgress(p); bar.setVisibility(p < 100 ? View.VISIBLE : View.GONE);
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // A chooser that is still open is answered with null first, since the WebView
                // waits for each callback to be called.
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = cb;
                // createIntent builds a picker from the page's accept types; if no app can handle
                // it, the callback is dropped and false tells the WebView that no chooser opened.
                try { startActivityForResult(p.createIntent(), REQ_FILE); }
                catch (Exception e) { filePathCallback = null; Toast.makeText(MainActivity.this, "\u062a\u0639\u0630\u0631 \u0641\u062a\u062d \u0645\u0646\u062a\u0642\u064a \u0627\u0644\u0645\u0644\u0641\u0627\u062a", Toast.LENGTH_SHORT).show(); return false; }
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // parseResult gives null on cancel or the chosen file URIs, and the callback is cleared so
        // it is called only once.
        if (req == REQ_FILE && filePathCallback != null) {
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
            filePathCallback = null; return;
        }
        super.onActivityResult(req, res, data);
    }

    private void download(String url, String ua, String contentDisposition, String mime) {
        try {
            // Any failure here, such as a URL DownloadManager cannot take, ends in a single
            // failure toast.
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
            // The WebView's cookies and user agent are copied so the download request carries the
            // same logged-in session as the page.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) r.addRequestHeader("Cookie", cookies);
            r.addRequestHeader("User-Agent", ua);
            if (mime != null) r.setMimeType(mime);
            // The file name comes from the Content-Disposition header if present, otherwise from
            // the URL and MIME type.
            String name = URLUtil.guessFileName(url, contentDisposition, mime);
            r.setTitle(name);
            r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(r);
            Toast.makeText(this, "\u0628\u062f\u0623 \u0627\u0644\u062a\u0646\u0632\u064a\u0644: " + name, Toast.LENGTH_SHORT).show();
        } catch (Exception e) { Toast.makeText(this, "\u062a\u0639\u0630\u0631 \u0627\u0644\u062a\u0646\u0632\u064a\u0644", Toast.LENGTH_LONG).show(); }
    }

    private void printPage() {
        try {
            PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
            // Prints the page currently in the WebView with default attributes; the system print
            // dialog lets the user pick printer and paper.
            pm.print("\u0645\u0633\u062a\u0646\u062f \u0627\u0644\u0645\u0643\u062a\u0628", web.createPrintDocumentAdapter("\u0645\u0633\u062a\u0646\u062f \u0627\u0644\u0645\u0643\u062a\u0628"),
                    new PrintAttributes.Builder().build());
        } catch (Exception e) { Toast.makeText(this, "\u062a\u0639\u0630\u0631\u062a \u0627\u0644\u0637\u0628\u0627\u0639\u0629", Toast.LENGTH_SHORT).show(); }
    }

    // ------------------------------------------------------------- back/life

    @Override
    public void onBackPressed() {
        // While the form is open and an address already exists, Back closes the form and shows the
        // error panel again if the last load failed.
        if (setupView.getVisibility() == View.VISIBLE && !serverUrl.isEmpty()) {
            setupView.setVisibility(View.GONE);
            if (pageError) errorView.setVisibility(View.VISIBLE);
            return;
        }
        // With the error panel or a first-run form showing there is no page to return to, so Back
        // goes to the normal activity handling.
        if (errorView.getVisibility() == View.VISIBLE || setupView.getVisibility() == View.VISIBLE) {
            super.onBackPressed(); return;
        }
        // Inside the system, Back moves through WebView history; it is cleared once saveUrl's page
        // finishes, so older addresses cannot be reached.
        if (web.canGoBack()) { web.goBack(); return; }
        long now = System.currentTimeMillis();
        // Outside history, two presses within 2000 ms are needed to exit; the first only records
        // the time and shows a hint.
        if (now - lastBack < 2000) super.onBackPressed();
        else { lastBack = now; Toast.makeText(this, "\u0627\u0636\u063a\u0637 \u0631\u062c\u0648\u0639 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649 \u0644\u0644\u062e\u0631\u0648\u062c", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Saves WebView history and page into the bundle that onCreate passes to restoreState.
     */
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }
    /**
     * Cookies are flushed on pause so the login session survives if the process is killed in the
     * background.
     */
    @Override protected void onPause() { super.onPause(); CookieManager.getInstance().flush(); web.onPause(); }
    @Override protected void onResume() { super.onResume(); web.onResume(); }
    /**
     * The WebView is removed from root before destroy so it is no longer attached to a window when
     * torn down.
     */
    @Override protected void onDestroy() { if (web != null) { root.removeView(web); web.destroy(); } super.onDestroy(); }

    /**
     * Container for the WebView and all overlays; it is set first in onCreate and used by every
     * build method and onDestroy.
     */
    private FrameLayout root;
}
