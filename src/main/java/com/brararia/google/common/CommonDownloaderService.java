package com.brararia.google.common;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The game's licensing key is the string resource google_play_key; the game's service names
 * its alarm receiver.
 */
public abstract class CommonDownloaderService extends DownloaderService
{
    private static final byte[] SALT = new byte[] {
        12, 43, -7, 91, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84
    };

    @Override
    public String getPublicKey()
    {
        return getString(getResources().getIdentifier("google_play_key", "string", getPackageName()));
    }

    @Override
    public byte[] getSALT()
    {
        return SALT;
    }
}
