/*
 * A chat-style entry of the voice dialog, pairing who spoke with the text shown.
 */
package com.minonix.iportal.bdvoice;

/**
 * One entry of the voice dialog. identity is "user" for what the user said, or one of the
 * assistant's entries: "admin_tips", "admin_no_voice", "admin_faile", "admin_voice_searching".
 */
public class DialogBean {

    private String identity;
    private String dialoginfo;

    public DialogBean(String identity, String dialoginfo) {
        this.identity = identity;
        this.dialoginfo = dialoginfo;
    }

    public String getIdentity() {
        return identity;
    }

    public String[] getDialoginfo() {
        // Returns a fresh one-element array on each call, so changing it leaves the bean as it
        // was.
        return new String[]{dialoginfo};
    }

    public void setDialoginfo(String dialoginfo) {
        this.dialoginfo = dialoginfo;
    }
}
