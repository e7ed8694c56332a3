/*
 * Stores a TM as its integer id and looks it up again through the context's TM manager on each
 * request.
 */
package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSObject;
import com.peltetec.wssdk.tm.WSTm;

public class TmParameterValueImp extends WSObjectParameterValueImp implements TmParameterValue {

	private static final long serialVersionUID = 1L;

	public TmParameterValueImp() {
		this(null);
	}

	public TmParameterValueImp(WSTm tm) {
		super(tm);
	}

	public WSTm getTm(WSContext ctx) {
		if(value == null)
			return null;
		return ctx.getTmManager().getTm(getValue().intValue());
	}

	/**
	 * Looks the TM up by name and stores its id; if the name lookup returns null, the stored id
	 * becomes null.
	 */
	public void setValue(WSContext ctx,String tmName) {
		setValue(ctx.getTmManager().getTm(tmName));
	}

	public WSObject getWSObject(WSContext ctx) {
		return getTm(ctx);
	}
}
