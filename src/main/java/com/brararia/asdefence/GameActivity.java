/*
 * Game activity whose behaviour comes entirely from CommonActivity.
 */
package com.brararia.asdefence;

import com.brararia.sige.CommonActivity;

public class GameActivity extends CommonActivity
{

}
