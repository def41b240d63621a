package de.landano.dgs.interfaces;

/**
 * requestCode lets one implementer handle several alert dialogs.
 */
public interface AlertDialogInterface {
    void onPositiveBtn(int requestCode, String packageId, String status);
}
