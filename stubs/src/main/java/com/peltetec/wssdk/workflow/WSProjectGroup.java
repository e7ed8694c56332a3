// Stand-in for the host SDK's WSProjectGroup: projects created together (see README: stubs/).
package com.peltetec.wssdk.workflow;

import com.peltetec.wssdk.WSObject;
import com.peltetec.wssdk.ais.WSNode;
import com.peltetec.wssdk.attribute.WSAttributable;
import com.peltetec.wssdk.user.WSLocale;
import com.peltetec.wssdk.user.WSWorkgroup;

public interface WSProjectGroup extends WSAttributable, WSObject {
    String getName();
    WSProject[] getProjects();
    WSWorkgroup getWorkgroup();
    WSProject[] createProjects(WSLocale[] targetLocales, WSNode[] sourceNodes, WSWorkflow workflow);
}
