/*
 * Tests the membership screen against the in-app billing connection held in the static
 * InAppBillingServiceConnection.service field. Each test chooses a store for that field and a
 * stored membership, opens MembershipActivity through openAs, which waits for the store check to
 * finish, and then reads the screen's views and the membership held by the application's data
 * manager. The static field is shared by every test in the JVM, so restoreStore puts an
 * UnpaidService back after each one.
 */
package co.lantavio.motifit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingServiceConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.R;
import co.lantavio.motifit.billing.PaidBillingService;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.Utils;

@RunWith(RobolectricTestRunner.class)
public class MembershipActivityTest {

    /**
     * Runs after every test, because the tests assign the static store (null, PaidBillingService)
     * and the next test would otherwise start with it.
     */
    @After
    public void restoreStore() {
        InAppBillingServiceConnection.service = new InAppBillingServiceConnection.UnpaidService();
    }

    /**
     * The membership is stored before the activity is set up, so the screen reads it on creation.
     */
    private MembershipActivity openAs(MembershipTypeAndroid membership) throws InterruptedException {
        MotiFitApplication app = (MotiFitApplication) RuntimeEnvironment.getApplication();
        app.getDataManager().setMembership(membership);
        MembershipActivity activity = Robolectric.setupActivity(MembershipActivity.class);
        // The store is asked on a background thread; its answer comes back on the main thread.
        View checking = activity.findViewById(R.id.layoutMembershipGroupChecking);
        // Polls at most 100 times with 20 ms sleeps (about 2 s) and stops as soon as the checking
        // group leaves VISIBLE; idling the main looper runs the answer posted from the background
        // thread.
        for (int i = 0; i < 100 && checking.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private int visibility(MembershipActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void trialUserSeesOffersWithStorePrices() throws Exception {
        MembershipActivity activity = openAs(MembershipTypeAndroid.TRIAL);

        assertEquals(activity.getString(R.string.membership_screen_info_trial),
                ((TextView) activity.findViewById(R.id.txtMembershipCurrent)).getText().toString());
        assertEquals(View.VISIBLE, visibility(activity, R.id.layoutMembershipGroupCurrent));
        assertEquals(View.GONE, visibility(activity, R.id.layoutMembershipGroupNoPlayStoreConnection));
        assertEquals(View.VISIBLE, visibility(activity, R.id.layoutMembershipGroupUpgradeToMonthly));
        assertEquals(View.VISIBLE, visibility(activity, R.id.layoutMembershipGroupUpgradeToProLifetime));
        Button monthly = activity.findViewById(R.id.btnMembershipUpgradeMonthly);
        assertTrue(monthly.isEnabled());
        // The button text is the price returned by the default UnpaidService rather than a
        // resource string.
        assertEquals("$2.99", monthly.getText().toString());
        Button pro = activity.findViewById(R.id.btnMembershipUpgradePro);
        assertTrue(pro.isEnabled());
        assertEquals("$9.99", pro.getText().toString());
    }

    @Test
    public void noStoreShowsNoStoreState() throws Exception {
        // With no store at all, the screen must still show the current membership beside the
        // no-connection group.
        InAppBillingServiceConnection.service = null;
        MembershipActivity activity = openAs(MembershipTypeAndroid.TRIAL);

        assertEquals(View.VISIBLE, visibility(activity, R.id.layoutMembershipGroupNoPlayStoreConnection));
        assertEquals(View.VISIBLE, visibility(activity, R.id.layoutMembershipGroupCurrent));
    }

    @Test
    public void purchaseAttemptAgainstUnpaidStoreShowsFailure() throws Exception {
        MembershipActivity activity = openAs(MembershipTypeAndroid.TRIAL);
        Button pro = activity.findViewById(R.id.btnMembershipUpgradePro);
        assertTrue(pro.isShown() && pro.isEnabled());

        pro.performClick();
        // The click's outcome is posted, so the looper is idled before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_pro_upgrade_purchase_failed),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // A failed purchase leaves the stored membership at TRIAL.
        assertEquals(MembershipTypeAndroid.TRIAL, ((MotiFitApplication) activity.getApplication()).getDataManager().getMembership());
    }

    @Test
    public void ownedProPurchaseRestoresPro() throws Exception {
        // A store that reports the pro lifetime SKU as owned turns a FREE user into PRO just by
        // opening the screen.
        InAppBillingServiceConnection.service = new PaidBillingService(Utils.MOTIFIT_ANDROID_PRO_LIFETIME_SKU);
        MembershipActivity activity = openAs(MembershipTypeAndroid.FREE);

        assertEquals(MembershipTypeAndroid.PRO, ((MotiFitApplication) activity.getApplication()).getDataManager().getMembership());
        assertEquals(activity.getString(R.string.membership_screen_info_pro),
                ((TextView) activity.findViewById(R.id.txtMembershipCurrent)).getText().toString());
    }
}
