package de.belvirel.common;

public final class R {
    private R() {

    }
}
