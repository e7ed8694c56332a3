// Stand-in for the host SDK's WSSegmentWriter: receives the segments and markup a filter finds (see README: stubs/).
package com.peltetec.wssdk.component.filter;

import java.util.ArrayList;
import java.util.List;

public class WSSegmentWriter {
    private final List<String> segments = new ArrayList<>();
    private final List<String> markup = new ArrayList<>();

    public void writeSegment(String text) { segments.add(text); }

    public void writeMarkup(String text) { markup.add(text); }

    public List<String> getSegments() { return segments; }

    public List<String> getMarkup() { return markup; }
}
