/*
 * Declares an empty abstract activity base that adds nothing to SudyActivity.
 */
package com.minonix.iportal.react;

import com.minonix.iportal.SudyActivity;

public abstract class ReactNativeActivity extends SudyActivity {
}
