/*
 * Loads wall materials from a JSON file and caches them as a list. getMaterials asks the
 * PredictiveLoader to copy JSON files when the path is missing, then parses the file once through
 * loadJsonMaterials, which tries the version 5 layout before the version 4 one. Material and its
 * subclasses are inner classes, so each needs a WallMaterials instance to be created.
 * CustomMaterial fills in default values from a wall type code, and EMaterials maps integer codes
 * to named constants.
 */
package com.lansatec.predictive;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class WallMaterials {
    /**
     * Null until the first getMaterials call. After that the same list is returned, even when
     * loading failed and left it empty, so nothing is reloaded.
     */
    private ArrayList cachedMaterials;
    private String path;
    private PredictiveLoader fileLoader;
    /**
     * Parsed at most once per instance and reused by later getMaterials calls.
     */
    private JsonWallMaterial jsonMaterials;
    private String LOG_TAG = "*" + WallMaterials.class.getSimpleName() + "*";

    public static enum  EMaterials {
        NONE(0),
        BRICK(3),
        WOOD(4),
        GLASS(5),
        CONCRETE(12),
        RETAIL_SHELVING(20);

        private final int value;

        private EMaterials(int value) {
            this.value = value;
        }

        public int value() { return value; }

        /**
         * Overloads the enum's built-in valueOf(String) with an int version. Any unlisted code
         * falls to NONE, for example 7 returns NONE, as 0 does.
         */
        public static EMaterials valueOf(int value) {
            switch (value) {
                case 3:
                    return BRICK;
                case 4:
                    return WOOD;
                case 5:
                    return GLASS;
                case 12:
                    return CONCRETE;
                case 20:
                    return RETAIL_SHELVING;
                default:
                    return NONE;
            }
        }
    }

    public WallMaterials(String filePath, PredictiveLoader fileLoader) {
        this.path = filePath;
        this.fileLoader = fileLoader;
    }

    /**
     * Leaves path and loader null. toCustomMaterial uses an instance made this way as the outer
     * object for a new CustomMaterial.
     */
    public WallMaterials() {
        this.path = null;
        this.fileLoader = null;
    }

    public class CustomMaterial extends Material {
        /**
         * Sets Name to "Custom " plus the kind's text, and sets absorption and reflection from the
         * kind. For example, WINDOW gives 1.0 and 0.11, and an unmatched kind gives 0 and 0. Id
         * stays 0 and Type stays unset.
         */
        private CustomMaterial(int wallType) {
            super();
            this.Name = "Custom " + MaterialKinds.fromCode(wallType).toString();
            switch (MaterialKinds.fromCode(wallType)) {
                case WALL:
                    this.Absorption = 4.0F;
                    this.Reflection = 0.31F;
                    break;
                case WINDOW:
                    this.Absorption = 1.0F;
                    this.Reflection = 0.11F;
                    break;
                case DOOR:
                    this.Absorption = 0.5F;
                    this.Reflection = 0.31F;
                    break;
                case RACK:
                    this.Absorption = 2.5F;
                    this.Reflection = 0.21F;
                    break;
                default:
                    this.Absorption = 0.0F;
                    this.Reflection = 0.0F;
            }

        }
        public String Name;

        public boolean isEmpty() {
            return Id == 0 && Absorption == 0.0F && Reflection == 0.0F && AppUtils.isBlank(Name);
        }
    }

    /**
     * A blank path returns null. If the version 5 read gives null or a JsonVersion of -1, the same
     * file is read again as version 4. That second result, possibly null, is returned.
     */
    public static JsonWallMaterial loadJsonMaterials(String AFileWallMaterials, String caption) {
        if (AppUtils.isBlank(AFileWallMaterials)) return null;
        JsonWallMaterial result = (JsonWallMaterial)AppUtils.readJson(AFileWallMaterials, JsonWallMaterialVer5.class, "getJsonWallMaterials5 from " + caption);
        if (result == null || result.getJsonVersion() == -1)
            result = (JsonWallMaterial)AppUtils.readJson(AFileWallMaterials, JsonWallMaterialVer4.class, "getJsonWallMaterials4 from " + caption);
        return result;
    }

    public Material createCustomMaterial(int wallType) {
        return new CustomMaterial(wallType);
    }

    /**
     * Only CustomMaterial inputs are copied; any other input gives null. Type must hold at least
     * one element. The copy keeps absorption and reflection, resets Id to 0, and gets a fresh
     * one-element Type array and a Name rebuilt from that code.
     */
    public static Material toCustomMaterial(Material material) {
        if (material instanceof CustomMaterial) {
            WallMaterials factory = new WallMaterials();
            Material custom = factory.createCustomMaterial(material.Type[0]);
            custom.Absorption = material.Absorption;
            custom.Reflection = material.Reflection;
            custom.Id = 0;
            custom.Type = new int[]{material.Type[0]};
            return custom;
        } else
            return null;
    }

    public class Material {
        public int Id = 0;
        public float Absorption = 0.0F;
        public float Reflection = 0.0F;
        public int[] Type;

        public int hashCode() {
            // The float fields are added before truncating to int
            int result = 17;
            // Example with Id 1 and Absorption 4.0: (31*17+1)*31 = 16368, then adding 4.0 gives
            // 16372.
            result = (int) ((31 * result + this.Id) * 31 + this.Absorption);
            // With Reflection 0.31, 16372*31 = 507532 plus 0.31 truncates back to 507532, so
            // fractional reflection values below 1 have no effect here.
            result = (int) (result * 31 + this.Reflection);
            return result;
        }

        /**
         * Type is not considered, so a material with only Type set still counts as empty.
         */
        public boolean isEmpty() {
            return Id == 0 && Absorption == 0.0F && Reflection == 0.0F;
        }
    }

    public class MaterialVer5 extends Material {
        public String Name = "";

        @Override
        public boolean isEmpty() {
            return Id == 0 && Absorption == 0.0F && Reflection == 0.0F && AppUtils.isBlank(Name);
        }
    }

    public class MaterialVer4 extends Material {
        public Name Name;
        public String Img;

        public MaterialVer4() {
            this.Name = new Name();
            this.Img = "";
        }

        @Override
        public boolean isEmpty() {
            // Tests Img rather than Name, unlike MaterialVer5, which tests its Name string.
            return Id == 0 && Absorption == 0.0F && Reflection == 0.0F && "".equals(this.Img);
        }
    }

    public class Name {
        public String en;
        public String ru;
        public String uk;
    }

    /**
     * Lets loadJsonMaterials and getMaterials handle both file layouts through one type.
     */
    interface JsonWallMaterial {
        int getJsonVersion();
        int getNeedConfirmationIfVersionLess();
        Material[] getMaterial();
    }

    public class JsonWallMaterialVer5 implements JsonWallMaterial {
        private int JsonVersion;
        public MaterialVer5[] Material;
        private int NeedConfirmationIfVersionLess = 0;

        @Override
        public int getJsonVersion() {
            return JsonVersion;
        }

        @Override
        public Material[] getMaterial() {
            return Material;
        }

        public int getNeedConfirmationIfVersionLess() {
            return NeedConfirmationIfVersionLess;
        }
    }

    public class JsonWallMaterialVer4 implements JsonWallMaterial {
        private int JsonVersion;
        public MaterialVer4[] Material;
        private int NeedConfirmationIfVersionLess = 0;

        @Override
        public int getJsonVersion() {
            return JsonVersion;
        }

        @Override
        public Material[] getMaterial() {
            return Material;
        }

        public int getNeedConfirmationIfVersionLess() {
            return NeedConfirmationIfVersionLess;
        }
    }

    public ArrayList getMaterials() {
        if (cachedMaterials != null) return cachedMaterials;
        cachedMaterials = new ArrayList();

        try {
            // copyJsonFiles may throw IOException, and that is caught below, leaving the cached
            // list empty.
            if (!new File(path).exists()) fileLoader.copyJsonFiles();

            if (jsonMaterials == null) jsonMaterials = loadJsonMaterials(path, "getMaterials");

            // A null material array would throw here; the general catch then leaves the cached
            // list empty.
            if (jsonMaterials != null && jsonMaterials.getMaterial().length > 0)
                Collections.addAll(cachedMaterials, jsonMaterials.getMaterial());
        } catch (IOException e) {
            Log.e("getMaterials", e.toString());
        } catch (Exception e) {
            Log.e("getMaterials", e.toString());
        }
        return cachedMaterials;
    }
}
