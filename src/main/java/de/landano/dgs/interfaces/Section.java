/*
 * Contract for list entries: a display name, a section position, and a header flag.
 */
package de.landano.dgs.interfaces;

public interface Section {
    public String getName();
    public int sectionPosition();
    public boolean isHeader();
}
