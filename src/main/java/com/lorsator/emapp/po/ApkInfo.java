/*
 * Holds three strings describing an app package (version, description, link), with plain getters
 * and setters and no checks. Being Serializable, it is written by default Java serialization, so
 * renaming or retyping a field changes the serialized form.
 */
package com.lorsator.emapp.po;

import java.io.Serializable;

public class ApkInfo implements Serializable {
    private String version;
    private String description;
    private String apkurl;


    public String getApkurl() {
        return apkurl;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public void setApkurl(String apkurl) {
        this.apkurl = apkurl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        // Wraps each value in single quotes, so a null field shows as 'null'.
        return "ApkInfo{" +
                "version='" + version + '\'' +
                ", description='" + description + '\'' +
                ", apkurl='" + apkurl + '\'' +
                '}';
    }
}
