package de.landano.dgs.interfaces;

/**
 * The CSV file's path is passed with the user's import choice.
 */
public interface ImportLearningListDialogListner {
    public void importYes(boolean isImport, String path);
}
