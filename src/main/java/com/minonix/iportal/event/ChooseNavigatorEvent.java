/*
 * Bus event holding one string set after construction; getNum returns null until setNum runs.
 */
package com.minonix.iportal.event;

public class ChooseNavigatorEvent {
    /**
     * The process number the page asked to open.
     */
    private String num;

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }
}
