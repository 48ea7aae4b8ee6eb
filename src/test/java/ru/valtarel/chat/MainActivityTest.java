/*
 * Robolectric tests that drive MainActivity through the hooks it installs on its WebView: the page
 * client, the chrome client, the download listener and the web message listener. Each test asserts
 * on the intents, toasts, view visibility, padding and DownloadManager requests the activity
 * produces. Every test first calls start(), which builds the activity and caches its root layout
 * and WebView in fields that the helper methods read. The tests rely on the root's child order:
 * WebView at index 0, progress bar at 1 and offline panel at 2.
 */
package ru.valtarel.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.*;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.*;
import android.widget.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the activity is expected to load first and to treat as its own host; most test URLs
     * are built by appending to it.
     */
    private static final String START = "https://chat.example/";
    /**
     * These fields are replaced on every start() call, so after a restart, assertions and helpers
     * act on the new activity and WebView rather than the old ones.
     */
    private ActivityController<MainActivity> controller; private MainActivity activity; private FrameLayout root; private WebView web;

    /**
     * With a null bundle the activity is created fresh; otherwise setup(saved) hands the bundle to
     * onCreate, as the restore test needs.
     */
    private void start(Bundle saved) {
        controller = Robolectric.buildActivity(MainActivity.class); controller = saved == null ? controller.setup() : controller.setup(saved);
        activity = controller.get(); root = (FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0); web = (WebView) root.getChildAt(0);
    }
    private WebViewClient client() { return shadowOf(web).getWebViewClient(); }
    private WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }
    /**
     * True means the activity took over the URL and the WebView does not load it; false means the
     * WebView loads it itself.
     */
    private boolean open(String url, boolean mainFrame, boolean gesture) { return client().shouldOverrideUrlLoading(web, request(url, mainFrame, gesture)); }
    /**
     * getNextStartedActivity removes the intent it returns, so repeated calls walk through
     * launches in order, and null proves nothing else was started.
     */
    private Intent nextStarted() { return shadowOf(activity).getNextStartedActivity(); }
    private Intent nextForResult() { var r = shadowOf(activity).getNextStartedActivityForResult(); return r == null ? null : r.intent; }
    /**
     * The user agent "UA/1" and length 10 are fixed here; the download test later expects that
     * agent in the request headers.
     */
    private void download(String url, String disposition, String mime) { shadowOf(web).getDownloadListener().onDownloadStart(url, "UA/1", disposition, mime, 10); }

    /**
     * Only the URL, frame and gesture vary; every request reports GET, no redirect and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); } public boolean isForMainFrame() { return mainFrame; } public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; } public String getMethod() { return "GET"; } public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
    /**
     * results::add records every value the activity passes back, including null, so the list's
     * size counts how often the page's callback was answered. Accept types and createIntent are
     * null, so any picker intent must be built by the activity itself.
     */
    private boolean choose(List<Uri[]> results, int mode) {
        return chrome().onShowFileChooser(web, results::add, new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; } public String[] getAcceptTypes() { return null; } public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; } public String getFilenameHint() { return null; } public Intent createIntent() { return null; }
        });
    }
    /**
     * The payload is always the three bytes 1, 2, 3 in Base64. The save test checks for exactly
     * these bytes in the written document.
     */
    private void postBlob(String name, String mime, String source, boolean mainFrame) throws Exception {
        String json = new JSONObject().put("name", name).put("mime", mime).put("data", Base64.encodeToString(new byte[] {1, 2, 3}, Base64.NO_WRAP)).toString();
        SupportLibReflectionUtil.postMessage(web, "MiracleDownloads", json, source, mainFrame);
    }

    /**
     * The progress bar at index 1 shows and follows progress after onPageStarted, and is hidden
     * again by onPageFinished.
     */
    @Test public void launchLoadsChatWithSettingsAndProgressBar() {
        start(null);
        assertEquals(START, shadowOf(web).getLastLoadedUrl());
        WebSettings ws = web.getSettings();
        assertTrue(ws.getJavaScriptEnabled()); assertTrue(ws.getDomStorageEnabled()); assertFalse(ws.getAllowFileAccess()); assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ws.getMixedContentMode());
        assertTrue(CookieManager.getInstance().acceptCookie()); assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web));
        ProgressBar loading = (ProgressBar) root.getChildAt(1);
        client().onPageStarted(web, START, null); chrome().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, loading.getVisibility()); assertEquals(40, loading.getProgress());
        client().onPageFinished(web, START);
        assertEquals(View.GONE, loading.getVisibility());
    }

    /**
     * A same-host main-frame URL stays in the WebView. Other hosts are always blocked, but only a
     * user gesture turns them into a browsable ACTION_VIEW intent.
     */
    @Test public void navigationKeepsChatInsideAndOpensOtherHostsOnlyOnGesture() {
        start(null);
        assertFalse(open(START + "room/1", true, false));
        assertTrue(open("https://other.example/", true, false)); assertNull(nextStarted());
        assertTrue(open("https://other.example/", true, true));
        Intent i = nextStarted();
        assertEquals(Intent.ACTION_VIEW, i.getAction()); assertEquals("https://other.example/", i.getDataString()); assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    /**
     * An explicit :443 counts as the default https port and is accepted. The http scheme, port
     * 8443, user info and a longer host ending are each rejected. In subframes, https to any host
     * and about:blank load normally, while plain http is blocked.
     */
    @Test public void chatHostRuleAndSubframeSchemes() {
        start(null);
        assertFalse(open("https://chat.example:443/a", true, false));
        for (String u : new String[] {"http://chat.example/", "https://chat.example:8443/", "https://me@chat.example/", "https://chat.example.evil/"}) assertTrue(u, open(u, true, false));
        assertFalse(open("https://video.example/embed", false, false)); assertFalse(open("about:blank", false, false)); assertTrue(open("http://video.example/embed", false, false));
    }

    /**
     * A failed subresource and a 404 leave the panel hidden; a 500 on the main frame shows it and
     * hides the WebView. Child 2 of the panel retries and child 3 opens the page in a browser.
     */
    @Test public void offlinePanelShowsOnMainFrameFailuresRetriesAndOpensInBrowser() {
        start(null);
        LinearLayout offline = (LinearLayout) root.getChildAt(2);
        client().onReceivedError(web, request(START + "a.png", false, false), null);
        client().onReceivedHttpError(web, request(START, true, false), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertEquals(View.GONE, offline.getVisibility());
        client().onReceivedHttpError(web, request(START, true, false), new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        assertEquals(View.VISIBLE, offline.getVisibility()); assertEquals(View.GONE, web.getVisibility());
        web.loadUrl(START + "room/1");
        offline.getChildAt(2).performClick();
        // Retry loads START, not the room/1 URL loaded just before, so the retry path does not
        // reuse the current URL.
        assertEquals(View.GONE, offline.getVisibility()); assertEquals(View.VISIBLE, web.getVisibility()); assertEquals(START, shadowOf(web).getLastLoadedUrl());
        client().onReceivedError(web, request(START, true, false), null);
        assertEquals(View.VISIBLE, offline.getVisibility());
        offline.getChildAt(3).performClick();
        assertEquals(START, nextStarted().getDataString());
    }

    /**
     * mailto maps to ACTION_SENDTO and tel to ACTION_DIAL, while intent: and javascript: URLs
     * launch nothing. checkActivities(true) makes startActivity fail when nothing resolves, which
     * brings out the expected toast.
     */
    @Test public void externalLinksMapSchemesToActionsAndDropOthers() {
        start(null);
        open("mailto:a@b.example", true, true); assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());
        open("tel:+7123", true, true); assertEquals(Intent.ACTION_DIAL, nextStarted().getAction());
        open("intent://x#Intent;end", true, true); open("javascript:alert(1)", true, true); assertNull(nextStarted());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        open("https://other.example/", true, true);
        assertEquals("Не найдено приложение для этой ссылки", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A single picked URI delivered through getData reaches the page as a one-element array.
     */
    @Test public void imagePickerReturnsPickedImage() {
        start(null);
        List<Uri[]> got = new ArrayList<>();
        assertTrue(choose(got, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
        Intent pick = nextForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction()); assertArrayEquals(new String[] {"image/png", "image/jpeg"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)); assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertArrayEquals(new Uri[] {Uri.parse("content://media/1")}, got.get(0));
    }

    /**
     * Opening a second chooser while the first is pending answers the first with null.
     */
    @Test public void imagePickerLimitsCancelsAndRefuses() {
        start(null);
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>(), third = new ArrayList<>();
        choose(first, WebChromeClient.FileChooserParams.MODE_OPEN);
        assertFalse(nextForResult().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        choose(second, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        assertNull(first.get(0));
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/1"));
        for (String u : new String[] {"file:///sdcard/x.png", "content://media/2", "content://media/3", "content://media/4"}) clip.addItem(new ClipData.Item(Uri.parse(u)));
        Intent data = new Intent(); data.setClipData(clip);
        shadowOf(activity).receiveResult(nextForResult(), Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[] {Uri.parse("content://media/1"), Uri.parse("content://media/2"), Uri.parse("content://media/3")}, second.get(0));
        choose(third, WebChromeClient.FileChooserParams.MODE_OPEN);
        shadowOf(activity).receiveResult(nextForResult(), Activity.RESULT_CANCELED, null);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(choose(third, WebChromeClient.FileChooserParams.MODE_OPEN));
        // The two nulls come from the cancelled result and from the picker that could not resolve;
        // that second case still returns true, after answering null and showing a toast.
        assertArrayEquals(new Uri[][] {null, null}, third.toArray()); assertEquals("Выбор изображений недоступен", ShadowToast.getTextOfLatestToast());
        // Once the WebView is on another host, the chooser is refused outright with false, so the
        // page's callback is not answered at all.
        web.loadUrl("https://other.example/");
        assertFalse(choose(third, WebChromeClient.FileChooserParams.MODE_OPEN));
    }

    /**
     * The custom view is added to the root and the WebView hidden. A second request is refused by
     * running its callback at once, while the first callback runs only on onHideCustomView.
     */
    @Test public void fullscreenVideoCoversPageAndRefusesASecond() {
        start(null);
        // Each slot records whether the matching onCustomViewHidden callback ran.
        View video = new View(activity); boolean[] hidden = new boolean[2];
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        assertSame(root, video.getParent()); assertEquals(View.GONE, web.getVisibility());
        chrome().onShowCustomView(new View(activity), () -> hidden[1] = true);
        assertTrue(hidden[1]); assertFalse(hidden[0]);
        chrome().onHideCustomView();
        assertNull(video.getParent()); assertEquals(View.VISIBLE, web.getVisibility()); assertTrue(hidden[0]);
    }

    @Test public void pagePermissionRequestsAreDenied() {
        start(null);
        boolean[] denied = {false};
        // deny() must be called; any call to grant() fails the test.
        chrome().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(START); } public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { fail(); } public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    /**
     * The cookie set for START must travel with the download request. The header string fixes the
     * order: User-Agent first, then Cookie.
     */
    @Test public void plainDownloadGoesToDownloadManagerAndForeignOnesOutside() {
        start(null);
        CookieManager.getInstance().setCookie(START, "sid=42");
        download(START + "files/1", "attachment; filename=\"re?port.pdf\"", "application/pdf");
        var dm = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)); var r = shadowOf(dm.getRequest(0));
        // The '?' in the server's file name becomes '_' in the title and in the destination file
        // name.
        assertEquals("re_port.pdf", r.getTitle().toString()); assertEquals("application/pdf", r.getMimeType().toString()); assertTrue(r.getDestination().toString().endsWith("/re_port.pdf"));
        assertEquals("[Pair{User-Agent UA/1}, Pair{Cookie sid=42}]", r.getRequestHeaders().toString());
        assertEquals("Скачивание началось", ShadowToast.getTextOfLatestToast());
        // A foreign https download is handed to another app via an intent, a foreign http one
        // starts nothing, and only the first download reaches DownloadManager.
        download("https://files.example/a.zip", null, "application/zip"); assertEquals("https://files.example/a.zip", nextStarted().getDataString());
        download("http://files.example/a.zip", null, "application/zip"); assertNull(nextStarted());
        assertEquals(1, dm.getRequestCount());
    }

    @Test public void blobDownloadIsFetchedInPageAndSavedWherePicked() throws Exception {
        start(null);
        // There is one listener, named MiracleDownloads, and its allowed origin is the chat origin
        // without a trailing slash.
        SupportLibReflectionUtil.Registration reg = SupportLibReflectionUtil.registrations(web).get(0);
        assertEquals("MiracleDownloads", reg.name); assertArrayEquals(new String[] {"https://chat.example"}, reg.allowedOrigins);
        download("blob:https://chat.example/5f1e", null, "image/png");
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The blob URL is inserted into the page script JSON-quoted, and the script posts its
        // result back through the injected object.
        assertTrue(js.contains("fetch(" + JSONObject.quote("blob:https://chat.example/5f1e") + ")")); assertTrue(js.contains("MiracleDownloads.postMessage"));
        postBlob("../a?b.png", "image/png", "https://chat.example", true);
        Intent save = nextForResult();
        // The expected title "__a_b.png" has no slash, no '?' and no leading dot from the posted
        // name "../a?b.png".
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction()); assertEquals("image/png", save.getType()); assertEquals("__a_b.png", save.getStringExtra(Intent.EXTRA_TITLE));
        Uri doc = Uri.parse("content://docs/1"); ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(doc, out);
        shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(doc));
        // The write finishes asynchronously, so this loops until a toast appears, waiting 10 ms
        // and running the main looper each round, for at most 200 rounds.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        assertEquals("Файл сохранён", ShadowToast.getTextOfLatestToast()); assertArrayEquals(new byte[] {1, 2, 3}, out.toByteArray());
    }

    /**
     * Messages from a subframe, from a foreign origin, or arriving while the WebView is on another
     * host are all ignored without a toast.
     */
    @Test public void blobMessagesOutsideTheRulesAreIgnoredOrRefused() throws Exception {
        start(null);
        postBlob("a.bin", "text/plain", "https://chat.example", false);
        postBlob("a.bin", "text/plain", "https://evil.example", true);
        web.loadUrl("https://other.example/");
        postBlob("a.bin", "text/plain", "https://chat.example", true);
        assertNull(nextForResult());
        web.loadUrl(START);
        // Malformed JSON launches nothing but shows the preparation-failure toast.
        SupportLibReflectionUtil.postMessage(web, "MiracleDownloads", "{not json", "https://chat.example", true);
        assertNull(nextForResult()); assertEquals("Не удалось подготовить файл для сохранения", ShadowToast.getTextOfLatestToast());
        // A MIME type with quote and angle-bracket characters is replaced by
        // application/octet-stream.
        postBlob("a.bin", "text/plain\"><x", "https://chat.example", true);
        Intent save = nextForResult();
        assertEquals("application/octet-stream", save.getType());
        // While one save is pending, a further message launches nothing; once that save is
        // cancelled, the next message opens a new save dialog.
        postBlob("b.bin", "text/plain", "https://chat.example", true);
        assertNull(nextForResult());
        shadowOf(activity).receiveResult(save, Activity.RESULT_CANCELED, null);
        postBlob("b.bin", "text/plain", "https://chat.example", true);
        assertEquals("b.bin", nextForResult().getStringExtra(Intent.EXTRA_TITLE));
    }

    /**
     * Back first leaves fullscreen without touching history, then goes back while the WebView can,
     * and finishes the activity only when it cannot.
     */
    @Test public void backLeavesFullscreenThenHistoryThenActivity() {
        start(null);
        View video = new View(activity);
        chrome().onShowCustomView(video, () -> {});
        activity.onBackPressed();
        assertNull(video.getParent()); assertEquals(0, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations()); assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations()); assertTrue(activity.isFinishing());
    }

    /**
     * Saved history restores room/1. An empty bundle carries no WebView state, so the activity
     * falls back to loading START.
     */
    @Test public void webViewStateIsSavedAndRestored() {
        start(null);
        shadowOf(web).pushEntryToHistory(START + "room/1");
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        start(saved);
        assertEquals(START + "room/1", shadowOf(web).getLastLoadedUrl());
        start(new Bundle());
        assertEquals(START, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Pause, resume and destroy are forwarded to the WebView. The system-bar insets become root
     * padding.
     */
    @Test public void lifecycleReachesWebViewAndInsetsPadRoot() {
        start(null);
        controller.pause(); assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.resume(); assertTrue(shadowOf(web).wasOnResumeCalled());
        WindowInsets.Builder insets = new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48));
        root.dispatchApplyWindowInsets(insets.build());
        assertEquals(24, root.getPaddingTop()); assertEquals(48, root.getPaddingBottom());
        // The bottom padding becomes 300, not 48 + 300, so the keyboard inset and the bar inset
        // are not added together.
        root.dispatchApplyWindowInsets(insets.setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        assertEquals(300, root.getPaddingBottom());
        controller.pause().stop().destroy(); assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
