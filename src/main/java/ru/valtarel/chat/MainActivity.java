/*
 * Hosts one web chat site in a full-screen WebView, with a thin progress bar on top and an offline
 * panel that replaces the page when the main page fails. A WebViewClient keeps navigation on the
 * chat host and sends other links to outside apps, and a WebChromeClient handles image picking,
 * fullscreen video and permission requests. Downloads follow two paths: ordinary URLs go to the
 * system DownloadManager, while blob URLs are read by injected page script, posted back through a
 * message listener, held in pendingBlob, and written to a user-chosen document on a single worker
 * thread once onActivityResult gets the SAVE_BLOB result.
 */
package ru.valtarel.chat;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String START = "https://chat.example/";
    private static final String HOST = "chat.example";
    private static final int PICK_IMAGES = 20;
    private static final int SAVE_BLOB = 21;
    /**
     * Caps the decoded blob at 10 MiB (10485760 bytes), and both the page script and the message
     * listener enforce it.
     */
    private static final int MAX_BLOB = 10 * 1024 * 1024;
    /**
     * fileCallback and pendingBlob each hold state between an activity launch and its
     * onActivityResult, so only one chooser and one blob save are open at a time. The
     * single-thread executor writes saves off the UI thread, one after another.
     */
    private FrameLayout root; private WebView web; private ProgressBar loading; private LinearLayout offline; private ValueCallback<Uri[]> fileCallback; private View customView; private WebChromeClient.CustomViewCallback customCallback; private final ExecutorService fileWriter = Executors.newSingleThreadExecutor(); private byte[] pendingBlob;

    @Override public void onCreate(Bundle s) {
        super.onCreate(s); root = new FrameLayout(this); root.setBackgroundColor(Color.rgb(17,17,17)); setContentView(root);
        // On API 30+ the app draws edge to edge and pads itself, using the larger of the
        // navigation bar and keyboard heights at the bottom so the input stays above the keyboard.
        if (Build.VERSION.SDK_INT >= 30) { getWindow().setDecorFitsSystemWindows(false); root.setOnApplyWindowInsetsListener((v, i) -> { Insets b=i.getInsets(WindowInsets.Type.systemBars()), ime=i.getInsets(WindowInsets.Type.ime()); root.setPadding(b.left,b.top,b.right,Math.max(b.bottom,ime.bottom)); return i; }); } else root.setFitsSystemWindows(true);
        web = new WebView(this); web.setBackgroundColor(Color.rgb(17,17,17)); root.addView(web,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        loading=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); root.addView(loading,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,dp(3),Gravity.TOP)); buildOffline();
        WebSettings ws=web.getSettings(); ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true); ws.setAllowFileAccess(false); ws.setAllowContentAccess(true); ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); ws.setMediaPlaybackRequiresUserGesture(true); ws.setSaveFormData(false); ws.setSupportMultipleWindows(false); CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web,false); WebView.setWebContentsDebuggingEnabled(false);
        // Returning true cancels a load. Subframes may load only https or about URLs, the chat
        // host stays in the WebView, and other main-frame links open outside only after a user
        // gesture. Main-frame network errors or HTTP 500 and above show the offline panel, while
        // 4xx pages stay visible.
        web.setWebViewClient(new WebViewClient(){@Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r){Uri u=r.getUrl(); if(!r.isForMainFrame())return !"https".equals(u.getScheme())&&!"about".equals(u.getScheme()); if(isChat(u))return false; if(r.hasGesture())openExternal(u); return true;} @Override public void onPageStarted(WebView v,String u,Bitmap i){loading.setVisibility(View.VISIBLE);} @Override public void onPageFinished(WebView v,String u){loading.setVisibility(View.GONE); CookieManager.getInstance().flush();} @Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame())showOffline();} @Override public void onReceivedHttpError(WebView v,WebResourceRequest r,WebResourceResponse e){if(r.isForMainFrame()&&e.getStatusCode()>=500)showOffline();}});
        // The chooser works only while the chat page is shown. Any earlier unanswered callback
        // gets null first, so it is cancelled before it is replaced. A second fullscreen view is
        // refused at once, and camera or microphone requests are always denied.
        web.setWebChromeClient(new WebChromeClient(){@Override public void onProgressChanged(WebView v,int p){loading.setProgress(p);} @Override public void onPermissionRequest(PermissionRequest r){r.deny();} @Override public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> c, FileChooserParams p){Uri u=Uri.parse(w.getUrl()==null?"":w.getUrl()); if(!isChat(u))return false; if(fileCallback!=null)fileCallback.onReceiveValue(null); fileCallback=c; Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"); i.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/png","image/jpeg"}); i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,p.getMode()==FileChooserParams.MODE_OPEN_MULTIPLE); try{startActivityForResult(i,PICK_IMAGES);}catch(ActivityNotFoundException e){fileCallback.onReceiveValue(null);fileCallback=null;toast("Выбор изображений недоступен");} return true;} @Override public void onShowCustomView(View v,CustomViewCallback cb){if(customView!=null){cb.onCustomViewHidden();return;} customView=v; customCallback=cb; web.setVisibility(View.GONE); root.addView(v,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));} @Override public void onHideCustomView(){hideCustomView();} @Override public boolean onConsoleMessage(ConsoleMessage m){return true;}});
        // Receives base64-encoded blob downloads posted by the page script injected in download()
        if(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) WebViewCompat.addWebMessageListener(web,"MiracleDownloads",Collections.singleton("https://"+HOST),(v,m,source,isMainFrame,reply)->{if(!isMainFrame||!isChat(source)||!isChat(Uri.parse(web.getUrl()==null?"":web.getUrl()))||pendingBlob!=null)return;try{String raw=m.getData();if(raw==null||raw.length()>MAX_BLOB*4/3+4096)throw new IllegalArgumentException();JSONObject j=new JSONObject(raw);byte[] b=Base64.decode(j.getString("data"),Base64.DEFAULT);if(b.length>MAX_BLOB)throw new IllegalArgumentException();pendingBlob=b;String mime=j.optString("mime","application/octet-stream");if(!mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+"))mime="application/octet-stream";Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime);i.putExtra(Intent.EXTRA_TITLE,safeName(j.optString("name","miracle-download")));startActivityForResult(i,SAVE_BLOB);}catch(Exception e){pendingBlob=null;toast("Не удалось подготовить файл для сохранения");}});
        web.setDownloadListener((u,ua,cd,mime,len)->download(u,ua,cd,mime));
        // restoreState returns null when the saved bundle holds no usable history, so the start
        // page is loaded instead.
        if(s==null||web.restoreState(s)==null) web.loadUrl(START); }
    private static boolean isChat(Uri u){return "https".equals(u.getScheme())&&HOST.equals(u.getHost())&&(u.getPort()==-1||u.getPort()==443)&&u.getUserInfo()==null;}
    /**
     * Replaces any character other than letters, digits, dot, underscore, space or hyphen, cuts
     * the name to 120 characters, and turns leading dots into one underscore. For example,
     * "../a?b" becomes ".._a_b" and then "__a_b".
     */
    private static String safeName(String n){String c=n.replaceAll("[^\\p{L}\\p{N}._ -]","_");return c.substring(0,Math.min(120,c.length())).replaceAll("^\\.+","_");}
    private void download(String u,String ua,String cd,String mime){
        // Only blob URLs created by the chat origin, while the chat page is shown, take the
        // in-page fetch path.
        if (u.startsWith("blob:https://" + HOST + "/") && isChat(Uri.parse(web.getUrl() == null ? "" : web.getUrl()))) {
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) { toast("Обновите Android System WebView для скачивания этого файла"); return; }
            String name = URLUtil.guessFileName(u, cd, mime);
            // Blob URLs are only readable inside the page, so fetch it there and post the data back
            String js = "(()=>{fetch(" + JSONObject.quote(u) + ").then(r=>r.blob()).then(b=>{if(b.size>" + MAX_BLOB + ")throw Error();const f=new FileReader();f.onload=()=>MiracleDownloads.postMessage(JSON.stringify({name:" + JSONObject.quote(name) + ",mime:b.type,data:f.result.split(',')[1]}));f.readAsDataURL(b);}).catch(()=>{});})()";
            web.evaluateJavascript(js, null); return;
        }
        // openExternal hands off only https, mailto and tel URLs, so other foreign download URLs
        // are dropped.
        Uri uri=Uri.parse(u); if(!isChat(uri)){openExternal(uri);return;}
        // The WebView's cookies for the chat site are copied into the request so the
        // DownloadManager fetch carries the same session. Any exception from building or
        // enqueueing the request becomes a toast.
        try{DownloadManager.Request r=new DownloadManager.Request(uri).setTitle(safeName(URLUtil.guessFileName(u,cd,mime))).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);if(mime!=null)r.setMimeType(mime); if(ua!=null)r.addRequestHeader("User-Agent",ua); String c=CookieManager.getInstance().getCookie(START); if(c!=null)r.addRequestHeader("Cookie",c); r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,safeName(URLUtil.guessFileName(u,cd,mime))); ((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(r); toast("Скачивание началось");}catch(Exception e){toast("Не удалось начать скачивание");}}
    /**
     * The panel is added after the WebView, so when visible it draws on top. Retry hides it, shows
     * the WebView again and reloads the start page.
     */
    private void buildOffline(){offline=new LinearLayout(this);offline.setOrientation(LinearLayout.VERTICAL);offline.setGravity(Gravity.CENTER);offline.setPadding(dp(28),dp(28),dp(28),dp(28));offline.setBackgroundColor(Color.rgb(17,17,17));TextView t=new TextView(this);t.setText("Miracle Chat");t.setTextColor(Color.WHITE);t.setTextSize(26);offline.addView(t);TextView b=new TextView(this);b.setText("Не удалось подключиться к чату. Проверьте интернет и попробуйте ещё раз.");b.setTextColor(Color.LTGRAY);b.setTextSize(16);b.setPadding(0,dp(20),0,dp(20));offline.addView(b);Button r=new Button(this);r.setText("Повторить");r.setOnClickListener(v->{offline.setVisibility(View.GONE);web.setVisibility(View.VISIBLE);web.loadUrl(START);});offline.addView(r);Button o=new Button(this);o.setText("Открыть в браузере");o.setOnClickListener(v->openExternal(Uri.parse(START)));offline.addView(o);root.addView(offline,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));offline.setVisibility(View.GONE);}    
    private void showOffline(){loading.setVisibility(View.GONE);web.setVisibility(View.GONE);offline.setVisibility(View.VISIBLE);} 
    /**
     * mailto opens a composer through SENDTO, and tel opens the dialer through DIAL without
     * placing a call.
     */
    private void openExternal(Uri u){String s=u.getScheme();if(!"https".equals(s)&&!"mailto".equals(s)&&!"tel".equals(s))return;try{startActivity(new Intent("mailto".equals(s)?Intent.ACTION_SENDTO:"tel".equals(s)?Intent.ACTION_DIAL:Intent.ACTION_VIEW,u).addCategory(Intent.CATEGORY_BROWSABLE));}catch(ActivityNotFoundException e){toast("Не найдено приложение для этой ссылки");}} 
    /**
     * Puts the WebView back and tells WebView the fullscreen view is closed, which lets the page
     * leave its fullscreen state.
     */
    private void hideCustomView(){if(customView!=null){root.removeView(customView);customView=null;web.setVisibility(View.VISIBLE);customCallback.onCustomViewHidden();customCallback=null;}}
    /**
     * A multiple selection passes at most 4 items, and only content URIs are kept. An empty result
     * is reported as null, meaning no selection, and the callback is always cleared.
     */
    @Override protected void onActivityResult(int r,int rc,Intent d){super.onActivityResult(r,rc,d);if(r==PICK_IMAGES&&fileCallback!=null){ArrayList<Uri> u=new ArrayList<>(); if(rc==RESULT_OK&&d!=null){if(d.getClipData()!=null)for(int i=0;i<Math.min(4,d.getClipData().getItemCount());i++){Uri x=d.getClipData().getItemAt(i).getUri();if("content".equals(x.getScheme()))u.add(x);}else if(d.getData()!=null&&"content".equals(d.getData().getScheme()))u.add(d.getData());}fileCallback.onReceiveValue(u.isEmpty()?null:u.toArray(new Uri[0]));fileCallback=null;} 
        // pendingBlob is taken and cleared before the result is checked, so a cancelled save still
        // frees the slot for the next download. The toast is skipped if the activity is closing
        // when the write ends.
        if(r==SAVE_BLOB){byte[] b=pendingBlob;pendingBlob=null;if(rc==RESULT_OK&&d!=null&&d.getData()!=null&&b!=null){Uri u=d.getData();fileWriter.execute(()->{String message;try(OutputStream out=getContentResolver().openOutputStream(u,"w")){if(out==null)throw new IllegalStateException();out.write(b);message="Файл сохранён";}catch(Exception e){message="Не удалось сохранить файл";}String finalMessage=message;runOnUiThread(()->{if(!isFinishing()&&!isDestroyed())toast(finalMessage);});});}}
    }
    /**
     * Back first closes fullscreen video, then walks the WebView history, and only then leaves the
     * activity.
     */
    @Override public void onBackPressed(){if(customView!=null){hideCustomView();return;}if(web.canGoBack())web.goBack();else super.onBackPressed();} 
    @Override protected void onSaveInstanceState(Bundle s){web.saveState(s);super.onSaveInstanceState(s);} 
    /**
     * Cookies are flushed to disk before pausing. pauseTimers pauses JavaScript timers for every
     * WebView in the process, and onResume resumes them.
     */
    @Override protected void onPause(){CookieManager.getInstance().flush();web.onPause();web.pauseTimers();super.onPause();} 
    @Override protected void onResume(){super.onResume();if(web!=null){web.onResume();web.resumeTimers();}} 
    /**
     * Any open chooser is cancelled. shutdown lets a write already queued finish without taking
     * new tasks.
     */
    @Override protected void onDestroy(){if(fileCallback!=null)fileCallback.onReceiveValue(null);pendingBlob=null;fileWriter.shutdown();if(web!=null){web.stopLoading();web.destroy();}super.onDestroy();}
    /**
     * Converts dp to pixels by rounding. For example, 3 dp at density 2.75 gives 8.25, which
     * rounds to 8 px.
     */
    private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);} private void toast(String m){Toast.makeText(this,m,Toast.LENGTH_LONG).show();}
}
