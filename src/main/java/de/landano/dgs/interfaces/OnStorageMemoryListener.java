package de.landano.dgs.interfaces;

import de.landano.dgs.fragments.DirectoryDialogFragment;

public interface OnStorageMemoryListener {
	
	/**
	 * requestCode identifies which storage request the dialog answered.
	 */
	void onStorageMemoryListener(int requestCode, DirectoryDialogFragment mDialogFragment);
}
