/*
 * Checks that the manifest's launcher intent names GameActivity, and that the activity built from
 * that intent gets through create, start and resume to the resumed state.
 */
package com.brararia.asdefence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
    @Test
    public void launcherIntentOpensGameActivity()
    {
        Application application = RuntimeEnvironment.getApplication();
        // A null here would mean that no launcher activity is declared, and the next line would
        // throw.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        assertEquals(GameActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(GameActivity.class, launch).setup().get().isResumed());
    }
}
