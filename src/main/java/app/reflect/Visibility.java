/*
 * The four declaration visibility levels; lookupByName is an EntryList built from all the
 * constants.
 */
package app.reflect;

import app.enums.EntryList;
import app.enums.EntryLists;

public enum Visibility
{
  PUBLIC,
  PROTECTED,
  INTERNAL,
  PRIVATE;

  private static final EntryList lookupByName = EntryLists.of(values());
  
  private Visibility() {}
}
