/*
 * Wraps a Google Analytics tracker so callers can report timing-style events and e-commerce
 * purchases. setup parses a JSON options string, builds the tracker when a "google" id is present,
 * and then calls start. start and stop report activity start and stop to GoogleAnalytics and flip
 * m_active. While inactive, timeEvent and ecommerceEvent copy their arguments into two
 * first-in-first-out lists, which start replays through the same methods once m_active is true.
 * After a setup that created no tracker, nothing is queued or sent.
 */
package com.brararia.analytics.google;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Events sent before setup, or while stopped with a tracker, are queued until start. After a setup
 * with no "google" id they are dropped.
 */
class Google
{
    /**
     * Holds the arguments of one ecommerceEvent call made while tracking is inactive, so
     * sendQueuedEvents can replay it unchanged.
     */
    private class ECommerceEvent
    {
        public String transaction_id;
        public String affiliation;
        public double revenue;
        public double tax;
        public double shipping;
        public String name;
        public String sku;
        public double price;
        public long quantity;
        public String currency;
    }

    /**
     * Arguments of one deferred timeEvent call; timing stays a string and is parsed only when the
     * event is finally sent.
     */
    private class TimeEvent
    {
        public String category;
        public String timing;
        public String name;
        public String label;
    }

    private static String TAG = "Analytics";

    private Activity m_activity = null;
    /**
     * True between start and stop; it decides whether an event is sent now or queued.
     */
    private boolean m_active = false;
    /**
     * Set only once parsing succeeds; after that, further setup calls skip straight to start.
     */
    private boolean m_setupDone = false;

    private String m_googleId = "";

    /**
     * Stays null when setup found no "google" id; a null tracker after setup is what makes events
     * get dropped instead of queued.
     */
    private Tracker m_googleTracker = null;

    private List<TimeEvent> m_queue = new ArrayList<TimeEvent>();
    private List<ECommerceEvent> m_queueECommerce = new ArrayList<ECommerceEvent>();

    Google(Activity aActivity)
    {
        m_activity = aActivity;
    }

    /**
     * Must run only after m_active is set, because each replayed call re-enters timeEvent or
     * ecommerceEvent, which would otherwise put the event back onto the list being drained. Timing
     * events go first, then e-commerce ones, each in the order it was added.
     */
    private void sendQueuedEvents()
    {
        while (m_queue.size() > 0) {
            TimeEvent event = m_queue.get(0);
            m_queue.remove(0);
            timeEvent(event.category, event.timing, event.name, event.label);
        }

        while (m_queueECommerce.size() > 0) {
            ECommerceEvent event = m_queueECommerce.get(0);
            m_queueECommerce.remove(0);
            ecommerceEvent(event.transaction_id, event.affiliation, event.revenue, event.tax, event.shipping,
                    event.name, event.sku, event.price, event.quantity, event.currency);
        }
    }

    void setup(String aOptions)
    {
        if (!m_setupDone) {
            try {
                // optString yields an empty string for a missing key, which the isEmpty check
                // below treats as having no tracker.
                m_googleId = new JSONObject(aOptions).optString("google");
            } catch (JSONException e) {
                Log.e(TAG, "JSON parse error: " + e.getMessage());
                // Returns before marking setup done, so events keep queuing and a later setup call
                // may parse again.
                return;
            }
            if (!m_googleId.isEmpty()) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(m_activity.getApplication());
                m_googleTracker = analytics.newTracker(m_googleId);
                // Automatic activity tracking, uncaught-exception reporting and advertising id
                // collection are all switched on for this tracker.
                m_googleTracker.enableAutoActivityTracking(true);
                m_googleTracker.enableExceptionReporting(true);
                m_googleTracker.enableAdvertisingIdCollection(true);
            }
            m_setupDone = true;
        }

        // Runs on every setup call, including repeated ones, so calling setup again also restarts
        // tracking after a stop.
        start();
    }

    void start()
    {
        if (m_setupDone && !m_active) {
            if (m_googleTracker != null) {
                GoogleAnalytics.getInstance(m_activity).reportActivityStart(m_activity);
            }
            m_active = true;
            sendQueuedEvents();
        }
    }

    void stop()
    {
        if (m_setupDone && m_active) {
            m_active = false;
            if (m_googleTracker != null) {
                GoogleAnalytics.getInstance(m_activity).reportActivityStop(m_activity);
            }
        }
    }

    public void timeEvent(String category, String a_timing, String name, String label)
    {
        if (!m_active) {
            // Queue when a tracker exists, or when setup hasn't run yet and one may still appear;
            // after a setup with no id the event is discarded.
            if (m_googleTracker != null || !m_setupDone) {
                TimeEvent event = new TimeEvent();
                event.category = category;
                event.timing = a_timing;
                event.name = name;
                event.label = label;
                m_queue.add(event);
            }
        } else {
            // a_timing must hold a decimal long, for example "250" becomes the value 250;
            // otherwise Long.parseLong throws NumberFormatException, even when no tracker is
            // present.
            long timing = Long.parseLong(a_timing);
            if (m_googleTracker != null) {
                // Sent as a plain event hit: name becomes the action and the parsed timing becomes
                // the event value.
                m_googleTracker.send(new HitBuilders.EventBuilder()
                                .setCategory(category)
                                .setAction(name)
                                .setLabel(label)
                                .setValue(timing)
                                .build()
                );
            }
        }
    }

    public void ecommerceEvent(String transaction_id, String affiliation, double revenue, double tax, double shipping,
    String name, String sku, double price, long quantity, String currency)
    {
        if (!m_active) {
            if (m_googleTracker != null || !m_setupDone) {
                ECommerceEvent event = new ECommerceEvent();
                event.transaction_id = transaction_id;
                event.affiliation = affiliation;
                event.revenue = revenue;
                event.tax = tax;
                event.shipping = shipping;
                event.name = name;
                event.sku = sku;
                event.price = price;
                event.quantity = quantity;
                event.currency = currency;
                m_queueECommerce.add(event);
            }
        } else {
            if (m_googleTracker != null) {
                // One purchase becomes two hits linked by transaction_id: a transaction hit with
                // the totals, then an item hit with the single product line.
                m_googleTracker.send(new HitBuilders.TransactionBuilder()
								.setTransactionId(transaction_id)
								.setAffiliation(affiliation)
								.setRevenue(revenue)
								.setTax(tax)
								.setShipping(shipping)
								.setCurrencyCode(currency)
								.build());

                m_googleTracker.send(new HitBuilders.ItemBuilder()
								.setTransactionId(transaction_id)
								.setName(name)
								.setSku(sku)
								.setPrice(price)
								.setQuantity(quantity)
								.setCurrencyCode(currency)
								.build());
            }
        }
    }
}
