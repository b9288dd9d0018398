/*
 * Carries a request to show or hide a foreground fragment of one of four kinds. Its type selects
 * the kind, and data, subType and hide refine it.
 */
package de.belvirel;

public class ShowFragmentForegroundEvent {

    /**
     * Values for type; they are compared as plain ints, so new kinds need unused numbers.
     */
    public static final int TYPE_QR = 0;
    public static final int TYPE_COURSE = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_QUEUE = 3;

    public Object data;
    public int type;
    public int subType;
    /**
     * No constructor sets this, so it stays 0 unless a caller assigns it after construction.
     */
    public int autoCloseDelaySec;
    public boolean hide;

    public ShowFragmentForegroundEvent(int type) {
        this.type = type;
    }

    public ShowFragmentForegroundEvent(int type, Object data) {
        this(type);
        this.data = data;
    }

    /**
     * Delegates with subType 0, so events built this way always carry the default subtype.
     */
    public ShowFragmentForegroundEvent(int type, Object data, boolean hide) {
        this(type, 0, data, hide);
    }

    /**
     * Chains through the two-argument constructor to set type and data, then sets subType and
     * hide.
     */
    public ShowFragmentForegroundEvent(int type, int subType, Object data, boolean hide) {
        this(type, data);
        this.subType = subType;
        this.hide = hide;
    }
}
