/*
 * A WSColumn subtype whose constructors pass their arguments straight to WSColumn and that reports
 * no parent: getParentId and getParentLabel both return null.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import java.util.Map;

public class WSSubColumn extends WSColumn {
    public WSSubColumn(String id, String label, String width) {
        super(id, label, width);
    }

    public WSSubColumn(String id, String label, String width, boolean sortable, boolean defaultsort) {
        super(id, label, width, sortable, defaultsort);
    }

    public WSSubColumn(String id, String label, String width, boolean sortable, boolean defaultsort, boolean isDefaultColumn) {
        super(id, label, width, sortable, defaultsort, isDefaultColumn);
    }

    public Object getParentId() {
        return null;
    }

     /**
      * The body is empty, so columns and subColumnsMap are left as they are.
      */
     public static void initializeSubColumns(WSColumn[] columns, Map subColumnsMap) {
    }

    public String getParentLabel() {
        return null;
    }


}
