/*
 * Single callback that receives a scanned card's value as a string.
 */
package de.belvirel.interfaces;

public interface RfidCard {

    void cardFound(String value);
}
