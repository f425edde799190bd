package com.brararia.sige;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's activity. Activity results go to the registered handlers in order until one
 * takes them; with none taking a result, Activity's own handling runs.
 */
public class CommonActivity extends Activity
{
    private List<ActivityResultHandler> m_resultHandlers = new ArrayList<ActivityResultHandler>();

    public void addReultHandler(ActivityResultHandler aHandler)
    {
        m_resultHandlers.add(aHandler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        for (ActivityResultHandler handler : m_resultHandlers) {
            if (handler.handleActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
