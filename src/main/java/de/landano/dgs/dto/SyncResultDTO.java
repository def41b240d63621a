/*
 * Sync result: a last-modified date plus separate package and word change sets.
 */
package de.landano.dgs.dto;

public class SyncResultDTO {
    public String last_modified_date;
    public SyncPackageResponseDTO packages;
    public SyncWordResponseDTO word_n_video;
}
