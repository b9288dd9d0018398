/*
 * Concrete settings fragment shown by SettingsActivity; it adds nothing to SettingsFragmentBase.
 */
package de.belvirel.ui.settings;

public class SettingsFragment extends SettingsFragmentBase {

}
