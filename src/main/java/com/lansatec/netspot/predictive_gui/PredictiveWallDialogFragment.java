/*
 * Bottom-sheet dialog for adding a predictive-layout object of a given WallType (a wall, window,
 * door or rack, for example) or editing an existing one. It covers the object's length, width,
 * bend, material, absorption, reflection, orientation and door direction. newInstance reads this
 * map's saved defaults from the app settings, keyed by the hash of the current map's name. It also
 * builds the material list and prepares a WallParam, and show can skip the dialog and add a new
 * object straight from those defaults. onCreateView keeps only the materials that fit the object
 * type, and onViewCreated wires the fields, listeners and starting values. The apply button
 * validates the input, fills the WallParam, saves the choices back as this map's defaults and
 * passes the result to PredictiveLayout.addObjectFromGUI.
 */
package com.lansatec.netspot.predictive_gui;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.VisualizationOptionsFragment;
import app.dialog.BottomSheetFragment;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.netspot.util.DecimalDigitsInputFilter;
import com.lansatec.predictive.FloatMathHelper;
import com.lansatec.predictive.PredictiveLayout;
import com.lansatec.predictive.Wall;
import com.lansatec.predictive.WallMaterials;
import com.lansatec.predictive.WallParam;
import com.lansatec.predictive.WallType;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class PredictiveWallDialogFragment extends BottomSheetFragment {

    /**
     * Name returned when a material is null or the localized name list is missing.
     */
    public static final String UNKNOWN_MATERIAL = "Unknown";

    private PredictiveLayout predictive;

    /**
     * Source of the current map, whose name's hash keys the saved per-map settings and the options
     * alert.
     */
    private MapViewFragment parentFragment;
    /**
     * Comes from the edited wall when there is one, otherwise from the caller; its value() indexes
     * every per-type settings array.
     */
    private WallType wallType;
    /**
     * Every material known to the dialog, with one custom material first, before filtering by type
     * in onCreateView.
     */
    private ArrayList<WallMaterials.Material> materials;
    /**
     * True when an existing wall is being edited, false when a new object is being added; it picks
     * the visible fields, the checks and the save path throughout.
     */
    private boolean edit;

    /**
     * Materials whose Type array contains this wallType. The popup menu and name lookups work on
     * this list, so their order matches the menu order.
     */
    private ArrayList<WallMaterials.Material> availableMaterials = new ArrayList<>();
    /**
     * Raw and localized name pairs built alongside availableMaterials, used to turn a raw material
     * name into its display name.
     */
    private ArrayList<LocalizedMaterial> localizedMaterials = new ArrayList<>();

    /**
     * The parameters sent to PredictiveLayout. When editing, they are read from the wall; when
     * adding, they come from the layout's defaults. The apply handler overwrites them before
     * submitting.
     */
    private WallParam editableWallParam;

    /**
     * The last accepted length and width. They are shown again whenever a field is left empty and
     * are compared against the fields to detect edits.
     */
    private float predictiveWallHeight = 0.0f;
    private float predictiveWallWidth = 0.0f;

    /**
     * Bend as a whole number. The bend field accepts values from -180 to 180.
     */
    private int predictiveWallBend = 0;

    /**
     * Created in onCreateView; formatLength reconfigures it on every call.
     */
    private NumberFormat mLengthFormatter;

    /**
     * The plain height and width fields belong to edit mode, and the ins_ fields to adding a new
     * object; onViewCreated hides the ins_ pair when editing.
     */
    private EditText predictive_wall_height;
    private EditText predictive_wall_width;
    private EditText predictive_ins_wall_height;
    private EditText predictive_ins_wall_width;
    private EditText predictive_wall_bend;
    private EditText predictive_absorption;
    private EditText predictive_reflection;
    private Button buttonMaterial;
    private View rootView;

    /**
     * Material currently chosen by menu, by matching typed values, or as a new custom material
     * built on apply.
     */
    private WallMaterials.Material currentSelectedMaterial;
    private boolean currentSelectedWallOrientationVertical = false;
    /**
     * Door opening direction as a code from 0 to 3, the same codes Wall.getOpenDirection returns.
     */
    private int currentSelectedDoorDirection = 0;

    private Wall mWall;
    /**
     * Captured when the instance is created and used for drawables and strings.
     */
    private MainActivity mActivity = AppState.INSTANCE.getActivity();
    /**
     * Shared list of per-map settings taken from the app settings. The constructor may append to
     * it, and the apply handler saves the whole list.
     */
    ArrayList<ObjectSettings> arrayObjectSettings;
    /**
     * Saved defaults for one map. hashCode holds the hash of the map's name, and data holds one
     * entry per WallType, indexed by WallType.value().
     */
    public class ObjectSettings {
        /**
         * Per-type defaults. idMaterial 0 means a custom material, which is why absorption and
         * reflection are stored too.
         */
        public class Data {
            public int     idMaterial;
            public float   width;
            public float   absorption;
            public float   reflection;
            public boolean orientationVertical;
            public int     cacheOrientationDoor;
            public boolean checkBoxDontShowAutomatically = false;
        };
        public Data data [] = new Data[WallType.values().length];
        public int hashCode;
        /**
         * Data is a non-static inner class, so it needs an enclosing ObjectSettings to be created;
         * this method supplies one.
         */
        public Data getData () {return new Data();}
    };
    /**
     * Working copy of this map's per-type entries. The constructor copies the references, so these
     * are the same Data objects as in the saved list.
     */
    private ObjectSettings.Data dataSettings [] = new ObjectSettings.Data [WallType.values().length];

    private CheckBox checkBoxDontShowAutomaticallyControl;
    /**
     * The checkbox state read on apply. When it is saved as true, show adds new objects of this
     * type without opening the dialog.
     */
    private boolean dontShowAutomatically = false;
    private boolean   dontShowAutomaticallyInitial = false;

    /**
     * Set when the absorption or reflection field gains focus. Focusing any other field afterwards
     * triggers one updateMaterial pass.
     */
    private boolean isUpdateMaterial = false;

    /**
     * A single watcher is shared by all seven numeric fields. It finds which field changed by
     * comparing the changed Editable's hash code with each field's text hash code, then
     * revalidates that field.
     */
    TextWatcher tempWatcher;
    {
        tempWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                if (predictive_wall_bend.getText().hashCode() == s.hashCode())
                    validateEditText(predictive_wall_bend, "afterTextChanged");
                if (predictive_wall_height.getText().hashCode() == s.hashCode())
                    validateEditText(predictive_wall_height, "afterTextChanged");
                if (predictive_ins_wall_height.getText().hashCode() == s.hashCode())
                    validateEditText(predictive_ins_wall_height, "afterTextChanged");
                if (predictive_wall_width.getText().hashCode() == s.hashCode())
                    validateEditText(predictive_wall_width, "afterTextChanged");
                if (predictive_ins_wall_width.getText().hashCode() == s.hashCode())
                    validateEditText(predictive_ins_wall_width, "afterTextChanged");
                if (predictive_wall_bend.getText().hashCode() == s.hashCode())
                    validateEditText(predictive_wall_bend, "afterTextChanged");
                if (predictive_absorption.getText().hashCode() == s.hashCode())
                    validateEditText(predictive_absorption, "afterTextChanged");
                if (predictive_reflection.getText().hashCode() == s.hashCode())
                    validateEditText(predictive_reflection, "afterTextChanged");
            }
        };
    }

    /**
     * Pairs the raw material name from WallMaterials with its display text.
     */
    private class LocalizedMaterial {
        LocalizedMaterial(String english, String localized) {
            name_english   = english;
            name_localized = localized;
        }
        String name_english;
        String name_localized;
    };

    /**
     * The system recreates the dialog through this constructor; it has nothing to edit, and
     * onCreate closes it.
     */
    public PredictiveWallDialogFragment() {
    }

    /**
     * Reached only through newInstance. wall is null when adding; in that case wallType decides
     * the kind of object. The map's settings entry is found or created here, and the material list
     * and WallParam are prepared before any view exists.
     */
    private PredictiveWallDialogFragment(PredictiveLayout predictive, MapViewFragment parentFragment,
                                         WallType wallType, Wall wall) {

        this.predictive = predictive;
        this.parentFragment = parentFragment;

        // An edited wall's own type overrides the wallType argument.
        this.wallType = (wall != null) ? wall.getType() : wallType;

        this.materials = new ArrayList<WallMaterials.Material>();
        this.edit = (wall != null);

        arrayObjectSettings = AppState.INSTANCE.getSettings().getPredictiveWallSettings();
        ObjectSettings objectSetting;

        // The settings entry for a map is matched by the String hash of its name, so two maps
        // whose names share a hash code would share defaults.
        int hashCode = parentFragment.getCurrentMap().getName().hashCode();
        // Finds the saved entry for this map among all maps, or null when none exists yet.
        objectSetting =  arrayObjectSettings.stream().filter(item -> item.hashCode == hashCode).findAny().orElse(null);

        if ( objectSetting != null ) {
            //Update all values for this map (various length/version)
            if ( (dataSettings != null) && (dataSettings.length >= objectSetting.data.length )) {
                for ( int i = 0; i < objectSetting.data.length; i ++ )
                    dataSettings[i] = objectSetting.data[i];
            }
        }
        else {
            // A new entry is added to the shared list here with no per-type data. It is written to
            // storage only when apply saves the list.
            objectSetting = new ObjectSettings();
            objectSetting.hashCode = hashCode;
            arrayObjectSettings.add(objectSetting);
        }

        // A wall with material id 0 carries its own custom material, which goes first so its
        // values survive editing.
        if ((wall != null ) && (wall.getIdMaterial() == 0))
            this.materials.add( wall.getMaterial());

        // Otherwise a fresh custom material for this type is created. It starts from the saved
        // absorption and reflection only when the saved choice for this type was also custom
        // (idMaterial 0).
        if (this.materials.isEmpty()) {
            int         type = this.wallType.value();
            WallMaterials.Material material = new WallMaterials().getCustomMaterial(type );
            //putting initial values for custom material
            if ( dataSettings != null ) {
                if ((dataSettings.length > type) && (dataSettings[type] != null)) {
                    if (dataSettings[type].idMaterial == 0) {
                        material.Absorption = dataSettings[type].absorption;
                        material.Reflection = dataSettings[type].reflection;
                    }
                }
            }

            // Id 0 together with a Type array holding only this type marks the entry as the custom
            // material for this object type.
            material.Id = 0;
            material.Type = new int[] {type};
            this.materials.add( material );
        }

        // The layout's materials follow the custom one, so index 0 of the filtered list is
        // normally the custom material.
        this.materials.addAll(predictive.getMaterialWall());


        if (edit) {
            // Editing starts from the layout's stored parameters for this wall's id.
            this.editableWallParam = predictive.getInfoWall(wall.getIdWall());
        } else {

            // A new object takes its orientation from the saved defaults for this type, or
            // horizontal when none are saved, and the layout fills in the remaining defaults.
            boolean   vertical = false;
            int       type                 = this.wallType.value();
            if ( dataSettings != null ) {
                if ((dataSettings.length > type) && (dataSettings[type] != null)) {
                    vertical = dataSettings[type].orientationVertical;
                }
            }

            WallParam wallParam = new WallParam();
            wallParam.type = wallType;
            wallParam.orientation =  vertical ? WallParam.Orientation.VERTICAL : WallParam.Orientation.HORIZONTAL;
            this.editableWallParam = predictive.getDefaultWallParam(wallParam);
        }

        // Falls back to the wall's own material when the layout's info has none.
        if ( edit && (editableWallParam.material == null) )
            editableWallParam.material = wall.getMaterial();

        // For a new object, a saved width for this type replaces the default one. Without a saved
        // entry, the default width is multiplied by 0.393701 when the unit setting getMorF() is
        // non-zero (the unit whose captions read "in"). For example, 10 becomes 3.93701.
        if ( ! edit ) {
            int         type = wallType.value();
            if ( dataSettings != null ) {
                if ((dataSettings.length > type) && (dataSettings[type] != null))
                    editableWallParam.widthInCm = dataSettings[type].width;
                else {
                    editableWallParam.widthInCm = (AppState.INSTANCE.getSettings().getMorF() != 0) ?
                                  editableWallParam.widthInCm * 0.393701f : editableWallParam.widthInCm;
                }
            }
        }

        // Kept for the door direction and arc-length lookups that need the original wall.
        this.mWall = wall;
    }

    /**
     * The only way to build a usable dialog, since the public constructor leaves materials null
     * and onCreate then dismisses it.
     */
    public static PredictiveWallDialogFragment newInstance(PredictiveLayout predictive,
                          MapViewFragment parentFragment, WallType wallType, Wall wall) {
        return new PredictiveWallDialogFragment(predictive, parentFragment, wallType, wall);
    }

    /**
     * Stores a door opening direction as the cached default for the map shown in the given
     * fragment, without opening the dialog. Only an existing entry for that map is updated; its
     * data array is padded with nulls up to the WallType count if needed, and the door entry is
     * created if missing. The whole list is saved in every case.
     */
    public  static  void setCacheOrientationDoor (int cacheOrientation, MapViewFragment fragment) {
        int hasCode =  fragment.getCurrentMap().getName().hashCode();
        ArrayList<ObjectSettings> list = AppState.INSTANCE.getSettings().getPredictiveWallSettings();
        int typeDoor = WallType.DOOR.value();

        for (ObjectSettings settings : list) {
            if ( settings.hashCode == hasCode ) {
                if ( settings.data.length <= typeDoor )
                    settings.data = Arrays.copyOf(settings.data, WallType.values().length);
                if ( settings.data[typeDoor] == null )
                    settings.data[typeDoor] = settings.getData ();
                if  ( settings.data[typeDoor] != null )
                    settings.data[typeDoor].cacheOrientationDoor = cacheOrientation;
                break;
            }
        }

        AppState.INSTANCE.getSettings().savePredictiveWallSettings(list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog recreated by the system has no object to edit, so it is closed.
        if (materials == null)
            dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        int type = wallType.value();

        if ( ! edit && dataSettings != null ) {
            if (  (dataSettings.length > type) && (dataSettings[type] != null)) {
                if ( isDontShowAutomatically() && ! ( (tag != null) && tag.contains("longClick")))
                {
                    editableWallParam.widthInCm          = dataSettings[type].width;
                    editableWallParam.type               = wallType;
                    // Looks up the saved material id among all materials, including the custom
                    // one. If none matches, the material stays null.
                    editableWallParam.material           =
                            materials.stream().filter(material -> material.Id == dataSettings[type].idMaterial).findAny().orElse(null);

                    // Only doors take the cached opening direction; every other type gets 0.
                    editableWallParam.doorOpenDirection  = wallType == WallType.DOOR ? dataSettings[type].cacheOrientationDoor : 0;
                    editableWallParam.bend               = 0;
                    // The length is taken from the layout's defaults, and a new object always
                    // starts with bend 0.
                    predictiveWallHeight                 = editableWallParam.lengthInCm;
                    predictiveWallWidth                  = editableWallParam.widthInCm;
                    editableWallParam.lengthInCm         = predictiveWallHeight;
                    editableWallParam.orientation        = dataSettings[type].orientationVertical ? WallParam.Orientation.VERTICAL : WallParam.Orientation.HORIZONTAL;

                    predictive.addObjectFromGUI(editableWallParam);
                    return;

                }
            }
        }

        super.show(manager, tag);
    }  //show

    /**
     * Starts from the edited wall's stored direction, not from the current selection, so repeated
     * taps on one control give the same code. Left flips between 0 and 2 and between 1 and 3;
     * right flips between 0 and 1 and between 2 and 3. For example, stored direction 1 gives 3 for
     * left and 0 for right. Codes outside 0 to 3 leave the selection unchanged.
     */
    private void doorDirectionSelect(boolean left) {

        switch (mWall.getOpenDirection())
        {
            case 0:
                currentSelectedDoorDirection = left ? 2 : 1;
                return;
            case 1:
                currentSelectedDoorDirection = left ? 3 : 0;
                return;
            case 2:
                currentSelectedDoorDirection = left ? 0 : 3;
                return;
            case 3:
                currentSelectedDoorDirection = left ? 1 : 2;
                return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the type-filtered material list and its localized names. Both lists grow on each
        // call, and getMaterialName, getMaterialByName and the popup all depend on them.
        rootView = inflater.inflate(R.layout.fragment_predictive_wall_dialog, container, false);

        for (int i = 0; i < materials.size(); i++) {
            for (int itype = 0; itype < materials.get(i).Type.length; itype++) {
                // A material is offered when any entry in its Type array equals this object's type
                // value.
                if (materials.get(i).Type[itype] == wallType.value()) {
                    availableMaterials.add(materials.get(i));

                    String predictive_name = getRawMaterialName(materials.get(i));
                    String localized_name  = predictive_name;

                    // Matches the raw name against MaterialsLocalized, ignoring case and trimming
                    // the enum's English name. The matching constant's name is used as the key
                    // passed to the activity's localize. Names with no match stay as they are.
                    for (MaterialsLocalized mat: MaterialsLocalized.values()) {
                        if (predictive_name.equalsIgnoreCase(mat.getEnglishName().trim())) {
                            int resId = mat.ordinal();
                            MaterialsLocalized enum_resource = MaterialsLocalized.values()[resId];
                            localized_name = enum_resource.name();
                            localized_name = AppState.INSTANCE.getActivity().localize(localized_name);
                            break;
                        }
                    }

                    localizedMaterials.add(new LocalizedMaterial(predictive_name, localized_name));
                }
            }
        }

        // The formatter is created here, so formatLength only works once the view has been
        // created.
        mLengthFormatter = NumberFormat.getNumberInstance();

        return rootView;
    }

    /**
     * Value returned by getIntFromEditText when the text is not an integer.
     */
    public static final int WRONG_INT   = -1000000000;
    /**
     * Returns the stored name by concrete material class: CustomMaterial and MaterialVer5 expose
     * Name directly. Any other non-null material is cast to MaterialVer4 and its Name.uk field is
     * used. Null gives UNKNOWN_MATERIAL.
     */
    private String getRawMaterialName(WallMaterials.Material material) {
        if (material != null)
            if ( material instanceof WallMaterials.CustomMaterial )
                return ((WallMaterials.CustomMaterial)material).Name;
            else if ( material instanceof WallMaterials.MaterialVer5 )
                return ((WallMaterials.MaterialVer5)material).Name;
            else
                return ((WallMaterials.MaterialVer4)material).Name.uk;
        return UNKNOWN_MATERIAL;
    }

    /**
     * Turns a material into its display name through the pairs built in onCreateView. A raw name
     * with no pair is returned unchanged.
     */
    private String getMaterialName(WallMaterials.Material material) {
        if (   (material == null)
            || (localizedMaterials == null))
            return UNKNOWN_MATERIAL;

        String predictive_name = getRawMaterialName(material);

        for (LocalizedMaterial item: localizedMaterials) {
            if (item.name_english.equals(predictive_name)) {
                predictive_name = item.name_localized;
                break;
            }
        }

        return predictive_name;
    }

    /**
     * Reverse lookup from a popup menu title. The first material whose display name equals the
     * title, ignoring case, is returned; with no match it falls back to the first available
     * material. That fallback needs a non-empty list, which the popup guarantees because it only
     * opens when materials exist.
     */
    private WallMaterials.Material getMaterialByName(String name) {
        for (int i = 0; i < availableMaterials.size(); i++) {
            if (name.equalsIgnoreCase(getMaterialName(availableMaterials.get(i)))) {
                return availableMaterials.get(i);
            }
        }
        return availableMaterials.get(0);
    }

    /**
     * Fills a popup menu with the display names in availableMaterials order. A pick sets the
     * current material and refreshes the absorption and reflection fields. The dismiss listener
     * then updates the button caption and revalidates, which also runs when the menu closes
     * without a pick.
     */
    private  void showPopupMenuMaterials(View view) {
        if (availableMaterials.size() == 0) {
            return;
        }

        PopupMenu popup = new PopupMenu(getContext(), view);

        for (int i = 0; i < availableMaterials.size(); i++)
            popup.getMenu().add(getMaterialName(availableMaterials.get(i)));

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                currentSelectedMaterial = getMaterialByName(item.getTitle().toString());
                updateParameters();
                return true;
            }
        });

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                if (currentSelectedMaterial != null) {
                    buttonMaterial.setText(getMaterialName(currentSelectedMaterial));
                    validButtonApply();
                }
            }
        });

        // Force popup menu icons

        try {

            // Any failure to force menu icons is ignored, and the menu is shown without them.
            VisualizationOptionsFragment.setForceShowIcon(popup);

        } catch (Exception e) { }

        popup.show();
    }

    /**
     * Records the chosen orientation and swaps the selected and unselected backgrounds and icons
     * of the two orientation buttons. It stops quietly if any of the four views is missing from
     * the layout.
     */
    private void wallOrientationSelect(boolean vertical) {
        currentSelectedWallOrientationVertical = vertical;

        LinearLayout layoutHorizontal = getView().findViewById(R.id.horizontalWall);
        LinearLayout layoutVertical   = getView().findViewById(R.id.verticalWall);
        ImageView    iconHorizontal   = getView().findViewById(R.id.horizontalWallIcon);
        ImageView    iconVertical     = getView().findViewById(R.id.verticalWallIcon);

        if (   (layoutHorizontal == null)
            || (layoutVertical == null)
            || (iconHorizontal == null)
            || (iconVertical == null))
            return;

        layoutHorizontal.setBackground(mActivity.getDrawable(vertical ? R.drawable.round_shape_btn_bottom_dialog_not_active : R.drawable.round_shape_btn_bottom_dialog_selected));
        iconHorizontal.setImageDrawable(mActivity.getDrawable(vertical ? R.drawable.ic_horizontal_wall : R.drawable.ic_horizontal_wall_selected));

        layoutVertical.setBackground(mActivity.getDrawable(vertical ? R.drawable.round_shape_btn_bottom_dialog_selected : R.drawable.round_shape_btn_bottom_dialog_not_active));
        iconVertical.setImageDrawable(mActivity.getDrawable(vertical ? R.drawable.ic_vertical_wall_selected : R.drawable.ic_vertical_wall));
    }

    /**
     * Shows the current material's values in the reflection and absorption fields. Reflection is
     * shown as a whole percentage, so 0.35 becomes 35. Absorption goes through convertAbsorption
     * to display units, so 0.5 becomes 4.0 in the metre setting.
     */
    private void updateParameters() {
        EditText     reflection   = getView().findViewById(R.id.wallReflection);
        EditText     absorption   = getView().findViewById(R.id.wallAbsorption);
        if (reflection != null) {
            if (currentSelectedMaterial == null)
                reflection.setText("unknown");
            else {
                reflection.setText(String.valueOf((int)FloatMathHelper.round(currentSelectedMaterial.Reflection * 100, 0)));
            }
        }

        if (absorption != null) {
            if (currentSelectedMaterial == null)
                absorption.setText("unknown");
            else
                absorption.setText(String.valueOf(convertAbsorption (currentSelectedMaterial.Absorption, false )));
        }

        // Focusability and cursor follow whether the material id is 0 or below. The
        // checkAbsorptionAndReflection call at the end sets the enabled state again, based on
        // whether the material is a CustomMaterial.
        boolean     enabled = (currentSelectedMaterial.Id <= 0);
        reflection.setFocusable(enabled);
        reflection.setEnabled(enabled);
        reflection.setCursorVisible(enabled);
        absorption.setFocusable(enabled);
        absorption.setEnabled(enabled);
        absorption.setCursorVisible(enabled);
        if ( ! enabled ) {
            absorption.setFocusableInTouchMode(true);
            reflection.setFocusableInTouchMode(true);
        }
        checkAbsorptionAndReflection("updateParameters");
    }

    /**
     * Parses an integer, returning WRONG_INT for text that is not one.
     */
    private int getIntFromEditText(String string) {
        try {
            return Integer.parseInt(string);
        }
        catch (NumberFormatException e) {
            return WRONG_INT;
        }
    }

    /**
     * Tells whether a field's text parses and lies in that field's range. The field is identified
     * by comparing hash codes with the known fields. Bend must be an integer, while lengths,
     * widths, absorption and reflection are parsed as floats. Absorption is converted to stored
     * units before its range check. Any exception, such as empty text or a null field, yields
     * false, and an unrecognised field yields true. For example, a bend of "200" is outside -180
     * to 180 and gives false.
     */
    private boolean checkFieldValue(EditText field) {
        try {
            if      ( predictive_wall_bend.hashCode() == field.hashCode())
                 return ! isBadBend(Integer.parseInt(String.valueOf(predictive_wall_bend.getText())));
            else if ( predictive_wall_height.hashCode() == field.hashCode())
                return ! isBadLen(Float.parseFloat(String.valueOf(predictive_wall_height.getText())));
            else if ( predictive_wall_width.hashCode() == field.hashCode())
                return ! isBadWidth(Float.parseFloat(String.valueOf(predictive_wall_width.getText())));
            else if ( predictive_ins_wall_height.hashCode() == field.hashCode())
                return ! isBadLen(Float.parseFloat(String.valueOf(predictive_ins_wall_height.getText())));
            else if ( predictive_ins_wall_width.hashCode() == field.hashCode())
                return ! isBadWidth(Float.parseFloat(String.valueOf(predictive_ins_wall_width.getText())));
            else if ( predictive_absorption.hashCode() == field.hashCode())
                return ! isBadAbsorption(convertAbsorption(Float.parseFloat(String.valueOf(predictive_absorption.getText())),true));
            else if ( predictive_reflection.hashCode() == field.hashCode())
                return ! isBadReflection(Float.parseFloat(String.valueOf(predictive_reflection.getText())));
            else
                return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies the WallParam into the backing values and then into whichever fields this mode shows.
     * It must run after the fields are looked up in onViewCreated, because it writes to them.
     */
    private void readValues() {

        //read from wall (connection wall to PredictiveWallDialogFragment form)
        if (this.editableWallParam != null) {
            predictiveWallHeight = this.editableWallParam.lengthInCm;
            predictiveWallWidth  = this.editableWallParam.widthInCm;
            // The stored bend is rounded to a whole number, since the bend field is validated as
            // an integer.
            predictiveWallBend = Math.round ((float)editableWallParam.bend);
        }

        //read saved default values
        if (   ! edit && (dataSettings[wallType.value()] != null))
            predictiveWallWidth =  dataSettings[wallType.value()].width;

        //existed wall
        if ((this.edit) &&
                (predictive_wall_height != null) &&
                (predictive_wall_width  != null )) {
            //if Bend
            if ( predictiveWallBend != 0 ) {
                // A bent wall shows its arc length rather than its straight length; checkBand
                // later disables this field while the bend is non-zero.
                predictive_wall_height.setText(formatLength(mWall.getArcLength()));
            }
            else
                predictive_wall_height.setText(formatLength(predictiveWallHeight));

            predictive_wall_width.setText(formatLength(predictiveWallWidth));
        }

        //new wall
        if (( ! this.edit ) &&
            (predictive_ins_wall_height != null) &&
            (predictive_ins_wall_width  != null )) {
                predictive_ins_wall_height.setText(formatLength(predictiveWallHeight));
                predictive_ins_wall_width.setText(formatLength(predictiveWallWidth));
        }

        if (predictive_wall_bend != null )
            predictive_wall_bend.setText(String.valueOf(predictiveWallBend));

        // Both the current and initial checkbox states start from the saved flag for this type
        // when an entry exists.
        if   (dataSettings[wallType.value()] != null)
            dontShowAutomaticallyInitial = dontShowAutomatically = isDontShowAutomatically();
    }

    /**
     * Saved "don't show automatically" flag for this type. It requires a non-null entry at this
     * type's index.
     */
    private boolean isDontShowAutomatically () {
        return dataSettings[wallType.value()].checkBoxDontShowAutomatically;
    }

    /**
     * Formats a length with at most one fraction digit when getMorF() is 0 and two otherwise, with
     * no grouping separators. With getMorF() 0, for example, 1234.56 becomes "1234.6". The result
     * is then passed through MiscUtils.normalizeSeparators.
     */
    private String formatLength( float lenCm ) {
        int     accurate = 1;
        if (AppState.INSTANCE.getSettings().getMorF() == 0)
            mLengthFormatter.setMaximumFractionDigits(accurate);
        else
            mLengthFormatter.setMaximumFractionDigits(accurate + 1);
        mLengthFormatter.setGroupingUsed(false);
        return MiscUtils.normalizeSeparators(mLengthFormatter.format(lenCm));
    }


    /**
     * Recolours a field on every text change: theme colour when the value is in range, error
     * colour when it is not. Empty text is skipped, and text that does not parse only logs and
     * keeps the previous colour. For absorption, the displayed value is converted to stored units
     * before the 0 to 15 check.
     */
    private void validateEditText(EditText editText, @SuppressWarnings("unused") String command ) {
        if (editText != null) {
            try {
                String string = editText.getText().toString();
                if( string.isEmpty()) return;
                double value = Double.parseDouble(string);

                int colorInteger = MiscUtils.getThemeColor(R.attr.bottom_sheet_text_color);

                if (predictive_wall_bend == editText) {
                    editText.setTextColor(colorInteger);
                    if (isBadBend(value))
                        editText.setTextColor(AppState.INSTANCE.getActivity().getColor(R.color.colorError));
                    else {

                       //correct height field
                        if ((edit ) && (predictive_wall_height != null)) {
                            int len = 0;
                            try {
                                len = Integer.parseInt(String.valueOf(predictive_wall_bend.getText()));
                            }
                            catch (Exception e) {
                            len = 0;
                        }

                            if ( len != 0 )
                               predictive_wall_height.setText(formatLength(mWall.getArcLength(len)));
                            else
                               predictive_wall_height.setText(formatLength(predictiveWallHeight));
                        }

                    }


                    // Re-enables or disables the length field to match the bend just entered.
                    checkBand("validateEditText");
                }

                else if ((predictive_wall_width == editText) ||
                         (predictive_ins_wall_width == editText)) {
                    editText.setTextColor(colorInteger);
                    if (isBadWidth(value))
                        editText.setTextColor(AppState.INSTANCE.getActivity().getColor(R.color.colorError));
                }
                else if ((predictive_wall_height == editText) ||
                         (predictive_ins_wall_height == editText)) {
                    editText.setTextColor(colorInteger);
                    if (isBadLen(value))
                        editText.setTextColor(AppState.INSTANCE.getActivity().getColor(R.color.colorError));
                }
                else if (predictive_absorption == editText) {
                    editText.setTextColor(colorInteger);
                    if( isBadAbsorption(convertAbsorption((float)value, true)))
                        editText.setTextColor(AppState.INSTANCE.getActivity().getColor(R.color.colorError));
                }
                else if (predictive_reflection == editText) {
                    editText.setTextColor(colorInteger);
                    if( isBadReflection(value))
                        editText.setTextColor(AppState.INSTANCE.getActivity().getColor(R.color.colorError));
                }

            } catch (NumberFormatException e) {
                System.out.println("++++ NumberFormatException " + e);
            }
        }
    }

    /**
     * Changes only the apply button's background: grey when disabled, blue when enabled. Clicks
     * still reach the apply handler, which runs its own checks.
     */
    private  void disableApply(boolean disable) {
        LinearLayout layoutApply = (LinearLayout) getView().findViewById(R.id.buttonNext);
        if (layoutApply != null)
            layoutApply.setBackground(mActivity.getDrawable(disable ? R.drawable.round_shape_btn_bottom_dialog : R.drawable.continue_big_blue_button_corner));
    }

    /**
     * Parses the absorption and reflection fields and converts them to stored units. For example,
     * reflection "35" becomes 0.35, and absorption "4" becomes 0.5 when getMorF() is 0. It then
     * looks for an available material whose values match to two decimals and makes the first match
     * the current material. When the argument is true, the button caption follows the match.
     * Returns whether a match was found; an empty field or a parse failure returns false with
     * nothing changed.
     */
    private boolean updateMaterial ( boolean validButtonApply ) {
        try {
           if (predictive_absorption.getText().toString().isEmpty() ||
                predictive_reflection.getText().toString().isEmpty()) return false;

            float absoptionLine   = Float.parseFloat(predictive_absorption.getText().toString());

            float absorption      = convertAbsorption(absoptionLine, true);
            float reflection      = Float.parseFloat(predictive_reflection.getText().toString()) / 100.0f;

            boolean foundMaterial = false;
            //search for an available material with the same values
            for (WallMaterials.Material mat: availableMaterials) {
                if  ((FloatMathHelper.round (mat.Reflection, 2)  == FloatMathHelper.round (reflection, 2)) &&
                     (FloatMathHelper.round (mat.Absorption, 2)  == FloatMathHelper.round (absorption, 2)) ) {
                    foundMaterial           = true;
                    currentSelectedMaterial = mat;
                    break;
                }
            }

            if ( foundMaterial && validButtonApply )
                buttonMaterial.setText(getMaterialName(currentSelectedMaterial));

            // Runs whether or not a match was found, so field colours and the apply button reflect
            // the typed values.
            checkAbsorptionAndReflection("updateMaterial");
            validButtonApply();

            return foundMaterial;
        } catch (Exception e) {
            System.out.println("++++ updateMaterial " + e.getMessage());
            return false;
        }
    }

    /**
     * Minimum allowed length: 5.0 when getMorF() is 0 and 1.9685049057006836 otherwise. There is
     * no upper limit.
     */
    private boolean isBadLen (double len) {
        return    len < ( AppState.INSTANCE.getSettings().getMorF() == 0 ? 5.0 : 1.9685049057006836)    ;
    }


    /**
     * Disables and greys the length field whenever the bend field holds a non-zero integer. If the
     * bend text does not parse (an empty field, for example), the flag keeps its initial true, so
     * the length is disabled too.
     */
    private void checkBand (@SuppressWarnings("unused") String from) {
        boolean filed_enabled = true;
        try {
            filed_enabled = Integer.parseInt(String.valueOf(predictive_wall_bend.getText())) == 0 ? false : true;
        } catch (Exception e) {}

        predictive_wall_height.setEnabled(!filed_enabled);
        predictive_wall_height.setTextColor(!filed_enabled ?
                MiscUtils.getThemeColor(R.attr.bottom_sheet_text_color) : AppState.INSTANCE.getActivity().getColor(R.color.custom_silver));
    }

    /**
     * Enables absorption and reflection only when the current material is a CustomMaterial.
     * Otherwise both are greyed. Enabled fields get the error colour when their value is out of
     * range; unparsable text only logs and keeps the theme colour.
     */
    private void checkAbsorptionAndReflection ( @SuppressWarnings("unused") String source ) {
        if ((predictive_absorption == null) ||
                (predictive_reflection == null))
            return;

        boolean field_enabled = (currentSelectedMaterial instanceof WallMaterials.CustomMaterial) ? true : false;

        predictive_absorption.setEnabled(field_enabled);
        predictive_reflection.setEnabled(field_enabled);

        int absorptionColor  =  field_enabled ? MiscUtils.getThemeColor(R.attr.bottom_sheet_text_color) : AppState.INSTANCE.getActivity().getColor(R.color.custom_silver);
        int reflectionColor  =  field_enabled ? MiscUtils.getThemeColor(R.attr.bottom_sheet_text_color) : AppState.INSTANCE.getActivity().getColor(R.color.custom_silver);

        if ( field_enabled ) {
            try {
                double absorption = Double.parseDouble(predictive_absorption.getText().toString());

                if (isBadAbsorption(convertAbsorption((float) absorption, true)))
                    absorptionColor = AppState.INSTANCE.getActivity().getColor(R.color.colorError);

                double reflection = Double.parseDouble(predictive_reflection.getText().toString());

                if (isBadReflection(reflection))
                    reflectionColor = AppState.INSTANCE.getActivity().getColor(R.color.colorError);


            } catch (NumberFormatException e) {
                System.out.println("++++ NumberFormatException absorption / reflection  = " + predictive_absorption.getText().toString() + " / " + predictive_reflection.getText().toString());
            }
        }
        predictive_absorption.setTextColor(absorptionColor);
        predictive_reflection.setTextColor(reflectionColor);

    }

    /**
     * Recomputes whether the apply button looks active. Empty size and bend fields are first
     * refilled from the last accepted values. The fields are then checked in order: lengths,
     * widths, bend, reflection, absorption. checkField becomes true at the first invalid one, and
     * the later checks are skipped. In edit mode, a disabled length field (bent wall) is not
     * checked.
     */
    private void validButtonApply() {
        boolean checkField = false;
        if (edit && (predictive_wall_height != null) && (predictive_wall_width != null)) {

            if (predictive_wall_height.getText().toString().isEmpty())
                predictive_wall_height.setText(formatLength(predictiveWallHeight));
            checkField = predictive_wall_height.isEnabled() && ! checkFieldValue(predictive_wall_height);

            if (predictive_wall_width.getText().toString().isEmpty())
                predictive_wall_width.setText(formatLength(predictiveWallWidth));
            if ( ! checkField )
                checkField = ! checkFieldValue(predictive_wall_width);
        }

        //new wall
        if (( ! edit) && (predictive_ins_wall_height != null) && (predictive_ins_wall_width != null)) {
            if (predictive_ins_wall_height.getText().toString().isEmpty())
                predictive_ins_wall_height.setText(formatLength(predictiveWallHeight));
            if ( ! checkField )
                checkField = ! checkFieldValue(predictive_ins_wall_height);

            if (predictive_ins_wall_width.getText().toString().isEmpty())
                predictive_ins_wall_width.setText(formatLength(predictiveWallWidth));
            if ( ! checkField )
                checkField = ! checkFieldValue(predictive_ins_wall_width);
        }

        if (predictive_wall_bend != null ) {
            if (predictive_wall_bend.getText().toString().isEmpty()) {
                // Refilling the bend can change whether the length field should be editable, so
                // checkBand runs again.
                predictive_wall_bend.setText(String.valueOf(predictiveWallBend));
                checkBand("onGlobalLayout");
            }
            if  ( ! checkField )
                checkField = ! checkFieldValue(predictive_wall_bend);
        }

        //custom absorption / reflection
        if (( ! checkField  ) && (predictive_reflection != null) && (predictive_absorption != null )) {
            checkField = ! checkFieldValue(predictive_reflection);
            if  ( ! checkField )
                checkField = ! checkFieldValue(predictive_absorption);
        }

        disableApply(checkField);
    }

    /**
     * Picks the "add" caption for a new object and the "options" caption when editing, for the
     * four types handled here. Any other type gets "Unknown".
     */
    private String getTextCaption(WallType wallType) {
        switch (wallType) {
            case WALL: {
                return mActivity.getString((!edit) ? R.string.predictive_object_wall : R.string.predictive_object_wall_options);
            }
            case WINDOW: {
                return mActivity.getString((!edit) ? R.string.predictive_object_window : R.string.predictive_object_window_options);
            }
            case DOOR: {
                return mActivity.getString((!edit) ? R.string.predictive_object_door : R.string.predictive_object_door_options);
            }
            case RACK: {
                return mActivity.getString((!edit) ? R.string.predictive_object_rack : R.string.predictive_object_rack_options);
            }
        }
        return "Unknown";
    }

    /**
     * Converts between the displayed absorption and the stored value; toMetr goes from display to
     * stored. When getMorF() is 0, the display is 8 times the stored value, so 4 becomes 0.5.
     * Otherwise display/8 is scaled by 39.37008, so 0.1 becomes about 0.492. The two directions
     * are exact inverses.
     */
    private float convertAbsorption ( float absorption, boolean toMetr ) {

        //convert absorption for inch
        if (AppState.INSTANCE.getSettings().getMorF() == 0 )
            return  toMetr ?  absorption / 8 :  absorption * 8;
        else
            return  toMetr ?  (absorption / 8) * 39.37008f :  (absorption * 8) / 39.37008f;
    }


    /**
     * Wires the whole form. It sets captions, picks the starting material, attaches the apply and
     * close handlers, sets up the numeric fields and their watcher and focus listener, and loads
     * values with readValues. It then shows only the sections for this mode, restores orientation
     * and door direction, and re-checks fields whenever the keyboard closes. The fields must be
     * looked up before readValues, checkBand and checkAbsorptionAndReflection run.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        View.OnClickListener clickMaterialSelect = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenuMaterials(v);
            }
        };

        TextView   dialogCaption = view.findViewById(R.id.dialogCaption);
        if (dialogCaption != null) {
            dialogCaption.setText(getTextCaption(wallType));
        }

        TextView   caption = view.findViewById(R.id.wallAbsorptionCaption);
        if (caption != null) {
            // The absorption unit label follows the unit setting: dB/m when getMorF() is 0, dB/in
            // otherwise.
            caption.setText( getResources().getText(R.string.predictive_object_absorption) + ((AppState.INSTANCE.getSettings().getMorF() == 0) ? ", dB/m" : ", dB/in"));
        }

        // The material button is set up only when at least one material fits this type. Otherwise
        // no material is selected, and apply just closes the dialog.
        if (availableMaterials.size() > 0) {
            buttonMaterial = view.findViewById(R.id.buttonMaterial);
            if (buttonMaterial != null) {
                buttonMaterial.setTypeface(null, 0);

                if ( ! edit ) {
                    // A new object starts with the saved material id for this type. Without saved
                    // data it starts with Wall.getDefaultMaterial for this type, and if neither
                    // finds a material it uses the first available one. An edited wall keeps its
                    // current material.
                    if ((dataSettings != null) && (dataSettings[wallType.value()] != null))
                       currentSelectedMaterial = availableMaterials.stream().filter(material -> material.Id == dataSettings[wallType.value()].idMaterial).findAny().orElse(null);
                    else
                       currentSelectedMaterial = Wall.getDefaultMaterial(availableMaterials, wallType) ;
                    if( currentSelectedMaterial==null)
                        currentSelectedMaterial = availableMaterials.get(0);
                }
                else
                    currentSelectedMaterial = editableWallParam.material;

                buttonMaterial.setText(getMaterialName(currentSelectedMaterial));

                buttonMaterial.setOnClickListener(clickMaterialSelect);

                updateParameters();
            }
        }

        LinearLayout layoutApply     = view.findViewById(R.id.buttonNext);
        TextView     caption_layoutApply = view.findViewById(R.id.buttonNextCaption);

        if (caption_layoutApply != null) {
            caption_layoutApply.setText( (! edit) ? R.string.predictive_object_add_button_caption : R.string.predictive_object_apply_button_caption);
        }

        if (layoutApply != null) {
            layoutApply.setOnClickListener(new View.OnClickListener() {
                // Apply handler. It validates the fields this mode shows and returns without
                // closing on the first invalid one. It then reads the values, works out whether
                // anything changed, fixes the material and saves this map's defaults, submits the
                // object, and closes the dialog.
                public void onClick(View v) {
                    if (currentSelectedMaterial == null) {
                        dismiss();
                        return;
                    }

                    if ( ! edit ) {

                        if ( ! checkFieldValue(predictive_ins_wall_height)) {
                            return;
                        }

                        if ( ! checkFieldValue(predictive_ins_wall_width))  {
                            return;
                        }

                        // Absorption and reflection are checked only for the custom material (id
                        // 0), because other materials do not take typed values.
                        if (currentSelectedMaterial.Id == 0) {
                            if ( ! checkFieldValue(predictive_absorption) )
                                return;
                            if ( ! checkFieldValue(predictive_reflection) )
                                return;
                        }
                    }
                    else {
                        // A disabled length field (bent wall) is not checked, since its value is
                        // not read back below.
                        if ( predictive_wall_height.isEnabled() && ! checkFieldValue(predictive_wall_height) ) {
                           return;
                        }

                        if ( ! checkFieldValue(predictive_wall_width) ) {
                            return;
                        }

                        if ( ! checkFieldValue(predictive_wall_bend) ) {
                            return;
                        }

                        if (currentSelectedMaterial.Id == 0) {
                            if ( ! checkFieldValue(predictive_absorption) )
                                return;
                            if ( ! checkFieldValue(predictive_reflection) )
                                return;
                        }
                    }

                    if ( checkBoxDontShowAutomaticallyControl != null ) {
                        // The checkbox state is read before the defaults are saved, so the new
                        // value is stored with them.
                        dontShowAutomatically = checkBoxDontShowAutomaticallyControl.isChecked();
                    }

                    boolean isChanged = false;

                    try
                    {
                        // When editing, each value is compared to one decimal against its previous
                        // value to set isChanged. The length is re-read only while the field is
                        // enabled.
                        if ( edit ) {
                            float temp = predictiveWallHeight;
                            if (predictive_wall_height.isEnabled())
                                predictiveWallHeight = Float.parseFloat(String.valueOf(predictive_wall_height.getText()));
                            isChanged =  ( FloatMathHelper.round(temp, 1) != FloatMathHelper.round (predictiveWallHeight,1));
                            temp = predictiveWallWidth;
                            predictiveWallWidth  = Float.parseFloat(String.valueOf(predictive_wall_width.getText()));
                            if (! isChanged )
                                isChanged =  ( FloatMathHelper.round(temp, 1) != FloatMathHelper.round(predictiveWallWidth,1));
                        }
                        else {
                            predictiveWallHeight = Float.parseFloat(String.valueOf(predictive_ins_wall_height.getText()));
                            predictiveWallWidth  = Float.parseFloat(String.valueOf(predictive_ins_wall_width.getText()));
                        }

                        // The bend is parsed as an integer, so a fractional bend throws, is
                        // logged, and leaves the dialog open.
                        float prevPredictiveWallBend = predictiveWallBend;
                        predictiveWallBend = Integer.parseInt(String.valueOf(predictive_wall_bend.getText()));

                        if (! isChanged )
                            isChanged =  ( FloatMathHelper.round(prevPredictiveWallBend, 0) != predictiveWallBend);

                        // A different material id, or no previous material, counts as a change.
                        if ( (editableWallParam.material == null) ||
                                ( currentSelectedMaterial.Id != editableWallParam.material.Id ))
                            isChanged = true;

                        if (currentSelectedMaterial.Id == 0) {

                            // For a custom material, isChanged is replaced by updateMaterial's
                            // result. updateMaterial may switch the selection to an available
                            // material whose values match the typed ones.
                            isChanged = updateMaterial(false);

                            float newAbsorption      = Float.parseFloat(String.valueOf(predictive_absorption.getText()));
                            newAbsorption            = convertAbsorption(newAbsorption,true);
                            float newReflection      = Float.parseFloat(String.valueOf(predictive_reflection.getText())) / 100;

                            // If the selection is still custom, the typed values are compared to
                            // two decimals with the custom material's values. Any difference
                            // builds a new custom material for this type carrying the typed
                            // values. The result is then combined with updateMaterial's result.
                            if (currentSelectedMaterial.Id == 0) {
                                boolean preResult = isChanged;
                                isChanged = ( FloatMathHelper.round(newAbsorption,2) != FloatMathHelper.round(currentSelectedMaterial.Absorption,2) ||
                                        FloatMathHelper.round(newReflection,2) != FloatMathHelper.round(currentSelectedMaterial.Reflection,2) );
                                if (isChanged ) {
                                    currentSelectedMaterial = new WallMaterials().getCustomMaterial(wallType.value());
                                    currentSelectedMaterial.Absorption = newAbsorption;
                                    currentSelectedMaterial.Reflection = newReflection;
                                    currentSelectedMaterial.Id = 0;
                                    currentSelectedMaterial.Type = new int[] {wallType.value()};
                                }

                                isChanged = preResult || isChanged;
                            }
                        }
                    }
                    catch (Exception e) {
                        // Any parse failure aborts apply without closing the dialog, and the
                        // object is left untouched.
                        Log.e("buttonNextCaption",e.toString());
                        return;
                    }

                    editableWallParam.type     = wallType;

                    // An edited wall with a library material (id above 0) also counts as changed
                    // when its material id differs from the new one.
                    if ((edit) && ( ! isChanged ))
                        if   (currentSelectedMaterial.Id > 0)
                            isChanged = (editableWallParam.material.Id != currentSelectedMaterial.Id);

                    editableWallParam.material =  currentSelectedMaterial;
                    editableWallParam.doorOpenDirection = currentSelectedDoorDirection;
                    editableWallParam.bend         = predictiveWallBend;
                    editableWallParam.widthInCm    = predictiveWallWidth;
                    editableWallParam.lengthInCm   = predictiveWallHeight;
                    editableWallParam.orientation  = editableWallParam.orientation;
                    // Only a new object takes the orientation chosen in the dialog; an edited wall
                    // keeps its own.
                    if ( ! edit )
                        editableWallParam.orientation  = currentSelectedWallOrientationVertical ? WallParam.Orientation.VERTICAL :  WallParam.Orientation.HORIZONTAL;

                    boolean changesOrientation = false;

                    //Save default values for this map
                    if ( dataSettings.length > wallType.value() ) {
                        int type = wallType.value();
                        if ( (dataSettings[type] != null) &&
                              (dataSettings[type].orientationVertical != currentSelectedWallOrientationVertical) )
                            changesOrientation = true;

                        int hasCode =  parentFragment.getCurrentMap().getName().hashCode();

                        // The entry is searched again by map name hash in the shared list. An
                        // entry that cannot be found is skipped, but the list is still saved
                        // below.
                        ObjectSettings objectSetting = arrayObjectSettings.stream().filter(item -> item.hashCode == hasCode).findAny().orElse(null);

                        if (objectSetting != null ) {
                            // Grows a saved data array that is too short for this type index,
                            // copying the old entries; the new slots are null.
                            if (objectSetting.data.length - 1 < type ) {
                                ObjectSettings.Data[] temp_data = objectSetting.data;
                                objectSetting.data= new ObjectSettings.Data [WallType.values().length];
                                for ( int i = 0; i < temp_data.length; i ++  )
                                    objectSetting.data[i] = temp_data[i];
                            }

                            if ( objectSetting.data[type] == null ) {
                                objectSetting.data[type] =  objectSetting.getData ();
                            }

                            if  ( objectSetting.data[type] != null ) {
                                objectSetting.data[type].idMaterial = currentSelectedMaterial.Id;
                                // Absorption and reflection are stored only for a custom material,
                                // the same case in which the constructor reads them back.
                                if (currentSelectedMaterial.Id == 0) {

                                    objectSetting.data[type].absorption = currentSelectedMaterial.Absorption;
                                    objectSetting.data[type].reflection = currentSelectedMaterial.Reflection;
                                }
                                objectSetting.data[type].orientationVertical = currentSelectedWallOrientationVertical;
                                objectSetting.data[type].width = predictiveWallWidth;
                                objectSetting.data[type].checkBoxDontShowAutomatically = dontShowAutomatically;
                                objectSetting.data[type].cacheOrientationDoor = currentSelectedDoorDirection;
                            }
                        }

                        AppState.INSTANCE.getSettings().savePredictiveWallSettings(arrayObjectSettings);
                    }
                    // An edited object is submitted only when something changed, while a new
                    // object is always submitted.
                    if (edit) {
                        if ( isChanged )
                            predictive.addObjectFromGUI(editableWallParam);
                    }
                    else {
                        editableWallParam.changesOrientation = changesOrientation;
                        predictive.addObjectFromGUI(editableWallParam);
                    }

                    //Show Pupup message for Object Options
                    if ( dontShowAutomatically ) {
                        boolean needAlert = parentFragment.isNeedPredictiveObjectOptionsAlert(wallType, parentFragment.getCurrentMap().getName());
                        if ( needAlert )
                            AppState.INSTANCE.getActivity().showSnackbar(getString(R.string.hint_how2enableSetting), 10_000,  true, false);
                    }
                    dismiss();
                }
            });
        }

        TextView cancelTextView = view.findViewById(R.id.wallEditCancel);
        if (cancelTextView != null) {
            cancelTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        ImageView close = view.findViewById(R.id.alertclose);
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        // Size fields accept at most one decimal digit when getMorF() is 0 and two otherwise,
        // matching formatLength. All numeric fields share tempWatcher for live recolouring.
        predictive_wall_height = view.findViewById(R.id.predictive_wall_height);
        int digit = (AppState.INSTANCE.getSettings().getMorF() == 0) ? 1 : 2;
        predictive_wall_height.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(digit)});
        predictive_wall_height.addTextChangedListener(tempWatcher);

        predictive_wall_width = view.findViewById(R.id.predictive_wall_width);
        predictive_wall_width.addTextChangedListener(tempWatcher);
        predictive_wall_width.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(digit)});

        predictive_ins_wall_height = view.findViewById(R.id.predictive_ins_wall_height);
        predictive_ins_wall_height.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(digit)});
        predictive_ins_wall_height.addTextChangedListener(tempWatcher);

        predictive_ins_wall_width = view.findViewById(R.id.predictive_ins_wall_width);
        predictive_ins_wall_width.addTextChangedListener(tempWatcher);
        predictive_ins_wall_width.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(digit)});

        predictive_absorption = view.findViewById(R.id.wallAbsorption);
        predictive_absorption.addTextChangedListener(tempWatcher);
        predictive_reflection = view.findViewById(R.id.wallReflection);
        predictive_reflection.addTextChangedListener(tempWatcher);

        predictive_wall_bend = view.findViewById(R.id.predictive_wall_bend);
        predictive_wall_bend.addTextChangedListener(tempWatcher);

        // Focusing absorption or reflection sets a flag. Focusing any other field after that runs
        // updateMaterial(true) once, so typed values that match a known material select it and
        // update the button. Leaving the bend field rechecks whether the length field is editable.
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            public void onFocusChange(View  v, boolean hasFocus) {
                if ( hasFocus ) {
                    if ( v.equals(predictive_absorption)) {
                        isUpdateMaterial = true;
                        return;
                    }

                    if ( v.equals(predictive_reflection)) {
                        isUpdateMaterial = true;
                        return;
                    }

                    if (isUpdateMaterial) {
                        updateMaterial(true);
                        isUpdateMaterial = false;
                        return;
                    }

                }
                else
                    if (v.equals(predictive_wall_bend))
                        checkBand("onFocusChange");
            }
        };

        predictive_ins_wall_width.setOnFocusChangeListener(focusChangeListener);
        predictive_ins_wall_height.setOnFocusChangeListener(focusChangeListener);

        predictive_wall_width.setOnFocusChangeListener(focusChangeListener);
        predictive_wall_height.setOnFocusChangeListener(focusChangeListener);
        predictive_wall_bend.setOnFocusChangeListener(focusChangeListener);

        predictive_absorption.setOnFocusChangeListener(focusChangeListener);
        predictive_reflection.setOnFocusChangeListener(focusChangeListener);

        // Fields are filled only after all listeners are attached, so the watcher also colours the
        // initial values.
        readValues();

        checkBand("onViewCreated");

        checkAbsorptionAndReflection  ("onViewCreated");

        LinearLayout layoutOrientation = view.findViewById(R.id.orientation);
        LinearLayout layoutOptions     = view.findViewById(R.id.options);
        if ((layoutOrientation != null) && (layoutOptions != null)) {
            // Orientation buttons are shown only for a new object and the options section only
            // when editing; both are skipped if either layout is missing.
            layoutOrientation.setVisibility(edit ? View.GONE : View.VISIBLE);
            layoutOptions.setVisibility(edit ? View.VISIBLE : View.GONE);
        }

        //needeed only for new object
        LinearLayout ins_width_height      = view.findViewById(R.id.predictive_ins_wall);
        LinearLayout ins_height_height_len = view.findViewById(R.id.predictive_ins_wall_wid);
        if ((ins_width_height != null) && (ins_height_height_len != null)) {
            ins_width_height.setVisibility(edit ? View.GONE : View.VISIBLE);
            ins_height_height_len.setVisibility(edit ? View.GONE : View.VISIBLE);
        }

        LinearLayout bendInfo = view.findViewById(R.id.predictive_wall_bend_parent);
        if (bendInfo != null) {
            // Bend is offered only for walls.
            bendInfo.setVisibility((wallType == WallType.WALL) ?  View.VISIBLE :  View.GONE );
        }

        if ( ! edit ) {

            LinearLayout horizontalLayout = (LinearLayout) view.findViewById(R.id.horizontalWall);
            if (horizontalLayout != null) {
                horizontalLayout.setOnClickListener(v -> {
                    wallOrientationSelect(false);
                });
            }

            LinearLayout verticalLayout = (LinearLayout) view.findViewById(R.id.verticalWall);
            if (verticalLayout != null) {
                verticalLayout.setOnClickListener(v -> {
                    wallOrientationSelect(true);
                });
            }
        } else {
            LinearLayout verticalDoorLayout = (LinearLayout) view.findViewById(R.id.verticalDoor);
            if (  verticalDoorLayout != null) {
                verticalDoorLayout.setOnClickListener(v -> {
                    doorDirectionSelect(false);
                });
            }

            LinearLayout horizontalDoorLayout = (LinearLayout) view.findViewById(R.id.horizontalDoor);
            if (  horizontalDoorLayout != null) {
                horizontalDoorLayout.setOnClickListener(v -> {
                    doorDirectionSelect(true);
                });
            }
        }

        // The orientation buttons start from the saved default for this type, or horizontal when
        // none is saved. When editing, this affects only the hidden buttons.
        if   (dataSettings[wallType.value()] != null )
            wallOrientationSelect(dataSettings[wallType.value()].orientationVertical);
        else
            wallOrientationSelect(false);

        // An edited object starts from its own door direction. A new door uses the cached
        // direction for this map, and any other new type uses 0.
        if (edit) {
            currentSelectedDoorDirection = mWall.getOpenDirection();
        }
        else
            currentSelectedDoorDirection = (wallType == WallType.DOOR) && (dataSettings[wallType.value()] != null )  ? dataSettings[wallType.value()].cacheOrientationDoor : 0 ;

        checkBoxDontShowAutomaticallyControl = view.findViewById(R.id.checkBoxDontShowAutomatically);
        if (checkBoxDontShowAutomaticallyControl != null)
            checkBoxDontShowAutomaticallyControl.setChecked(dontShowAutomatically);


        TextView   predictive_wall_width_caption = view.findViewById(R.id.predictive_wall_width_caption);
        if ( predictive_wall_width_caption != null ) {
            predictive_wall_width_caption.setText(getResources().getText(R.string.predictive_object_width) + ((AppState.INSTANCE.getSettings().getMorF() == 0) ? ", cm" : ", in"));
        }

        TextView   predictive_wall_height_caption = view.findViewById(R.id.predictive_wall_height_caption);
        if ( predictive_wall_height_caption != null ) {
            predictive_wall_height_caption.setText( getResources().getText(R.string.predictive_object_height) + ((AppState.INSTANCE.getSettings().getMorF() == 0) ? ", cm" : ", in"));
        }

        TextView   predictive_ins_wall_width_caption = view.findViewById(R.id.predictive_ins_wall_width_caption);
        if ( predictive_ins_wall_width_caption != null ) {
            predictive_ins_wall_width_caption.setText(getResources().getText(R.string.predictive_object_width) + ((AppState.INSTANCE.getSettings().getMorF() == 0) ? ", cm" : ", in"));
        }

        TextView   predictive_ins_wall_height_caption = view.findViewById(R.id.predictive_ins_wall_height_caption);
        if ( predictive_ins_wall_height_caption != null ) {
            predictive_ins_wall_height_caption.setText( getResources().getText(R.string.predictive_object_height) + ((AppState.INSTANCE.getSettings().getMorF() == 0) ? ", cm" : ", in"));
        }

        // Treats the keyboard as hidden when the covered part below the visible frame is under 15%
        // of the root view height. For example, with a height of 2000 and a visible bottom of
        // 1900, 100 is below 300, so the keyboard counts as hidden and the fields are revalidated.
        // A visible bottom of 1200 leaves 800, so nothing happens.
        ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int     screenHeight    = rootView.getRootView().getHeight();
                int     keypadHeight    = screenHeight - r.bottom;
                boolean isKeyboardHidden = keypadHeight < screenHeight * 0.15;

                // validate fields once the keyboard is closed
                if ( isKeyboardHidden ) {
                    validButtonApply();
                }
            }
        };

        // The listener runs on every layout pass of this view tree, so validButtonApply runs often
        // while the keyboard is closed.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }  /// onViewCreated

    /**
     * Valid absorption lies from 0 to 15 inclusive. It is checked on the stored value, after
     * convertAbsorption has turned the displayed value into stored units.
     */
    private boolean isBadAbsorption(double d) {
        return d < 0.0 || d > 15.0;
    }

    /**
     * Valid bend lies from -180 to 180 inclusive.
     */
    private boolean isBadBend(double d) {
        return d < -180.0 || d > 180.0;
    }

    /**
     * Valid reflection lies from 0 to 100 inclusive. It is checked on the displayed percentage,
     * before division by 100.
     */
    private boolean isBadReflection(double d) {
        return d < 0.0 || d > 100.0;
    }

    /**
     * Valid width lies from 1 to 1000 inclusive, in the units the field shows.
     */
    private boolean isBadWidth(double d) {
        return d > 1000.0 || d < 1.0;
    }


    /**
     * Links raw English material names to localization keys. Each constant's name is the key
     * passed to localize, and englishName is matched case-insensitively against the raw material
     * name.
     */
    private enum MaterialsLocalized {
        predictive_Brick("Brick"),
        predictive_Concrete("Concrete"),
        predictive_Glass("Glass"),
        predictive_Wood("Wood"),
        predictive_Thermoblock("Thermoblock"),
        predictive_Aluminium("Aluminium"),
        predictive_Iron("Iron"),
        predictive_ConcreteBlocks("Concrete blocks"),
        predictive_DrywallOrGypsumBoard("Drywall (or Gypsum Board)"),
        predictive_Stone("Stone"),
        predictive_PlasterAndLathWood("Plaster and Lath (Wood)"),
        predictive_PlasterAndLathMetal("Plaster and Lath (Metal)"),
        predictive_Stucco("Stucco"),
        predictive_Bamboo("Bamboo"),
        predictive_EarthOrMud("Earth (or Mud)"),
        predictive_Tiles("Tiles"),
        predictive_VinylSiding("Vinyl siding"),
        predictive_FiberCementPanels("Fiber cement panels"),
        predictive_Bookshelves("Bookshelves"),
        predictive_RetailShelving("Retail shelving"),
        predictive_OfficeShelving("Office shelving"),
        predictive_WarehouseShelving("Warehouse shelving"),
        predictive_CustomWall("Custom Wall"),
        predictive_CustomWindow("Custom Window"),
        predictive_CustomRack("Custom Rack"),
        predictive_CustomDoor("Custom Door");

        private final String englishName;

        MaterialsLocalized(String englishName) {
            this.englishName = englishName;
        }

        public String getEnglishName() {
            return englishName;
        }
    }
}  //PredictiveWallDialogFragment
