/*
 * Points the inherited alarm receiver logic at this package's DownloaderService class.
 */
package com.brararia.asdefence;

import com.brararia.google.common.CommonAlarmReceiver;

public class AlarmReceiver extends CommonAlarmReceiver {
    @Override
    public Class<?> downloadServiceClass() {
        return DownloaderService.class;
    }
}
