/*
 * Menu entry holding two int resource ids. The constructor takes the title id before the icon id.
 */
package de.lorletec.nonapi;

public class HotelMenuItem {

	public int iconRes;
	public int titleRes;

    public HotelMenuItem(int titleRes, int iconRes) {
        this.iconRes = iconRes;
        this.titleRes = titleRes;
    }
}
