// Stand-in for the host SDK's WSHttpServlet: a servlet the host serves at ws_ext?servlet=<name> (see README: stubs/).
package com.peltetec.wssdk.component.servlet;

import com.peltetec.wssdk.WSContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class WSHttpServlet {
    public abstract boolean handle(WSContext context, HttpServletRequest request, HttpServletResponse response);
    public abstract String getName();
    public abstract String getDescription();
    public abstract String getVersion();
}
