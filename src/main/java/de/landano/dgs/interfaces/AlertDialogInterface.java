package de.landano.dgs.interfaces;

/**
 * which is the clicked dialog button; text is what the user typed into the dialog.
 */
public interface AlertDialogInterface {
    void onPositiveBtn(int which, String text, String action);
}
