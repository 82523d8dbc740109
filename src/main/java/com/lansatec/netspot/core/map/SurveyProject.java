package com.lansatec.netspot.core.map;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One project on disk: its name and the map.json file of each of its zones.
 */
public class SurveyProject {
    private final String name;
    private final List<File> maps = new ArrayList<>();

    public SurveyProject(String name, File firstMap) {
        this.name = name;
        if (firstMap != null) {
            maps.add(firstMap);
        }
    }

    public String getName() {
        return name;
    }

    public List<File> getMaps() {
        return maps;
    }

    public int getZoneCount() {
        return maps.size();
    }

    public void addMap(File mapFile) {
        maps.add(mapFile);
    }

    public void clear() {
        maps.clear();
    }
}
