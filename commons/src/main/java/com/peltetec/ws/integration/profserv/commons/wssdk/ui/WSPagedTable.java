package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

import com.peltetec.ws.integration.profserv.commons.wssdk.WSEscape;
import com.peltetec.wssdk.WSContext;
import com.peltetec.wssdk.WSRuntimeException;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An HTML table that pages on the server, or sorts on the client through tablesorter when it is in
 * extended mode.
 */
public class WSPagedTable extends WSHtmlContainer {

    private final int EXTENDED_MODE_ROW_LIMIT = 50;
    private static final String DEFAULT_TABLE_ID = "defaultPagedTableId";

    private static final String DEFAULT_CHECKBOX_COLUMN_WIDTH = "1%";
    private static final String DEFAULT_CHECKBOX_NAME = "checkbox";

    protected String name;

    private ArrayList rows;
    private ArrayList rowValues;
    private List rowCheckboxNames;
    private Map rowAttributes;
    private Object[] footer = null;
    protected WSColumn[] columns;
    private WSToolbar toolbar;
    protected boolean hasCheckboxes;
    protected boolean noPaging;
    protected int numCheckboxes;
    private int numRows;
    private String sortcolumn;
    private boolean ascending, pageControlOnTop, allpages;
    private int perPage, page, inputCounter;
    private String defaultColumns[];
    protected String [] visibleColumns;
    private WSHtmlLink configureViewButton;
    private HashMap columnAttributes[];
    private int maxPageSize;
    private boolean maxPageExeeded;


    private  WSHtmlComponent headerTag;

    private String divStyle;


    //
    // defines if table is in basic or extended mode (sortable table)
    //
    // extended mode is ON IF 2 conditions are met:
    // 1) isSortable is true
    // 2) total number of rows in the table is less than certain limit
    //
    // basic mode is ON IF at least one of 2 conditions are met:
    // 1) isSortable is false
    // 2) total number of rows in the table is more than certain limit
    //

    private boolean isExtendedMode = true;

    //
    // defines if table can be sorted
    //
    // if table is sortable (default): it will be in extended mode if number of rows is less than certain limit
    // if table is not sortable: it will always be in basic mode
    //
    private boolean isSortable = true;

    // Searcable
    private boolean isSearchable = false;

    //
    // indicates that tablesorter will display
    // "please wait" message on top of the table if number of row > minRowsForWaitingMsg
    //
    private final static int MINIMUM_ROWS_FOR_PROGRESS_MESSAGE = 500;

    //
    // indicates that the row will be annotating with "checked" attribute
    // if there is only one row in checkbox column.
    //
    // Default value is true.
    //
    private boolean autoSingleRowSelection = true;

   // if table is searchable it have checkbox "display search panel"
    private WSHtmlInputCheckbox searchPanelCheckbox = null;

    // initial state of the "display search panel" checkbox
    private boolean searchPanelCheckboxState = false;

    public void setAutoSingleRowSelection(boolean autoSingleRowSelection) {
        this.autoSingleRowSelection = autoSingleRowSelection;
    }

    //
    // indicates that header checkbox will be checked
    //
    protected boolean checkAllSelection = false;

    public void setCheckAllSelection(boolean checkAllSelection) {
        this.checkAllSelection = checkAllSelection;
    }

    //the div id
      private String div;

    public String getDiv() {
        return div;
    }

    public void setDiv(String paramDiv) {
        this.div = paramDiv;
    }

    private class SortEntry implements Comparable {

        int entryIndex = -1;
        String entryValue = null;

        public SortEntry(int aIndex, String aValue) {
            this.entryIndex = aIndex;
            this.entryValue = aValue;
        }

        /**
         * Keys that differ only in case are ordered by the case-sensitive comparison, so the order
         * is total and repeatable. entryIndex holds the row's position in rows at the time it was
         * added.
         */
        public int compareTo(Object o) {
            // case-insensitive comparison, case-sensitive as tie-break
            int diff = entryValue.toLowerCase().compareTo(((SortEntry)o).entryValue.toLowerCase());

            if (diff == 0 ) {
                diff = entryValue.compareTo(((SortEntry)o).entryValue);
            }
            return diff;
        }
    }

    private Map subcolumns = new HashMap(3);


    public WSPagedTable(WSContext context, HttpServletRequest req, HttpServletResponse resp, String name, WSColumn columns[]) {
        this(context, req, resp, name, columns, null, false, false);
    }


    public WSPagedTable(WSContext context, HttpServletRequest req, HttpServletResponse resp, String name, WSColumn columns[], WSToolbar toolbar, boolean hascheckboxes) {
        this(context, req, resp, name, columns, toolbar, hascheckboxes, false);
    }

    public WSPagedTable(WSContext context, HttpServletRequest req, HttpServletResponse resp, String name, WSColumn columns[], WSButton buttons[], boolean hascheckboxes) {
        this(context, req, resp, name, columns, buttons == null ? null : new WSToolbar(context, req, resp, buttons), hascheckboxes, false);
    }

    public WSPagedTable(WSContext context, HttpServletRequest req, HttpServletResponse resp, String name, WSColumn columns[], WSButton buttons[]) {
        this(context, req, resp, name, columns, buttons, false);
    }


    public WSPagedTable(WSContext context, HttpServletRequest req, HttpServletResponse resp, String name, WSColumn columns[], WSToolbar toolbar, boolean hascheckboxes, boolean noPaging) {
        super(context, req, resp);

        this.name=name;
        this.columns=columns;
        this.toolbar=toolbar;
        this.hasCheckboxes=hascheckboxes;
        this.noPaging=noPaging;
        maxPageSize=-1;
        init();
    }

    /**
     * returns the name of the table. identifies the table. must be unique on the page!
     */
    public String getName() {
        return name;
    }

    public void setDefaultColums(String openertoken, String defaultColumns[], WSHtmlComponent header) {
        this.defaultColumns = defaultColumns;
        this.headerTag = header;
        initConfigurationFeature(openertoken);
    }
    public void setDefaultColums(String openertoken, String defaultColumns[]) {
        this.defaultColumns = defaultColumns;
        initConfigurationFeature(openertoken);
    }

    /**
     * adds a row of data to the table. all rows are added directly after the previous row. none can be inserted before or in between.
     * printing the table throws exception if row does not have exactly the same number of elements as columns.
     */
    public void addRow(List row) {
        addRow(row, null);
    }

    public void addRow(List row, int value) {
        addRow(row, String.valueOf(value));
    }

    public void addRow(List row, String value) {
        addRow(row.toArray(new Object[row.size()]), value);
    }

    /**
     * adds a row of data to the table. all rows are added directly after the previous row. none can be inserted before or in between.
     * printing the table throws exception if row does not have exactly the same number of elements as columns.
     */
    public void addRow(Object row[]) {
        addRow(row, (String) null);
    }

