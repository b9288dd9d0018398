/*
 * Plain holder for a download outcome: an error message and a file.
 */
package de.belvirel.common.model;

import java.io.File;

public class DownloadAppResult {

    public String error;

    public File file;
}
