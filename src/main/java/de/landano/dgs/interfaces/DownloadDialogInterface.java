package de.landano.dgs.interfaces;

/**
 * downloadNo gets only the request code and the action.
 */
public interface DownloadDialogInterface {
    void downloadYes(int requestCode, String videoFileName, String clipId, String word, String packageId, String action);
    void downloadNo(int requestCode, String action);
}
