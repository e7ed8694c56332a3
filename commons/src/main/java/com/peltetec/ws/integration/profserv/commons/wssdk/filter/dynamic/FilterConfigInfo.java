/*
 * Holds one parsed dynamic_filter.cfg rule: the filter's name, its named config and the trimmed
 * fingerprint pattern. DynamicFilter uses it during detection; values are set only in the
 * constructor.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.filter.dynamic;

/**
 * Holds information about a dynamic filter 
 * 
 *
 */
class FilterConfigInfo{
	public FilterConfigInfo(String filterName, String filterConfig,
			String fingerprint)
	{
		this.fingerprint = fingerprint;
		this.filterName = filterName;
		this.filterConfig = filterConfig;
	}
	public String getFilterConfig() {
		return filterConfig;
	}
	public String getFilterName() {
		return filterName;
	}
	public String getFingerprint() {
		return fingerprint;
	}
	
	/**
	 * fields
	 */
	private String filterName = null, filterConfig = null, fingerprint = null;
}
