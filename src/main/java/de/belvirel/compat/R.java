package de.belvirel.compat;

public final class R {
    private R() {

    }
}
