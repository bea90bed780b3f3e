/*
 * Tests of the home screen that Login opens. They cover how licence answers set the title, status
 * text, buttons and the static proVersion and licenseLabel, where each continue button leads, how
 * purchase options and queued purchases end, the promo alert with its never-show-again choice, and
 * keeping the user across recreation. Most tests open the screen through home(), which waits for
 * the test email's licence answer, and then call the screen's package-visible methods directly to
 * feed it other answers.
 */
package ro.calrito.ice.azimuthviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class HomeActivityTest extends AppTestBase {

    /** Home as Login opens it, once the licence stand-in's answer is shown. */
    static HomeActivity home(String email) {
        // The title turns to Azimuth FREE only after the asynchronous licence answer is applied,
        // so waiting for it keeps later assertions from racing that answer.
        HomeActivity home = launch(HomeActivity.class, email).get();
        waitFor(() -> "Azimuth FREE".equals(home.getTitle().toString()));
        return home;
    }

    static String lastAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The JSON carries the purchase state under test; in the tests below 1 is handled as completed
     * and consumed, 2 as pending and 0 as unknown.
     */
    static Purchase purchase(int state, String token) throws Exception {
        return new Purchase("{\"productId\":\"azimuth_1week_license\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":" + state + "}", "");
    }

    /**
     * For the test email the licence answer is a refusal: status text about the expired trial,
     * only the second free continue button, and both statics set to free.
     */
    @Test
    public void refusedLicenceShowsFree() {
        HomeActivity home = home(EMAIL);
        assertTrue(text(home, R.id.textHome1).contains("You are using Azimuth FREE (your trial version expired on"));
        assertTrue(shown(home, R.id.home_continue_free2_btn));
        assertFalse(shown(home, R.id.home_continue_pro_btn));
        assertFalse(HomeActivity.proVersion);
        assertEquals("Azimuth FREE", HomeActivity.licenseLabel);
    }

    /**
     * Each call replaces the previous state. A trial turns PRO on and shows both continue buttons.
     * Paid with a third argument of 1 warns of the expiry date, paid with 0 and 0 opens the editor
     * at once, and a second argument of 1 falls back to FREE. A licence error gives the title a
     * trailing space, which tells it apart from the refused case.
     */
    @Test
    public void licenceRepliesDriveStatusTitleAndButtons() {
        HomeActivity home = home(EMAIL);
        home.applyLicenseStatus("trial", "0", "0", "2027-01-01");
        assertEquals("Azimuth PRO Trial", home.getTitle().toString());
        assertTrue(HomeActivity.proVersion);
        assertTrue(shown(home, R.id.home_continue_pro_btn) && shown(home, R.id.home_continue_free_btn));

        home.applyLicenseStatus("paid", "0", "1", "2027-01-01");
        assertEquals("Azimuth PRO", home.getTitle().toString());
        assertTrue(text(home, R.id.textHome1).contains("Your license will expire soon, on 2027-01-01"));
        assertTrue(shown(home, R.id.home_continue_free_btn));

        home.applyLicenseStatus("paid", "0", "0", "2027-01-01");
        assertEquals(MapsActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        home.applyLicenseStatus("paid", "1", "0", "2026-01-01");
        assertEquals("Azimuth FREE", home.getTitle().toString());
        assertFalse(HomeActivity.proVersion);

        home.showLicenseError();
        assertEquals("Azimuth FREE ", home.getTitle().toString());
        assertTrue(text(home, R.id.textHome1).contains("There was an error checking Azimuth PRO license"));
    }

    /**
     * A non-empty shared-map key sends the free continue to the viewer, but the PRO button still
     * opens the editor and sets proVersion first; an empty email makes the screen send the user
     * back to Login.
     */
    @Test
    public void continueOpensTheEditorOrTheSharedMapViewer() {
        HomeActivity home = home(EMAIL);
        home.findViewById(R.id.home_continue_free2_btn).performClick();
        assertEquals(MapsActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        LoginActivity.sharedMapQuery = "KEY";
        home.findViewById(R.id.home_continue_free2_btn).performClick();
        assertEquals(MapViewActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        home.findViewById(R.id.home_continue_pro_btn).performClick();
        assertTrue(HomeActivity.proVersion);
        assertEquals(MapsActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        HomeActivity nobody = launch(HomeActivity.class, "").get();
        assertEquals(LoginActivity.class.getName(), nextStarted(nobody).getComponent().getClassName());
    }

    /**
     * The billing client reports every purchase as cancelled, so each option closes its dialog and
     * ends in the same alert; resetting the alert shadow makes the next round wait for a fresh
     * alert instead of matching the previous one.
     */
    @Test
    public void everyPurchaseOptionEndsUnpaid() {
        HomeActivity home = home(EMAIL);
        for (int button : new int[]{R.id.buy_2days_btn, R.id.buy_week_btn, R.id.buy_month_btn,
                R.id.buy_year_btn, R.id.buy_5years_btn}) {
            home.findViewById(R.id.home_upgrade_pro_version_btn).performClick();
            Dialog options = dialog();
            click(options, button);
            assertFalse(options.isShowing());
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("Purchase canceled by user", lastAlert());
            ShadowAlertDialog.reset();
        }
    }

    /**
     * A purchase queued before launch is found on start, announced with a toast and removed from
     * the queue, and the licence answer still arrives afterwards; handlePurchases is then fed
     * pending and unknown states directly.
     */
    @Test
    public void placedPurchaseIsConsumedAndTheLicenceExtended() throws Exception {
        BillingClient.placedPurchases.add(purchase(1, "token-1"));
        HomeActivity home = launch(HomeActivity.class, EMAIL).get();
        waitForToast("Purchase successful. Extending license...");
        assertTrue(BillingClient.placedPurchases.isEmpty());
        waitFor(() -> "Azimuth FREE".equals(home.getTitle().toString()));

        home.handlePurchases(Arrays.asList(purchase(2, "token-2")));
        assertTrue(lastAlert().startsWith("azimuth_1week_license purchase is pending."));
        home.handlePurchases(Arrays.asList(purchase(0, "token-3")));
        assertEquals("azimuth_1week_license purchase status unknown", lastAlert());
    }

    @Test
    public void promoAlertNeverShownAgainOnceAskedAndBuyOpensThePurchaseOptions() {
        HomeActivity home = home(EMAIL);
        // The promo page is loaded with this id in its query.
        HomeActivity.promoId = 7;
        home.showPromoAlert();
        AlertDialog promo = (AlertDialog) dialog();
        WebView page = promo.findViewById(R.id.wvPromoText);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("azimuth_promo.webservice.php?id=7"));
        ((CheckBox) promo.findViewById(R.id.chkPromoNeverShowAgain)).setChecked(true);
        promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("7", RuntimeEnvironment.getApplication().getSharedPreferences(
                "ro.calrito.ice.azimuthviewer.SETTINGS_FILE", Context.MODE_PRIVATE)
                .getString("ro.calrito.ice.azimuthviewer.NEVER_SHOW_AGAIN_PROMO_IDS", ""));
        home.showPromoAlert();
        // With id 7 stored, the second call shows nothing new, so the latest dialog is still the
        // first promo.
        assertSame(promo, dialog());

        // A different id is not in the stored list, so a new promo appears; its neutral button
        // opens the purchase options.
        HomeActivity.promoId = 8;
        home.showPromoAlert();
        AlertDialog second = (AlertDialog) dialog();
        assertNotSame(promo, second);
        second.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(dialog().findViewById(R.id.buy_2days_btn) != null);
    }

    /**
     * Recreating the activity must keep the email from the launch intent, which openMainActivity
     * passes on.
     */
    @Test
    public void recreationKeepsTheUser() {
        ActivityController<HomeActivity> controller = launch(HomeActivity.class, EMAIL);
        controller.recreate();
        HomeActivity home = controller.get();
        waitFor(() -> "Azimuth FREE".equals(home.getTitle().toString()));
        home.openMainActivity();
        assertEquals(EMAIL, nextStarted(home).getStringExtra("user_email"));
    }
}
