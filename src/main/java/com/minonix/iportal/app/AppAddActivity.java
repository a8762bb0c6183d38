/*
 * Declares an activity that adds nothing to its SudyActivity base.
 */
package com.minonix.iportal.app;

import com.minonix.iportal.SudyActivity;

public class AppAddActivity extends SudyActivity{
}