    public void addRow(Object row[], int value) {
        addRow(row, String.valueOf(value));
    }

    public void addRow(Object row[], int value, String checkboxName) {
        addRow(row, String.valueOf(value), checkboxName);
    }

    /**
     * this one adds a derived value to only show up if a checkbox o the row is checked
     * rowValue can be null to ignore this feature (a null value is same as using addRow(Object row[]) )
     */
    public void addRow(Object row[], String rowValue) {
        addRow(row, rowValue, null);
    }

    /**
     * rowValues and rowCheckboxNames exist only when the table has checkboxes. Each gets one entry
     * per row, even when that entry is null, so they stay index-aligned with rows.
     */
    public void addRow(Object row[], String rowValue, String rowCheckboxName) {
        rows.add(row);
        if (rowValues != null)
            rowValues.add(rowValue);

        if (rowCheckboxNames != null) {
            if (rowCheckboxName != null)
                rowCheckboxNames.add(rowCheckboxName);
            else
                rowCheckboxNames.add(checkboxName);
        }
    }



    /**
     * add 'footer' row for the table.
     * use this method to add a totals-like footer row at the end of the table.
     * footer is a row of any kind, may contain elements in any order, but number of the elements must be the same as number of columns
     */
    public void setFooter(Object footer[]) {
        this.footer = footer;
    }

    private void updateExtendedMode() {
        // Extended mode needs sortable and fewer than 50 rows: 49 rows stay extended, 50 switch to
        // basic. numRows comes only from setNumRows, not from addRow, so the table stays extended
        // until that is called. Calling setExtendedMode and then setNumRows or setSortable
        // recomputes and overrides the value set by hand.
        isExtendedMode = (isSortable && (numRows < EXTENDED_MODE_ROW_LIMIT));
    }


    /**
     * sets the total number of rows from the beginning to the current point
     */
    public void setNumRows(int num) {
        numRows=num;
        updateExtendedMode();
        resetPageSize();
    }

    /**
     * set if table is sortable
     */
    public void setSortable(boolean value){
        isSortable = value;
        updateExtendedMode();
    }

    public void setDefaultSortOrder(boolean value) {
        ascending = value;
    }

    /**
     * get if table can be sortable
     */
    public boolean isSortable(){
        return isSortable;
    }

    /**
      * @return if table is Searchable
      */
    public boolean isSearchable(){
        return false;
    }

    /**
     * isExtendedMode: get method
     */
    public boolean isExtendedMode() {
        return isExtendedMode;
    }

    /**
     * isExtendedMode: set method
     *
     * table in basic or extended mode (sortable table) depending on isSortable and
     * number of rows pararmeters
     */
    public void setExtendedMode(boolean val) {
        isExtendedMode = val;
    }

    public void setSearchable(boolean value){
        isSearchable = value;
    }

    /**
     * turn off paging in the table.
     * if this method is not called, the table defaults to pageing ON.
     * if paging is ON, then each page shows maximum number of rows, and page control is shown at the bottom to allow paging.
     */
    public void setPaging(boolean paging) {
        noPaging = !paging;
    }


    public boolean isAllPages(){
        return allpages;
    }

    public void  setMaxPageSize(int size) {
        maxPageSize=size;
        resetPageSize();
    }


    /**
     * retrieves the sort column
     */
    public String getSortColumn() {
        return sortcolumn;
    }

