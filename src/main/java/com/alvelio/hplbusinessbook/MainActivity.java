/*
 * Hosts one WebView on the configured app URL and carries out native jobs that the loaded page
 * asks for. onCreate builds a FrameLayout root holding the WebView and a white cover view, which
 * shows loading or error text until a page finishes without error. The WebViewClient and
 * WebChromeClient route navigation, load errors and camera requests through UrlPolicy. Page script
 * calls postMessage through the "HplApp" bridge: integrity requests go to PlayIntegrityBridge and
 * come back through reply, while bills are decoded into the cache and handed to another app. The
 * failed flag and pendingCamera carry state between these callbacks.
 */
package com.alvelio.hplbusinessbook;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.Gravity;
import android.webkit.*;
import android.widget.*;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/** Shows the web app and serves its page's native jobs. */
public class MainActivity extends Activity {
    /**
     * The exact one-resource array a camera request must equal, and also the set that is granted,
     * so a request that also asks for audio is denied.
     */
    private static final String[] VIDEO = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
    /**
     * The test shows the constructor throws IllegalArgumentException for an http URL, so a
     * non-https build value fails when the activity is created.
     */
    private final UrlPolicy policy = new UrlPolicy(BuildConfig.APP_URL);
    private FrameLayout root;
    private LinearLayout cover;
    private WebView web;
    /**
     * Stays null when WebView creation fails, which is why onDestroy checks it.
     */
    private PlayIntegrityBridge integrity;
    /**
     * The one web camera request waiting for the system permission answer; another request
     * arriving while this is set is denied, not queued.
     */
    private PermissionRequest pendingCamera;
    /**
     * Set by onReceivedError and cleared when the next page starts, so onPageFinished leaves the
     * error cover in place.
     */
    private boolean failed;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        root = new FrameLayout(this);
        setContentView(root);
        // If WebView construction throws at runtime, the activity shows only the update_webview
        // cover, with no retry button, and returns before any client or bridge is set up.
        try {
            web = new WebView(this);
        } catch (RuntimeException error) {
            cover(R.string.update_webview, false);
            return;
        }
        root.addView(web);
        // Added after the WebView, so in the FrameLayout the cover sits on top until
        // onPageFinished removes it.
        cover(R.string.loading, false);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        integrity = new PlayIntegrityBridge(this);
        // Exposes this activity's @JavascriptInterface methods, here only postMessage, to page
        // script as window.HplApp.
        web.addJavascriptInterface(this, "HplApp");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load trusted URLs itself. Every other URL is
                // consumed by returning true and is either opened in another app or refused with a
                // toast. In the test, a mailto link counts as external, while plain http on the
                // app host is neither trusted nor external.
                if (policy.trusted(url)) return false;
                try {
                    // Throwing the same exception a missing handler app would raise sends
                    // non-external URLs to the one unsupported_link toast.
                    if (!policy.external(url)) throw new ActivityNotFoundException(url);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException error) {
                    toast(R.string.unsupported_link);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                failed = false;
                // An integrity request still in flight belongs to the page being left, so it is
                // cancelled before the new page could receive its reply.
                integrity.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After a failed load the error cover stays up, even though onPageFinished still
                // fires.
                if (!failed) root.removeView(cover);
            }

