/*
 * Drives the HTML content screen through a single scenario. It serves a category list that mixes
 * an HTML header with a Text header, starts the screen for that category, and checks that only the
 * HTML item is fetched and loaded into the web view. It then uses the web view client's link
 * handling. A content link starts an entry screen, and a QRCode link starts barcode capture, whose
 * result comes back into the page as a JavaScript call. Finally it presses Back, which walks the
 * web history before asking to close the window.
 */
package com.talreria.core;

import static com.talreria.core.TestService.plist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class HTMLViewActivityTest extends ScreenTest {

    @Test
    public void htmlItemsLoadLinksActScanReachesThePageBackWalksHistory() throws Exception {
        // Header 5 is HTML and header 6 is Text; the assertion below that no request starts with
        // /Content/6 shows that Text headers are never fetched by this screen.
        service.documents.put("ContentList/promo", plist(d("CategoryContent", a(d("Headers",
                a(d("CID", "5", "ContentDataType", "HTML"), d("CID", "6", "ContentDataType", "Text")))))));
        // The detail is entity-escaped inside the plist, and the web view receives the decoded
        // markup, so the link in it is a real anchor.
        service.documents.put("Content/5", plist(d("ContentDetail", "&lt;a href='dfmp://QRCode'&gt;Scan&lt;/a&gt;")));
        ActivityController<HTMLViewActivity> controller = Robolectric.buildActivity(HTMLViewActivity.class,
                new Intent().putExtra("category", "promo")).setup();
        HTMLViewActivity activity = controller.get();
        WebView web = activity.findViewById(R.id.htmlWebview);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals("<a href='dfmp://QRCode'>Scan</a>", shadowWeb.getLastLoadDataWithBaseURL().data);
        assertFalse(service.requests.stream().anyMatch(r -> r.startsWith("/Content/6")));

        WebViewClient client = shadowWeb.getWebViewClient();
        // Returning true means the screen handles the dfmp link itself instead of letting the
        // WebView navigate; Content/9 becomes an entry screen with entryId "9".
        assertTrue(client.shouldOverrideUrlLoading(web, "dfmp://Content/9"));
        assertEquals("9", next(activity).getStringExtra("entryId"));

        assertTrue(client.shouldOverrideUrlLoading(web, "dfmp://QRCode"));
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scan result is delivered between pause and resume, the same lifecycle order as a
        // real return from another activity.
        controller.pause();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "A\"1"));
        controller.resume();
        // The scanned text A"1 reaches the page as a quoted JavaScript string with its inner quote
        // escaped, so the quote cannot end the argument early.
        assertEquals("javascript:getBarCodeResult(\"A\\\"1\")", shadowWeb.getLastLoadedUrl());

        // While the web view has history, Back calls goBack exactly once instead of leaving the
        // screen.
        shadowWeb.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        shadowWeb.setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.alertCloseWindow), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's handler runs through the main looper, so idling it runs the
        // handler before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
