/*
 * Runs AdsManager, with no proxy, against the HTTPS servers of the StandInServers rule. It checks
 * the callbacks, the saved settings lastAdsFetch and lastAdsId, the requests made and the ad
 * dialog shown. Events go in a CopyOnWriteArrayList because callbacks add to it while the test
 * thread polls it.
 */
package com.torrara.teledr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.MessagesController;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
    /**
     * Ad JSON with id 4: the first %s is the expiry date in month/day/year order, the second the
     * title. The empty imageUrl means no image is shown.
     */
    private static final String AD = "{\"id\": 4, \"expireDate\": \"%s\", \"expireTime\": \"23:59\", \"title\": \"%s\","
            + " \"message\": \"m\", \"positiveButton\": \"Go\", \"url\": \"https://ads.example/landing\","
            + " \"viewCallbackUrl\": \"AUTO\", \"imageUrl\": \"\", \"cancelable\": 1}";

    @Rule
    public StandInServers servers = new StandInServers();

    private final List<String> events = new CopyOnWriteArrayList<>();
    private final AdsManager adsManager = new AdsManager(new AdsManager.AdsManagerListener() {
        @Override
        public void onNoFetch() {
            events.add("no fetch");
        }

        @Override
        public void onAdsReady() {
            events.add("ready");
        }

        @Override
        public void onAdsError() {
            events.add("error");
        }
    }, false);
    private Activity activity;

    /**
     * Waits for the ready callback before showAd, then idles the main looper so the dialog is up
     * before it is read.
     */
    private Dialog readyAdShown() throws Exception {
        adsManager.register();
        StandInServers.waitFor(() -> events.contains("ready"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adsManager.showAd(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void anAdWithAnImageIsFetchedThenNotAgainWithin15Minutes() throws Exception {
        adsManager.register();
        StandInServers.waitFor(() -> events.contains("ready"));
        // The ad served by default has an image, so the image is fetched right after data.json.
        assertEquals(List.of("ads.example/data.json", "ads.example/ad.png"), servers.requests);
        // A register right after a fetch falls within the fetch window: it only reports no fetch
        // and makes no request.
        adsManager.register();
        assertEquals(List.of("ready", "no fetch"), events);
    }

    @Test
    public void aMissingKeyIsAnError() throws Exception {
        // A data.json holding only an id lacks the other keys, which is reported as an error.
        servers.overrides.put("ads.example/data.json", "{\"id\": 4}");
        adsManager.register();
        StandInServers.waitFor(() -> events.contains("error"));
    }

    @Test
    public void anExpiredAdOrAnAlreadyShownIdIsNotAnnounced() throws Exception {
        servers.overrides.put("ads.example/data.json", String.format(AD, "01/01/2020", "t"));
        adsManager.register();
        // The ad has a past expiry date. After its one request, the pause gives any later step
        // time to run; lastAdsFetch staying 0 shows that an expired ad is not recorded as a fetch.
        StandInServers.waitFor(() -> servers.requests.size() == 1);
        Thread.sleep(300);
        assertEquals(0, MessagesController.getGlobalMainSettings().getLong("lastAdsFetch", 0));

        servers.overrides.put("ads.example/data.json", String.format(AD, "12/31/2099", "t"));
        // Id 4 is saved as already shown, so this fetch is recorded in lastAdsFetch but announces
        // nothing.
        MessagesController.getGlobalMainSettings().edit().putInt("lastAdsId", 4).commit();
        adsManager.register();
        StandInServers.waitFor(() -> MessagesController.getGlobalMainSettings().getLong("lastAdsFetch", 0) != 0);
        assertTrue(events.isEmpty());
    }

    @Test
    public void theShownAdOpensItsUrlAndIsReported() throws Exception {
        Dialog dialog = readyAdShown();
        assertEquals("Stand-in ad", ((TextView) dialog.findViewById(R.id.lblTitle)).getText().toString());
        assertEquals("An ad served by the local stand-in of ads.example.", ((TextView) dialog.findViewById(R.id.lblMessage)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.img_ad)).getDrawable()).getBitmap());
        FButton button = dialog.findViewById(R.id.btn_action);
        assertEquals("Open", button.getText().toString());
        // Showing ad 3 saves its id as lastAdsId and requests its view callback with that id.
        assertEquals(3, MessagesController.getGlobalMainSettings().getInt("lastAdsId", 0));
        StandInServers.waitFor(() -> servers.requests.contains("ads.example/view.php?id=3"));

        // The click opens the ad's url with ACTION_VIEW and dismisses the dialog.
        button.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://ads.example/landing", started.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anEmptyTitleIsHiddenAndTheCloseIconDismisses() throws Exception {
        // An empty title and the empty imageUrl hide both views, and the close icon dismisses the
        // dialog.
        servers.overrides.put("ads.example/data.json", String.format(AD, "12/31/2099", ""));
        Dialog dialog = readyAdShown();
        assertEquals(View.GONE, dialog.findViewById(R.id.lblTitle).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.img_ad).getVisibility());
        dialog.findViewById(R.id.img_close).performClick();
        assertFalse(dialog.isShowing());
    }
}
