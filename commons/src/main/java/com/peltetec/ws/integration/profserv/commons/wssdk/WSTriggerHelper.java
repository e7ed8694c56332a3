package com.peltetec.ws.integration.profserv.commons.wssdk;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.linguistic.WSLanguage;
import com.peltetec.wssdk.linkage.WSLink;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WSTriggerHelper {

	/**
	 * Get the target path of the given node
	 * @param context: current wscontext
	 * @param targetNode: target node
	 * @return the path on the filesystem or the repository
	 */
	public static String getTargetPath(WSContext context, WSNode targetNode)
	{
		if ( targetNode == null )
			return null;

		return targetNode.getPath();
	}
	
	
	/**
	 * Get the source path of the given target node
	 * @param context: current wscontext
	 * @param targetNode: target node
	 * @return the source path; the absolute path of the original source in the repository
	 */
	public static String getSourcePath(WSContext context, WSNode targetNode)
	{
		String sourcePath = null;
		String targetPath = null;

		if ( targetNode == null )
			return null;
		
		targetPath = targetNode.getPath();

//		Get the link object and use that to resolve the target path into a source path
		WSLink[] links = null;
		
		try
		{
			// A failed lookup is treated like having no link, so null is returned.
			links = context.getLinkManager().getAllLinksByTarget(targetPath);
		}catch (Exception e) 
		{
		}
		
		if(links == null || links.length == 0)
		{
			return null;
		}
		
		sourcePath = targetPath.replaceFirst(Pattern.quote(links[0].getTargetPath()), Matcher.quoteReplacement(links[0].getSourcePath()));

		return sourcePath;
	}
	

	public static WSLanguage getLanguage(WSContext context, String targetPath)
	{
		return context.getAssetManager().getAsset(targetPath).getLanguage();
	}
	
}
