/*
 * Words to add, update and delete, with the JSON key "new" mapped onto newList because new is a
 * Java keyword.
 */
package de.landano.dgs.dto;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SyncWordResponseDTO {

    @SerializedName("new")
    public ArrayList<WordsDTO> newList;
    public ArrayList<WordsDTO> update;
    public ArrayList<WordsDTO> delete;
}
