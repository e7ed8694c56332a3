// Stand-in for the host SDK's WSTmHit: one translation memory entry found by a lookup (see README: stubs/).
package com.peltetec.wssdk.tm;

import com.peltetec.wssdk.linguistic.WSLanguage;

public class WSTmHit {
    private final WSTm tm;
    private final WSLanguage sourceLanguage;
    private final WSLanguage targetLanguage;
    private final String source;
    private final String target;

    public WSTmHit(WSTm tm, WSLanguage sourceLanguage, WSLanguage targetLanguage, String source, String target) {
        this.tm = tm;
        this.sourceLanguage = sourceLanguage;
        this.targetLanguage = targetLanguage;
        this.source = source;
        this.target = target;
    }

    public WSTm getTm() { return tm; }
    public WSLanguage getSourceLanguage() { return sourceLanguage; }
    public WSLanguage getTargetLanguage() { return targetLanguage; }
    public String getSource() { return source; }
    public String getTarget() { return target; }
}
