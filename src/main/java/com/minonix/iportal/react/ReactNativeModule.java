/*
 * Declares an empty public class with only the implicit default constructor.
 */
package com.minonix.iportal.react;

public class ReactNativeModule {
}
