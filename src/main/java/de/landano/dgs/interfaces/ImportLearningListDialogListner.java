package de.landano.dgs.interfaces;

/**
 * The password is passed with the user's import choice.
 */
public interface ImportLearningListDialogListner {
    public void importYes(boolean isImport, String password);
}
