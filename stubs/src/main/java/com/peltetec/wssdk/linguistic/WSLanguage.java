// Stand-in for the host SDK's WSLanguage (see README: stubs/).
package com.peltetec.wssdk.linguistic;

import com.peltetec.wssdk.WSObject;

public interface WSLanguage extends WSObject {
    String getName();
}
