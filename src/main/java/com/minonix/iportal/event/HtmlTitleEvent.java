/*
 * Bus event carrying a page title string to its receivers.
 */
package com.minonix.iportal.event;

public class HtmlTitleEvent {
    public String htmlTitle;

    public HtmlTitleEvent(String htmlTitle) {
        this.htmlTitle = htmlTitle;
    }
}
