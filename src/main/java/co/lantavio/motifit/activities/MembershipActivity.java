/*
 * Shows the user's membership level and offers upgrades bought through in-app billing. onCreate
 * reads the stored level. Outside an emulator, setupBilling then builds a BillingHelper, runs its
 * setup and queries the inventory, and the inventory listener reconciles the stored level with the
 * purchases the store reports. Purchases from the two upgrade buttons return through
 * onActivityResult with request code 101 to the helper, whose purchase listener records the new
 * level and sends an analytics event. Both paths end in showMembershipState, which replaces the
 * checking group with the current state and shows upgrade options only when an inventory is
 * cached.
 */
package co.lantavio.motifit.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.lantavio.motifit.MotiFitApplication;
import co.lantavio.motifit.R;
import co.lantavio.motifit.billing.BillingHelper;
import co.lantavio.motifit.billing.BillingInventory;
import co.lantavio.motifit.billing.BillingResult;
import co.lantavio.motifit.billing.Purchase;
import co.lantavio.motifit.billing.SkuDetails;
import co.lantavio.motifit.data.UserDataManager;
import co.lantavio.motifit.helpers.AppHelper;
import co.lantavio.motifitshared.common.MembershipTypeAndroid;
import co.lantavio.motifitshared.common.Utils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import timber.log.Timber;

/**
 * The membership activity displays the user's current membership type, and allows them to upgrade
 * to a monthly subscription or to a lifetime pro membership.
 */
public class MembershipActivity extends AppCompatActivity {
    /**
     * Appended in setupBilling, after the pieces built there, to form the key string given to
     * BillingHelper; the order of concatenation matters.
     */
    private final String licenseKeyPart1 = "YEY1CzEUuvMkN9Kju+8frva6UcC9o/6DtSKLOGF5F";
    private final String licenseKeyPart2 = "PWDeDuGDwsLBJQ3zyeiZZ4X3CpkpdzS6m3TomUMjGfjLhgMBxPyOQJnnoOTcbz";

    /**
     * Null when running in an emulator and after onDestroy disposes it. onActivityResult checks
     * for null before delegating to it.
     */
    private BillingHelper billingHelper;
    private BillingHelper.OnPurchaseFinishedListener purchaseListener;
    private BillingHelper.InventoryListener inventoryListener;
    /**
     * Last inventory returned by the store. It is null until a query succeeds and after one fails,
     * and showMembershipState uses that null to show the no-Play-Store group instead of upgrade
     * options.
     */
    private BillingInventory inventory;

    private Tracker analyticsTracker;
    private UserDataManager userDataManager;
    /**
     * Local copy of the user's level, re-read from userDataManager after a purchase or a
     * successful inventory reconciliation; the switches in updateUpgradeVisibility and
     * getMembershipInfoText branch on it.
     */
    private MembershipTypeAndroid membershipType;

    // Views
    private View checkingGroup;
    private View currentGroup;
    private View noPlayStoreGroup;
    private View upgradeMonthlyGroup;
    private View upgradeProLifetimeGroup;
    private TextView currentMembershipText;
    private Button upgradeMonthlyButton;
    private Button upgradeProButton;

    // For event tracking
    private int workoutCount;

