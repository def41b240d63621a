/*
 * ORMLite mapping of wordlist_item: one row per word in a learning list, naming the gesture and
 * package and linking to its list.
 */
package de.landano.dgs.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "wordlist_item")
public class LearningListDetailsDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true, canBeNull = false)
    public int _id;

    @DatabaseField(canBeNull = false)
    public String wordlist_id;

    @DatabaseField(canBeNull = false)
    public String gesture_id;

    @DatabaseField(canBeNull = false)
    public String package_id;

    /**
     * Holds the _id of the owning wordlist row.
     */
    @DatabaseField(canBeNull = false)
    public int parent_id;

    /**
     * Starts at 1, matching the column default added for older rows during upgrade.
     */
    @DatabaseField(canBeNull = false)
    public int status = 1;

    /**
     * New objects start at 0, while rows that existed before the upgrade added this column read
     * -1.
     */
    @DatabaseField(canBeNull = false)
    public long index_list;
}
