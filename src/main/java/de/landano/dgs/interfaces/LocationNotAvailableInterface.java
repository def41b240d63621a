/*
 * Single yes-click callback that carries one boolean value to the listener.
 */
package de.landano.dgs.interfaces;

public interface LocationNotAvailableInterface {

	public void onClickYes(boolean value);
}
