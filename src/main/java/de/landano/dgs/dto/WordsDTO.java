/*
 * ORMLite mapping of the words table: one row per clip, keyed by clip_id, tied to a package and
 * holding the word, video, change type and download state.
 */
package de.landano.dgs.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "words")
public class WordsDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Caller-supplied primary key, not generated.
     */
    @DatabaseField(canBeNull = false, id = true)
    public String clip_id;

    @DatabaseField(canBeNull = false)
    public String package_id;

    @DatabaseField(canBeNull = true)
    public String word;

    @DatabaseField(canBeNull = true)
    public String video;

    @DatabaseField(canBeNull = true)
    public String change_type;

    /**
     * This column is added to older databases during upgrade with a default of -1.
     */
    @DatabaseField(canBeNull = true)
    public int downloadState;
}
