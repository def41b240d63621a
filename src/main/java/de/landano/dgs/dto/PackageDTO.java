/*
 * ORMLite mapping of the packages table: one row per package, keyed by its package_id, with
 * descriptive text, size, and download and purchase states.
 */
package de.landano.dgs.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "packages")
public class PackageDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primary key set by the caller rather than generated, so saving a second object with the same
     * id targets the same row.
     */
    @DatabaseField(canBeNull = false, id = true)
    public String package_id;

    @DatabaseField(canBeNull = true)
    public String title;

    @DatabaseField(canBeNull = true)
    public String description;

    @DatabaseField(canBeNull = true)
    public String wnv_count;

    @DatabaseField(canBeNull = true)
    public String package_store_id;

    @DatabaseField(canBeNull = true)
    public int downloadState;

    @DatabaseField(canBeNull = true)
    public int purchaseState;

    @DatabaseField(canBeNull = true)
    public float package_size;

    /**
     * Where a package is shown as text its title appears, and a null title gives null.
     */
    @Override
    public String toString() {
        return title;
    }

}
