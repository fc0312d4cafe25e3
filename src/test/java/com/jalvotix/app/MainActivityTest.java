/*
 * Robolectric tests of MainActivity as a user drives it through the main switch, the permission
 * dialogs, the battery-saving box, the menu and the ads and billing code from the stubs folder.
 * The tests read results from the default SharedPreferences (Switch, BatterySaving, RemoveAds),
 * from static fields of the stubs, and from Robolectric's record of started activities and
 * services. setUp clears the held purchases and the interstitial count, both static, so that one
 * test's values do not reach the next.
 */
package com.jalvotix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        BillingClient.HELD.clear();
        InterstitialAd.shows = 0;
    }

    /** Camera, microphone, notifications, usage access and overlay, as the user grants them. */
    static void grantPermissions(Application app, boolean overlay) {
        // Runtime permissions are granted here, usage access through its app op, and the overlay
        // through Settings.canDrawOverlays.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(overlay);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private boolean isOn(MainActivity activity) {
        // Fails unless exactly one of the two layouts shows: layoutOff visible must go with
        // layoutOn gone.
        assertEquals(activity.findViewById(R.id.layoutOff).getVisibility() == View.VISIBLE, activity.findViewById(R.id.layoutOn).getVisibility() == View.GONE);
        return activity.findViewById(R.id.layoutOn).getVisibility() == View.VISIBLE;
    }

    private void tap(MainActivity activity) {
        // Taps whichever switch is showing, so each call flips the state.
        activity.findViewById(isOn(activity) ? R.id.switchOn : R.id.switchOff).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings screens started, newest first. */
    private List<String> settingsScreens(MainActivity activity) {
        List<String> actions = new ArrayList<>();
        // Consumes the started activities, so a second call finds none; intents that are not
        // settings screens are dropped.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; )
            if (intent.getAction().startsWith("android.settings."))
                actions.add(intent.getAction());
        return actions;
    }

    private Menu menu(MainActivity activity) {
        return shadowOf(activity).getOptionsMenu();
    }

    @Test
    public void startShowsStoredStateWithBarAndMenu() {
        preferences.edit().putBoolean("Switch", true).putBoolean("BatterySaving", true).apply();
        MainActivity activity = start();
        ActionBar actionBar = activity.getSupportActionBar();
        assertTrue(actionBar.isShowing());
        // The title flag is cleared in the display options.
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        assertTrue(menu(activity).findItem(R.id.removeAds).isVisible());
        assertTrue(menu(activity).findItem(R.id.whitelist).isVisible());
        assertTrue(isOn(activity));
        assertTrue(((CheckBox) activity.findViewById(R.id.batterySaving)).isChecked());
    }

    @Test
    public void switchWithoutPermissionsAsksForThem() {
        // Usage access is denied and nothing else is granted.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity activity = start();
        tap(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.message_permissions), shadowOf(dialog).getMessage());
        // Only the positive button leads on to the permission request and the settings screens.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), List.of(asked));
        assertEquals(List.of(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_USAGE_ACCESS_SETTINGS), settingsScreens(activity));
        assertFalse(isOn(activity));
        // With permissions missing, the switch stays off and no service starts.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchWithOnlyOverlayMissingOpensOnlyItsScreen() {
        // Everything but the overlay is granted.
        grantPermissions(app, false);
        MainActivity activity = start();
        tap(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the missing permission's settings screen opens.
        assertEquals(List.of(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), settingsScreens(activity));
        assertFalse(isOn(activity));
    }

    @Test
    public void switchWithPermissionsHintsFirstThenStartsAndStopsService() {
        grantPermissions(app, true);
        MainActivity activity = start();
        tap(activity);
        // The hint dialog appears on turning on, while the service starts anyway.
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.message_hint), shadowOf(hint).getMessage());
        assertTrue(isOn(activity));
        assertTrue(preferences.getBoolean("Switch", false));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        // Nothing stored, so the extra is false.
        assertFalse(started.getBooleanExtra("BatterySaving", true));
        hint.dismiss();
        tap(activity);
        assertFalse(isOn(activity));
        assertFalse(preferences.getBoolean("Switch", true));
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Turning off shows no new dialog: the latest is still the hint.
        assertSame(hint, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void interstitialShowsOnFirstAndEveryThirdTurnOn() {
        grantPermissions(app, true);
        preferences.edit().putBoolean("Switch", false).apply();
        MainActivity activity = start();
        // Records the interstitial count after each of four turn-ons; [1, 1, 1, 2] means an ad on
        // turn-ons 1 and 4 only.
        int[] showsAfterTurnOn = new int[4];
        for (int i = 0; i < 4; i++) {
            tap(activity);
            showsAfterTurnOn[i] = InterstitialAd.shows;
            tap(activity);
        }
        assertEquals("[1, 1, 1, 2]", java.util.Arrays.toString(showsAfterTurnOn));
    }

    @Test
    public void checkBoxIsStoredAndGivenToTheService() {
        grantPermissions(app, true);
        preferences.edit().putBoolean("Switch", false).apply();
        MainActivity activity = start();
        // The tick is stored at once, before any switch tap.
        activity.findViewById(R.id.batterySaving).performClick();
        assertTrue(preferences.getBoolean("BatterySaving", false));
        tap(activity);
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("BatterySaving", false));
    }

    @Test
    public void adsStartOnceAfterConsent() {
        FrameLayout container = start().findViewById(R.id.adViewContainer);
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof AdView);
    }

    @Test
    public void ownedPurchaseIsAcknowledgedAndRemovesAds() {
        // An owned, unacknowledged purchase in the stub store.
        Purchase purchase = new Purchase("token", Purchase.PurchaseState.PURCHASED);
        BillingClient.HELD.add(purchase);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Setup alone stores RemoveAds, while the acknowledgment is expected only after pause and
        // resume.
        assertTrue(preferences.getBoolean("RemoveAds", false));
        assertFalse(purchase.isAcknowledged());
        controller.pause().resume();
        assertTrue(purchase.isAcknowledged());
        // A new activity reads RemoveAds: no ad view, the menu item is hidden and turning on shows
        // no interstitial.
        MainActivity activity = start();
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.adViewContainer)).getChildCount());
        assertFalse(menu(activity).findItem(R.id.removeAds).isVisible());
        tap(activity);
        assertEquals(0, InterstitialAd.shows);
    }

    @Test
    public void removeAdsLaunchesPurchaseFlowForTheProduct() {
        MainActivity activity = start();
        menu(activity).performIdentifierAction(R.id.removeAds, 0);
        assertEquals("remove_ads", BillingClient.lastFlowProductId);
        // The stub ends the flow as cancelled, so RemoveAds stays unset.
        assertFalse(preferences.getBoolean("RemoveAds", true));
    }

    @Test
    public void whitelistMenuOpensWhitelistAndTurnsProtectionOff() {
        grantPermissions(app, true);
        preferences.edit().putBoolean("Switch", true).apply();
        MainActivity activity = start();
        // Opening the whitelist also switches protection off and stops the service.
        assertTrue(menu(activity).performIdentifierAction(R.id.whitelist, 0));
        assertEquals(Whitelist.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(isOn(activity));
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void rateOpensStorePage() {
        MainActivity activity = start();
        assertTrue(menu(activity).performIdentifierAction(R.id.rate, 0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The store page URL is built for this package.
        assertEquals("https://play.google.com/store/apps/details?id=com.jalvotix.app", intent.getDataString());
    }

    @Test
    public void shareSendsMessageAndLink() {
        MainActivity activity = start();
        assertTrue(menu(activity).performIdentifierAction(R.id.share, 0));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.message_share) + "\nhttps://play.google.com/store/apps/details?id=com.jalvotix.app",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backIsIgnored() {
        MainActivity activity = start();
        // Back leaves the activity running.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }
}
