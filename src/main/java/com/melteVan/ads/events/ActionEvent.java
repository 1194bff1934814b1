/*
 * Mutable holder for one action name, which stays null until setAction is called.
 */
package com.melteVan.ads.events;

public class ActionEvent {

    private String action;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
