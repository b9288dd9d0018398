/*
 * Single-method contract for opening a relay.
 */
package de.belvirel.interfaces;

public interface RelayManagerInterface {

    void openRelay();
}
