package com.brararia.sige;

import android.content.Intent;

/**
 * Takes an activity result handed on by CommonActivity; returns true when it handled it.
 */
public interface ActivityResultHandler
{
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
