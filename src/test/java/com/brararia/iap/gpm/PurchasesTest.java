/*
 * Checks Purchases against the GooglePlay store and OpenIabHelper on the test classpath, with
 * Engine shadowing the native methods that Purchases calls so that each call lands in
 * Engine.calls. setUp clears the static state of those classes and builds a fresh GameActivity and
 * Purchases. Most tests then run setupStore() and drive buying, restoring, broadcasts or expiry.
 * They idle the main looper so that posted callbacks run before calls() is read. buy() plays the
 * store's purchase screen by answering the started activity with a result.
 */
package com.brararia.iap.gpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.brararia.asdefence.GameActivity;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.appstore.GooglePlay;
import org.onepf.oms.OpenIabHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class PurchasesTest
{
    /**
     * Gives the key and id mapping for the store com.google.play. The game's gems is gems_100 in
     * the store, while ids with no mapping keep their own name, as no_ads and vip do in these
     * tests.
     */
    private static final String SETUP = "{\"com.google.play\":{\"key\":\"key\",\"mapping\":{\"gems\":\"gems_100\"}}}";

    private GameActivity m_activity;
    private Purchases m_purchases;

    @Before
    public void setUp()
    {
        // Engine, GooglePlay and the sku mappings are static. Without these resets, calls,
        // products, purchases and mappings would carry over from one test to the next.
        Engine.reset();
        GooglePlay.reset();
        OpenIabHelper.resetSkuMappings();
        m_activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        m_purchases = new Purchases(m_activity);
    }

    private void installGooglePlay()
    {
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        // With the vending package installed, setup is expected to succeed;
        // failedSetupIsRetriedUntilPaused leaves it out and expects iapReady(false).
        shadowOf(m_activity.getPackageManager()).installPackage(vending);
    }

    private static void idle()
    {
        // OpenIabHelper posts each answer to the main looper, so nothing reaches the engine until
        // this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The engine's calls but its receipt checks.
     */
    private static List<String> calls()
    {
        List<String> calls = new ArrayList<String>(Engine.calls);
        // Each purchase check calls updateReceipt, so dropping those calls keeps the expected
        // lists to the calls each test is about.
        calls.removeIf(call -> call.startsWith("updateReceipt"));
        return calls;
    }

    /**
     * Google Play on the device, gems (consumable), no_ads and the subscriptions vip and vip_year
     * registered, setup done, and the engine's calls cleared.
     */
    private void setupStore()
    {
        installGooglePlay();
        Engine.consumable("gems");
        m_purchases.registerPurchase("gems");
        m_purchases.registerPurchase("no_ads");
        m_purchases.registerSubscription("vip");
        m_purchases.registerSubscription("vip_year");
        m_purchases.setup(SETUP);
        idle();
        Engine.calls.clear();
    }

    @Test
    public void setupAndInfoReportRegisteredProductsUnderTheGamesIds() throws Exception
    {
        GooglePlay.addProduct("{\"productId\":\"gems_100\",\"title\":\"Gems\",\"description\":\"100 gems\",\"price\":\"$0.99\",\"price_currency_code\":\"USD\"}");
        GooglePlay.addProduct("{\"productId\":\"no_ads\",\"title\":\"No ads\",\"description\":\"No more ads\",\"price\":\"1,99 €\",\"price_currency_code\":\"EUR\"}");
        installGooglePlay();
        m_purchases.registerPurchase("gems");
        m_purchases.registerPurchase("no_ads");
        // unknown has no product in the store, so only gems and no_ads get updateInfo. That makes
        // four calls in all, with the two updates in no fixed order, hence the set below.
        m_purchases.registerPurchase("unknown");
        m_purchases.setup(SETUP);
        idle();
        m_purchases.requestInfo();
        idle();

        List<String> calls = calls();
        assertEquals(4, calls.size());
        assertEquals("iapReady(true)", calls.get(0));
        assertEquals(new HashSet<String>(Arrays.asList("updateInfo(gems, Gems, 100 gems, $0.99, USD)",
                "updateInfo(no_ads, No ads, No more ads, 1,99 €, EUR)")), new HashSet<String>(calls.subList(1, 3)));
        assertEquals("purchasesReady()", calls.get(3));
    }

    @Test
    public void failedSetupIsRetriedUntilPaused() throws Exception
    {
        m_purchases.setup(SETUP);
        idle();
        assertEquals(Arrays.asList("iapReady(false)"), calls());

        // One retry is expected within 1.5 s of the failed setup.
        Thread.sleep(1500);
        idle();
        assertEquals(Arrays.asList("iapReady(false)", "iapReady(false)"), calls());

        m_purchases.pause();
        // After pause() no further retry is expected over 3.3 s, so the count stays at 2.
        Thread.sleep(3300);
        idle();
        assertEquals(2, calls().size());
    }

    /**
     * Buys aSku and answers the purchase screen; a null aStoreSku cancels it.
     */
    private Intent buy(String aSku, String aStoreSku)
    {
        m_purchases.buy(aSku);
        ShadowActivity activity = shadowOf(m_activity);
        ShadowActivity.IntentForResult screen = activity.getNextStartedActivityForResult();
        assertEquals(Purchases.RC_REQUEST, screen.requestCode);
        // When aStoreSku is null the data still names a product, but the result code is
        // RESULT_CANCELED, and OpenIabHelper only reads the data on RESULT_OK.
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + aStoreSku + "\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "signature");
        // Delivers the answer through the activity's onActivityResult, as a store screen would.
        activity.receiveResult(screen.intent, aStoreSku != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        idle();
        return screen.intent;
    }

    @Test
    public void buyingReportsBoughtOrFailed()
    {
        setupStore();
        Engine.receiptsAccepted = true;
        Intent screen = buy("gems", "gems_100");
        assertEquals("gems_100", screen.getStringExtra("sku"));
        // The game's gems goes out as gems_100 with type inapp, while the subscription vip goes
        // out with type subs.
        assertEquals("inapp", screen.getStringExtra("type"));
        assertEquals("subs", buy("vip", "vip").getStringExtra("type"));
        buy("no_ads", "no_ads");
        assertEquals(Arrays.asList("bought(gems)", "bought(vip)", "bought(no_ads)"), calls());

        Engine.calls.clear();
        Engine.receiptsAccepted = false;
        buy("no_ads", "no_ads");
        buy("gems", null);
        // A refused receipt is expected to report the product's id, while a cancel, which has no
        // purchase, reports an empty one.
        assertEquals(Arrays.asList("failed(no_ads, -1003, Verification failed.)", "failed(, -1005, User canceled.)"), calls());
    }

    @Test
    public void restoringReportsOwnedPurchasesAndEverySubscription() throws Exception
    {
        setupStore();
        Engine.receiptsAccepted = true;
        GooglePlay.addPurchase("{\"productId\":\"no_ads\",\"purchaseState\":0}", "signature");
        GooglePlay.addPurchase("{\"productId\":\"gems_100\",\"purchaseState\":0}", "signature");
        GooglePlay.addPurchase("{\"productId\":\"vip\",\"purchaseState\":0}", "signature");
        m_purchases.requestRestorePurchcases();
        idle();
        // Restoring alone reports nothing; the owned purchases only come out with the next
        // requestInfo.
        assertEquals(0, calls().size());

        m_purchases.requestInfo();
        idle();
        // gems is consumable and comes as bought, the owned no_ads and vip come with true, and
        // vip_year, which is not owned, still comes with false.
        assertEquals(new HashSet<String>(Arrays.asList("restoreBought(no_ads, true)", "bought(gems)",
                "restoreBought(vip, true)", "restoreBought(vip_year, false)")), new HashSet<String>(calls()));
    }

    @Test
    public void purchasesUpdatedBroadcastRestoresOnlyWhileResumed()
    {
        setupStore();
        m_purchases.requestInfo();
        idle();
        Engine.calls.clear();
        Intent updated = new Intent("com.android.vending.billing.PURCHASES_UPDATED");

        // While resumed, a PURCHASES_UPDATED broadcast is expected to report each subscription. No
        // purchase is owned, so both come with false and no_ads is not reported.
        m_purchases.resume();
        m_activity.sendBroadcast(updated);
        idle();
        assertEquals(new HashSet<String>(Arrays.asList("restoreBought(vip, false)", "restoreBought(vip_year, false)")),
                new HashSet<String>(calls()));

        Engine.calls.clear();
        m_purchases.pause();
        m_activity.sendBroadcast(updated);
        // Once paused, the same broadcast must bring no call at all.
        idle();
        assertEquals(0, calls().size());
    }

    @Test
    public void expiryCountsAMonthOrAYearFromTheStart()
    {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).withNano(0);
        // The start dates are 10 s later than a month and a year ago, so with type 0 for the month
        // and type 1 for the year, the expiry falls about 10 s from now. For example, a start of
        // now + 10 s − 1 month expires at now + 10 s.
        LocalDateTime month = now.plusSeconds(10).minusMonths(1);
        LocalDateTime year = now.plusSeconds(10).minusYears(1);
        // About 10 s, unless the month or year before has no such day.
        long monthLeft = Duration.between(now, month.plusMonths(1)).getSeconds();
        long yearLeft = Duration.between(now, year.plusYears(1)).getSeconds();

        // The 2 s margin allows for the clock moving between computing now and the call.
        assertTrue(Math.abs(monthLeft - m_purchases.expiredInSeconds(month.format(format), 0)) <= 2);
        assertTrue(Math.abs(yearLeft - m_purchases.expiredInSeconds(year.format(format), 1)) <= 2);
        // A date that can't be parsed gives 0 seconds left and counts as expired.
        assertEquals(0, m_purchases.expiredInSeconds("not a date", 0));
        assertTrue(m_purchases.isExpired("not a date", 0));
    }

    @Test
    public void storeValueThatIsNoObjectAttemptsNoSetup()
    {
        installGooglePlay();
        // The store's entry here is a string, not an object, so no setup is expected at all, not
        // even iapReady(false).
        m_purchases.setup("{\"com.google.play\":\"key\"}");
        idle();
        assertEquals(0, calls().size());
    }
}
