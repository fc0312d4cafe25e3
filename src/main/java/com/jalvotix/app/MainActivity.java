/*
 * Shows one on/off switch that starts or stops ForegroundService, passing it the battery-saving
 * checkbox state, and keeps the switch and checkbox in the default SharedPreferences. onCreate
 * builds the Play Billing client and requests a consent update, and ads are set up at most once,
 * only when consent allows ad requests and the stored RemoveAds flag is false. onCreateOptionsMenu
 * stores the remove-ads menu item before it connects billing, because the billing setup callback
 * attaches the purchase flow to that item. Purchases from the billing listener and from onResume
 * both go through verifyPayment, which acknowledges them and turns RemoveAds on.
 */
package com.jalvotix.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsParams.Product;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed with the runtime permission request made in requestPermissions.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 100;
    private CheckBox batterySaving;
    /**
     * removeAds follows the stored RemoveAds preference, and switchState follows the stored Switch
     * preference and which of the two layouts is visible.
     */
    private boolean removeAds, switchState;
    private InterstitialAd interstitialAd;
    private MenuItem menuItemRemoveAds;
    private SharedPreferences preferences;
    private BillingClient billingClient;
    /**
     * Counts off-to-on toggles in onSwitch while ads are active; it lives only in memory, so it
     * starts again at 0 with each new activity instance.
     */
    private int impressions = 0;
    /**
     * Counts consecutive billing disconnects; a successful setup resets it to 0, and reconnecting
     * stops once it passes 3.
     */
    private int billingClientReconnectCount = 0;
    /**
     * Guards initializeMobileAdsSdk, which can be reached from the consent callback and also
     * directly from onCreate.
     */
    private final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    private ConsentInformation consentInformation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        setContentView(R.layout.activity_main);
        getUserPreferences();
        ImageView imageOff = findViewById(R.id.switchOff);
        ImageView imageOn = findViewById(R.id.switchOn);
        // Both images call onSwitch, so tapping either one toggles the state.
        imageOff.setOnClickListener(this::onSwitch);
        imageOn.setOnClickListener(this::onSwitch);

        //Google Play Billing client
        billingClient = BillingClient.newBuilder(getApplicationContext())
                .setListener((billingResult, purchases) -> {
                    // Receives updates from launchBillingFlow; a result that is not OK, or a null
                    // list, is ignored.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        for (Purchase purchase : purchases)
                            verifyPayment(purchase);
                    }
                }).enablePendingPurchases().build();

        // User consent
        ConsentRequestParameters consentParams = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // The update runs asynchronously; on success the form is shown only if required, and ads
        // start once canRequestAds is true, while update errors are ignored.
        consentInformation.requestConsentInfoUpdate(this, consentParams, () ->
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> {
                            if (consentInformation.canRequestAds()) { //Consent gathered
                                initializeMobileAdsSdk();
                            }
                        }),
                formError -> {
                });

        // Also checked right away so that consent stored in an earlier session starts ads without
        // waiting for the update; the AtomicBoolean blocks a second start.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the preferences so the switch and checkbox match anything that changed while the
        // activity was paused.
        getUserPreferences();
        // Finds purchases that are PURCHASED but not yet acknowledged and passes them to
        // verifyPayment.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), (responseCode, purchases) -> {
            if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged())
                        verifyPayment(purchase);
                }
            }
        });
    }

    private void connectGooglePlayBilling() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects recursively: each of the first three disconnects triggers a new
                // attempt, and the fourth raises the count to 4 and stops.
                billingClientReconnectCount++;
                if (billingClientReconnectCount <= 3)
                    connectGooglePlayBilling();
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingClientReconnectCount = 0;
                    // Refreshes the RemoveAds flag from owned purchases, then looks up the product
                    // so the menu item can start a purchase.
                    checkStillOwnPurchaseProducts();
                    getProducts();
                }
            }
        });
    }

    private void checkStillOwnPurchaseProducts() {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), ((billingResult2, purchases) -> {
            if (billingResult2.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Only the size of the list decides here: any returned in-app purchase turns
                // RemoveAds on, and an empty list turns it off, whatever the purchase state.
                setRemoveAds(!(purchases.size() == 0));
            }
        }));
    }

    private void getProducts() {
        ImmutableList<Product> productList = ImmutableList.of(Product.newBuilder().setProductId("remove_ads").setProductType(BillingClient.ProductType.INAPP).build());
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (ProductDetails productDetails : productDetailsList) {
                    if (productDetails.getProductId().equals("remove_ads")) {
                        // menuItemRemoveAds is non-null here because connectGooglePlayBilling is
                        // only called from onCreateOptionsMenu, after findItem has stored it.
                        menuItemRemoveAds.setOnMenuItemClickListener(item -> {
                            launchPurchaseFlow(productDetails);
                            // Returning false lets normal menu dispatch continue to
                            // onOptionsItemSelected, whose default case also returns false for
                            // this item.
                            return false;
                        });
                    }
                }
            }
        });
    }

    private void launchPurchaseFlow(ProductDetails productDetails) {
        // The flow is built for one product only, the remove_ads details found in getProducts.
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
        billingClient.launchBillingFlow(this, billingFlowParams);
    }

    private void verifyPayment(Purchase purchase) {
        // Pending purchases are skipped, and so are purchases already acknowledged, so
        // setRemoveAds is reached from here only after a new acknowledgement succeeds.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        setRemoveAds(true);
                    }
                });
            }
        }
    }

    /**
     * Changes only the field and the preference; the menu item's visibility is set only in
     * onCreateOptionsMenu.
     */
    private void setRemoveAds(boolean removeAds) {
        this.removeAds = removeAds;
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("RemoveAds", this.removeAds);
        editor.apply();
    }

    /**
     * Reads the stored value rather than trusting the field, and refreshes the field as a side
     * effect.
     */
    private boolean getRemoveAds() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        removeAds = preferences.getBoolean("RemoveAds", false);
        return removeAds;
    }

    private void getUserPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        batterySaving = findViewById(R.id.batterySaving);
        batterySaving.setChecked(preferences.getBoolean("BatterySaving", false));
        // switchLayout applies the layout visibility and returns the same value, which keeps the
        // field and the screen in step.
        switchState = switchLayout(preferences.getBoolean("Switch", false));
    }

    private void initializeMobileAdsSdk() {
        // getAndSet returns the previous value, so only the first caller sees false and continues.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }
        // Initialize the Google Mobile Ads SDK.
        if (!getRemoveAds()) {
            MobileAds.initialize(this);
            loadInterstitialAd();
            showAdBanner();
        }
    }

    private void loadInterstitialAd() {
        // The ad is reloaded after each dismissal so that one is ready for the next show; after a
        // failed load the field is null and onSwitch skips showing it.
        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000001", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull final InterstitialAd interstitialAd) {
                MainActivity.this.interstitialAd = interstitialAd;
                MainActivity.this.interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        loadInterstitialAd();
                    }
                });

            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                MainActivity.this.interstitialAd = null;
            }
        });
    }

    private void showAdBanner() {
        final FrameLayout adViewContainer = findViewById(R.id.adViewContainer);
        AdView adView = new AdView(this);
        adView.setAdSize(getAdSize());
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000002");
        adViewContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Converts the width to dp for the adaptive size; for example, 1080 px at density 2.75
        // gives 392.7, and the cast truncates it to 392.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * All five must hold: camera, microphone, notifications on Android 13+, usage access, and
     * overlay. Below 13, notifications stays PERMISSION_GRANTED, so that check passes.
     */
    private boolean checkPermissions() {
        int camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int microphone = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int notifications = PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            notifications = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
        // appOpsPermissions must return exactly MODE_ALLOWED, so any other mode, such as the
        // default one, fails the check.
        return (camera == PackageManager.PERMISSION_GRANTED && microphone == PackageManager.PERMISSION_GRANTED
                && notifications == PackageManager.PERMISSION_GRANTED && appOpsPermissions() == AppOpsManager.MODE_ALLOWED && Settings.canDrawOverlays(this));
    }

    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.POST_NOTIFICATIONS}, REQUEST_PERMISSIONS_CODE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSIONS_CODE);
        }
        // Usage access and the overlay cannot be granted through the runtime dialog, so each
        // missing one opens its own settings screen; both screens and the dialog may open one
        // after another.
        if (appOpsPermissions() != AppOpsManager.MODE_ALLOWED)
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.parse("package:" + getPackageName())));
        if (!Settings.canDrawOverlays(this))
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
    }

    private int appOpsPermissions() {
        AppOpsManager appOpsManager = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
        // checkOpNoThrow returns the mode for this app's uid and package instead of throwing.
        return appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());
    }

    private void startService() {
        final Intent serviceIntent = new Intent(this, ForegroundService.class);
        // The battery-saving flag is read only when the service starts, because onCheckBox just
        // stores the preference.
        serviceIntent.putExtra("BatterySaving", batterySaving.isChecked());
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    private void stopService() {
        final Intent serviceIntent = new Intent(this, ForegroundService.class);
        stopService(serviceIntent);
    }

    private boolean switchLayout(boolean state) {
        FrameLayout layoutOff = findViewById(R.id.layoutOff);
        FrameLayout layoutOn = findViewById(R.id.layoutOn);
        // Exactly one of the two layouts is visible at a time.
        layoutOff.setVisibility(!state ? View.VISIBLE : View.GONE);
        layoutOn.setVisibility(state ? View.VISIBLE : View.GONE);
        return state;
    }

    @SuppressLint("WrongConstant")
    public void onSwitch(View view) {
        // If any permission is missing, a non-cancelable dialog leads to requestPermissions, and
        // the switch state stays unchanged.
        if (!checkPermissions()) {
            new AlertDialog.Builder(this).setMessage(R.string.message_permissions).setPositiveButton(R.string.message_ok, (dialog, which) -> {
                requestPermissions();
                dialog.dismiss();
            }).setCancelable(false).show();
        } else {
            // No haptic feedback in battery-saving mode; otherwise FLAG_IGNORE_GLOBAL_SETTING
            // forces it even if system haptics are off.
            if (!batterySaving.isChecked())
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            // The Switch key is absent until the first toggle stores it, so the hint appears only
            // once, and that first toggle skips ad counting.
            if (!preferences.contains("Switch")) {
                //Hint shown on the first run
                ImageView imageView = new ImageView(this);
                imageView.setImageResource(R.drawable.status_bar);
                new AlertDialog.Builder(this).setMessage(R.string.message_hint).setPositiveButton(R.string.message_ok, (dialog, which) -> dialog.dismiss()).setView(imageView).setCancelable(false).show();
            } else {
                if (!removeAds) {
                    // Only off-to-on toggles count; starting from 0, toggles 1, 4, 7 and so on
                    // reduce to 0 and show the ad if it is loaded, while the others only
                    // increment.
                    if (!switchState) { //Ad interstitial after every 3 impressions
                        impressions = impressions % 3;
                        if (impressions == 0) {
                            if (interstitialAd != null) {
                                interstitialAd.show(this);
                            }
                            impressions = 0;
                        }
                        impressions++;
                    }
                }
            }
            //Turn ON / OFF
            switchState = switchLayout(!switchState);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("Switch", switchState);
            editor.apply();
            if (switchState)
                startService();
            else
                stopService();
        }
    }

    /**
     * Stores the checkbox state only; a service that is already running keeps the value it was
     * started with.
     */
    public void onCheckBox(View view) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("BatterySaving", batterySaving.isChecked());
        editor.apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_menu, menu);
        menuItemRemoveAds = menu.findItem(R.id.removeAds);
        // The remove-ads item is hidden only if RemoveAds was already true when the menu was
        // created.
        menuItemRemoveAds.setVisible(!removeAds);
        // Billing connects here so that menuItemRemoveAds exists before getProducts uses it.
        connectGooglePlayBilling();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean item_selected;
        switch (item.getItemId()) {
            case R.id.whitelist:
                Intent whitelistIntent = new Intent(this, Whitelist.class);
                startActivity(whitelistIntent);
                // Goes through onSwitch, so with permissions held it switches off and stops the
                // service; without them, the permission dialog appears instead.
                if (switchState)
                    onSwitch(findViewById(R.id.switchOn));
                item_selected = true;
                break;
            case R.id.rate:
                Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(rateIntent);
                item_selected = true;
                break;
            case R.id.share:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.message_share) + "\nhttps://play.google.com/store/apps/details?id=" + getPackageName());
                startActivity(Intent.createChooser(shareIntent, null));
                item_selected = true;
                break;
            default:
                item_selected = false;
        }
        return item_selected;
    }

    @Override
    public void onBackPressed() {
        //Back presses are ignored
    }
}
