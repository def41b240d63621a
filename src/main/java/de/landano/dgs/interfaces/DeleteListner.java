/*
 * Callback reporting, through one boolean, whether a deletion took place.
 */
package de.landano.dgs.interfaces;

public interface DeleteListner {
    void onDelete(boolean isDeleted);
}
