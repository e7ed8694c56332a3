package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

/**
 * The first and last row index shown on a page of a WSPagedTable, both inclusive. An empty page
 * has end below start, e.g. (0, -1).
 */
public class WSRange {
    private final int start;
    private final int end;

    public WSRange(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
