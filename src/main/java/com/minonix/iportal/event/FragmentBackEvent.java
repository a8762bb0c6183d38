/*
 * Carries one public fragmentName string, set at construction and writable afterwards.
 */
package com.minonix.iportal.event;

public class FragmentBackEvent {
    public String fragmentName;

    public FragmentBackEvent(String fragmentName) {
        this.fragmentName = fragmentName;
    }
}
