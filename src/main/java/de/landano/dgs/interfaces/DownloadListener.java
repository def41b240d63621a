/*
 * Callback told, through one boolean, whether a download has started.
 */
package de.landano.dgs.interfaces;

public interface DownloadListener {

	void onStartDownload(boolean isStarted);

}
