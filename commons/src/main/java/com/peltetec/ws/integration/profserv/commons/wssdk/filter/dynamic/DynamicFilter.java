/*
 * Picks another installed filter at runtime from the content of each node and delegates the filter
 * and saveToAIS calls to it. Rules come from dynamic_filter.cfg, one per line in the form
 * name:config=fingerprint, and are read once on first use. Each fingerprint is matched as a
 * regular expression against the node's full text. The first rule that matches selects the filter
 * by name and gives it the named config. After filter() runs, showMarkup copies the chosen
 * filter's flag.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.filter.dynamic;

import com.peltetec.ws.WSContext;
import com.peltetec.ws.ais.AISException;
import com.peltetec.ws.ais.Node;
import com.peltetec.ws.filters.Filter;
import com.peltetec.ws.filters.FilterConfig;
import com.peltetec.ws.filters.FilterInfo;
import com.peltetec.ws.integration.profserv.commons.FileUtils;
import com.peltetec.ws.integration.profserv.commons.wssdk.WSUtils;
import com.peltetec.ws.segment.SegmentedDocument;
import com.peltetec.wssdk.WSRuntimeException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Category;

/**
 * Dynamic filter. This one is used to automatically detect the incoming content type and
 * use any of the other installed filters for that filter
 * 
 *
 */
public class DynamicFilter extends Filter {

	private Category log = Category.getInstance(DynamicFilter.class.getName());
	
	/**
	 * Stays true until a filter() call delegates; saveToAIS does not change it.
	 */
	private boolean showMarkup = true;
	
	
	/**
	 * Loaded lazily on the first detection; if reading the config file fails it stays null, so
	 * every later call tries to read the file again.
	 */
	private FilterConfigInfo[] dynamicFilterConfigs = null;
	
	/**
	 * Returns false when no rule matches; IO and AIS errors are logged and rethrown as
	 * WSRuntimeException.
	 */
	public boolean filter(WSContext context, Node node, SegmentedDocument doc) {
		try
		{
			Filter filter = autoDetectFiler(context, node);
			if(filter == null)
			{
				return false;
			}
			// Copied before delegating, so isShowMarkup reports the chosen filter's setting even
			// if its filter call throws.
			this.setShowMarkup(filter.isShowMarkup());
			return filter.filter(context, node, doc);
		}catch(IOException e){
			log.error("IO Error", e);
			throw new WSRuntimeException("Dynamic tridion_filter error", e);
		}catch(AISException e1){
			log.error("AIS Error",e1);
			throw new WSRuntimeException("Dynamic tridion_filter error", e1);
		}
	}

	@Override
	public void saveToAIS(WSContext context, SegmentedDocument segmentedDocument, Node node)
			throws AISException
	{
		try
		{
			Filter filter;
			filter = autoDetectFiler(context, node);
			// When no rule matches, the base Filter implementation saves the document instead.
			if(filter != null)
			{
				filter.saveToAIS(context, segmentedDocument, node);
			}else{
				// if cannot detect filter, use this one
				super.saveToAIS(context, segmentedDocument, node);
			}
		}catch(IOException e){
			throw new WSRuntimeException(e);
		}
	}

	/**
	 * Reads the whole node into memory on every call, and the order of lines in the config file
	 * sets the priority when several fingerprints match.
	 */
	protected Filter autoDetectFiler(WSContext context, Node node)
			throws AISException, IOException
	{
		// First Initialize the patterns for the dynamic_filter
		if(dynamicFilterConfigs == null)
		{
			dynamicFilterConfigs = getFilterConfigInfo();
		}

		String nodeAsString = FileUtils.getReaderAsString(node.getReader());
		// A config file that is missing or unreadable (null) detects no filter.
		for(int x=0;dynamicFilterConfigs != null && x<dynamicFilterConfigs.length;x++)
		{
			String fingerprint = dynamicFilterConfigs[x].getFingerprint();
			// The fingerprint goes into the pattern unescaped, so regex metacharacters in it act
			// as syntax. Wrapping it in .* with DOTALL lets matches() succeed when it occurs
			// anywhere, even across line breaks: fingerprint <html gives .*<html.*, which matches
			// any text containing <html.
			Pattern p = Pattern.compile(".*"+fingerprint+".*", Pattern.DOTALL | Pattern.MULTILINE);
			Matcher m = p.matcher(nodeAsString);

			// if it matches, then this is the right filter!
			if(m.matches())
			{
				// Throws if no installed filter has this name, so a matching rule with an unknown
				// name fails the call instead of falling through to later rules.
				Filter filter = getFilterByName(context, dynamicFilterConfigs[x].getFilterName());
				// set the correct config
				filter.setConfig(getFilterConfigData(context,filter,dynamicFilterConfigs[x].getFilterConfig()));
				return filter;
			}//if
		}
		// no filter matched the content
		return null;
	}

