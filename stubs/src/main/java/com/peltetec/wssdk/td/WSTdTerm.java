// Stand-in for the host SDK's WSTdTerm: a term of a term database (see README: stubs/).
package com.peltetec.wssdk.td;

import com.peltetec.wssdk.linguistic.WSLanguage;

public class WSTdTerm {
    private final String text;
    private final WSLanguage language;

    public WSTdTerm(String text, WSLanguage language) {
        this.text = text;
        this.language = language;
    }

    public String toString() { return text; }
    public WSLanguage getLanguage() { return language; }
}
