/*
 * A list row whose header flag is fixed when it is built; it also carries a name, its section
 * index and an optional PackageDTO.
 */
package de.landano.dgs.dto;

import de.landano.dgs.interfaces.Section;

public class HeaderModel implements Section {
    String name;
    private int section;
    private boolean isHeader;
    private PackageDTO packageDTO;

    /**
     * isHeader has no setter, so a row cannot change between header and item after construction.
     */
    public HeaderModel(int sectionPosition, boolean isHeader) {
        this.section = sectionPosition;
        this.isHeader = isHeader;
    }

    @Override
    public boolean isHeader() {
        return isHeader;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int sectionPosition() {
        return section;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPackageDTO(PackageDTO dto) {
        packageDTO = dto;
    }

    public PackageDTO getPackageDTO() {
        return packageDTO;
    }
}
