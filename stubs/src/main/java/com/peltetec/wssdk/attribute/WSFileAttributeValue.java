// Stand-in for the host SDK's WSFileAttributeValue: files kept in the host's attribute storage (see README: stubs/).
package com.peltetec.wssdk.attribute;

import host.Attributes;

import java.io.File;

public class WSFileAttributeValue extends WSAttributeValue {
    public WSFileAttributeValue(Attributes owner, WSAttributeDescriptor descriptor) { super(owner, descriptor); }

    /** The first file, or null. */
    public File getValue() {
        File[] files = getValues();
        return files.length == 0 ? null : files[0];
    }

    public File[] getValues() {
        File[] files = (File[]) raw();
        return files == null ? new File[0] : files;
    }

    /** Copies files from outside the storage folder into it; files already stored are kept as they are. */
    public void setValues(File[] files) { store(Attributes.storeFiles(files)); }
}
