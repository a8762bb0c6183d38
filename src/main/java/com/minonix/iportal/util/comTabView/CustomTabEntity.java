/*
 * Supplies one tab's title and icon ids; a null unselected icon hides the icon.
 */
package com.minonix.iportal.util.comTabView;

/**
 * One tab of a SkinCommonTabLayout: its title and, optionally, drawable ids of its icons
 * (null for a text-only tab).
 */
public interface CustomTabEntity {
    String getTabTitle();

    Integer getTabSelectedIcon();

    Integer getTabUnselectedIcon();
}
