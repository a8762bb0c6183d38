/*
 * Bus event with a result object and, from the two-argument form, an id.
 */
package com.minonix.iportal.event;

public class NetWorkEvent {
    public String id;
    /**
     * The result: a saved album, "success", "upload_success" or "upload_failure".
     */
    public Object obj;

    /**
     * The id stays null in this form.
     */
    public NetWorkEvent(Object obj) {
        this.obj = obj;
    }

    public NetWorkEvent(String id, Object obj) {
        this.id = id;
        this.obj = obj;
    }
}