    private int getSortColumnIndex() {
        if (sortcolumn == null || columns == null ) {
            return -1;
        }

        for (int i =0; i<columns.length;i++) {
            if (columns[i].id.equals(sortcolumn)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With visibleColumns null, all columns are shown in model order, so the model index is also
     * the visible index.
     */
    private int getVisibleSortColumnIndex() {
        if (sortcolumn == null) {
            return -1;
        }

        if (visibleColumns != null) {
            for (int i =0; i < visibleColumns.length;i++) {
                if (visibleColumns[i].equals(sortcolumn)) {
                    return i;
                }
            }
            return -1;
        } else {
            return getSortColumnIndex();
        }

    }

    /**
     * use this method to obtain the name of the html parameter (a hidden field)
     * that signifies the column that the table is sorted on. this parameter is re-generated
     * by the table itself every time. this method is supposed to be used when building
     * an url that causes the user to reload the page with the same contents (probably unsorted,
     * maybe sorted differently or maybe with a different table altogether)..
     *  the name of the sort column is then extracted from the http request parameter by name "sortcolumn";
     * furthermore, ascending or descending must also be checked, coming from ascending;
     * use those two when getting data and creating the table on the next page
     */
    public String getSortColumnParameter() {
        // The table name prefix keeps the parameters of several tables on one page apart;
        // printHtml writes the hidden fields under these same names.
        return name+"sortcolumn";
    }

    public String getAscendingParameter() {
        return name+"ascending";
    }

    /**
     * returns the columns that were used to construct this table
     */
    public WSColumn[] getColumns() {
        return columns;
    }

    /**
     * returns visible columns
     */
    public WSColumn[] getVisibleColumns() {

        int visibleColumnsCount = getVisibleColumnsCount();
        WSColumn visColumns [] = new WSColumn[visibleColumnsCount];
        for (int i = 0; i < visibleColumnsCount; i++) {
            int indx  = (visibleColumns == null) ? i : viewToModel(visibleColumns[i]);
            visColumns[i] = columns[indx];
        }

        return visColumns;
    }


    /**
     * Returns datatype for selected visible column
     *
     * It parses all row's objects in the column and returns datatype for first non null value
     */
    public String getVisibleColumnDataType(int columnIndx) {

        // A row whose value has no known type is skipped, but dataType is still overwritten by
        // that null. "string" is returned only when no row is examined at all.
        int indx = (visibleColumns == null) ? columnIndx : viewToModel(visibleColumns[columnIndx]);
        String dataType = "string"; // default datatype
        for (int i = 0; i < rows.size(); i++) {
            Object row [] = (Object []) rows.get(i);
            if (row == null) {
                continue;
            }

            dataType = getValueDataType(row[indx]);
            if (dataType != null) {
                return dataType;
            }
        }
        return dataType;
    }


    /**
     * Get unique column values (distinct values), sorted
     */
    public String[] getVisibleColumnDataValues(int columnIndx) {

        // Distinct values are kept in a HashSet and then sorted case-sensitively. For components,
        // the associated object's text is used when one is present.
        Set result = new HashSet();
        int indx = (visibleColumns == null) ? columnIndx : viewToModel(visibleColumns[columnIndx]);

        for (int i = 0; i < rows.size(); i++) {
            Object row [] = (Object []) rows.get(i);
            if (row == null) {
                continue;
            }

            Object value = row[indx];
            if (value != null) {
                if (value instanceof WSHtmlComponent) {
                    WSHtmlComponent compositeComponent = (WSHtmlComponent) value;
                    Object object = compositeComponent.getAssociatedObject();

                    if (object != null) {
                        result.add(object.toString());
                    } else {
                        result.add(compositeComponent.toString());
                    }

                } else {
                    result.add(value.toString());
                }
            }
        }

        String values [] = (String []) result.toArray(new String [result.size()]);
        Arrays.sort(values);
        return values;
    }

    private String getValueDataType(Object value) {

        String dataType = null;

        if (value == null) {
            dataType = null;
        } else if (value instanceof WSHtmlComponent) {
            // value as html component can't be of single type, so it depends on object, attached to the component
            Object object = ((WSHtmlComponent) value).getAssociatedObject();
            dataType = (object == null) ? "string" : getValueDataType(object);

        } else if (value instanceof String) {
            dataType = "string";

        } else if (value instanceof Long) {
            dataType = "integer";

        } else if (value instanceof Integer) {
            dataType = "integer";

        } else if (value instanceof Date) {
            dataType = "date";

        } else if (value instanceof Double) {
            dataType ="float";

        } else if (value instanceof Float) {
            dataType ="float";

        } else if (value instanceof Boolean) {
            dataType = "boolean";
        }

        return dataType;
    }


    public boolean isHasCheckboxes() {
        return hasCheckboxes;
    }
    /**
     * use this method, to reset the set of columns for this table. this could be handy if the same table object
     * will eventually be used to display a different set of data.
     */

    public void setColumns(WSColumn columns[]) {
        // The current sortcolumn is kept and only filled when null. The subcolumns map stays as it
        // was built from the constructor's columns.
        this.columns=columns;

        if (sortcolumn == null) {
            sortcolumn = getDefaultSort();
        }
    }

    public WSToolbar getToolbar() {
        return toolbar;
    }

    /**
     * use this method, to reset the toolbar.
     */
    public void setToolbar(WSToolbar toolbar) {
        this.toolbar=toolbar;
    }

    public void setPage(int pageNumber) {
        page=pageNumber;
    }

    /**
     * if you call this method, then the PageControl will be displayed at the top of the page too.
     * when you call this method, nothing will be printed. the places for printing are reserved and
     * will be filled out when page is generated.
     */
    public void setPageControlOnTop(boolean value) {
        pageControlOnTop=value;
    }

    public boolean getPageControlOnTop(){
        return pageControlOnTop;
    }

    /**
     * this method returns the WSRange object with the start and end number of the range displayed on this page
     */
    public WSRange getRangeOnPage() {
        // The whole range is returned in extended mode, without paging, or when all rows are
        // shown. With 0 rows this is (0, -1). Otherwise, page 3 with perPage 50 and 120 rows gives
        // start 100 and end 149, clipped to 119.
        if (isExtendedMode) {
            return new WSRange(0, numRows - 1);
        }

        if (noPaging || (allpages && !maxPageExeeded)) {
            return new WSRange(0, numRows-1);
        }
        int page=getActualPage();

        int start=(page-1)*perPage;
        int end=start+perPage-1;
        if (end>numRows-1) end=numRows-1;
        return new WSRange(start, end);
    }


    public int getNumberOfRowsPerPage() {
        return perPage;
    }

    /**
     * this method returns current page index. this value is by default 1 (or taken from the request),
     * and can be changed by setPage.
     */
    public int getCurrentPageIndex() {
        return page;
    }




    //
    // init default name for check/uncheck all checkbox
    // it can be changed by calling setCheckAllJavascriptFunc and setCheckboxName

    protected String checkAllJavascriptFunc;
    protected String checkboxName = DEFAULT_CHECKBOX_NAME;
    protected String checkboxColumnWidth = DEFAULT_CHECKBOX_COLUMN_WIDTH;

    /**
     * Each call adds the hidden fields and toolbar controls again, so print an instance once. The
     * hidden fields are added as children, so super.printHtml writes them after the table.
     */
    public void printHtml(PrintWriter out) {
        add(new WSHtmlInputHidden(context, request, response, name+"sortcolumn", sortcolumn));
        add(new WSHtmlInputHidden(context, request, response, name+"page", page));
        add(new WSHtmlInputHidden(context, request, response, name+"allpages", allpages ? "1" : "0"));
        if (headerTag!=null) {
            if (toolbar==null) toolbar=new WSToolbar(context, request, response);
            toolbar.addControl(headerTag);
        }
        if (configureViewButton != null) {
            if (toolbar==null) toolbar=new WSToolbar(context, request, response);
            toolbar.addControl(configureViewButton);
        }

        // place DisplaySearchPanel checkbox into top customize toolbar
        if (isSearchable()) {
            if (toolbar==null) {
              toolbar=new WSToolbar(context, request, response);
            }

            // build & add search panel checkbox
            searchPanelCheckbox = new WSHtmlInputCheckbox(context, request, response, "checkboxDisplaySearchPanel", getStringDictionary().getString("search.panel.checkbox.label"), "on", new Boolean(searchPanelCheckboxState), "searchPanelCheckbox");
            searchPanelCheckbox.setAttribute("id", "searchPanelCheckbox" + Integer.toHexString(searchPanelCheckbox.hashCode()));
            toolbar.addControl(searchPanelCheckbox);
        }


        printJScript(out);
        printHeader(out);
        
        out.println("<tbody id='"+getAttribute("id")+"_tbody'>");
        SortEntry []sortEntries = null;
        if (isExtendedMode) {
            // Rows are sorted here in the same key order the client script gets through the
            // sortkey attributes.
            sortEntries = sortTableData();
        }

        for (int i = 0; i < rows.size(); i++) {
            // Passing the original index, not i, keeps the lookups in rowValues, rowCheckboxNames
            // and rowAttributes tied to the row as it was added. Striping uses that index too.
            int indx = (isExtendedMode && (sortEntries != null)) ? sortEntries[i].entryIndex : i;

            Object theRow [] = (Object []) rows.get(indx);

            if (rowValues != null) {
                printRow(out, indx, theRow, (String)rowValues.get(indx));
            } else {
                printRow(out, indx, theRow, null);
            }
        }
        out.println("</tbody>");
        if(isSearchable()) {
            out.println("<tbody id='"+getAttribute("id")+"_message_tbody' style='display: none;'>");
            out.println("<tr>");
            out.println("<td colspan='"+(columns.length+((hasCheckboxes) ? 1 : 0))+"'>");
            out.println(getStringDictionary().getString("table.search.returned.no.results"));
            out.println("</td>");
            out.println("</tr>");
            out.println("</tbody>");
        }

        printFooter(out);
        super.printHtml(out);

    }

    /**
     * This removes every "<...>" span, so "<b>Name</b>" becomes "Name"; entities such as "&nbsp;"
     * are kept. If the next '>' comes before the next '<', the rest of the text is appended
     * unchanged and stripping stops. Empty input returns "".
     */
    private String stripContentTags(String content) {
        StringBuffer value = new StringBuffer();
        int currentIndex = 0;
        do {
          int tagStart = content.indexOf("<", currentIndex);
          int tagEnd = content.indexOf(">", currentIndex);
          if ((tagStart != -1) && (tagEnd != -1) && (tagEnd > tagStart)) {
            String valuePart = content.substring(currentIndex, tagStart);
            value.append(valuePart);
            currentIndex = tagEnd + 1;

          } else {
            String valuePart = content.substring(currentIndex);
            value.append(valuePart);
            currentIndex = content.length();
          }

        } while (currentIndex < content.length());

        return value.toString();
    }

    /**
     * Returns the row order for extended mode, or null when the sort column is not among the
     * visible columns. The sort column is found by its visible position, then mapped back to its
     * model index to read the cell. Arrays.sort on objects is stable, so rows with equal keys keep
     * the order they were added in.
     */
    private SortEntry[] sortTableData() {
        int sortColumnIndex = getVisibleSortColumnIndex();

        int columnsToShow = getVisibleColumnsCount();
        if (sortColumnIndex != -1 && sortColumnIndex < columnsToShow) {
            SortEntry sortEntries[] = new SortEntry[rows.size()];
            int indx = (visibleColumns == null) ? sortColumnIndex : viewToModel(visibleColumns[sortColumnIndex]);

            for (int i = 0; i < rows.size(); i++) {
                Object dataCell = ((Object [])rows.get(i))[indx];

                String sortkey = getSortkey(dataCell);
                if (sortkey == null) {

                    String content = renderDataCellContent(dataCell);

                    if (dataCell instanceof WSHtmlComponent) {
                        content = stripContentTags(content);
                    }

                    sortkey = content;
                }

                sortEntries[i] = new SortEntry(i, sortkey);
            }

            if (ascending) {
                Arrays.sort(sortEntries);
            } else {
                Arrays.sort(sortEntries, Collections.reverseOrder());
            }

            return sortEntries;

        } else {

            return null;
        }
    }

    private int getVisibleColumnsCount() {
        return (visibleColumns == null) ? columns.length : visibleColumns.length;
    }

    private void init() {

        setAttribute("qa_name", name);
        // The id is derived from this instance's hash code. The script, the tbody ids and the
        // sorting div all refer to it.
        setAttribute("id", DEFAULT_TABLE_ID + "_" + Integer.toHexString(hashCode()));

        try {
            // When the parameter is missing, Integer.parseInt(null) also throws
            // NumberFormatException, so page falls back to 1. Out-of-range values are clamped
            // later by getActualPage.
            page=Integer.parseInt(request.getParameter(name+"page"));
        } catch (NumberFormatException x) {
            page=1;
        }

        allpages = true;

        // getDefaultSort needs a non-empty columns array; it falls back to column 0.
        sortcolumn=getDefaultSort();
        ascending=true;

        if (sortcolumn == null && columns != null) {
            sortcolumn=getDefaultSort();
        }

        perPage=50;
        rows=new ArrayList();
        if (hasCheckboxes) {
            rowValues=new ArrayList();
            rowCheckboxNames = new ArrayList();
        }

        initializeSubColumns();

    // set initial state of search panel checkbox -- true
    searchPanelCheckboxState = true;

}

    /**
     * A negative maxPageSize means no cap; the constructor sets -1. Since init always sets
     * allpages to true and nothing in this class changes it, the first branch is the one taken.
     * For example, max 200 and 350 rows give perPage 200, which makes two pages. Once set,
     * maxPageExeeded is never cleared. This runs from both setNumRows and setMaxPageSize, so the
     * order of those calls does not matter.
     */
    private void resetPageSize() {
        if (maxPageSize < 0) {
            return;
        }

        if (allpages) {
            if (numRows > maxPageSize) {
                perPage = maxPageSize;
                maxPageExeeded = true;
            }

        } else if (numRows > perPage && perPage > maxPageSize) {
                perPage = maxPageSize;
                maxPageExeeded = true;
        }

    }

    /**
     * defaultColumns must not be null. It also becomes visibleColumns, so only those columns are
     * shown. Each id in the list is followed by a comma.
     */
    private void initConfigurationFeature(String openertoken) {

        StringBuffer url = new StringBuffer();
        url.append(imgPrefix).append("configure_paged_table?").append("&token=").append(context.getSessionToken());
        url.append("&table=").append(name);
        url.append("&openertoken=").append(openertoken);
        url.append("&def_columns=");
        for (int i = 0; i < defaultColumns.length; i++) {
            url.append(defaultColumns[i]).append(",");
        }

        String columnToken = "TODO:";
        url.append("&colinfo=").append(columnToken);

        configureViewButton = new WSPopupLink(context, request, response, "configureview", url.toString(),

                        null, "customize_link", WSPopupLink.NORMAL_WIDE);

        WSHtmlImage img = new WSHtmlImage(context, request, response, "common/table.customize.view.gif", getStringDictionary().getString("table.configure_view"));

        img.setAttribute("align","absmiddle");
        configureViewButton.add(img);
        configureViewButton.add("&nbsp;");
        configureViewButton.add(getStringDictionary().getString("table.configure_view"));

        visibleColumns = defaultColumns;
    }


    /**
     * sets a column attribute: it will be printed inside the <td> tag of all table cells in the column
     */
    public void setColAttribute(int col, String attr, String value) {
        // The attribute array is sized to the column count at the first call; the value is printed
        // in double quotes.
        if (col >= columns.length)
            throw new WSRuntimeException("column # "+col+" is out of bounds");

        if (columnAttributes == null) {
            columnAttributes=new HashMap[columns.length];
        }

        if (columnAttributes[col] == null)
            columnAttributes[col]=new HashMap();

        columnAttributes[col].put(attr, value);
    }

    protected void printJScript(PrintWriter out) {

        if (isExtendedMode) {
            initializeJavascript(out);
        }
    }

    private String composeVisibleColumnsIDs() {
        StringBuffer result = new StringBuffer();
        WSColumn [] visibleColumns = getVisibleColumns();

        if (visibleColumns != null) {
            result.append("{");
            for (int i = 0; i < visibleColumns.length; i++) {
                if (i > 0) {
                    result.append(",");
                }

                // With checkboxes, ids are keyed by browser column position. For example, visible
                // "name","date" gives {1 : 'name',2 : 'date'}.
                int index = hasCheckboxes ? i + 1 : i;
                result.append(index);
                result.append(" : ");
                result.append("'");
                result.append(visibleColumns[i].getId());
                result.append("'");
            }
            result.append("}");

        } else {
            result.append("false");
        }

        return result.toString();
    }

    private void initializeJavascript(PrintWriter out) {

        //
        // initializeJavascript by default should sort table by table sort column
        // if sort colums is not found, initializeJavascript it using default sort column
        //

        int sortColumnIndex = getVisibleSortColumnIndex();
        // If the requested sort column is not visible, this falls back to the default column. The
        // index can still be -1 if that one is hidden too.
        if (sortColumnIndex == -1) {
            sortcolumn = getDefaultSort();
            sortColumnIndex = getVisibleSortColumnIndex();
        }

        String token = request.getParameter("token");

        //
        // Initialize sorting with tablesorter.js
        //
        out.println("<script language=JavaScript src='"+imgPrefix+"js/jquery/jquery.js'></script>\n");
        out.println("<script type=\"text/javascript\">\n"+
                "   jQuery.noConflict();\n"+
                "   var $j = jQuery;\n"+
                "</script>\n");
        out.println("<script language=JavaScript src='"+imgPrefix+"js/jquery/jquery.tablesorter.js'></script>");

        out.println(
                new StringBuilder()
                        .append("<script type=\"text/javascript\">\n")
                        .append("    $j(document).ready(function() {\n")
                        .append("        $j(\"table#").append(getAttribute("id")).append("\").tableSorter({\n")
                        .append("           token: '").append(token == null ? null : WSEscape.escapeJScript(token)).append("',\n")
                        .append("           table: '").append(getName()).append("',\n")
                        .append(sortColumnIndex != -1 ? "            sortDir: " + (ascending ? 0 : 1) + ",\n" + "            sortColumn: " + (hasCheckboxes ? sortColumnIndex + 1 : sortColumnIndex) + ",\n" : "")
                        .append("            sortClassAsc: 'paged_table_header_sorted',\n")
                        .append("            sortClassDesc: 'paged_table_header_sorted',\n")
                        .append(hasCheckboxes ? "            disableHeader: [0 ],\n" : "")
                        .append("            minRowsForWaitingMsg: ").append(MINIMUM_ROWS_FOR_PROGRESS_MESSAGE).append(",\n")
                        .append("            stripingRowClass: ['table_bg_color_ex', 'table_bg_color'],\n")
                        .append("            contextPath: '").append(imgPrefix).append("',\n")
                        .append("            columnIDs: ").append(composeVisibleColumnsIDs()).append("\n")
                        .append("        })\n")
                        .append("    });\n")
                        .append("    $j(document).sortStart(function(){\n")
                        .append("        $j.tableSorter.sortingProgressPopup.show();")
                        .append("    }).sortStop(function(){\n")
                        .append("        $j.tableSorter.sortingProgressPopup.hide();")
                        .append("    });")
                        .append("</script>")
                        .toString());
    }



    protected void printHeader(PrintWriter out) {

        if (toolbar!=null) toolbar.printHtml(out);

        // This opens the div that printFooter closes; both use the same test, so the tags pair up.
        if (div != null && (!(div.equals("")))) {
            out.print("<div id='"+div+"'");
            if (divStyle != null && !divStyle.equals("")){
                out.print(" style='"+divStyle+"' ");
            }
            out.println(">");
        }

        //
        // Print sorting div for sortable tables only
        //
        if (isExtendedMode) {
            printSortingDiv(out);

        }

        printTableTag(out);
        if (maxPageExeeded) {
            printPageMaxSizeWarning(out);
        }
        if (pageControlOnTop) {
            printPageControlRow(out);
        }
        printColumns(out);
    }


    private void printSortingDiv(PrintWriter out) {

        out.println("<div class=\"paged_table_sorting_outer\" id=\""+getAttribute("id")+"_sortingDiv\">");
        out.println("<div class=\"paged_table_sorting_inner\">" + getStringDictionary().getString("table.sorting.in.progress") + "</div>");
        out.println("</div>");
    }

    protected void printExtendedHeaderTitle(PrintWriter out, String theLabel) {
        printExtendedHeaderTitle(out, false, theLabel);

    }

    protected void printExtendedHeaderTitle(PrintWriter out, boolean isGroupParentColumn, String theLabel) {

        //
        // Script should set sort column
        // See initializeJavascript method
        //
        if (isGroupParentColumn) {
            out.print("<span>" + theLabel + "</span>");
        } else {
            out.print("<a href=\"#\" onclick=\"return false;\">" + theLabel + "</a>");
        }
    }

    protected void printColumns(PrintWriter out) {
        printColumns(out, "");
    }

    protected void printColumns(PrintWriter out, String align) {
        out.println("<thead>");
        printColumnHeaders(out, align);
        out.println("</thead>");
    }

    protected void printColumnHeaders(PrintWriter out, String align) {

        boolean hasSubcolumns = hasVisibleSubColumns();
        List subcolumnsList = hasSubcolumns ?  new ArrayList() : null;
        String rowspan = hasSubcolumns ? "rowspan=2 " : "";

        out.println("<tr>");
        if (hasCheckboxes) {

            //
            // If size of checkbox column is single - we need to mark it as "checked".
            //
            String checked = ((rows.size() == 1) && autoSingleRowSelection) || (checkAllSelection) ? " checked " : "";

            out.println(
                           new StringBuilder()
                                   .append("<th scope=\"col\" class=\"paged_table_header\" ")
                                   .append(rowspan)
                                   .append("width=\"").append(checkboxColumnWidth).append("\">")
                                   .append("<input type=checkbox ")
                                   .append(checked)
                                   .append("name=checkAllBox id=\"").append(name).append("\" ")
                                   .append("onClick=\"").append(checkAllJavascriptFunc != null ? checkAllJavascriptFunc : "checkAll").append("('").append(name).append("')\">")
                                   .append("</th>")
                                   .toString()
                    );
        }
        int columnsToShow = getVisibleColumnsCount();

        for (int i = 0; i < columnsToShow; i++) {
            int indx = (visibleColumns == null) ? i : viewToModel(visibleColumns[i]);
            WSColumn col = columns[indx];
            String [] subcols = getSubColumns(col);
            // A group parent spans its subcolumns with colspan. Every other header gets rowspan=2
            // when a second header row exists, so it covers both rows.
            String rowAttrs = (subcols.length > 0) ? "align=center colspan=" + subcols.length + " " :
                    ((align != null && ! align.equals("")) ? "align=" + align  + " " : "align=left ") + rowspan;

            if (subcols.length > 0) {
                subcolumnsList.addAll(Arrays.asList(subcols));
            }
            // Group parent headers use the aggregate style and never the sorted style.
            String style = (col instanceof WSSubColumn) ? "paged_table_aggregate_header" :
                    ((col.getId().equals(sortcolumn)) ? "paged_table_header paged_table_header_sorted" : "paged_table_header");
            out.println("<th scope=\"col\" class=\"" + style + "\"" + rowAttrs + "width=\"" + col.width + "\">");
            String label = (col instanceof WSSubColumn) ? ((WSSubColumn)col).getParentLabel() : col.getLabel();
            label = (label != null) ? escapeHtml(label) : "&nbsp;";

            if (isExtendedMode) {
                printExtendedHeaderTitle(out, (col instanceof WSSubColumn), label);
            } else {
                printSimpleHeaderTitle(out, col, (col instanceof WSSubColumn), label);
            }

            out.println("</th>");
            // The group's subcolumns must be adjacent in visible order. For example, a group of 3
            // at visible position 2 moves i to 4, and the loop goes on at 5.
            if (col instanceof WSSubColumn) {
                // skip the whole group; the loop increment adds the last one
                i = i + subcols.length - 1;
            }
        }
        out.println("</tr>");
        if (hasSubcolumns) {
            out.println("<tr>");
            for (Iterator it = subcolumnsList.iterator(); it.hasNext();) {
                String subcolumn = (String) it.next();
                // Each subcolumn id must be a real column id; otherwise viewToModel gives -1 and
                // indexing fails.
                int indx = viewToModel(subcolumn);
                WSColumn col = columns[indx];
                String cellStyle =  (col.getId().equals(sortcolumn)) ? "paged_table_header paged_table_header_sorted" : "paged_table_header";
                out.println("<th scope=\"col\" class=\"" + cellStyle + "\" width=\"" + col.width + "\">");
                String label = (col.label == null) ? "&nbsp;" : escapeHtml(col.label);
                if (isExtendedMode) {
                    printExtendedHeaderTitle(out, label);
                } else {
                    printSimpleHeaderTitle(out, col, false, label);
                }
                out.println("</th>");
            }

            out.println("</tr>");

        }
    }

    private void printSimpleHeaderTitle(PrintWriter out, WSColumn theColumn, boolean isGroupParentColumn, String theLabel) {

        // A group parent cannot be sorted on; its subcolumns always can.
        boolean sortable;
        if (theColumn instanceof WSSubColumn) {
            sortable = (!isGroupParentColumn);
        } else {
            sortable = theColumn.sortable;
        }
        if (sortable) {
            boolean addSortSign = theColumn.id.equals(sortcolumn);
            if (addSortSign) {
                out.println("<table><tr><td>");
                out.print("<img src='"+imgPrefix+"images/common/sortby.gif' border=0>");
                out.println("</td><td>");
            }

            out.println("<a href=\"#\" onclick=\"handleTableSorting('" +
                       name + "','" + WSEscape.escapeUrl(theColumn.id) +
                       "');\">" + theLabel + "</a>");

            if (addSortSign) {
                out.println("</td></tr></table>");
            }

         } else {
            out.println("<span>" + theLabel + "</span>");
        }

    }

    protected void printRow(PrintWriter out, int rownum, Object row[], String rowvalue) {

        boolean firstColumnCellPrinted = false;
        // The length check is against all model columns, not just the visible ones. Every row
        // keeps a value for each column, whichever are shown.
        if (row.length != columns.length)
            throw new WSRuntimeException("illegal number of objects in a row: "+row.length+" (expected "+columns.length+")");

        printRowTag(out, rownum);

        if (hasCheckboxes) {
            // A row added without a value gets an empty cell instead of a checkbox.
            if (rowvalue == null) {
                out.println("<td scope=\"row\" valign=top></td>");

            } else {
                String rowCheckBoxName = null;
                if (rowCheckboxNames != null) {
                    // This relies on rowCheckboxNames having exactly one entry per row, in the
                    // same order as rows; addRow keeps that.
                    rowCheckBoxName = (String)rowCheckboxNames.get(rownum);
                }

                //
                // If size of checkbox column is single - we need to mark it as "checked".
                //
                String checked = ((rows.size() == 1) && autoSingleRowSelection) ? " checked " : "" ;
                out.println(
                            new StringBuilder()
                                    .append("<td scope=\"row\" valign=top><input type=checkbox ")
                                    .append(checked)
                                    .append("id=\"").append(name).append("\"")
                                    .append(" name=\"").append(rowCheckBoxName != null ? rowCheckBoxName : checkboxName).append("\"")
                                    .append(" value=\"").append(WSEscape.escapeHtml(rowvalue)).append("\"")
                                    .append(" onClick=\"handleCheckboxClick(event,'").append(WSEscape.escapeJScript(name)).append("')\">")
                                    .append("</td>")
                                    .toString()
                );
            }
            firstColumnCellPrinted = true;
        }

        int columnsToShow = getVisibleColumnsCount();

        for (int j = 0; j < columnsToShow; j++) {

            int i = (visibleColumns == null) ? j : viewToModel(visibleColumns[j]);
            printDataCell(out, i, row[i], rownum, !firstColumnCellPrinted);
            firstColumnCellPrinted = true;
        }

        out.println("</tr>");
    }


    /**
     * This returns null for String values, for components with no associated object, and for types
     * not listed here. A null key means no sortkey attribute is printed, and sortTableData falls
     * back to the rendered cell text. A null value gets "", so it sorts first when ascending.
     */
    private String getSortkey(Object value) {


        String sortkey = null;

        if (value==null) {
            sortkey="";
        } else if (value instanceof WSHtmlComponent) {

            // value as html component can't be of single type, so it depends on object, attached to the component
            Object object = ((WSHtmlComponent) value).getAssociatedObject();
            // A String attached to a component is used as the key directly. Recursing on it would
            // give null, because Strings have no branch here.
            sortkey = (object == null) ? null :
                    ((object instanceof String) ? object.toString() : getSortkey(object));

        } else if (value instanceof Long) {
            sortkey = convertNumberToString(((Long)value).longValue());
        } else if (value instanceof Integer) {
            sortkey = convertNumberToString(((Integer)value).longValue());
        } else if (value instanceof Date) {
            sortkey = convertNumberToString(((Date)value).getTime());
        } else if (value instanceof Double)
            sortkey = convertNumberToString((long) (((Double)value).doubleValue()*1000d));
        else if (value instanceof Float)
            sortkey = convertNumberToString((long) (((Float)value).doubleValue()*1000d));
         else if (value instanceof Boolean)
            sortkey = value.toString();

        return sortkey;
    }

    protected void printDataCell(PrintWriter out, int col, Object value, int row, boolean isFirstColumnCell) {

        String content = renderDataCellContent(value);
        out.print("<td "+(isFirstColumnCell ? "scope=\"row\" " : ""));
        printCellAttributes(out, col, row);
        out.println(" ");
        if (isExtendedMode) {
            String sortkey = getSortkey(value);
            // Only typed values get a sortkey attribute; string cells have none.
            if (sortkey!=null)
                out.println("sortkey='"+sortkey+"' ");
        }
        printColAttributes(out, col);
        out.println((columns[col].rightToLeft ? "dir=rtl" : "")+">");
        out.println(content);
        out.println("</td>");
    }

    protected void printCellAttributes(PrintWriter out, int col, int row) {
         out.print("valign=top class=paged_table_content");
    }

    protected String renderDataCellContent(Object value) {
        String content = null;

        if (value==null) {
            content="&nbsp;";
        } else if (value instanceof WSHtmlComponent) {
            content = value.toString();
        } else if (value instanceof Long) {
            content = getStringDictionary().getFormattedNumber(((Long)value).longValue());
        } else if (value instanceof Integer) {
            content = getStringDictionary().getFormattedNumber(((Integer)value).longValue());
        } else if (value instanceof String) {
            // An empty string becomes "&nbsp;" so the cell still has content. Components and
            // formatted integers are printed without escaping.
            content = (value.equals("") ? "&nbsp;" : escapeHtml(value.toString()));
        } else if (value instanceof Date) {
            content = escapeHtml(getStringDictionary().getFormattedDate((Date)value));
        } else if (value instanceof Float) {
            content = escapeHtml(getStringDictionary().getFormattedNumber(((Float)value).doubleValue()));
        } else if (value instanceof Double) {
            content = escapeHtml(getStringDictionary().getFormattedNumber(((Double)value).doubleValue()));
        } else {
            content = escapeHtml(value.toString());
        }

        return content;
    }

    /**
     * Sort keys for numbers are hex strings built so that comparing them as text gives numeric
     * order. Non-negative values are zero-padded to 16 digits: 255 becomes "00000000000000ff" and
     * 4096 becomes "0000000000001000". Long.toHexString of a negative value is the 16-digit two's
     * complement, so -1 becomes "-ffffffffffffffff" and -2 becomes "-fffffffffffffffe". Within the
     * negatives, two's complement keeps numeric order. The leading '-' sorts before '0', so every
     * negative sorts before every non-negative.
     */
    private String convertNumberToString(long number) {
        String hex = Long.toHexString(number);
        if (number >= 0) {
            for (int i = hex.length(); i < 16; i++) {
                hex = "0"+hex;
            }
        }

        return number >= 0 ? hex : "-"+hex;
    }

    /**
     * returns index of a column, represented by 'visible' column ID.
     * if this method returns -1, then the translation did not succeed.
     * (can happen when table is not initialized yet.)
     */
     protected final int viewToModel(String id) {

         for (int i =0; i<columns.length;i++) {
             if (columns[i].id.equals(id)) {
                 return i;
                }
         }
         return -1;
   }

    /**
     * sets a row attribute: it will be printed immediately after the <tr> tag for the row.
     * row tag not included. for example, if you say setRowAttribute("a", "b"), then you will see
     * <tr a='b'> in your HTML.
     * row number is 0-based
     */
    public void setRowAttribute(int row, String attr, String value) {
        // Rows must be added before their attributes are set; the key is the row's index at add
        // time.
        if (row >= rows.size()) { throw new WSRuntimeException("row # "+row+" is out of bounds"); }
        if (rowAttributes == null) { rowAttributes=new HashMap(); }
        Integer rn = new Integer(row);
        Map map = (Map)rowAttributes.get(rn);
        if (map == null) { map = new HashMap(); rowAttributes.put(rn, map); }
        map.put(attr, value);
    }

    public void setRowAttribute(String attr, String value) {
        // This targets the most recently added row, so call it after addRow.
        setRowAttribute(rows.size()-1, attr, value);
    }

    protected void printRowAttributes(PrintWriter out, int rownum) {
        if (rowAttributes == null) { return; }
        Integer rn = new Integer(rownum);
        Map map = (Map)rowAttributes.get(rn);
        if (map == null) { return; }
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            String val = (String)entry.getValue();

            out.print(" ");

             // A null value prints the attribute name alone; other values are printed in single
             // quotes.
             if (val == null) out.print(""+entry.getKey());
            else { out.print(""+entry.getKey()+"='"+val+"'"); }

            out.print(" ");
        }
    }

    protected void printRowTag(PrintWriter out, int rowNum) {
        out.print("<tr");

        printRowAttributes(out, rowNum);

        if (rowNum % 2 == 0) {
            out.print(" class=table_bg_color");
        } else {
            out.print(" class=table_bg_color_ex");
        }

        out.println(">");
    }

    protected void printTableTag(PrintWriter out) {

        out.print("<table cellpadding=5");
        printAttributes(out);
        out.println(" cellspacing=0 border=0>");
    }



    protected boolean hasPageControlVisible() {
        // There is no page control when paging is off or all rows fit into perPage.
        return (noPaging || numRows <= perPage) ? false :  true;
    }

    protected void printPageMaxSizeWarning(PrintWriter out) {

        out.println("<tr bgcolor=white><td align=center colspan="+(columns.length+(hasCheckboxes ? 1 : 0))+">");
        out.println("<span class=page_error>"+getStringDictionary().getFormattedString("table.page_size_warning", new Integer(maxPageSize))+"</span>");
        out.println("</td></tr>");
    }

    protected void printPageControlRow(PrintWriter out) {
        if (!hasPageControlVisible()) return;

        out.println("<tr bgcolor=white><td align=center colspan="+(columns.length+(hasCheckboxes ? 1 : 0))+">");
        printPageControl(out);
        out.println("</td></tr>");
    }

    protected void printPageControl(PrintWriter out) {

        if (isExtendedMode) {
            return;
        }

        // When every row is on one page, only the link back to page-by-page mode is printed.
        if (allpages && !maxPageExeeded) {
            out.println("&nbsp;&nbsp;<a class=paged_table_page_nums href=\"#\" onclick=\"handleTableAllPages('"+name+"',0,"+page+")\">("
                    +getStringDictionary().getString("table.page_by_page")+")</a>");
            return;
        }

        // Up to 15 pages, every page number is listed. Beyond that, a "page X of Y" line with a
        // go-to field is shown.
        int npages=(numRows/perPage)+((numRows%perPage>0)?1:0);
        if (npages==0) npages=1;
        if (npages <= 15) {
            printSimplePageControl(out, npages);
        } else {
            printComplexPageControl(out, npages);
        }
    }

    protected void printSimplePageControl(PrintWriter out, int npages) {
        int page=getActualPage();
        printNextPrev(out, false, page>1, page);
        for (int i=1;i<=npages;i++) {
            if (i==page) {
                out.println("<font class=paged_table_page_nums>"+i+"</font>&nbsp;&nbsp;");
            } else {
                out.println("<a class=paged_table_page_nums href=\"#\" onclick=\"handleTablePageing('"+name+"',"+i+");\">"+i+"</a>&nbsp;&nbsp;");
            }
        }
        printNextPrev(out, true, page<npages, page);
        printAllPages(out, page);
    }

    protected  void printComplexPageControl(PrintWriter out, int npages) {
        int page=getActualPage();
        out.println("<table><tr><td>");
        printNextPrev(out, false, page>1, page);
        out.println("</td><td>");
        Object args[] = { String.valueOf(page), String.valueOf(npages) };
        out.print(getStringDictionary().getFormattedString("table.pageofpages", args));
        out.println("&nbsp;&nbsp;</td><td>");
        printNextPrev(out, true, page<npages, page);
        out.println("</td><td>");
        out.println(getStringDictionary().getString("table.goto"));
        out.println("</td><td>");
        // The counter gives a different field name each time the control is printed, for example
        // both above and below the table.
        String fieldName = name+"pagectr"+(inputCounter++);
        out.println("<input type=text name="+fieldName+" size=2 onkeydown=\"" +
                "if ((document.layers && event.which == 13) || " +
                "    (document.all && event.keyCode == 13)) { " +
                "   handleTablePageing('"+name+"', value); " +
                "   return false; " +
                "     } else return true;\">");
        out.println("</td><td>");
        // The link reads the field from document.forms[0], so the table has to sit inside the
        // page's first form.
        out.println("<a href=\"#\" onclick=\"handleTablePageing('"+name+"', document.forms[0]."+fieldName+".value);\"><img border=0 align=absmiddle src=\""+imgPrefix+"images/common/pagedtable.go.gif\" alt="+WSEscape.escapeHtml(getStringDictionary().getString("table.go"))+"></a>");
        out.println("</td><td>");
        printAllPages(out, page);
        out.println("</td></tr></table>");
    }

    protected void printNextPrev(PrintWriter out, boolean next, boolean enabled, int page) {

        String tag = WSEscape.escapeHtml(getStringDictionary().getString("table."+(next ? "next" : "prev")));

        String img="table.";
        img+=next?"next.":"prev.";
        img+=enabled?"enabled":"disabled";
        img="<img src=\""+imgPrefix+"images/common/"+img+".gif\" border=0 "
             + "align=absmiddle>";
        String html = next ? tag+"&nbsp;"+img : img+"&nbsp;"+tag;
        if (enabled)
            out.print("<a class=paged_table_page_nums href=\"#\" onclick=\"handleTablePageing('"+name+"',"+(page + (next ? 1 : -1))+");\">"+html+"</a>");
         else out.print(html);
        out.println("&nbsp;&nbsp;");
    }

    protected void printAllPages(PrintWriter out, int page) {
        // Once the cap is exceeded, the link offers small pages (flag 0) instead of all pages
        // (flag 1).
        if (!maxPageExeeded)
                out.println("&nbsp;&nbsp;<a class=paged_table_page_nums href=\"#\" onclick=\"handleTableAllPages('"+name+"',1,"+page+");\">("
                    +getStringDictionary().getString("table.all_pages")+")</a>");
        else
            out.println("&nbsp;&nbsp;<a class=paged_table_page_nums href=\"#\" onclick=\"handleTableAllPages('"+name+"',0,"+page+");\">("
                    +getStringDictionary().getString("table.small_pages")+")</a>");
    }

    protected void printFooter(PrintWriter out) {
        if (footer!=null) {
            out.println("<tfoot>");
            // Row number 0 means the footer gets row 0's attributes and stripe class. The null
            // value leaves its checkbox cell empty. The footer must have exactly columns.length
            // elements.
            printRow(out, 0, footer, null);
            out.println("</tfoot>");
        }
        printPageControlRow(out);
        out.println("</table>");

        if (div != null && (!(div.equals("")))) {
            out.println("</div>");
        }
    }


    /**
     * Clamps the requested page into 1..npages, where npages = ceil(numRows/perPage) and is at
     * least 1. For example, 120 rows at 50 per page make 3 pages, so page 7 gives 3 and page 0
     * gives 1.
     */
    private int getActualPage() {
        int npages=(numRows/perPage)+((numRows%perPage>0)?1:0);
        if (npages==0) npages=1;
        if (page>npages) return npages;
        if (page<1) return 1;
        return page;
    }

    private String getDefaultSortOrder() {

        for(int i=0;i<columns.length;i++) {
            if (columns[i].defaultsort) return String.valueOf(columns[i].ascending);
        }
        return String.valueOf(columns[0].ascending);
    }

    private String getDefaultSort() {

        for (int i=0;i<columns.length;i++) {
            if (columns[i].defaultsort) return columns[i].id;
        }
        return columns[0].id;
    }


    /**
     * prints the column attributes set by setColAttribute for the given column
     */
    protected void printColAttributes(PrintWriter out, int col) {

        if (columnAttributes == null || columnAttributes[col] == null) { return; }

        for (Iterator it = columnAttributes[col].entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            String val = (String)entry.getValue();

            out.print(" ");

            if (val == null) out.print(""+entry.getKey());
            else { out.print(""+entry.getKey()+"=\""+val+"\""); }

            out.print(" ");
        }
    }

    public void setCheckboxName(String checkboxName) {
        this.checkboxName = checkboxName;
    }

    public void setCheckAllJavascriptFunc(String javascriptFuncName) {
        this.checkAllJavascriptFunc = javascriptFuncName;
    }

    public void setDivStyle(String divStyle) {
        this.divStyle = divStyle;
    }

    public boolean isVisible(String id) {
        if (visibleColumns==null) { return true; }
        for (int i=0;i<visibleColumns.length;i++) {
            if (id.equals(visibleColumns[i])) { return true; }
        }
        return false;
    }

    public boolean isVisible(String ids[]) {
        if (visibleColumns==null) { return true; }
        List idsList=Arrays.asList(ids);
        for (int i=0;i<visibleColumns.length;i++) {
            if (idsList.contains(visibleColumns[i])) { return true; }
        }
        return false;
    }

    private void initializeSubColumns() {
        WSSubColumn.initializeSubColumns(columns, subcolumns);
    }

    private boolean hasVisibleSubColumns() {
        if (subcolumns.isEmpty()) {
            return false;
        }

        int columnsToShow = getVisibleColumnsCount();

        for (int j = 0; j < columnsToShow; j++) {
            int i = (visibleColumns == null) ? j : viewToModel(visibleColumns[j]);

            if (columns[i] instanceof WSSubColumn) {
                return true;
            }
        }
        return false;
    }

    private String[] getSubColumns(WSColumn column) {
        // A plain column has no group; a subcolumn returns every id registered under its parent
        // id.
        if (! (column instanceof WSSubColumn)) {
            return new String[0];
        }
        return (String [])subcolumns.get(((WSSubColumn)column).getParentId());
    }

}
