// The start: the host's part of running the game's Java side, under Robolectric. It puts Google
// Play on the device, opens the package's launcher activity, creates Purchases and Google as the
// engine does, then runs the script that -Dscript names a line at a time. Run it with
// mvn -B test -Dtest=Start -Dscript=FILE; the README gives the line forms.
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.brararia.iap.gpm.Purchases;
import com.brararia.sige.CommonActivity;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.appstore.GooglePlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Start
{
    /**
     * A JSON object, a double-quoted argument, or a word.
     */
    private static final Pattern ARGUMENT = Pattern.compile("\\{.*\\}|\"([^\"]*)\"|\\S+");

    private Application m_application;
    private Activity m_activity;
    private Object m_purchases;
    private Object m_analytics;

    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        m_application = RuntimeEnvironment.getApplication();
        // Android grants an app's normal permissions when it installs it.
        shadowOf(m_application).grantPermissions(m_application.getPackageManager().getPackageInfo(
                m_application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The device's shared storage, which holds the OBB folder.
        ShadowEnvironment.addExternalDir("sdcard");
        PackageInfo vending = new PackageInfo();
        vending.packageName = GooglePlay.VENDING_PACKAGE;
        shadowOf(m_application.getPackageManager()).installPackage(vending);

        Intent launch = m_application.getPackageManager().getLaunchIntentForPackage(m_application.getPackageName());
        m_activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        System.out.println("started " + m_activity.getClass().getName());

        m_purchases = new Purchases((CommonActivity) m_activity);
        GoogleAnalytics.getInstance(m_application).setDryRun(true);
        Constructor<?> google = Class.forName("com.brararia.analytics.google.Google").getDeclaredConstructor(Activity.class);
        google.setAccessible(true);
        m_analytics = google.newInstance(m_activity);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            List<String> words = new ArrayList<String>();
            Matcher matcher = ARGUMENT.matcher(line);
            while (matcher.find()) {
                words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group());
            }
            if (words.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            runLine(words.get(0), words.subList(1, words.size()));
            settle();
        }
    }

    private void runLine(String aCommand, List<String> aArgs) throws Exception
    {
        switch (aCommand) {
            case "purchases": call(m_purchases, aArgs); break;
            case "analytics": call(m_analytics, aArgs); break;
            case "consumable": Engine.consumable(aArgs.get(0)); break;
            case "product": GooglePlay.addProduct(aArgs.get(0)); break;
            case "broadcast": broadcast(aArgs.get(0)); break;
            case "wait": Thread.sleep(Long.parseLong(aArgs.get(0))); break;
            default: throw new IllegalArgumentException("Unknown line: " + aCommand);
        }
    }

    /**
     * Calls the method that aArgs names with the rest of aArgs converted to its parameter types.
     */
    private static void call(Object aTarget, List<String> aArgs) throws Exception
    {
        for (Method method : aTarget.getClass().getDeclaredMethods()) {
            if (method.getName().equals(aArgs.get(0)) && method.getParameterCount() == aArgs.size() - 1) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String arg = aArgs.get(i + 1);
                    values[i] = types[i] == int.class ? Integer.valueOf(arg) : types[i] == long.class ? Long.valueOf(arg)
                            : types[i] == double.class ? (Object) Double.valueOf(arg) : arg;
                }
                method.setAccessible(true);
                Object result = method.invoke(aTarget, values);
                if (method.getReturnType() != void.class) {
                    System.out.println("= " + result);
                }
                return;
            }
        }
        throw new NoSuchMethodException(aArgs.get(0) + " with " + (aArgs.size() - 1) + " arguments");
    }

    /**
     * A receiver class gets an explicit broadcast; anything else is an action.
     */
    private void broadcast(String aName)
    {
        Intent intent;
        try {
            intent = new Intent(m_application, Class.forName(aName));
        } catch (ClassNotFoundException e) {
            intent = new Intent(aName);
        }
        m_application.sendBroadcast(intent);
    }

    /**
     * Runs the main looper, starts each service that the app asked for, and answers each purchase
     * screen with RESULT_CANCELED, as the store does for a buyer who doesn't pay.
     */
    private void settle() throws Exception
    {
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        while ((service = shadowOf(m_application).getNextStartedService()) != null) {
            System.out.println("starting service " + service.getComponent().getClassName());
            Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class),
                    service).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity activity = shadowOf(m_activity);
        ShadowActivity.IntentForResult screen;
        while ((screen = activity.getNextStartedActivityForResult()) != null) {
            System.out.println("store: purchase screen " + screen.intent.getExtras() + " answered RESULT_CANCELED");
            activity.receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
