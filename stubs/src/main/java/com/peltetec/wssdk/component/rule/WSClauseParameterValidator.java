// Stand-in for the host SDK's WSClauseParameterValidator (see README: stubs/).
package com.peltetec.wssdk.component.rule;

public interface WSClauseParameterValidator {
}
