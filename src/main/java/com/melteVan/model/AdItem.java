/*
 * Plain holder pairing a name with an active flag; the ad adapters fill it with a zone id and its
 * availability and post it on the SingletonManager bus.
 */
package com.melteVan.model;

public class AdItem {
    /**
     * name stays null until setName runs, and AdColonyAdapter.onEvent calls equalsIgnoreCase on
     * it, so every posted item needs a name.
     */
    String name;
    boolean active;

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the active property.
     * 
     * @param value
     *     the active state
     *     
     */
    public void setActive(boolean value) {
        this.active = value;
    }

    /**
     * Gets the value of the active property.
     * 
     * @return
     *     the active state
     *     
     */
    public boolean getActive() {
        return active;
    }
}
