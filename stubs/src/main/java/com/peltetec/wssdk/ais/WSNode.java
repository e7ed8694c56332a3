// Stand-in for the host SDK's WSNode: an AIS path backed by a file under the host's AIS root (see README: stubs/).
package com.peltetec.wssdk.ais;

import com.peltetec.wssdk.component.trigger.WSAisEventType;
import host.Store;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class WSNode {
    private final String path;

    /** @param path an AIS path such as /Customization/ips.js, without a trailing slash */
    public WSNode(String path) { this.path = path; }

    public String getPath() { return path; }

    public String getName() { return path.substring(path.lastIndexOf('/') + 1); }

    public String getEncoding() { return "UTF-8"; }

    /** The file or folder on disk, null when there is none. */
    public File getFile() {
        File f = Store.get().aisFile(path);
        return f.exists() ? f : null;
    }

    public InputStream getInputStream() throws WSAisException {
        try {
            return new FileInputStream(Store.get().aisFile(path));
        } catch (FileNotFoundException e) {
            throw new WSAisException(e.getMessage());
        }
    }

    public Reader getReader() throws WSAisException {
        return new InputStreamReader(getInputStream(), StandardCharsets.UTF_8);
    }

    /** A writer on the node's file, emptied on open as a file writer is; its content replaces the node's on close; the host's AIS triggers then run. */
    public Writer getWriter() throws WSAisException {
        File f = Store.get().aisFile(path);
        f.getParentFile().mkdirs();
        try {
            Files.write(f.toPath(), new byte[0]);
        } catch (IOException e) {
            throw new WSAisException(e.getMessage());
        }
        return new StringWriter() {
            public void close() throws IOException {
                Files.write(f.toPath(), toString().getBytes(StandardCharsets.UTF_8));
                Store.get().fireAisTriggers(WSNode.this, WSAisEventType.CONTENT_CHANGED);
            }
        };
    }

    /** Replaces the content with the file's; the host's AIS triggers then run. */
    public void copyFrom(File source) throws WSAisException {
        try {
            File f = Store.get().aisFile(path);
            f.getParentFile().mkdirs();
            Files.copy(source.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new WSAisException(e.getMessage());
        }
        Store.get().fireAisTriggers(this, WSAisEventType.CONTENT_CHANGED);
    }

    public void setProperty(String key, String value) throws WSAisException {
        Store.get().nodeProperties(path).put(key, value);
    }

    public String getProperty(String key) { return (String) Store.get().nodeProperties(path).get(key); }

    /** A digest of the content. */
    public String getFingerprint() throws WSAisException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(Store.get().aisFile(path).toPath()));
            StringBuilder b = new StringBuilder();
            for (byte x : digest) b.append(String.format("%02x", x));
            return b.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new WSAisException(e.getMessage());
        }
    }

    /** The nodes below this folder; all levels when recursive. */
    public WSNode[] getAllChildren(boolean recursive) {
        List<WSNode> children = new ArrayList<>();
        File[] files = Store.get().aisFile(path).listFiles();
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File f : files) {
                WSNode child = new WSNode(path + "/" + f.getName());
                children.add(child);
                if (recursive && f.isDirectory()) children.addAll(java.util.Arrays.asList(child.getAllChildren(true)));
            }
        }
        return children.toArray(new WSNode[0]);
    }

    /** The locale the host assigns to this path's folder, null when none. */
    public com.peltetec.wssdk.user.WSLocale getLocale() { return Store.get().localeOfPath(path); }

    public boolean equals(Object o) { return o instanceof WSNode && ((WSNode) o).path.equals(path); }

    public int hashCode() { return path.hashCode(); }

    public String toString() { return path; }
}
