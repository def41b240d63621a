/*
 * Argument-less callback for the choice to download anyway.
 */
package de.landano.dgs.interfaces;

public interface OnDownloadAnywayListener {

	public void onDownloadAnyway();
}
