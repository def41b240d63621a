/*
 * Pairs words and packages lists with a last-modified date string.
 */
package de.landano.dgs.dto;

import java.util.ArrayList;

public class WordsAndPackagesListDTO {
    public String last_modified_date;
    public ArrayList<WordsDTO> word_n_video;
    public ArrayList<PackageDTO> packages;
}
