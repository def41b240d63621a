package de.landano.dgs.interfaces;

/**
 * downloadNo gets only the request code and package id.
 */
public interface DownloadDialogInterface {
    void downloadYes(int requestCode, String packageId, String clipId, String videoFileName, String videoUrl, String title);
    void downloadNo(int requestCode, String packageId);
}
