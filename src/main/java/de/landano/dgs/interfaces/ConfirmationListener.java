/*
 * Pair of callbacks reporting whether the user answered yes or no.
 */
package de.landano.dgs.interfaces;

public interface ConfirmationListener {
    public void onClickYes();
    public void onClickNo();
}
