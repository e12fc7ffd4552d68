/*
 * Indexed list of ListEntry items kept in an ArrayList; getItem and setItem need an index from 0
 * to count minus 1, and setItem replaces rather than appends.
 */
package JalvaNix;

import java.util.ArrayList;
import java.util.List;

class ItemList
extends MimeBase
{
  private List<ListEntry> items;
  
  public ItemList()
  {
    this.items = new ArrayList<ListEntry>();
  }

  public void clearItems()
  {
    this.items.clear();
  }

  public int getCount()
  {
    return this.items.size();
  }

  public void addItem(ListEntry item)
  {
    this.items.add(item);
  }

  public ListEntry getItem(int idx)
  {
    return this.items.get(idx);
  }

  public void setItem(ListEntry item, int idx)
  {
    this.items.set(idx, item);
  }
}
