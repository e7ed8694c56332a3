// Stand-in for the host SDK's WSLink: a source folder linked to a target folder (see README: stubs/).
package com.peltetec.wssdk.linkage;

public class WSLink {
    private final String sourcePath;
    private final String targetPath;
    private final boolean active;

    public WSLink(String sourcePath, String targetPath, boolean active) {
        this.sourcePath = sourcePath;
        this.targetPath = targetPath;
        this.active = active;
    }

    public String getSourcePath() { return sourcePath; }
    public String getTargetPath() { return targetPath; }
    public boolean isActive() { return active; }
}
