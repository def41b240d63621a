/*
 * Pairs a list of packages with a last-modified date string.
 */
package de.landano.dgs.dto;

import java.util.ArrayList;

public class PackagesListDTO {

    public String last_modified_date;
    public ArrayList<PackageDTO> packages;

}
