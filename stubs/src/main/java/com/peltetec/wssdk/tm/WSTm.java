// Stand-in for the host SDK's WSTm: a translation memory and its entries (see README: stubs/).
package com.peltetec.wssdk.tm;

import com.peltetec.wssdk.WSExportable;
import com.peltetec.wssdk.linguistic.WSLanguage;
import host.Entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WSTm extends Entity implements WSExportable {
    /** Entries: source language, target language, source text, target text. */
    public final List<WSTmHit> entries = new ArrayList<>();

    public WSTm(int id, String name) { super(id, name); }

    public int getTmEntryCount() { return entries.size(); }

    public WSLanguage[] getSourceLanguages() {
        Set<WSLanguage> ret = new LinkedHashSet<>();
        for (WSTmHit h : entries) ret.add(h.getSourceLanguage());
        return ret.toArray(new WSLanguage[0]);
    }

    public WSLanguage[] getTargetLanguages() {
        Set<WSLanguage> ret = new LinkedHashSet<>();
        for (WSTmHit h : entries) ret.add(h.getTargetLanguage());
        return ret.toArray(new WSLanguage[0]);
    }

    /** Entries of that language pair whose source contains the text; "*" matches every entry. */
    public WSTmHit[] lookupSubstring(String text, WSLanguage source, WSLanguage target, double minScore) {
        List<WSTmHit> hits = new ArrayList<>();
        for (WSTmHit h : entries)
            if (h.getSourceLanguage().equals(source) && h.getTargetLanguage().equals(target)
                    && ("*".equals(text) || h.getSource().contains(text))) hits.add(h);
        return hits.toArray(new WSTmHit[0]);
    }
}
