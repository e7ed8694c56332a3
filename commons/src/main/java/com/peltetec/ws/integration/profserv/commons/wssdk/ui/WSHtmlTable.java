/*
 * Renders an HTML table with a fixed number of columns, where each row is an array of cells:
 * strings are escaped when the row is added, and HTML components print their own markup when the
 * table prints. Optional per-column and per-row attribute maps are written into every td and tr
 * tag. The first focusable component found in any added row becomes the table's focus target.
 * printHtml writes the whole table first and then whatever the container itself holds.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSRuntimeException;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WSHtmlTable extends WSHtmlContainer implements WSFocusableComponent {

    /**
     * Number of cells every row must have; addRow rejects arrays of any other length, and
     * printRows loops over exactly this many cells.
     */
    protected int colNum;
    private boolean alternateColors;

    /**
     * One attribute map per column, allocated only on the first setColAttribute call; a slot stays
     * null for a column that has no attributes.
     */
    private HashMap columnAttributes[];
    /**
     * Maps an Integer row index to that row's attribute map.
     */
    private Map rowAttributes;

    protected ArrayList comps;
    /**
     * First focusable cell seen across all addRow calls; later focusable cells never replace it.
     */
    private WSFocusableComponent focusable;

    private boolean noBGColor;

    public WSHtmlTable(WSContext context, HttpServletRequest request, HttpServletResponse response, int colNum, boolean noBGColor) {
        super(context, request, response);
        this.colNum = colNum;
        this.noBGColor = noBGColor;
        comps = new ArrayList();

        setAttribute("cellspacing", "0");
        setAttribute("cellpadding", "4");
        setAttribute("border", "0");
    }

    public WSHtmlTable(WSContext context, HttpServletRequest request, HttpServletResponse response, int colNum) {
        this(context, request, response, colNum, false);
    }

    /**
     * Wraps one cell in a one-element array, so this passes the length check only when the table
     * has a single column.
     */
    public void addRow(Object row) {
        Object aRow[] = { row };
        addRow(aRow);
    }

    /**
     * Replaces string cells in the caller's array with escaped text and stores that same array, so
     * later printing uses the escaped values as they are.
     */
    public void addRow(Object row[]) {
        if (row.length != colNum)
            throw new WSRuntimeException("row length is invalid: " + row.length + " (expected " + colNum + ")");
        for (int i = 0; i < row.length; i++) {
            if (row[i] instanceof String)
                row[i] = escapeHtml((String) row[i]);
            if (focusable == null && row[i] instanceof WSFocusableComponent)
                focusable = (WSFocusableComponent) row[i];
        }
        comps.add(row);
    }

    /**
     * Setting the same attribute twice on a column overwrites the earlier value.
     */
    public void setColAttribute(int col, String attr, String value) {
        if (col >= colNum)
            throw new WSRuntimeException("column # " + col + " is out of bounds");
        if (columnAttributes == null)
            columnAttributes = new HashMap[colNum];
        if (columnAttributes[col] == null)
            columnAttributes[col] = new HashMap();
        columnAttributes[col].put(attr, value);
    }

    /**
     * The index is checked against the rows added so far, so a row's attributes can only be set
     * after that row has been added.
     */
    public void setRowAttribute(int row, String attr, String value) {
        if (row >= comps.size())
            throw new WSRuntimeException("row # " + row + " is out of bounds");
        if (rowAttributes == null)
            rowAttributes = new HashMap();
        Integer key = new Integer(row);
        Map map = (Map)rowAttributes.get(key);
        if (map == null) {
            map = new HashMap();
            rowAttributes.put(key, map);
        }
        map.put(attr, value);
    }

    public void setColumRightToLeft(int col, boolean rightToLeft) {
        setColAttribute(col, "dir", rightToLeft ? "rtl" : "ltr");
    }

    public String getFirstFocusableName() {
        return focusable == null ? null : focusable.getFirstFocusableName();
    }

    public void setNextFocusableName(String string) {
        // not supported
    }

    public void printHtml(PrintWriter out) {
        out.print("<table ");
        printAttributes(out);
        out.println(">");

        printRows(out);
        
        out.println("</table>");
        super.printHtml(out);
    }

    /**
     * noBGColor wins over alternateColors; with alternation, rows 0, 1 and 2 get table_bg_color,
     * table_bg_color_ex and table_bg_color.
     */
    protected void printRows(PrintWriter out) {

        boolean color = true;
        for (int i = 0; i < comps.size(); i++) {
            Object aRow[] = (Object [])comps.get(i);
            if (noBGColor) {
                out.print("<tr");
                printRowAttributes(out, i);
                out.println(">");
            }
            else if (alternateColors) {
                out.print("<tr class=" + (color ? "table_bg_color" : "table_bg_color_ex"));
                printRowAttributes(out, i);
                out.println(">");
                color = !color;
            } else {
                out.print("<tr class=table_bg_color");
                printRowAttributes(out, i);
                out.println(">");
            }

            for (int j = 0; j < colNum; j++) {
                out.print("<td");
                printColAttributes(out, j);
                out.println(">");
                // A null cell still produces an empty td, which keeps every row at colNum cells.
                if (aRow[j] != null) {
                    if (aRow[j] instanceof WSHtmlComponent)
                        ((WSHtmlComponent)aRow[j]).printHtml(out);
                    else
                        out.print(aRow[j].toString());
                }
                out.println("</td>");
            }
            out.println("</tr>\n");
        }
    }

    /**
     * A null value prints the bare attribute name, e.g. nowrap; otherwise it prints name='value',
     * with a space on each side.
     */
    protected void printColAttributes(PrintWriter out, int col) {
        if (columnAttributes == null || columnAttributes[col] == null)
            return;
        for (Iterator it = columnAttributes[col].entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            String value = (String)entry.getValue();

            out.print(" ");
            if (value == null)
                out.print(entry.getKey());
            else
                out.print(entry.getKey() + "=" + "'" + value + "'");
            out.print(" ");
        }
    }

    protected void printRowAttributes(PrintWriter out, int row) {
        if (rowAttributes == null)
            return;
        Integer key = new Integer(row);
        Map map = (Map)rowAttributes.get(key);
        if (map == null)
            return;
        for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            String value = (String)entry.getValue();

            out.print(" ");
            if (value == null)
                out.print(entry.getKey());
            else
                out.print(entry.getKey() + "=" + "'" + value + "'");
            out.print(" ");
        }
    }

    /**
     * Targets the most recently added row, so call it right after the matching addRow.
     */
    public void setCurrentRowAttribute(String attr, String value) {
        setRowAttribute(comps.size() - 1, attr, value);
    }
}
