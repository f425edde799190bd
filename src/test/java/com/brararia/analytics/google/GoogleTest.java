/*
 * Checks the Google analytics class by running it under Robolectric with GoogleAnalytics in dry
 * run, then reading back the hits that the library logs under the tag GAv4 instead of sending
 * them. Each test builds a new Google on the GameActivity made in setUp and feeds it setup JSON
 * and events. It then polls the log with hits() and matches each hit's query fields with
 * assertHit. The tests cover plain sending, events held while stopped, and setups that carry no id
 * or are not JSON.
 */
package com.brararia.analytics.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brararia.asdefence.GameActivity;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleTest
{
    /**
     * The tracking id sits under the key google; eventsAreSentAsHits expects it back in the hit as
     * tid=UA-12345-1.
     */
    private static final String SETUP = "{\"google\":\"UA-12345-1\"}";

    private GameActivity m_activity;

    @Before
    public void setUp()
    {
        m_activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Set before each test builds its Google, so that hits() can find the hits the library
        // logs instead of sending.
        GoogleAnalytics.getInstance(m_activity).setDryRun(true);
    }

    /**
     * The hits that the library logs in dry run, once aCount have come or after 10 s.
     */
    private static List<String> hits(int aCount) throws InterruptedException
    {
        List<String> hits = new ArrayList<String>();
        // Polls at most 100 times at 100 ms, about 10 s, and stops as soon as aCount hits are
        // there. It can return fewer, which the size checks then report as a failure instead of
        // the test hanging.
        for (int i = 0; i < 100 && hits.size() < aCount; i++) {
            Thread.sleep(100);
            // Each pass rebuilds the list from the whole log for the tag, so clearing it first
            // keeps a hit from being counted twice.
            hits.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
                if (item.msg.contains("Would have sent hit")) {
                    hits.add(item.msg);
                }
            }
        }
        return hits;
    }

    private static void assertHit(String aHit, String... aFields)
    {
        for (String field : aFields) {
            assertTrue(aHit + " lacks " + field, aHit.contains(field));
        }
    }

    @Test
    public void eventsAreSentAsHits() throws Exception
    {
        Google google = new Google(m_activity);
        google.setup(SETUP);
        google.timeEvent("level", "1200", "finished", "Level 1");
        // Expected to give two hits. One is a transaction T-1 in USD with revenue 0.99 and tax
        // 0.1. The other is an item Gems with code gems, price 0.99 and quantity 2.
        google.ecommerceEvent("T-1", "store", 0.99, 0.1, 0, "Gems", "gems", 0.99, 2, "USD");

        List<String> hits = hits(3);
        assertEquals(3, hits.size());
        assertHit(hits.get(0), "t=event", "ec=level", "ea=finished", "el=Level 1", "ev=1200", "tid=UA-12345-1");
        assertHit(hits.get(1), "t=transaction", "ti=T-1", "ta=store", "tr=0.99", "tt=0.1", "cu=USD");
        assertHit(hits.get(2), "t=item", "ti=T-1", "in=Gems", "ic=gems", "ip=0.99", "iq=2");
    }

    @Test
    public void eventsWhileStoppedAreSentAtStartTimingFirst() throws Exception
    {
        Google google = new Google(m_activity);
        google.setup(SETUP);
        // While stopped, the three events are expected to wait. After start() both timings go out
        // before the transaction and item, even though the ecommerce event was given between them.
        google.stop();
        google.timeEvent("level", "1", "first", "a");
        google.ecommerceEvent("T-2", "store", 1, 0, 0, "Coins", "coins", 1, 1, "EUR");
        google.timeEvent("level", "2", "second", "b");
        google.start();

        List<String> hits = hits(4);
        assertEquals(4, hits.size());
        assertHit(hits.get(0), "ea=first");
        assertHit(hits.get(1), "ea=second");
        assertHit(hits.get(2), "t=transaction", "ti=T-2");
        assertHit(hits.get(3), "t=item", "ti=T-2");
    }

    @Test
    public void setupWithoutIdSendsNothingAndBadOptionsLeaveItUndone() throws Exception
    {
        Google withoutId = new Google(m_activity);
        withoutId.setup("{}");
        withoutId.timeEvent("none", "1", "none", "none");
        try {
            // A timing that isn't a number must throw NumberFormatException, even from a Google
            // whose setup had no id.
            withoutId.timeEvent("none", "soon", "none", "none");
            fail("a timing that is no number was taken");
        } catch (NumberFormatException e) {
        }

        Google google = new Google(m_activity);
        google.setup("not json");
        // Before a setup that takes, events are queued.
        google.timeEvent("level", "1", "queued", "q");
        google.setup(SETUP);
        google.timeEvent("level", "3", "sent", "c");

        // Hits go out in order, so the last one coming means no earlier one is still on its way.
        List<String> hits = hits(2);
        // Exactly two hits means that withoutId sent neither of its timings.
        assertEquals(2, hits.size());
        assertHit(hits.get(0), "ea=queued");
        assertHit(hits.get(1), "ea=sent");
    }
}