	/**
	 * Passing a null config name makes the three-argument version return the filter's default
	 * config.
	 */
	private Object getFilterConfigData(WSContext context, Filter filter)
	{
		return getFilterConfigData(context,filter, null);
	}
	
	
	/**
	 * Uses an exact, case-sensitive name comparison and returns the first match.
	 */
	private Filter getFilterByName(WSContext context, String filterName)
	{
		FilterInfo[] filterInfo = context.getObjectManager().getFilterInfos();
		for(int x= 0 ; x < filterInfo.length ; x++)
		{
			if(filterInfo[x].getName().equals(filterName))
			{
				return filterInfo[x].getFilter();
			}
		}
		// no such filter!
		throw new WSRuntimeException("The specified tridion_filter ("+filterName+") can't be found!");
	}

	/**
	 * Will get the specified config param for a filter.
	 * @param filter
	 * @param configName
	 * @return
	 */
	private Object getFilterConfigData(WSContext context, Filter filter, String configName)
	{
		// Finds an entry whose filter class equals the given filter's class; with a null
		// configName it returns that entry's default config, otherwise the config with that name,
		// and it throws when nothing matches.
		FilterInfo[] filterInfo = context.getObjectManager().getFilterInfos();
		boolean found = false;
		for(int x= 0 ; x < filterInfo.length ; x++)
		{
			if(filterInfo[x].getFilter().getClass().equals(filter.getClass()))
				found = true;
			
			if(found)
			{
				if(configName == null)
					return filterInfo[x].getDefaultConfig();
				else{
				FilterConfig[] configs = filterInfo[x].getConfigs();
					for(int y= 0 ;y < configs.length ; y++)
					{
						if(configs[y].getName().equals(configName))
							return configs[y].getConfig();
					}
				}
			}
		}
		throw new WSRuntimeException("The specified config ("+configName+") for the specified tridion_filter ("+filter.getClass()+") can't be found!");
	}
	
	@Override
	public boolean isShowMarkup() {
		return showMarkup;
	}
	
	private void setShowMarkup(boolean showMarkup) {
		this.showMarkup = showMarkup;
	}
	
	
	/**
	 * Get the Finger print info for all the filters
	 * @return
	 */
	private FilterConfigInfo[] getFilterConfigInfo()
	{
		List configInfos=new ArrayList();
		BufferedReader reader = null;
		try
		{
			File configFile = new File(WSUtils.getConfigDirectory(),"dynamic_filter.cfg");
			reader = new BufferedReader(new FileReader(configFile));
			String line = null;
			while((line=reader.readLine())!=null)
			{
				try
				{
					// The line XML:default=abc gives name XML, config default and fingerprint abc.
					// A line with no ':' or no '=', or with '=' before ':', throws
					// StringIndexOutOfBoundsException and is skipped. Only the fingerprint is
					// trimmed, and because it starts after the first '=', it may contain further
					// '=' signs.
					String filterName = line.substring(0,line.indexOf(":"));
					String filterConfig = line.substring(line.indexOf(":")+1,line.indexOf("="));
					String fingerprint = line.substring(line.indexOf("=")+1,line.length());
					configInfos.add(new FilterConfigInfo(filterName, filterConfig, fingerprint.trim()));
				}catch(StringIndexOutOfBoundsException e1){}
			}
			// Returns an empty array when the file has no valid lines; null is returned only after
			// a read error.
			return (FilterConfigInfo[])configInfos.toArray(new FilterConfigInfo[configInfos.size()]);
		} catch (FileNotFoundException e) {
		  log.error("Config file not found: ",e);
			e.printStackTrace();
		} catch (IOException e) {
		  log.error("Config file not found: ",e);
			e.printStackTrace();
		}
		return null;
	}
}
