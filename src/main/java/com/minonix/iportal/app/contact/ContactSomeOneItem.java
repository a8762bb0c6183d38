/*
 * A serialisable contact detail row of a user, holding its content, share permissions and the
 * flags that decide what the edit screen lets the user change. Equality and hashing use only id,
 * so collections find and remove rows by id alone.
 */
package com.minonix.iportal.app.contact;

import com.minonix.iportal.my.AttributesItem;

import java.io.Serializable;
import java.util.List;

/**
 * One contact detail row of a user (a phone, a mail or an IM account): id, name and content, its share
 * choices and edit rights. Two items with the same id are equal (lists remove and find them by id).
 */
public class ContactSomeOneItem implements Serializable {

    /**
     * Fixed so that serialised rows stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String content;
    private String type;
    /**
     * The share choices for this row; the list is held as given, not copied.
     */
    private List<AttributesItem> permission;
    private boolean canEdit;
    /**
     * Whether the content may be changed; when it may not, cannotUpdateContentTip holds the text
     * to explain why.
     */
    private boolean canUpdateContent;
    private boolean canUpdateShare;
    private String cannotUpdateContentTip;
    /** An entry the user added (deletable, its type and share free); the portal's fixed fields set false. */
    private boolean extra = true;
    /**
     * Can only be set from this class's API; there is no getter here.
     */
    private boolean dataChangeFlag;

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<AttributesItem> getPermission() {
        return permission;
    }

    public void setPermission(List<AttributesItem> permission) {
        this.permission = permission;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public boolean isCanUpdateContent() {
        return canUpdateContent;
    }

    public void setCanUpdateContent(boolean canUpdateContent) {
        this.canUpdateContent = canUpdateContent;
    }

    public boolean isCanUpdateShare() {
        return canUpdateShare;
    }

    public void setCanUpdateShare(boolean canUpdateShare) {
        this.canUpdateShare = canUpdateShare;
    }

    public String getCannotUpdateContentTip() {
        return cannotUpdateContentTip;
    }

    public void setCannotUpdateContentTip(String cannotUpdateContentTip) {
        this.cannotUpdateContentTip = cannotUpdateContentTip;
    }

    public boolean isExtra() {
        return extra;
    }

    public void setExtra(boolean extra) {
        this.extra = extra;
    }

    /** Marks an item made on the edit screen that is not saved on the server yet. */
    public void setDataChangeFlag(boolean dataChangeFlag) {
        this.dataChangeFlag = dataChangeFlag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContactSomeOneItem)) {
            return false;
        }
        String otherId = ((ContactSomeOneItem) o).id;
        // Two rows with null ids count as equal; a row's id must not change while it sits in a
        // hash-based collection, or it can no longer be found.
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0.
        return id == null ? 0 : id.hashCode();
    }
}
