/*
 * Holds one tab's title and its selected and unselected icon values, fixed at construction and
 * handed back unchanged by the CustomTabEntity getters; any of the three may be null if passed as
 * null.
 */
package com.minonix.iportal.util.comTabView;

public class TabEntity implements CustomTabEntity {
    private final String title;
    private final Integer selectedIcon;
    private final Integer unSelectedIcon;

    public TabEntity(String title, Integer selectedIcon, Integer unSelectedIcon) {
        this.title = title;
        this.selectedIcon = selectedIcon;
        this.unSelectedIcon = unSelectedIcon;
    }

    @Override
    public String getTabTitle() {
        return title;
    }

    @Override
    public Integer getTabSelectedIcon() {
        return selectedIcon;
    }

    @Override
    public Integer getTabUnselectedIcon() {
        return unSelectedIcon;
    }
}
