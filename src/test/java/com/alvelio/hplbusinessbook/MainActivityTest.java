/*
 * Robolectric tests that drive MainActivity through its WebView clients, download listener and
 * JavaScript bridge, and pin the boundary rules of UrlPolicy, SharePolicy and PlayIntegrityBridge.
 * The WebView is reached through the content root's FrameLayout: child 0 is the WebView and child
 * 1 the cover. Outcomes are read from Robolectric shadows: started intents, the latest toast,
 * evaluated JavaScript and enqueued DownloadManager requests. The last three tests build the
 * policy objects and the bridge directly, with Mockito standing in for the Play Integrity API.
 */
package com.alvelio.hplbusinessbook;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.*;
import android.widget.TextView;

import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.*;
import com.google.android.play.core.integrity.StandardIntegrityManager.*;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Uses single-quoted keys, which the org.json parser accepts. requestHash is 64 characters,
     * from "ab" repeated 32 times, and the id ending in "4000" is what the reply assertions look
     * for.
     */
    private static final String INTEGRITY = "{type:'integrity-request',id:'123e4567-e89b-12d3-a456-426614174000',"
            + "requestHash:'" + "ab".repeat(32) + "',projectNumber:'123456789'}";
    /**
     * Deliberately left without a closing brace, so tests can append either "}" or a customer
     * field; the share test asserts that its data decodes to "%PDF-1".
     */
    private static final String PDF = "{type:'share-bill',mime:'application/pdf',data:'JVBERi0x'";
    /**
     * JUnit creates a new test instance per method, so these initializers give every test a
     * freshly created activity.
     */
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    /**
     * The first child of android.R.id.content is the root FrameLayout that onCreate passes to
     * setContentView.
     */
    private final ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    private final ShadowWebView web = shadowOf((WebView) root.getChildAt(0));

    /**
     * Checks only the most recent toast, so it must directly follow the action under test.
     */
    private void toasted(int message) {
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Each call pops one started intent; null means nothing was started since the previous pop.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startsTheWebApp() {
        System.out.println(web.getLastLoadedUrl());
        assertEquals(BuildConfig.APP_URL, web.getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsItsMessageAndRetryLoadsAgain() {
        // Because connection_error is expected rather than offline, the shadow network must read
        // as connected.
        web.getWebViewClient().onReceivedError(null, -2, "", "");
        ViewGroup cover = (ViewGroup) root.getChildAt(1);
        assertEquals(activity.getText(R.string.connection_error), ((TextView) cover.getChildAt(0)).getText());
        // Child 1 of an error cover is the retry button, because error covers carry no brand
        // image.
        cover.getChildAt(1).performClick();
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void linksStayOpenElsewhereOrAreRefused() {
        WebViewClient client = web.getWebViewClient();
        // The trusted app URL stays in the WebView, mailto is handed to another app, and plain
        // http on the same host is refused.
        assertFalse(client.shouldOverrideUrlLoading(null, "https://business-book.example/bills"));
        assertTrue(client.shouldOverrideUrlLoading(null, "mailto:office@business-book.example"));
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        assertTrue(client.shouldOverrideUrlLoading(null, "http://business-book.example/"));
        // Null confirms that the refused link started no activity before its toast is checked.
        assertNull(started());
        toasted(R.string.unsupported_link);
    }

    @Test
    public void integrityRequestGetsAReplyAtTheOrigin() {
        activity.postMessage(INTEGRITY);
        // Advances the main looper two minutes so that the bridge's posted work has run before the
        // reply is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        String js = web.getLastEvaluatedJavascript();
        // The reply must carry the request id and be addressed to the app origin, which
        // JSONObject.quote escapes with backslashed slashes.
        assertTrue(js.contains("4000\"") && js.endsWith(", \"https:\\/\\/business-book.example\")"));
    }

    @Test
    public void sharesABillToAnyAppOrToACustomer() throws Exception {
        // With no customer, the send intent is wrapped in a chooser; its stream URI is read back
        // through the content resolver to confirm the cached file holds the decoded bytes.
        activity.postMessage(PDF + "}");
        Intent chooser = started();
        assertEquals(activity.getText(R.string.share_bill), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Uri stream = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("%PDF-1", new String(activity.getContentResolver().openInputStream(stream).readAllBytes()));
        activity.postMessage(PDF + ",customer:'919876543210'}");
        assertEquals("919876543210@s.whatsapp.net", started().getStringExtra("jid"));
        // The same PDF data declared as image/png fails validation and nothing is shared.
        activity.postMessage("{type:'share-bill',mime:'image/png',data:'JVBERi0x'}");
        toasted(R.string.share_failed);
    }

    @Test
    public void downloadsTrustedFilesOnly() {
        CookieManager.getInstance().setCookie(BuildConfig.APP_URL, "session=7");
        // The colon in the disposition name must be replaced in the saved file, and the declared
        // length of 9 is well under the limit.
        web.getDownloadListener().onDownloadStart("https://business-book.example/bills/7.pdf", "", "attachment; filename=\"bill 7:2026.pdf\"", "", 9);
        toasted(R.string.saved);
        var request = shadowOf(shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0));
        assertTrue(request.getDestination().getPath().endsWith("Download/bill 7_2026.pdf"));
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=7")));
        // A host other than the app host is refused before anything is enqueued.
        web.getDownloadListener().onDownloadStart("https://other.example/7.pdf", "", "", "", 9);
        toasted(R.string.save_failed);
    }

    @Test
    public void cameraIsAskedForThenGrantedOrDenied() {
        // A mocked web request from the app origin asking only for video capture.
        PermissionRequest request = mock(PermissionRequest.class);
        when(request.getOrigin()).thenReturn(Uri.parse(BuildConfig.APP_URL));
        String[] video = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        when(request.getResources()).thenReturn(video);
        web.getWebChromeClient().onPermissionRequest(request);
        assertEquals("android.permission.CAMERA", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // CAMERA is not yet granted, so the first request went to the system; result 0
        // (PERMISSION_GRANTED) grants it.
        activity.onRequestPermissionsResult(1, null, new int[] {0});
        verify(request).grant(video);
        // pendingCamera was cleared by the previous result, so the same request asks the system
        // again instead of being refused as busy; -1 (PERMISSION_DENIED) then denies it.
        web.getWebChromeClient().onPermissionRequest(request);
        activity.onRequestPermissionsResult(1, null, new int[] {-1});
        verify(request).deny();
        toasted(R.string.camera_denied);
    }

    @Test
    public void urlRules() {
        UrlPolicy urls = new UrlPolicy(BuildConfig.APP_URL);
        // Host matching ignores case and accepts the explicit default port 443. Another port, user
        // info or a stray percent sign is not trusted, and user info also blocks the external
        // route.
        assertTrue(urls.trusted("https://Business-Book.EXAMPLE:443/x"));
        assertFalse(urls.trusted("https://business-book.example:8443/") || urls.trusted("https://me@business-book.example/")
                || urls.trusted("https://business-book.example/%") || urls.external("https://me@other.example/"));
        // origin keeps a non-default port and drops the trailing path.
        assertEquals("https://a.example:8443", new UrlPolicy("https://a.example:8443/").origin());
        assertEquals("a_b_c.pdf", UrlPolicy.filename("a/b:c.pdf"));
        assertEquals("download", UrlPolicy.filename(".."));
        assertThrows(IllegalArgumentException.class, () -> new UrlPolicy("http://business-book.example/"));
    }

    @Test
    public void shareRules() {
        // An array of exactly 20 << 20 bytes whose first eight bytes pass the image/png check; one
        // more byte makes it too large.
        byte[] png = new byte[20 << 20];
        System.arraycopy(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10}, 0, png, 0, 8);
        assertTrue(SharePolicy.valid(png, "image/png"));
        assertFalse(SharePolicy.valid(png, "application/pdf") || SharePolicy.valid(new byte[(20 << 20) + 1], "image/png"));
        // An unaccepted number yields null, which makes share stop with customer_number_required.
        assertNull(SharePolicy.whatsAppJid("01234567"));
    }

    @Test
    public void integrityRules() throws Exception {
        StandardIntegrityManager manager = mock(StandardIntegrityManager.class);
        StandardIntegrityTokenProvider provider = mock(StandardIntegrityTokenProvider.class);
        // The first token request fails with the mocked exception and the second returns the token
        // "t".
        when(manager.prepareIntegrityToken(any())).thenReturn(Tasks.forResult(provider));
        when(provider.request(any())).thenReturn(Tasks.forException(mock(StandardIntegrityException.class, call -> -19)),
                Tasks.forResult(mock(StandardIntegrityToken.class, call -> "t")));
        PlayIntegrityBridge bridge;
        // The static mock is only active while the bridge is built, so the bridge keeps the mocked
        // manager afterwards.
        try (var factory = mockStatic(IntegrityManagerFactory.class)) {
            factory.when(() -> IntegrityManagerFactory.createStandard(any())).thenReturn(manager);
            bridge = new PlayIntegrityBridge(activity);
        }
        var replies = new ArrayList<String>();
        JSONObject valid = new JSONObject(INTEGRITY);
        // An id of "1" produces the "Invalid verification" reply asserted first.
        bridge.request(new JSONObject(INTEGRITY).put("id", "1"), replies::add);
        bridge.request(new JSONObject(INTEGRITY).put("projectNumber", "9999999999999999999"), replies::add);
        bridge.request(valid, replies::add);
        // Sent again while the previous valid request is still pending, so it gets the "in
        // progress" reply.
        bridge.request(valid, replies::add);
        shadowOf(Looper.getMainLooper()).idle();
        bridge.request(valid, replies::add);
        // Cancelling right after the fifth request, before the looper runs, must keep the reply
        // count at three.
        bridge.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(3, replies.size());
        assertTrue(replies.get(0).contains("Invalid verification"));
        assertTrue(replies.get(1).contains("in progress"));
        assertTrue(replies.get(2).endsWith("4000\",\"token\":\"t\"}"));
        verify(manager, times(2)).prepareIntegrityToken(any());
    }
}
