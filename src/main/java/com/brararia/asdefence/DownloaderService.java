/*
 * Supplies AlarmReceiver's fully qualified class name to the inherited downloader logic, pairing
 * the two classes.
 */
package com.brararia.asdefence;

import com.brararia.google.common.CommonDownloaderService;

public class DownloaderService extends CommonDownloaderService {

    @Override
    public String getAlarmReceiverClassName() {
        return AlarmReceiver.class.getName();
    }
}
