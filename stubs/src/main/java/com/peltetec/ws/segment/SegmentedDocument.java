// Stand-in for the host server's internal segmented document: the segments a filter found in a file (see README: stubs/).
package com.peltetec.ws.segment;

import java.util.ArrayList;
import java.util.List;

public class SegmentedDocument {
    private final List<String> segments = new ArrayList<>();

    public void addSegment(String text) { segments.add(text); }

    public List<String> getSegments() { return segments; }
}
