/*
 * Declares no members; every behavior is inherited from ReactNativeActivity.
 */
package com.minonix.iportal.app;

import com.minonix.iportal.react.ReactNativeActivity;

public class ReactiveOpenActivity extends ReactNativeActivity  {
}
