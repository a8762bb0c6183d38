/*
 * Bus event naming one news column, by site id, column id and display name, for receivers to
 * fetch.
 */
package com.minonix.iportal.event;

public class WidgetGetNewsEvent {
    public String siteId;
    public String columnId;
    public String columnName;

    public WidgetGetNewsEvent(String siteId, String columnId, String columnName) {
        this.siteId = siteId;
        this.columnId = columnId;
        this.columnName = columnName;
    }
}
