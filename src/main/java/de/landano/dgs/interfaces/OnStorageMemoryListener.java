package de.landano.dgs.interfaces;

import de.landano.dgs.fragments.DirectoryDialogFragment;

public interface OnStorageMemoryListener {
	
	/**
	 * viewId is the id of the storage option the user clicked in the dialog.
	 */
	void onStorageMemoryListener(int viewId, DirectoryDialogFragment dialog);
}
