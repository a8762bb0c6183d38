/*
 * Bus event with one string flag; receivers build a web app's views when it signals readiness.
 */
package com.minonix.iportal.event;

public class InitHtmlViewEvent {
    /**
     * "1" when the web app's page settings are ready and its views can be built.
     */
    public String initView;

    public InitHtmlViewEvent(String initView) {
        this.initView = initView;
    }
}
