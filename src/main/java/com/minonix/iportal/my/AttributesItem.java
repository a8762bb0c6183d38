/*
 * Holds one share option of a profile attribute: its id, display name, selected flag and allowDel.
 * It is Serializable.
 */
package com.minonix.iportal.my;

import java.io.Serializable;

/**
 * One share choice of a profile attribute. The id is "p" (private), "a" (everyone) or the key of
 * a share group; two items with the same id are equal.
 */
public class AttributesItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private boolean select;
    private int allowDel;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public int getAllowDel() {
        return allowDel;
    }

    public void setAllowDel(int allowDel) {
        this.allowDel = allowDel;
    }

    /**
     * Equality uses id alone, so name, select and allowDel are ignored, and two items with null
     * ids are equal. hashCode hashes the same id, with 0 for null, so hash-based collections treat
     * items with the same id as one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AttributesItem)) {
            return false;
        }
        String otherId = ((AttributesItem) o).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
