/*
 * ORMLite mapping of the wordlist table: one row per learning list, with its id and a required
 * name.
 */
package de.landano.dgs.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "wordlist")
public class LearningListDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the database on create(); code that needs a fixed id inserts the row with raw
     * SQL instead.
     */
    @DatabaseField(generatedId = true)
    public int _id;

    @DatabaseField(canBeNull = false)
    public String name;

}
