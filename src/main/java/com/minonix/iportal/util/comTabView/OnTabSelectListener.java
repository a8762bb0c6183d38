/*
 * Tab-click callback: onTabSelect for a newly chosen tab, onTabReselect for the current one.
 */
package com.minonix.iportal.util.comTabView;

public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
