package JalvaNix;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class PairListUtil {

    
  private static final int otherPrefixLength = "OTHER:".length();

    
  private static String[] emptyPairs = new String[0];

    
  public static List<String> mergeProperties(List<String> props, Hashtable others) {
    boolean oldProps = props != null && props.size() > 0;
    ArrayList<String> pairs = null;
    if (props != null) {
      int size = props.size();
      pairs = new ArrayList<String>(size);
      for (int i = 0; i < size; i++) {
        pairs.add(props.get(i));
      }
    }
    if (others != null && others.size() > 0) {
      if (props == null) {
        pairs = new ArrayList<String>(others.size() * 2);
      }
      Enumeration names = others.keys();
      while (names.hasMoreElements()) {
        String name = (String) names.nextElement();
        String value = (String) others.get(name);
        if (oldProps) {
          int index = findKeyIndex(pairs, pairs.size(), name, name.length());
          if (index > -1) {
            pairs.set(index + 1, value);
            continue;
          }
        }
        pairs.add(name);
        pairs.add(value);
      }
    }
    return pairs;
  }

    
  public static String getValue(List<String> props, String key) {
    if (props == null || key == null) {
      return null;
    }
    int index = indexOfOption(props, key);
    if (index > -1) {
      return props.get(index + 1);
    } else {
      return null;
    }
  }

    
  public static List<String> getPropertyList(Argument object) {
    if (object == null) {
      return null;
    } else {
      return object.getProperties();
    }
  }

    
  public static String[] extractKeys(List<String> list) {
    String[] keys = null;
    if (list != null) {
      keys = new String[list.size() / 2];
      for (int i = 0; i < list.size(); i += 2) {
        keys[i / 2] = list.get(i);
      }
    }
    return keys == null ? emptyPairs : keys;
  }

    
  public static List<String> fromSettings(PropertyBag settings) {
    String[] keys = settings.getKeys();
    List values = new ArrayList<String>(keys.length * 2);
    for (String key : keys) {
      values.add(key);
      values.add(settings.get(key));
    }
    return values;
  }

    
  public static byte packFlags(boolean sortable, boolean calculated, boolean readOnly, boolean required,
      boolean searchable, boolean writable, boolean aggregate) {
    byte flags = 0;
    if (readOnly) {
      flags |= 1;
    }
    if (required) {
      flags |= 2;
    }
    if (searchable) {
      flags |= 4;
    }
    if (writable) {
      flags |= 8;
    }
    if (aggregate) {
      flags |= 16;
    }
    if (sortable) {
      flags |= 32;
    }
    if (calculated) {
      flags |= 64;
    }
    return flags;
  }

    
  public static Argument[] toSimpleArguments(Argument[] columns) {
    if (columns == null) {
      return new Argument[0];
    }
    Argument[] list = new Argument[columns.length];
    for (int i = 0; i < columns.length; i++) {
      if (columns[i] instanceof Argument) {
        list[i] = columns[i];
      } else {
        list[i] = Argument.create(columns[i].getName(), columns[i].getDataType(),
            columns[i].getDataType(), columns[i].getColumnSize(), columns[i].getColumnSize(), columns[i]);
      }
    }
    return list;
  }

    
  private static int indexOfOption(List<String> props, String key) {
    int size = props.size();
    int keyLength = key.length();
    int index = findKeyIndex(props, size, key, keyLength);
    if (index != -1) {
      return index;
    }
    if (
        keyLength > PairListUtil.otherPrefixLength &&
        key.regionMatches(true, 0, "OTHER:", 0, PairListUtil.otherPrefixLength)) {
      // if the key has the prefix "OTHER:" but we didn't find a match then don't check for the prefix
      return -1;
    }
    // check for OTHER: version of prop, where OTHER:PROPERTYNAME
    int otherKeyLength = keyLength + PairListUtil.otherPrefixLength;
    for (int i = 0; i < size; i += 2) {
      String item = props.get(i);
      if (item != null &&
          otherKeyLength == item.length() &&
          item.regionMatches(true, 0, "OTHER:", 0, PairListUtil.otherPrefixLength) &&
          item.regionMatches(true, PairListUtil.otherPrefixLength, key, 0, keyLength)) {
        return i;
      }
    }
    return -1;
  }

    
  private static int findKeyIndex(List<String> props, int size, String key, int keyLength) {
    for (int i = 0; i < size; i += 2) {
      String item = props.get(i);
      if (item != null && keyLength == item.length() && key.equalsIgnoreCase(item)) {
        return i;
      }
    }
    return -1;
  }

}
