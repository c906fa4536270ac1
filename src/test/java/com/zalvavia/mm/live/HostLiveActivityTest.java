/*
 * Tests the host's live-start screen. The camera permission is granted through the Robolectric
 * shadow application, and the QR icon has to launch the ZXing CaptureActivity. A faked scan result
 * is then fed back through receiveResult to fill the URL field. A start tap either opens
 * PushConfigActivity or, for an empty or http URL, starts nothing. waitOutClickGuard runs before
 * every start tap that follows another click.
 */
package com.zalvavia.mm.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.zalvavia.mm.AppRun;
import com.zalvavia.mm.AppTest;
import com.zalvavia.mm.R;
import com.zalvavia.mm.SignedIn;
import com.zalvavia.mm.live.activity.HostLiveActivity;
import com.zalvavia.mm.live.activity.PushConfigActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HostLiveActivityTest extends AppTest {

    /**
     * Runs AppRun.idle twelve times before a start tap, so the tap is not dropped as a repeat of
     * the click just before it.
     */
    private static void waitOutClickGuard() {
        for (int i = 0; i < 12; i++) AppRun.idle();
    }

    /** A host (identity_service 2) opens "host live", scans the push URL and starts: the push screen, whose licence check refuses. */
    @Test
    public void hostScansUrlAndStartsPush() throws Exception {
        SignedIn.as(server, "13900000002");
        Activity home = SignedIn.home();
        AppRun.click(home, R.id.rb_user);
        AppRun.click(home, R.id.ll_live);
        Activity host = AppRun.next(home);
        assertTrue(host instanceof HostLiveActivity);

        // Granted before the QR tap, and the next started activity is then expected to be the
        // scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppRun.click(host, R.id.iv_qr_code);
        Intent scan = shadowOf(host).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The extras copy what the ZXing scanner returns: SCAN_RESULT carries the decoded text and
        // SCAN_RESULT_FORMAT the barcode format.
        shadowOf(host).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "rtmp://push.example/live/s1?auth_key=k").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals("rtmp://push.example/live/s1?auth_key=k", ((EditText) host.findViewById(R.id.et_live_url)).getText().toString());

        waitOutClickGuard();
        AppRun.click(host, R.id.tv_start_live);
        Activity push = AppRun.next(host);
        assertTrue(push instanceof PushConfigActivity);
        // The push screen reports the failed licence check in text_msg. Only the prefix is
        // compared, so the rest of the message is free to vary.
        assertTrue(((TextView) push.findViewById(R.id.text_msg)).getText().toString().startsWith("推流授权校验未通过"));
    }

    /** A cancelled scan is told; an empty URL or one that is not rtmp:// / artc:// starts nothing. */
    @Test
    public void cancelledScanAndBadUrls() throws Exception {
        Activity host = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), HostLiveActivity.class));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppRun.click(host, R.id.iv_qr_code);
        // RESULT_CANCELED with null data is what a backed-out scan returns. The screen must toast
        // instead of filling the field.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("扫描已取消", ShadowToast.getTextOfLatestToast());

        waitOutClickGuard();
        AppRun.click(host, R.id.tv_start_live);
        // The URL field is still empty after the cancelled scan, so no activity may start.
        assertNull(shadowOf(host).getNextStartedActivity());
        ((EditText) host.findViewById(R.id.et_live_url)).setText("http://push.example/live/s1");
        waitOutClickGuard();
        AppRun.click(host, R.id.tv_start_live);
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
