package com.jaldeza.ws.integration.profserv.commons.rule;

import java.util.HashMap;
import java.util.Map;

public final class TimeUnitConstants
{
	// Time unit constants
	public static final String UNIT_DAYS = "day(s)";
	public static final String UNIT_HOURS = "hour(s)";
	public static final String UNIT_MINUTES = "minute(s)";

	// stores time factor in milliseconds for each time unit corresponding to that time unit
	private static final Map timeFactors = new HashMap();
	static
	{
		// Milliseconds per unit: day 86,400,000, hour 3,600,000 and minute 60,000. All fit in an
		// int.
		timeFactors.put(UNIT_DAYS, new Integer(24*60*60*1000));
		timeFactors.put(UNIT_HOURS, new Integer(60*60*1000));
		timeFactors.put(UNIT_MINUTES, new Integer(60*1000));
	}

	// no need to instantiate this clase, all fields and methods are static
	private TimeUnitConstants() {}

	public static Map getTimeFactorMap()
	{
		// Returns the same map instance on every call, so every caller shares it.
		return timeFactors;
	}

}
