// Stand-in for the game's native engine: a Robolectric shadow that answers Purchases' native
// methods. It records each call, prints it as "engine: name(args)", takes the consumables that
// consumable() names, and accepts receipts only once a test sets receiptsAccepted.
package engine;

import com.brararia.iap.gpm.Purchases;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric answers calls to the native methods on Purchases with these static methods, so all
 * their state is shared by every test in the run until reset() clears it. isConsumable, unlike the
 * other answers, adds nothing to calls.
 */
@Implements(Purchases.class)
public class Engine
{
    public static final List<String> calls = new ArrayList<String>();
    private static final Set<String> consumables = new HashSet<String>();
    public static boolean receiptsAccepted = false;

    public static void consumable(String aStoreId)
    {
        consumables.add(aStoreId);
    }

    public static void reset()
    {
        calls.clear();
        consumables.clear();
        receiptsAccepted = false;
    }

    private static void record(String aName, Object... aArgs)
    {
        StringBuilder line = new StringBuilder(aName).append('(');
        for (int i = 0; i < aArgs.length; i++) {
            line.append(i > 0 ? ", " : "").append(aArgs[i]);
        }
        calls.add(line.append(')').toString());
        System.out.println("engine: " + calls.get(calls.size() - 1));
    }

    @Implementation
    protected static void updateInfo(String aStoreId, String aTitle, String aDescription, String aPrice, String aCurrencyCode)
    {
        record("updateInfo", aStoreId, aTitle, aDescription, aPrice, aCurrencyCode);
    }

    @Implementation
    protected static boolean isConsumable(String aStoreId)
    {
        return consumables.contains(aStoreId);
    }

    @Implementation
    protected static void restoreBought(String aStoreId, boolean aExpired)
    {
        record("restoreBought", aStoreId, aExpired);
    }

    @Implementation
    protected static void bought(String aStoreId)
    {
        record("bought", aStoreId);
    }

    @Implementation
    protected static void failed(String aStoreId, int aError, String aText)
    {
        record("failed", aStoreId, aError, aText);
    }

    @Implementation
    protected static void purchasesReady()
    {
        record("purchasesReady");
    }

    @Implementation
    protected static void iapReady(boolean aSuccess)
    {
        record("iapReady", aSuccess);
    }

    @Implementation
    protected static boolean updateReceipt(String aReceipt, String aSignature)
    {
        record("updateReceipt", aReceipt, aSignature);
        return receiptsAccepted;
    }
}
