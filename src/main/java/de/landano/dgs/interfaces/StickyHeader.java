/*
 * Interface whose only member is the constant stickyId, implicitly static and final, equal to
 * zero.
 */
package de.landano.dgs.interfaces;

public interface StickyHeader {
    int stickyId = 0;

}
