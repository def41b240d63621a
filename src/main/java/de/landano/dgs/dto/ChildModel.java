/*
 * A list row that is never a header: it holds a display name, the index of the section it belongs
 * to, and optionally the PackageDTO it shows.
 */
package de.landano.dgs.dto;

import de.landano.dgs.interfaces.Section;

public class ChildModel implements Section {
    String child;
    private int section;
    private PackageDTO packageDTO;

    public ChildModel(int sectionPosition) {
        this.section = sectionPosition;
    }

    @Override
    public String getName() {
        return child;
    }

    @Override
    public boolean isHeader() {
        // Fixed to false, unlike HeaderModel, which sets its flag per instance.
        return false;
    }

    @Override
    public int sectionPosition() {
        return section;
    }

    public void setChild(String name) {
        this.child = name;
    }

    public void setPackageDTO(PackageDTO dto) {
        this.packageDTO = dto;
    }

    public PackageDTO getPackageDTO() {
        return packageDTO;
    }
}
