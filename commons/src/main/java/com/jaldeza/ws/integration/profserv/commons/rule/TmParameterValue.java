/*
 * Integer-valued clause parameter that can resolve its value to a TM in a given context.
 */
package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.rule.parameter.WSIntegerClauseParameterValue;
import com.peltetec.wssdk.tm.WSTm;

public interface TmParameterValue extends WSIntegerClauseParameterValue {
	WSTm getTm(WSContext ctx);
}
