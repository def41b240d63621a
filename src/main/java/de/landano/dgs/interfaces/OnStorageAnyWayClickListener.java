/*
 * Callback receiving a chosen storage path and storage type, plus the DirectoryDialogFragment it
 * came from.
 */
package de.landano.dgs.interfaces;

import de.landano.dgs.fragments.DirectoryDialogFragment;

public interface OnStorageAnyWayClickListener {

	public void onStorageAnyWayClick(String path, String storageType, DirectoryDialogFragment dialog);
}
