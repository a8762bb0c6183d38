/*
 * Plain holder whose three values are all set by callers; until set, both flags are false and the
 * tip is null.
 */
package com.minonix.iportal.my;

/**
 * Whether the user may change one profile attribute's content and its sharing, with the tip shown
 * when the content may not be changed.
 */
public class CanUpdateTool {

    private boolean canUpdateContent;
    private boolean canUpdateShare;
    private String cannotUpdateContentTip;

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
}
