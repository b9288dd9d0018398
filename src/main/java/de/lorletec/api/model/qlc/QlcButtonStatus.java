package de.lorletec.api.model.qlc;

/**
 * The constant names go on the wire as they are, so renaming one changes the protocol.
 */
public enum QlcButtonStatus {
    enable,
    disable,
    /**
     * Enables the button and disables the rest
     */
    enableAndDisable,
    /**
     * Disables the button and enables the rest
     */
    offAndEnable,
    /**
     * Disables all buttons
     */
    offAll
}
