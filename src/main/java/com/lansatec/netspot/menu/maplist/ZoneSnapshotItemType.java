/*
 * Lists the four kinds of entry a zone list item can be.
 */
package com.lansatec.netspot.menu.maplist;

public enum ZoneSnapshotItemType 
{ 
    ZONE,SNAPSHOT,NEW_ZONE,NEW_SNAPSHOT
}
