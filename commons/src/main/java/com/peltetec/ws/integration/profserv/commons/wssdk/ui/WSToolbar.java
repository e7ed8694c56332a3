/*
 * Collects toolbar components and separator markers in the order they are added, then renders them
 * as a one-row table with one cell per component. Separators are drawn only between components:
 * leading, repeated and trailing ones are dropped, so [sep, A, sep, sep, B, sep] renders as A | B.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WSToolbar extends WSHtmlComponent {
	
	/**
	 * A private sentinel compared by identity, so no component can be mistaken for a separator.
	 */
	private static final Object SEPARATOR = new Object();
	private List comps = new ArrayList();
	
	public WSToolbar(WSContext context, HttpServletRequest req, HttpServletResponse resp) {
		super(context, req, resp);
	}
	
	public WSToolbar(WSContext context, HttpServletRequest req, HttpServletResponse resp, WSButton[] buttons) {
		super(context, req, resp);
		
		for(int i=0; i < buttons.length; i++) {
			addControl(buttons[i]);
		}
	}
	
	public void addControl(WSHtmlComponent comp) {
		comps.add(comp);
	}

	public void addSeparator() {
		comps.add(SEPARATOR);
	}
	
	public void printHtml(PrintWriter out) {
		boolean needSeparator = false;
		out.println("<table cellpadding=5>");
		out.println("<tr>");
		for(int i=0; i < comps.size(); i++) {
			if(comps.get(i) == SEPARATOR) {
				// needSeparator is true only if a component was printed since the last separator,
				// and the lookahead drops separators that have no component after them.
				if(needSeparator && !onlySeparatorsLeft(i, comps)) {
					out.println("<td><div class=toolbar_separator></div></td>");
					needSeparator = false;
				}
			} else {
				out.println("<td nowrap>");
				((WSHtmlComponent)comps.get(i)).printHtml(out);
				out.println("</td>");
				needSeparator = true;
			}
		}
		out.println("</tr>");
		out.println("</table>");
	}
	
	/**
	 * Checks from compNum onward, including compNum itself, and returns true when nothing but
	 * separators remains.
	 */
	private static boolean onlySeparatorsLeft(int compNum, List lst) {
		for(int i=compNum; i < lst.size(); i++) {
			if(!SEPARATOR.equals(lst.get(i))) {
				return false;
			}
		}
		return true;
	}
	
}
