/*
 * ORMLite maps this class to table t_m_react_native, one row per id. Each row holds a bundle path,
 * a module name, a zip path and an update time, all plain strings with getters and setters and no
 * logic of their own.
 */
package com.minonix.iportal.db.reactnative;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_react_native")
public class ReactNative implements Serializable {

    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String bundlePath;

    @DatabaseField
    private String moduleName;

    @DatabaseField
    private String zipPath;

    /**
     * Kept as a string; nothing here parses or compares it.
     */
    @DatabaseField
    private String updateTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBundlePath() {
        return bundlePath;
    }

    public void setBundlePath(String bundlePath) {
        this.bundlePath = bundlePath;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getZipPath() {
        return zipPath;
    }

    public void setZipPath(String zipPath) {
        this.zipPath = zipPath;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
