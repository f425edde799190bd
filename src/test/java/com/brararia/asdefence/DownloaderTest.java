/*
 * Checks the expansion-file download loop, with Robolectric's shadows recording the services
 * started and the alarms scheduled. A broadcast to AlarmReceiver must start DownloaderService only
 * while the main OBB file is absent. DownloaderService, when started without a network, must
 * schedule an alarm whose broadcast goes back to AlarmReceiver.
 */
package com.brararia.asdefence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest
{
    private Application m_application = RuntimeEnvironment.getApplication();

    @Test
    public void alarmStartsDownloaderServiceOnlyWhileTheExpansionFileIsMissing() throws Exception
    {
        // Without external storage getObbDir() can be null, and DownloaderClientMarshaller then
        // treats the file as missing whether or not it was made.
        ShadowEnvironment.addExternalDir("sdcard");
        m_application.sendBroadcast(new Intent(m_application, AlarmReceiver.class));
        // Broadcasts are delivered on the main looper, so it must run before the started service
        // can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloaderService.class.getName(), shadowOf(m_application).getNextStartedService().getComponent().getClassName());

        // This is the same name form that DownloaderClientMarshaller builds,
        // main.<versionCode>.<package>.obb, so the test expects the app's version code to be 69.
        File obb = new File(m_application.getObbDir(), "main.69." + m_application.getPackageName() + ".obb");
        assertTrue(obb.createNewFile());
        m_application.sendBroadcast(new Intent(m_application, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // With the file present, the marshaller returns before starting any service.
        assertNull(shadowOf(m_application).getNextStartedService());
    }

    @Test
    public void downloaderServiceWithoutNetworkSetsAlarmForAlarmReceiver()
    {
        ShadowAlarmManager alarms = shadowOf(m_application.getSystemService(AlarmManager.class));
        // With a network, the licence check is refused and the service stops.
        assertTrue(shadowOf(Robolectric.buildService(DownloaderService.class).create().startCommand(0, 1).get()).isStoppedBySelf());
        assertNull(alarms.getNextScheduledAlarm());

        // A null active network makes the device look offline to the service.
        shadowOf(m_application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildService(DownloaderService.class).create().startCommand(0, 1);
        ShadowPendingIntent alarm = shadowOf(alarms.getNextScheduledAlarm().operation);
        assertTrue(alarm.isBroadcastIntent());
        // The alarm must be a broadcast to AlarmReceiver, which closes the loop with the first
        // test.
        assertEquals(AlarmReceiver.class.getName(), alarm.getSavedIntent().getComponent().getClassName());
    }
}
