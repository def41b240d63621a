/*
 * Packages to add, update and delete; Gson maps the JSON key "new", a Java keyword, onto newList.
 */
package de.landano.dgs.dto;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SyncPackageResponseDTO {

    @SerializedName("new")
    public ArrayList<PackageDTO> newList;
    public ArrayList<PackageDTO> update;
    public ArrayList<PackageDTO> delete;
}
