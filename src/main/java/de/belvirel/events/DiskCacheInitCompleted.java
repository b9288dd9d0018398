package de.belvirel.events;

/**
 * Fired if the disk cache init completed.
 *
 */
public class DiskCacheInitCompleted {
}
