/*
 * Declares how projects are looked up by name and saved.
 */
package project;

import mapdata.MapData;

public interface ProjectStore {
    MapData findProject(String name);

    void saveProject(MapData mapData, String string);
}