            // Called for main-frame errors only.
            @Override
            public void onReceivedError(WebView view, int code, String description, String url) {
                failed = true;
                // Offline text is shown when there is no active network or it is not connected,
                // and the generic connection error otherwise; both covers get a retry button.
                NetworkInfo network = getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
                cover(network == null || !network.isConnected() ? R.string.offline : R.string.connection_error, true);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only a trusted origin asking for exactly video capture gets further. The request
                // is then granted at once if the app already holds CAMERA, denied if another
                // request is already waiting, or parked while the system is asked.
                if (!policy.trusted(request.getOrigin().toString()) || !Arrays.equals(request.getResources(), VIDEO)) {
                    request.deny();
                } else if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    request.grant(VIDEO);
                } else if (pendingCamera != null) {
                    request.deny();
                    toast(R.string.busy);
                } else {
                    pendingCamera = request;
                    // The request code is not checked in onRequestPermissionsResult; the answer is
                    // matched to pendingCamera instead.
                    requestPermissions(new String[] {Manifest.permission.CAMERA}, 1);
                }
            }
        });
        web.setDownloadListener(this::download);
        web.loadUrl(BuildConfig.APP_URL);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        if (pendingCamera == null) return;
        // Index 0 is read because only CAMERA is ever requested; an empty results array counts as
        // a denial.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            pendingCamera.grant(VIDEO);
        } else {
            pendingCamera.deny();
            toast(R.string.camera_denied);
        }
        // Cleared after either answer so that the next web camera request can ask again.
        pendingCamera = null;
    }

    @Override
    protected void onDestroy() {
        if (integrity != null) integrity.cancel();
        super.onDestroy();
    }

    @JavascriptInterface
    public void postMessage(String json) {
        // JavascriptInterface calls arrive on a WebView background thread, so the work moves to
        // the UI thread, where web.getUrl() may be read.
        runOnUiThread(() -> {
            // Messages are ignored unless the page showing at that moment is trusted.
            if (!policy.trusted(web.getUrl())) return;
            try {
                JSONObject message = new JSONObject(json);
                String type = message.optString("type");
                // Unknown types and malformed JSON are dropped without a reply.
                if (type.equals("integrity-request")) integrity.request(message, this::reply);
                else if (type.equals("share-bill")) share(message);
            } catch (JSONException ignored) {
            }
        });
    }

    private void reply(String json) {
        web.evaluateJavascript("window.postMessage(" + json + ", " + JSONObject.quote(policy.origin()) + ")", null);
    }

    private void share(JSONObject message) {
        String mime = message.optString("mime"), customer = message.optString("customer", null);
        String jid = customer == null ? null : SharePolicy.whatsAppJid(customer);
        if (customer != null && jid == null) {
            toast(R.string.customer_number_required);
            return;
        }
        // The test shows UrlPolicy.filename turning "a/b:c.pdf" into "a_b_c.pdf" and ".." into
        // "download".
        File file = new File(getCacheDir(), "bills/" + UrlPolicy.filename(message.optString("name", null)));
        try {
            // Bad base64 throws IllegalArgumentException, which is caught below together with
            // write failures.
            byte[] bytes = Base64.decode(message.optString("data"), Base64.DEFAULT);
            // Per the test, PDF bytes declared as image/png fail, and a PNG is accepted up to 20
            // << 20 = 20,971,520 bytes but not one byte more.
            if (!SharePolicy.valid(bytes, mime)) throw new IOException("Not a PDF or PNG bill");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
        } catch (IOException | IllegalArgumentException error) {
            toast(R.string.share_failed);
            return;
        }
        // The file is shared through the FileProvider authority packageName + ".files" with a read
        // grant, so the receiving app can open the content URI.
        Intent send = new Intent(Intent.ACTION_SEND).setType(mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".files", file));
        try {
            // With no customer, the send goes through a chooser titled share_bill; with a
            // customer, it is pinned to the WhatsApp package with a "jid" extra. Either one falls
            // back to the same toast if no app handles it.
            startActivity(jid == null ? Intent.createChooser(send, getString(R.string.share_bill))
                    : send.setPackage("com.whatsapp").putExtra("jid", jid));
        } catch (ActivityNotFoundException error) {
            toast(R.string.customer_share_failed);
        }
    }

    private void download(String url, String userAgent, String disposition, String mime, long length) {
        // Both an untrusted URL and a declared length above MAX_DOWNLOAD_BYTES end in the same
        // save_failed toast.
        if (!policy.trusted(url) || length > UrlPolicy.MAX_DOWNLOAD_BYTES) {
            toast(R.string.save_failed);
            return;
        }
        // The WebView's cookies for the URL and its user agent are copied onto the request so
        // DownloadManager fetches with the page's session. The test checks that session=7 is sent.
        getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(Uri.parse(url))
                .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                .addRequestHeader("User-Agent", userAgent)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        UrlPolicy.filename(URLUtil.guessFileName(url, disposition, mime))));
        // Reports that the download was enqueued, not that it finished.
        toast(R.string.saved);
    }

    private void cover(int message, boolean retry) {
        // The old cover is removed first, so loading, error and retry covers replace one another
        // and only one is attached at a time.
        root.removeView(cover);
        cover = new LinearLayout(this);
        cover.setOrientation(LinearLayout.VERTICAL);
        cover.setGravity(Gravity.CENTER);
        cover.setBackgroundColor(Color.WHITE);
        // The brand image only appears while loading. So a loading cover has the children image
        // and text, and an error cover has text and then the retry button, which the test relies
        // on.
        if (message == R.string.loading) {
            ImageView brand = new ImageView(this);
            brand.setImageResource(R.drawable.hpl_brand);
            cover.addView(brand);
        }
        TextView text = new TextView(this);
        text.setText(message);
        cover.addView(text);
        if (retry) {
            Button button = new Button(this);
            button.setText(R.string.retry);
            button.setOnClickListener(view -> {
                // Shows the loading cover again before reloading; onPageStarted then clears
                // failed, so a successful load removes the cover.
                cover(R.string.loading, false);
                web.reload();
            });
            cover.addView(button);
        }
        root.addView(cover);
    }

    private void toast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
