package de.belvirel.interfaces;

public final class R {

    private R() {
    }

}