    /**
     * membershipType is read here and refreshed after a purchase or an inventory check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get model objects we need to display options
        MotiFitApplication app = (MotiFitApplication) getApplication();
        userDataManager = app.getDataManager();
        membershipType = userDataManager.getMembership();
        analyticsTracker = app.getTracker();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to 0 when the preference was never written.
        workoutCount = sharedPreferences.getInt("PREFS_TOTAL_NUM_MIN_LENGTH_WORKOUTS", 0);

        // Set up view
        setContentView(R.layout.activity_membership);
        setupToolbar();
        initViews();

        // In an emulator billing is skipped, so inventory stays null and only the current level
        // plus the no-Play-Store group are shown.
        if (!Utils.isRunningInEmulator()) {
            // Set up In App Purchase library
            setupBilling();
        } else {
            Timber.d("Running in emulator. Can't init in app billing. User membership: %s", userDataManager.getMembership());
            showMembershipState();
        }
    }

    /**
     * Disposes the billing helper and clears the field, so later onActivityResult calls fall
     * through to super.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        // 101 is the request code passed to both purchase flows. The helper gets that result
        // first, and only results it does not handle, or that arrive with no helper, go to super.
        switch (requestCode) {
            case 101:
                if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                    Timber.i("MSHP - IAP - no handler for request %s with result %s", requestCode, resultCode);
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Starts with only the checking group visible; showMembershipState later hides it and reveals
     * the right groups. The monthly button sells its SKU through the subscription flow and the
     * lifetime button through the one-time purchase flow.
     */
    private void initViews() {
        checkingGroup = findViewById(R.id.layoutMembershipGroupChecking);
        checkingGroup.setVisibility(View.VISIBLE);
        currentGroup = findViewById(R.id.layoutMembershipGroupCurrent);
        currentGroup.setVisibility(View.GONE);
        noPlayStoreGroup = findViewById(R.id.layoutMembershipGroupNoPlayStoreConnection);
        noPlayStoreGroup.setVisibility(View.GONE);
        upgradeMonthlyGroup = findViewById(R.id.layoutMembershipGroupUpgradeToMonthly);
        upgradeMonthlyGroup.setVisibility(View.GONE);
        upgradeProLifetimeGroup = findViewById(R.id.layoutMembershipGroupUpgradeToProLifetime);
        upgradeProLifetimeGroup.setVisibility(View.GONE);

        currentMembershipText = (TextView) findViewById(R.id.txtMembershipCurrent);

        upgradeMonthlyButton = (Button) findViewById(R.id.btnMembershipUpgradeMonthly);
        upgradeMonthlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSubscription("co.lantavio.motifit.membership.monthly2");
            }
        });
        upgradeProButton = (Button) findViewById(R.id.btnMembershipUpgradePro);
        upgradeProButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchInAppPurchase("co.lantavio.motifit.membership.prolifetime");
            }
        });
    }

    /**
     * One-time product purchase with request code 101 and userDataManager.getUsername() as the
     * last argument; the outcome reaches purchaseListener after the helper handles
     * onActivityResult.
     */
    private void launchInAppPurchase(String sku) {
        Timber.i("MSHP - IAP - user clicked: %s", sku);
        billingHelper.launchPurchaseFlow(
                this, sku, 101,
                purchaseListener, userDataManager.getUsername()
        );
    }

    /**
     * Same as launchInAppPurchase but through the subscription flow, which the monthly button
     * uses.
     */
    private void launchSubscription(String sku) {
        Timber.i("MSHP - IAP - user clicked: %s", sku);
        billingHelper.launchSubscriptionPurchaseFlow(
                this, sku, 101,
                purchaseListener, userDataManager.getUsername()
        );
    }

    private void showMembershipState() {
        // Posted to the UI thread because it is also called from the billing listener callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkingGroup.setVisibility(View.GONE);

                // Update views
                currentMembershipText.setText(getMembershipInfoText());
                currentGroup.setVisibility(View.VISIBLE);

                // A null inventory means billing was skipped or failed, so no prices are known and
                // the no-Play-Store group replaces the upgrade groups.
                if (inventory != null) {
                    updateSkuButtons();
                    updateUpgradeVisibility();
                } else {
                    noPlayStoreGroup.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Each button shows the price string from its SKU's details, and it is disabled with empty
     * text when the inventory has no details for that SKU.
     */
    private void updateSkuButtons() {
        if (inventory != null) {
            SkuDetails monthlySku = inventory.getSkuDetails("co.lantavio.motifit.membership.monthly2");
            if (monthlySku != null) {
                upgradeMonthlyButton.setEnabled(true);
                upgradeMonthlyButton.setText(monthlySku.getPrice());
            } else {
                upgradeMonthlyButton.setEnabled(false);
                upgradeMonthlyButton.setText("");
            }

            SkuDetails proSku = inventory.getSkuDetails("co.lantavio.motifit.membership.prolifetime");
            if (proSku != null) {
                upgradeProButton.setEnabled(true);
                upgradeProButton.setText(proSku.getPrice());
            } else {
                upgradeProButton.setEnabled(false);
                upgradeProButton.setText("");
            }
        }
    }

    /**
     * Hides both upgrade groups first so that a call after a purchase cannot leave an outdated
     * option visible. It then shows only the upgrades offered for the current level whose SKU
     * details exist. For example, a MONTHLY user whose inventory has the lifetime SKU sees only
     * the lifetime group, and a PRO user sees neither. It is reached only from
     * showMembershipState, with a non-null inventory.
     */
    private void updateUpgradeVisibility() {
        upgradeMonthlyGroup.setVisibility(View.GONE);
        upgradeProLifetimeGroup.setVisibility(View.GONE);

        switch (membershipType) {
            case TRIAL:
            case FREE:
                // Can upgrade to monthly or pro
                if (inventory.getSkuDetails("co.lantavio.motifit.membership.monthly2") != null) {
                    upgradeMonthlyGroup.setVisibility(View.VISIBLE);
                }
                if (inventory.getSkuDetails("co.lantavio.motifit.membership.prolifetime") != null) {
                    upgradeProLifetimeGroup.setVisibility(View.VISIBLE);
                }
                break;
            case MONTHLY:
                // Can upgrade to pro
                if (inventory.getSkuDetails("co.lantavio.motifit.membership.prolifetime") != null) {
                    upgradeProLifetimeGroup.setVisibility(View.VISIBLE);
                }
                break;
            case YEARLY:
                // Can upgrade to pro
                if (inventory.getSkuDetails("co.lantavio.motifit.membership.prolifetime") != null) {
                    upgradeProLifetimeGroup.setVisibility(View.VISIBLE);
                }
                break;
            case PRO:
                // Nothing to upgrade to
                break;
        }
    }

    /**
     * Maps each level to its info string; any other value falls back to the trial text.
     */
    private String getMembershipInfoText() {
        String membershipInfo;
        switch (membershipType) {
            case TRIAL:
                membershipInfo = getString(R.string.membership_screen_info_trial);
                break;
            case FREE:
                membershipInfo = getString(R.string.membership_screen_info_free);
                break;
            case MONTHLY:
                membershipInfo = getString(R.string.membership_screen_info_monthly);
                break;
            case YEARLY:
                membershipInfo = getString(R.string.membership_screen_info_yearly);
                break;
            case PRO:
                membershipInfo = getString(R.string.membership_screen_info_pro);
                break;
            default:
                membershipInfo = getString(R.string.membership_screen_info_trial);
                break;
        }
        return membershipInfo;
    }

    /**
     * Builds the key string for BillingHelper from several pieces, creates the purchase and
     * inventory listeners, then starts setup. The inventory query is issued only after setup
     * succeeds, and a failed setup goes straight to showMembershipState with no inventory.
     */
    private void setupBilling() {
        String licenseKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnVzsCBvBZ0n" + buildLicenseKey();

        // Each literal has one marker character replaced through getSeparatorChar and
        // getReplacementChar with the same number before it is appended.
        licenseKey +=
                "OmWZ3EMwa!oVPA4fmdRtihvg8q5/sba!0vnVgFeepxCd/ebLbvqlm".replace(getSeparatorChar(1), getReplacementChar(1)) +
                        "64ICi#TbQt/SAg5Rc#HUdXd0m5Spxfxl27pPkX4K0PBpf6Z54S".replace(getSeparatorChar(2), getReplacementChar(2));

        purchaseListener = new BillingHelper.OnPurchaseFinishedListener() {
            @Override
            public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                // Response 7 and responses 1 and -1005 are only logged; any other failure shows
                // the purchase-failed alert.
                if (result.isFailure()) {
                    // There was a problem.
                    if (result.getResponse() == 7) {
                        // The item was already owned
                        Timber.i("MSHP - IAP - previously purchased");
                    } else if (result.getResponse() != 1 &&
                            result.getResponse() != -1005) {
                        Timber.i("MSHP - IAP - failed: %s", result.getMessage());
                        AppHelper.showAlert(getString(R.string.app_name), getString(R.string.error_pro_upgrade_purchase_failed), MembershipActivity.this);
                    } else {
                        Timber.i("MSHP - IAP - user cancelled");
                        // User cancelled - do nothing
                    }
                } else {
                    Timber.i("MSHP - IAP - successful: %s", purchase.getSku());
                    // The SKU picks the stored level, and the order id is saved along with it; an
                    // unknown SKU is only logged.
                    switch (purchase.getSku()) {
                        case "co.lantavio.motifit.membership.monthly2":
                            userDataManager.setMembershipWithCode(MembershipTypeAndroid.MONTHLY, purchase.getOrderId());
                            break;
                        case "co.lantavio.motifit.membership.prolifetime":
                            userDataManager.setMembershipWithCode(MembershipTypeAndroid.PRO, purchase.getOrderId());
                            break;
                        default:
                            Timber.i("MSHP - IAP - unknown SKU: %s", purchase.getSku());
                            break;
                    }
                    // Re-read before tracking so that the event label and the refreshed screen
                    // reflect the level just bought.
                    membershipType = userDataManager.getMembership();
                    trackUpgradeEvent();
                    AppHelper.showAlert(getString(R.string.app_name), getString(R.string.pro_upgrade_purchase_succeeded), MembershipActivity.this);
                }
                // Runs on both success and failure so that the screen leaves the checking state
                // and refreshes its buttons either way.
                showMembershipState();
            }
        };
        // Reconciles the stored level with owned purchases, checked in this order: lifetime, then
        // either monthly SKU, then yearly, then none. A stored PRO is kept in every branch, and
        // with no purchases only a user who is neither PRO nor TRIAL is set to FREE. For example,
        // a stored TRIAL with only a yearly purchase becomes YEARLY.
        inventoryListener = new BillingHelper.InventoryListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, BillingInventory inv) {
                if (result.isSuccess() && inv != null) {
                    // Check for previous purchases to make sure this user still has their membership

                    // This is the lifetime PRO option
                    if (inv.getPurchase("co.lantavio.motifit.membership.prolifetime") != null) {
                        Timber.i("MSHP - IAP - check membership: PRO");
                        if (membershipType != MembershipTypeAndroid.PRO) {
                            userDataManager.setMembership(MembershipTypeAndroid.PRO);
                        }
                    }

                    // This is for the monthly subscription, under either of the two monthly SKUs
                    else if (inv.getPurchase("co.lantavio.motifit.membership.monthly") != null || inv.getPurchase("co.lantavio.motifit.membership.monthly2") != null) {
                        Timber.i("MSHP - IAP - check membership: MONTHLY");
                        // Save the user's current membership status locally. If it isn't already PRO or MONTHLY, set it to monthly.
                        if (membershipType == MembershipTypeAndroid.PRO || membershipType == MembershipTypeAndroid.MONTHLY) {
                            Timber.i("MSHP - IAP - already PRO");
                            // They already have this membership, so nothing to do here
                        } else {
                            userDataManager.setMembership(MembershipTypeAndroid.MONTHLY);
                        }
                    }

                    // This is for the yearly subscription.
                    else if (inv.getPurchase("co.lantavio.motifit.membership.yearly") != null) {
                        Timber.i("MSHP - IAP - check membership: YEARLY");
                        // Save the user's current membership status locally. If it isn't already PRO or YEARLY, set it to yearly.
                        if (membershipType == MembershipTypeAndroid.PRO || membershipType == MembershipTypeAndroid.YEARLY) {
                            Timber.i("MSHP - IAP - already PRO");
                            // They already have this membership, so nothing to do here
                        } else {
                            userDataManager.setMembership(MembershipTypeAndroid.YEARLY);
                        }
                    }

                    // There was no option found, so they have FREE
                    else {
                        Timber.i("MSHP - IAP - check membership: none");
                        // Save the user's current membership status locally. If it isn't PRO or trial, set it to free.
                        if (membershipType != MembershipTypeAndroid.PRO && membershipType != MembershipTypeAndroid.TRIAL) {
                            userDataManager.setMembership(MembershipTypeAndroid.FREE);
                        }
                    }

                    // The inventory is cached and membershipType re-read only on success; a
                    // failure clears the cache, so the screen shows the no-Play-Store group.
                    MembershipActivity.this.inventory = inv;
                    membershipType = userDataManager.getMembership();
                } else {
                    MembershipActivity.this.inventory = null;
                    Timber.i("MSHP - failed to get inventory: %s", result.getMessage());
                }
                showMembershipState();
            }
        };
        // The key is the local string, then the two fields, then AppHelper.getPublicKey(), joined
        // in that order.
        billingHelper = new BillingHelper(this, licenseKey + licenseKeyPart1 + licenseKeyPart2 + AppHelper.getPublicKey());
        billingHelper.startSetup(new BillingHelper.BillingSetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (result.isSuccess()) {
                    Timber.i("MSHP - IAP setup succeeded.");
                    // Queries with true and both SKU lists from Utils; the result arrives in
                    // inventoryListener.
                    billingHelper.queryInventoryAsync(
                            true, Utils.getProductSkus(),
                            Utils.getSubscriptionSkus(),
                            inventoryListener
                    );
                } else {
                    Timber.i("MSHP - IAP setup failed: %s", result.getMessage());
                    showMembershipState();
                }
            }
        });
    }

    /**
     * Returns two literals joined after each has one marker character replaced; setupBilling
     * places the result right after its first literal.
     */
    public String buildLicenseKey() {
        String part3 = "*74ly8+bRoi*Vxu8a+eun/b8W/fVZMXfWAjtHqonEpbypdqv0M".replace("*", "6");
        String part4 = "q_XbZTdn2FYmq5xl_sX0S_RNddQn1pLgVVIUq2OotIzx9DVswhbgi".replace("_", "c");
        return part3 + part4;
    }

    /**
     * Number 1 selects one marker, which pairs with getReplacementChar(1), and any other number
     * selects the second; setupBilling passes 1 and 2.
     */
    public char getSeparatorChar(int number) {
        if (number == 1) {
            return '!';
        } else {
            return '#';
        }
    }

    public char getReplacementChar(int number) {
        if (number == 1) {
            return '9';
        } else {
            return 'K';
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Picks the label from the re-read membershipType, and PRO or any other level gets the generic
     * label. For example, MONTHLY with workoutCount 3 sends
     * 'UpgradedAccountMonthly_workoutCount_3'.
     */
    private void trackUpgradeEvent() {
        if (membershipType == MembershipTypeAndroid.MONTHLY) {
            trackEvent("UpgradedAccountMonthly_workoutCount_" + workoutCount);
        } else if (membershipType == MembershipTypeAndroid.YEARLY) {
            trackEvent("UpgradedAccountYearly_workoutCount_" + workoutCount);
        } else {
            trackEvent("UpgradedAccount_workoutCount_" + workoutCount);
        }
    }

    /**
     * Sends an event with category 'Action' and the label as its action; it does nothing when the
     * application supplied no tracker.
     */
    public void trackEvent(String label) {
        if (analyticsTracker != null) {
            // Build and send an Event.
            analyticsTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction(label)
                            .build()
            );
        }
    }
}
