/*
 * Callback reporting, through one boolean, whether a purchase went through.
 */
package de.landano.dgs.interfaces;

public interface OnPurchaseFinishedListner {

    public void onPurchaseFinished(boolean isPurchased);

}
