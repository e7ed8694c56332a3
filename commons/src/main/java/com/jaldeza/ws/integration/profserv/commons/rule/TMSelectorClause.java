/*
 * Rule selector clause with no parameters that selects every translation memory returned by the
 * context's TM manager from getAllTms(false), for rules that work on WSTm objects.
 */
package com.jaldeza.ws.integration.profserv.commons.rule;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.component.rule.WSClauseException;
import com.peltetec.wssdk.component.rule.WSClauseParameterDescriptor;
import com.peltetec.wssdk.component.rule.WSSelectorClauseComponent;
import com.peltetec.wssdk.rule.WSRule;
import com.peltetec.wssdk.tm.WSTm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TMSelectorClause extends WSSelectorClauseComponent
{
	@Override
	public String getDescription()
	{
		return "Select All Translation Memories";
	}

	@Override
	public String getName()
	{
		return "All Translation Memories";
	}

	@Override
	public String getVersion()
	{
		return "1.0";
	}

	/**
	 * The rule and map arguments are not read; the result depends only on the context.
	 */
	@Override
	public Set select(final WSContext ctx, final WSRule rule, final Map m) throws WSClauseException
	{
		// A HashSet drops any TMs that compare equal, so the set may hold fewer entries than the
		// array.
		final Set<WSTm> ret = new HashSet<WSTm>();

		// Get the tms
		final WSTm[] tms = ctx.getTmManager().getAllTms(false);
		ret.addAll(Arrays.asList(tms));

		return ret;
	}

	@Override
	public String getDescription(final WSContext ctx)
	{
		return "Select All Translation Memories";
	}

	@Override
	public String getDisplayName(final WSContext ctx)
	{
		return "Select All Translation Memories";
	}

	@Override
	public WSClauseParameterDescriptor[] getParameters()
	{
		// No parameter descriptors: the clause takes no input values.
		return new WSClauseParameterDescriptor[0];
	}

	@Override
	public Class getSupportedClass()
	{
		return WSTm.class;
	}
}
