/*
 * Pairs a button name with a QlcButtonStatus; the no-argument constructor leaves both fields null.
 */
package de.lorletec.api.model.qlc;

public class QlcButtonChange {
    public QlcButtonStatus status;
    public String button;

    public QlcButtonChange() {
    }

    public QlcButtonChange(String btn, QlcButtonStatus s) {
        button = btn;
        status = s;
    }
}
