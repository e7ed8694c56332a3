/*
 * Holds one table column's id, label, width and display flags; the fields are package-private, so
 * code in the same package reads them directly.
 */
package com.peltetec.ws.integration.profserv.commons.wssdk.ui;

public class WSColumn {
  String id;
  String label;
  String width;
  boolean sortable;
  boolean defaultsort;
  boolean sticky;
  boolean rightToLeft;
  boolean ascending;

  /**
   * Not sortable, not default-sorted and not sticky; rightToLeft and ascending start false in
   * every constructor.
   */
  public WSColumn(String id, String label, String width) {
    this(id, label, width, false, false, false);
  }

   /**
    * Same as the six-argument form with sticky false.
    */
   public WSColumn(String id, String label, String width, boolean sortable, boolean defaultsort) {
    this(id, label, width, sortable, defaultsort, false);
  }

  public WSColumn(String id, String label, String width, boolean sortable, boolean defaultsort, boolean sticky) {
    this.id = id;
    this.label = label;
    this.width = width;
    this.sortable = sortable;
    this.defaultsort = defaultsort;
    this.sticky = sticky;
  }

  public String getLabel() {
    return label;
  }

  public boolean getSortable() {
    return sortable;
  }

  public String getId() {
    return id;
  }

  public void setWidth(String width){
    this.width = width;
  }

  public void setRightToLeft(boolean rightToLeft) {
    this.rightToLeft = rightToLeft;
  }
}
