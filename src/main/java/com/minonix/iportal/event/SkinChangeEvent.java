/*
 * Carries one int result code, isSucess, set at construction.
 */
package com.minonix.iportal.event;

public class SkinChangeEvent {
    public int isSucess;

    public SkinChangeEvent(int isSucess) {
        this.isSucess = isSucess;
    }
}
