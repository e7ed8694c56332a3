// Stand-in for the host server's internal AIS node (see README: stubs/).
package com.peltetec.ws.ais;

import host.Store;

import java.io.*;
import java.nio.charset.StandardCharsets;

public class Node {
    private final String path;

    public Node(String path) { this.path = path; }

    public String getPath() { return path; }

    /** A fresh reader on every call. */
    public Reader getReader() throws AISException {
        try {
            return new InputStreamReader(new FileInputStream(Store.get().aisFile(path)), StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            throw new AISException(e.getMessage());
        }
    }

    public Writer getWriter() throws AISException {
        try {
            return new OutputStreamWriter(new FileOutputStream(Store.get().aisFile(path)), StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            throw new AISException(e.getMessage());
        }
    }
}
