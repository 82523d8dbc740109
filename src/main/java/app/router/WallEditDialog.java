/*
 * Runs a bottom-sheet dialog that creates a new wall, window, door or rack segment, or edits an
 * existing one, and hands the result to a WallEditorView through updateWallFromInfo. The private
 * constructor does all the data work before show(): it finds this map's saved WallSettings in the
 * shared predictive settings list (adding one if missing), builds the material choices, and gets
 * or builds the WallProperties to edit. show() may skip the dialog and create the segment straight
 * from saved custom settings. Otherwise onCreateView filters the materials for the surface kind,
 * onViewCreated binds fields and listeners and calls loadValues, and the confirm click validates,
 * writes back into wallData, persists the per-map settings and notifies the editor.
 */
package app.router;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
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

import app.database.DecimalInputFilter;
import app.dialog.BottomSheetFragment;

import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.VisualizationOptionsFragment;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.predictive.GeometryUtils;
import com.lansatec.predictive.MaterialKinds;
import com.lansatec.predictive.WallEditorView;
import com.lansatec.predictive.WallMaterials;
import com.lansatec.predictive.WallProperties;
import com.lansatec.predictive.WallSegment;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;

import np.NPFog;

//UI-класс, создающий модальное диалоговое окно (bottom sheet) для редактирования свойств конкретного выбранного сегмента, воздействуя на данные через WallEditorView.
public class WallEditDialog extends BottomSheetFragment {


	/**
	 * Per-map settings. materialKey is the hash of the map name, and entries are indexed by
	 * MaterialKinds code.
	 */
	public class WallSettings {
		/**
		 * Set once, when the constructor adds a new WallSettings; saveDoorMode and the confirm
		 * handler skip every WallSettings whose key differs from the current map's.
		 */
		public int materialKey;

		/**
		 * Values remembered per surface kind and reused when the next segment of that kind is
		 * created: materialId 0 means a custom material whose absorption and reflection are kept
		 * here, height seeds offsetStart, vertical picks the orientation, custom makes show()
		 * create segments without the dialog, and mode is the door mode.
		 */
		public class SurfaceSetting {
			public int materialId;
			public float absorption, reflection;
			public float height;
			public boolean vertical, custom = false;
			public int mode;
		}

		public SurfaceSetting newEntry() {
			return new SurfaceSetting();
		}

		/**
		 * Slots stay null until saveDoorMode or the confirm handler fills them through newEntry.
		 */
		public SurfaceSetting entries[] = new SurfaceSetting[MaterialKinds.values().length];
		
		
	}


	// На создание диалога
	ArrayList predictiveSettings;
	/**
	 * Door mode; written into wallData.layer on confirm. It is set in onViewCreated and changed by
	 * setMode.
	 */
	private int mode = 0;
	/**
	 * isCustomSettings mirrors the checkbox on confirm and is saved as SurfaceSetting.custom.
	 */
	private boolean isCustomSettings = false, wasCustomSettings = false;
 	/**
 	 * Set when the absorption or reflection field gains focus; the next time any other field gains
 	 * focus, updateMaterialFromInputs(true) runs once and the flag is cleared.
 	 */
 	private boolean pendingUpdate = false;

	/**
	 * The height pair is filled and checked only when editing an existing segment, the width pair
	 * only when creating one; countEdit holds the angle in both cases.
	 */
	private EditText primaryHeightEdit, secondaryHeightEdit, primaryWidthEdit, secondaryWidthEdit, absorptionEdit, reflectionEdit, countEdit;
	/**
	 * thickness mirrors wallData.height and height mirrors wallData.offsetStart; both are written
	 * back on confirm.
	 */
	private float thickness = 0f, height = 0f;
	/**
	 * wallData.angle rounded to an int; a nonzero value disables primaryHeightEdit.
	 */
	private int count = 0;
	private CheckBox flagCheckBox;

	private Button materialButton;
	/**
	 * MaterialEntry pairs of raw and display names, added in onCreateView in the same order as
	 * materials.
	 */
	private ArrayList materialNames = new ArrayList();
	private WallMaterials.Material selectedMaterial;
	/**
	 * The subset of choices whose Type array holds the surface code; the popup menu and
	 * findMaterialByName work only on this list.
	 */
	private ArrayList materials = new ArrayList();
	private MaterialKinds surfaceType;          //Тип "стена", "дверь", и т.д.
	private WallProperties wallData;            //Структура данных сегмента
	private WallSegment wallSource;             //объект для режима редактирования
	/**
	 * A custom material first, then callback.getMaterialWall(). It stays null only when the no-arg
	 * constructor was used, and onCreate checks that.
	 */
	private ArrayList choices;
	/**
	 * isVertical changes only through setOrientation; editingExisting is true when the constructor
	 * got a non-null segment.
	 */
	private boolean isVertical = false, editingExisting;

	private NumberFormat numberFormat;

	private WallEditorView callback;                           // Объект взаимодействия с EditorView
	/**
	 * Indexed by MaterialKinds code. A slot stays null when the map has no saved setting for that
	 * kind, and every slot stays null when the stored array is longer than this one.
	 */
	private WallSettings.SurfaceSetting settingsArray[] =  new  WallSettings.SurfaceSetting[MaterialKinds.values().length];
	
	private MapViewFragment mapFragment;                        // Вью, представленное на карте
	/**
	 * Taken from AppState when the dialog object is built, before any view exists.
	 */
	private MainActivity activity = AppState.INSTANCE.getActivity();
	/**
	 * Compares two floats after GeometryUtils.roundToFloat with precision 2; this matches typed
	 * material coefficients against stored ones despite float noise.
	 */
	private static boolean equalsRounded(float a, float b) { return GeometryUtils.roundToFloat(a, 2) == GeometryUtils.roundToFloat(b, 2); }

 	/**
 	 * Kept so the global layout listener can measure the visible window frame.
 	 */
 	private View rootView;

	/**
	 * Shared by all seven edit fields. afterTextChanged finds the changed field by comparing the
	 * Editable's hash with each field's text hash, then recolors that field through
	 * validateEditText.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable editable) {
			if (countEdit.getText().hashCode() == editable.hashCode())
				validateEditText(countEdit, "afterTextChanged");
			if (primaryHeightEdit.getText().hashCode() == editable.hashCode())
				validateEditText(primaryHeightEdit, "afterTextChanged");
			if (primaryWidthEdit.getText().hashCode() == editable.hashCode())
				validateEditText(primaryWidthEdit, "afterTextChanged");
			if (secondaryHeightEdit.getText().hashCode() == editable.hashCode())
				validateEditText(secondaryHeightEdit, "afterTextChanged");
			if (secondaryWidthEdit.getText().hashCode() == editable.hashCode())
				validateEditText(secondaryWidthEdit, "afterTextChanged");
			if (countEdit.getText().hashCode() == editable.hashCode())
				validateEditText(countEdit, "afterTextChanged");
			if (absorptionEdit.getText().hashCode() == editable.hashCode())
				validateEditText(absorptionEdit, "afterTextChanged");
			if (reflectionEdit.getText().hashCode() == editable.hashCode())
				validateEditText(reflectionEdit, "afterTextChanged");
		}

		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
	};



	/**
	 * The system recreates the dialog through this constructor; it has nothing to edit, and onCreate
	 * closes it.
	 */
	public WallEditDialog() {
	}

	// Вызывается до insatnce.show();
	//
	private WallEditDialog(WallEditorView callback, MapViewFragment mapFragment, MaterialKinds surfaceType, WallSegment wallSource) {
		// The constructor runs before show(), so it collects everything show() needs to create a
		// segment without inflating any view.
		this.callback = callback;                               // Объект взаимодействия с EditorView
		this.mapFragment = mapFragment;                         // Вью, представленное на карте

		// An edited segment keeps its own kind; the surfaceType argument is used only for new
		// segments.
		this.surfaceType = (wallSource!=null)?wallSource.getType():surfaceType;         // Детектим тип (стена/дверь)
		choices = new ArrayList();
		editingExisting = (wallSource !=null) ;

		// Settings are looked up by the hash of the current map name. Two maps with the same name hash
		// share one WallSettings.
		predictiveSettings = AppState.INSTANCE.getSettings().getPredictiveWallSettings();
		// Every lookup and save in this class selects the map's settings with this same key.
		final int materialKey = mapFragment.getScanSession().getName().hashCode();
		WallSettings wallSettings =
		(WallSettings)predictiveSettings.stream().filter(new IdPredicate(materialKey)).findAny().orElse(null);

		if (wallSettings!=null) {
			// Entries are copied only when settingsArray can hold all of them; a longer stored
			// array copies nothing, and the dialog then acts as if nothing had been saved.
			if ( settingsArray.length >= wallSettings.entries.length) {
				for (int i = 0; i < wallSettings.entries.length; i++)
					settingsArray[i] = wallSettings.entries[i];
			}
		} else {
			// таки надо создать не забыть!!!
			wallSettings = new WallSettings();
			// The new entry has only null slots; it reaches storage only through a later
			// savePredictiveWallSettings call.
			wallSettings.materialKey = materialKey;
			predictiveSettings.add(wallSettings);
		}

		// An existing segment with materialId 0 carries its own custom material, which becomes the
		// first choice; no fresh custom material is then built.
		if (wallSource != null && wallSource.getMaterialId() == 0)
			this.choices.add(wallSource.getMaterial());

		// Otherwise a custom material for this kind is created and seeded with the saved
		// absorption and reflection, but only when the saved setting for this code had materialId
		// 0. Id is forced to 0 and Type holds only this code, so onCreateView keeps it for this
		// surface.
		if (this.choices.isEmpty()) {
			int code = this.surfaceType.getCode();
			WallMaterials.Material wallMaterial = new WallMaterials().createCustomMaterial(code);

			if ( settingsArray.length > code )
				if ( settingsArray[code] != null)
					if (settingsArray[code].materialId == 0) {// Custom material
						wallMaterial.Absorption = settingsArray[code].absorption;
						wallMaterial.Reflection = settingsArray[code].reflection;
					}

			wallMaterial.Id = 0;
			wallMaterial.Type = new int[]{code};
			this.choices.add(wallMaterial);
		}

		// The editor's catalogue follows the custom entry, so materials.get(0), which
		// onViewCreated and findMaterialByName fall back to, is the custom one whenever its Type
		// holds this code.
		this.choices.addAll(callback.getMaterialWall());

		if ( editingExisting ) {
			// Editing works on the editor's own WallProperties for the segment's unique id.
			this.wallData = callback.getWallInfo(wallSource.getUniqueId());     // Забрали прля редактируемого сегмента Структуру данных
		} else {
			// This local shadows the isVertical field; a new segment takes the saved vertical flag
			// for its kind, or horizontal when nothing is saved.
			boolean isVertical=false;
			int code = this.surfaceType.getCode();

			if ( settingsArray.length > code )
				if ( settingsArray[code] != null)
					isVertical = settingsArray[code].vertical;

			WallProperties wallProperties = new WallProperties();
			wallProperties.type=surfaceType;
			wallProperties.orientation = isVertical?WallProperties.Orientation.VERTICAL:WallProperties.Orientation.HORIZONTAL;
			// The editor completes the new properties, and its returned object becomes wallData.
			this.wallData = callback.fillWallMeasures(wallProperties);
		}

		// Falls back to the segment's own material when the editor's properties have none.
		if (editingExisting && wallData.material == null)
			wallData.material = wallSource.getMaterial();

		if (!editingExisting ) {
			int code = this.surfaceType.getCode();
			// A new segment starts at the saved height when one exists. Otherwise the editor's
			// value is kept in centimetre mode (getMorF() == 0) or converted to inches by
			// 0.393701, so 250 becomes about 98.43.
			if ( settingsArray.length > code && settingsArray[code] != null)
				wallData.offsetStart = settingsArray[code].height;
			else
				wallData.offsetStart = (AppState.INSTANCE.getSettings().getMorF() == 0) ? wallData.offsetStart : wallData.offsetStart * 0.393701F;
		}

		// Stored last; setMode, loadValues and validateEditText read it only in editing mode.
		this.wallSource = wallSource;
	}

	/**
	 * Absorption and reflection are editable only for a CustomMaterial. Both start in the theme
	 * text color when custom and a fixed color otherwise, and switch to an error color when out of
	 * range. Absorption is converted with convertUnit before its check; reflection is checked as a
	 * percentage. Unparsable text keeps the start colors.
	 */
	private void updateColors(String what) {
		// Returns quietly until onViewCreated has bound the fields.
		if (absorptionEdit == null || reflectionEdit == null)
			return;

		boolean isCustom = selectedMaterial instanceof WallMaterials.CustomMaterial;

		absorptionEdit.setEnabled(isCustom);
		reflectionEdit.setEnabled(isCustom);

		int csClr=isCustom?MiscUtils.getThemeColor(2130968688):AppState.INSTANCE.getActivity().getColor(2131099833),
		    csClrR=isCustom?MiscUtils.getThemeColor(2130968688):AppState.INSTANCE.getActivity().getColor(2131099833);

		try  {
			if (isCustom) {
				if (isAbsorptionInvalid(convertUnit((float) Double.parseDouble(absorptionEdit.getText().toString()),true)))
					csClr = AppState.INSTANCE.getActivity().getColor(2131099735);
				if (isReflectionInvalid(Double.parseDouble(reflectionEdit.getText().toString())))
					csClrR = AppState.INSTANCE.getActivity().getColor(2131099735);				
			}
		}
		catch (NumberFormatException e) {
			System.out.println("++++ NumberFormatException absorption / reflection  = "+ absorptionEdit.getText().toString()+" / "+reflectionEdit.getText().toString());
		}
		absorptionEdit.setTextColor(csClr);
		reflectionEdit.setTextColor(csClrR);
	}

	/**
	 * Only a count that parses to exactly 0 enables primaryHeightEdit. For example "15" disables
	 * it, "0" enables it, and "" or "1.5" fail to parse and also disable it.
	 */
	private void updateCountField(String what)
	{
		boolean countPresent = true;

		try {
			int count = Integer.parseInt(String.valueOf(countEdit.getText()));
			countPresent = !(count==0);
		}
		catch(Exception e){countPresent = true;
		}

		primaryHeightEdit.setEnabled(!countPresent);
		int csClr=!countPresent?MiscUtils.getThemeColor(2130968688):AppState.INSTANCE.getActivity().getColor(NPFog.d(2131102845));
		primaryHeightEdit.setTextColor(csClr);
	}

	/**
	 * Identifies the field by hashCode, parses it (countEdit as an int, the rest as floats) and
	 * applies that field's range check. Any parse failure, including empty text, returns false; a
	 * field that matches none of the seven returns true.
	 */
	private boolean isValidEdit(EditText field) {
		Float value = -1f;
		int intValue =-1;

		try {
			if (countEdit.hashCode() == field.hashCode()) {
				intValue = Integer.parseInt(String.valueOf(countEdit.getText()));
				return !isAngleInvalid(intValue);
			} else if (primaryHeightEdit.hashCode() == field.hashCode()) {
			value = Float.parseFloat(String.valueOf(primaryHeightEdit.getText()));
			return !isThicknessInvalid(value);
			} else if (secondaryHeightEdit.hashCode() == field.hashCode()) {
				value = Float.parseFloat(String.valueOf(secondaryHeightEdit.getText()));
				return !isLengthInvalid(value);
			} else if (primaryWidthEdit.hashCode() == field.hashCode()) {
				value = Float.parseFloat(String.valueOf(primaryWidthEdit.getText()));
				return !isThicknessInvalid(value);
			} else if (secondaryWidthEdit.hashCode() == field.hashCode()) {
				value = Float.parseFloat(String.valueOf(secondaryWidthEdit.getText()));
				return !isLengthInvalid(value);
			} else if (absorptionEdit.hashCode() == field.hashCode()) {
				value = Float.parseFloat(String.valueOf(absorptionEdit.getText()));
				return !isAbsorptionInvalid(convertUnit(value,true));
			} else if (reflectionEdit.hashCode() == field.hashCode()) {
				value = Float.parseFloat(String.valueOf(reflectionEdit.getText()));
				return !isReflectionInvalid(value);
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Turns displayed absorption into stored units (toDb) and back. In centimetre mode the stored
	 * value is the displayed one divided by 8, so 40 becomes 5. In inch mode it is also multiplied
	 * by 39.37008, so 1 becomes about 4.92. The stored limit of 15 therefore shows as 120 or about
	 * 3.05.
	 */
	private float convertUnit(float value, boolean toDb) {
		if (AppState.INSTANCE.getSettings().getMorF() == 0) {
			return toDb ? value / 8.0F : value * 8.0F;
		} else {
			return toDb ? value / 8.0F * 39.37008F : value * 8.0F / 39.37008F;
		}
	}

	/**
	 * The same layout is the confirm button bound in onViewCreated; validateFields passes true
	 * when any field is invalid.
	 */
	private void setHighlight(boolean highlight) {
		LinearLayout ll = getView().findViewById(NPFog.d(2131299453));

		if (ll != null)
			ll.setBackground(activity.getDrawable(highlight?NPFog.d(2131234526):2131230925));
	}

	/**
	 * Combines the segment's current open direction (0 to 3) with the inward or outward choice.
	 * For example direction 2 outward gives mode 0 and direction 2 inward gives mode 3; any other
	 * direction leaves mode as it is. It is reachable only in editing mode, where wallSource is
	 * set.
	 */
	private void setMode(boolean outward) {
		switch (wallSource.getOpenDirection()) {
			case 0:
				mode = outward ? 2 : 1;
				break;
			case 1:
				mode = outward ? 3 : 0;
				break;
			case 2:
				mode = outward ? 0 : 3;
				break;
			case 3:
				mode = outward ? 1 : 2;
				break;
		}
	}

	/**
	 * One fraction digit in centimetre mode and two in inches, without grouping, matching the
	 * DecimalInputFilter on the size fields. numberFormat is created in onCreateView, so this must
	 * not run earlier.
	 */
	private String formatValue(float value) {
		numberFormat.setMaximumFractionDigits((AppState.INSTANCE.getSettings().getMorF() == 0) ? 1 : 2);
		numberFormat.setGroupingUsed(false);
		return MiscUtils.normalizeSeparators(numberFormat.format(value));
	}




	// для использования со стримом
	private class MaterialMatchPredicate implements Predicate<WallMaterials.Material> {
		private final WallEditDialog callingClassinstance;
		private final int code;

		public MaterialMatchPredicate(WallEditDialog callingClassinstance,int code) {
			this.callingClassinstance = callingClassinstance;
			this.code = code;
		}

		@Override
		public boolean test(WallMaterials.Material m) {
			// True when the material's Id equals the saved materialId for the given code; show()
			// uses it to pick the saved material without opening the dialog.
			return matchesSetting(callingClassinstance,code,m);
		}
	}
	// для использования со стримом
	private class IdPredicate implements Predicate<WallSettings> {
		private final int key;

		public IdPredicate(int key) {
			this.key = key;
		}

		@Override
		public boolean test(WallSettings settings) {
			// Selects the WallSettings that belongs to the current map.
			return matchesMaterialKey(key,settings);
		}
	}

	// для использования со стримом
	private class MaterialPredicate implements Predicate<WallMaterials.Material>
	{
		private final WallEditDialog callingClassinstance;

		public MaterialPredicate(WallEditDialog callingClassinstance) {
			this.callingClassinstance = callingClassinstance;
		}

		@Override
		public boolean test(WallMaterials.Material m) {
			// Used by onViewCreated to preselect the saved material for a new segment.
			return matchesSelected(callingClassinstance,m);
		}
	}



	public static boolean matchesSelected(WallEditDialog outer, WallMaterials.Material m) {
		// Reads the slot for the current surface kind, so callers must first check that it is
		// non-null.
		return m.Id == outer.settingsArray[outer.surfaceType.getCode()].materialId;
	}

	/**
	 * Reverses getMaterialName by comparing display names case-insensitively. When two materials
	 * share a display name the first wins, and with no match the first material is returned, so
	 * materials must not be empty.
	 */
	private WallMaterials.Material findMaterialByName(String name) {
		for (int i = 0; i < materials.size(); i++)
			if (name.equalsIgnoreCase(getMaterialName((WallMaterials.Material)materials.get(i))))
				return (WallMaterials.Material)materials.get(i);
		return (WallMaterials.Material)materials.get(0);
	}

	public static boolean matchesSetting(WallEditDialog outer,int code, WallMaterials.Material m) {
		// The slot for code must be non-null; show() checks this before streaming.
		return m.Id == outer.settingsArray[code].materialId;
	}

	/**
	 * Returns the display name recorded in materialNames for the material's raw name, or the raw
	 * name itself when none is recorded.
	 */
	private String getMaterialName(WallMaterials.Material m) {
		if (m == null || materialNames == null )
			return "Unknown";

		String materialName = getRawName(m);
		String rawName = materialName;

		// Будем ищеть перевод
		for (Object o : materialNames) {
			MaterialEntry e = (MaterialEntry) o;
			if (e.rawName.equals(rawName)) {
				materialName = e.displayName;
				break;
			}
		}

		return materialName;
	}

	public static boolean matchesMaterialKey(int key, WallSettings settings) {
		return settings.materialKey == key;
	}

	/**
	 * Takes the Name field of a CustomMaterial or MaterialVer5; any other material is cast to
	 * MaterialVer4 and its Name.uk is used.
	 */
	private String getRawName(WallMaterials.Material m)
	{
		if (m == null ) {
			return "Unknown";
		} else if( m instanceof WallMaterials.CustomMaterial) {
			return ((WallMaterials.CustomMaterial) m).Name;
		} else if (m instanceof WallMaterials.MaterialVer5) {
			return ((WallMaterials.MaterialVer5)m).Name;
		} else {
			return ((WallMaterials.MaterialVer4) m).Name.uk;	}
	}

	/**
	 * Picks an edit title or a create title for each of the four kinds; any other kind shows
	 * "Unknown".
	 */
	private String getSurfaceTitle(MaterialKinds kind) {
		switch (kind) {
			case WALL: return activity.getString(editingExisting? NPFog.d(2131824344) : 2131821083);
			case WINDOW: return activity.getString(editingExisting? NPFog.d(2131824347) : 2131821086);
			case DOOR: return activity.getString(editingExisting? NPFog.d(2131824336) : 2131821075);
			case RACK: return activity.getString(editingExisting? NPFog.d(2131824349) : 2131821080);
		}

		return "Unknown";
	}


	/**
	 * Applied to the stored (converted) absorption, so the range is 0 to 15 whatever the display
	 * unit.
	 */
	private boolean isAbsorptionInvalid(double d) {
		return (d < 0 || d > 15);
	}

	/**
	 * The count field holds an angle, allowed from -180 to 180 inclusive.
	 */
	private boolean isAngleInvalid(double d) {
		return (d < -180 || d > 180);
	}

	/**
	 * The minimum is 5 in centimetre mode and its inch equivalent, about 1.9685, otherwise; there
	 * is no upper bound.
	 */
	private boolean isThicknessInvalid(double d) {
		return (d < ((AppState.INSTANCE.getSettings().getMorF() == 0) ? 5 : 1.9685049057006836));
	}

	/**
	 * Reflection is typed as a whole percentage from 0 to 100.
	 */
	private boolean isReflectionInvalid(double d) {
		return (d < 0 || d > 100);
	}

	/**
	 * The same 1 to 1000 range applies in both unit modes.
	 */
	private boolean isLengthInvalid(double d) {
		return (d > 1000 || d < 1);
	}


	/**
	 * Throws if the slot for the current kind is null; every caller checks that first.
	 */
	private boolean isCustomSettingSaved() {
		return settingsArray[surfaceType.getCode() ].custom;
	}

	// *** <Методы диалога> ***

	// Создаем объект диалга
	public static WallEditDialog newInstance(WallEditorView callback, MapViewFragment mapFragment, MaterialKinds surfaceType, WallSegment wallSource) {
		// The only way to get a dialog with data; the public no-arg constructor leaves choices
		// null and onCreate closes it.
		return new WallEditDialog(callback, mapFragment, surfaceType, wallSource);
	}

	/**
	 * Copies wallData into thickness, height and count, then writes them into whichever field pair
	 * the mode uses. Editing shows the label angle in primaryHeightEdit when count is nonzero.
	 * Each setText fires textWatcher, so the fields are recolored as they fill. It must run after
	 * the fields and numberFormat exist.
	 */
	private void loadValues() {
		if (this.wallData != null) {
			this.thickness = (float) this.wallData.height;
			this.height = (float) this.wallData.offsetStart;
			this.count = Math.round((float) this.wallData.angle);
		}

		// For a new segment the saved height overrides the offsetStart the constructor chose.
		if ( !editingExisting && settingsArray[surfaceType.getCode()] != null)  this.height = settingsArray[surfaceType.getCode()].height;

		if (editingExisting && primaryHeightEdit != null && secondaryHeightEdit != null) {
			if (count != 0)
				primaryHeightEdit.setText(formatValue(wallSource.getLabelAngle()));
			else
				primaryHeightEdit.setText(formatValue(thickness));

			secondaryHeightEdit.setText(formatValue(height));
		}

		if (!editingExisting && primaryWidthEdit != null && secondaryWidthEdit != null) {
			primaryWidthEdit.setText(formatValue(thickness));
			secondaryWidthEdit.setText(formatValue(height));
		}

		if (countEdit != null)
			countEdit.setText(String.valueOf(count));

		if (settingsArray[surfaceType.getCode()] != null) {
			// The checkbox is later initialized from this saved custom flag.
			wasCustomSettings = isCustomSettings = isCustomSettingSaved();
		}

	}

	// save door mode
	public static void saveDoorMode(final int mode,MapViewFragment mapFragment) {
		// Stores a door mode in the current map's DOOR entry and persists the whole list. Only the
		// first matching WallSettings changes; with no match nothing changes, but the list is
		// still saved.
		final int key = mapFragment.getScanSession().getName().hashCode();
		final ArrayList<WallSettings> predictiveSettings = AppState.INSTANCE.getSettings().getPredictiveWallSettings();

		final int code = MaterialKinds.DOOR.getCode();

		for (final WallSettings wallSettings : predictiveSettings) {
			{
				if (wallSettings.materialKey != key) continue;

				// A stored array from before more kinds existed is padded with nulls up to the
				// current count.
				if (wallSettings.entries.length <= code)
					wallSettings.entries = Arrays.copyOf(wallSettings.entries, MaterialKinds.values().length);
				if (wallSettings.entries[code] == null )
					wallSettings.entries[code] = wallSettings.newEntry();

				if ( wallSettings.entries[code] != null ) {
					wallSettings.entries[code].mode =  mode ;
					break;
				}
			}
		}

		AppState.INSTANCE.getSettings().savePredictiveWallSettings(predictiveSettings);
	}

	private View.OnClickListener listenerMaterialsButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showMaterialMenu(v);
		}
	};



	  /**
	   * Lists each material by display name; a click maps the title back through
	   * findMaterialByName and refreshes the coefficient fields, and dismissal updates the button
	   * and revalidates. Nothing is shown when materials is empty.
	   */
	  private void showMaterialMenu(View v) {
		if (materials.size() == 0)
			return;

		PopupMenu popup = new PopupMenu(getContext(),v);
		for ( int i = 0 ; i < materials.size() ; i++ ) {
			popup.getMenu().add(getMaterialName((WallMaterials.Material)materials.get(i)));
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				selectedMaterial = findMaterialByName(item.getTitle().toString());
				refreshMaterialFields();
				return true;
			}
		});
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
				if (selectedMaterial != null) {
					materialButton.setText(getMaterialName(selectedMaterial));
					validateFields();
				}
			}
		});

		try {
 		// Any failure to force icons is ignored so the menu still opens.
 		RouterBandAdapter.forceShowMenuIcons(popup);
		} catch (Exception e) {}
 		popup.show();
	}

	  /**
	   * Converts typed absorption to stored units and reflection from percent to a fraction (35
	   * becomes 0.35), then selects the first material whose two coefficients both match through
	   * equalsRounded and returns true. With fromInputs the button text follows the match. An
	   * empty field returns false before any recoloring, and parse errors also return false.
	   */
	  private boolean updateMaterialFromInputs(boolean fromInputs) {
		boolean res = false;
		try {
			if (absorptionEdit.getText().toString().isEmpty() || reflectionEdit.getText().toString().isEmpty())
				return false;

			float absorption = convertUnit(Float.parseFloat(absorptionEdit.getText().toString()),true);
			float reflection = Float.parseFloat(reflectionEdit.getText().toString()) / 100;

			for (Object o : materials) {
				WallMaterials.Material t = (WallMaterials.Material) o;

				if (equalsRounded(t.Reflection, reflection) && equalsRounded(t.Absorption, absorption)  ) {

					res = true;
					selectedMaterial = t;
					break;
				}
			}

			if (res && fromInputs)   // fromInputs = fromEditField
				materialButton.setText(getMaterialName(selectedMaterial));

			updateColors("updateMaterial");
			validateFields();

		} catch (Exception e) {
			System.out.println("++++ updateMaterial "+e.getMessage() );
			res = false;
		}
		return res;

	}

	/**
	 * Shows the selected material's reflection as an integer percent (0.35 shows 35) and its
	 * absorption in display units (5 shows 40.0 in centimetre mode). Materials with Id 0 or below
	 * stay editable; others are locked, then both fields are recolored.
	 */
	private void refreshMaterialFields() {
		EditText reflectionEdit = (EditText)getView().findViewById(NPFog.d(2131298806));
		if (reflectionEdit != null) {
			if (selectedMaterial == null)
				reflectionEdit.setText("unknown");
			else
				reflectionEdit.setText(String.valueOf((int)GeometryUtils.roundToFloat(selectedMaterial.Reflection * 100,0) ));
		}

		EditText absorptionEdit = (EditText)getView().findViewById(NPFog.d(2131298795));
		if (absorptionEdit != null) {
			if (selectedMaterial == null)
				absorptionEdit.setText("unknown");
			else
				absorptionEdit.setText(String.valueOf(convertUnit(selectedMaterial.Absorption,false)));
		}

		boolean custom = ( selectedMaterial.Id > 0 ) ? false : true;

		reflectionEdit.setFocusable(custom);
		reflectionEdit.setEnabled(custom);
		reflectionEdit.setCursorVisible(custom);

		absorptionEdit.setFocusable(custom);
		absorptionEdit.setEnabled(custom);
		absorptionEdit.setCursorVisible(custom);

		if (!custom) {
			absorptionEdit.setFocusableInTouchMode(true);
			reflectionEdit.setFocusableInTouchMode(true);
		}

		// Изменить цвет полей
		updateColors("updateParameters");
	}


	/**
	 * Refills empty fields with the last loaded values, then checks them in order and stops at the
	 * first invalid one; a disabled primaryHeightEdit is skipped. The result drives the confirm
	 * button's highlight.
	 */
	private void validateFields() {
		boolean invalid = false;

		if ( editingExisting && primaryHeightEdit != null && secondaryHeightEdit != null) {
			if (primaryHeightEdit.getText().toString().isEmpty())
				primaryHeightEdit.setText(formatValue(thickness));

			invalid = primaryHeightEdit.isEnabled() && !isValidEdit(primaryHeightEdit);

			if (secondaryHeightEdit.getText().toString().isEmpty())
				secondaryHeightEdit.setText(formatValue(height));

			if (!invalid)
				invalid = !isValidEdit(secondaryHeightEdit);
		}

		if (!editingExisting && primaryWidthEdit != null && secondaryWidthEdit != null) {
			if (primaryWidthEdit.getText().toString().isEmpty())
				primaryWidthEdit.setText(formatValue(thickness));

			if (!invalid)
				invalid = !isValidEdit(primaryWidthEdit);

			if (secondaryWidthEdit.getText().toString().isEmpty())
				secondaryWidthEdit.setText(formatValue(height));

			if (!invalid)
				invalid = !isValidEdit(secondaryWidthEdit);
		}


		if (countEdit != null ) {

			// An emptied count is restored, and the height field's enabled state is recomputed to
			// match.
			if (countEdit.getText().toString().isEmpty()) {
				countEdit.setText(String.valueOf(count));
				updateCountField("onGlobalLayout");
			}

			if (!invalid) invalid = !isValidEdit(countEdit);
		}


		// Material coefficients are checked only when every size and the angle are valid.
		if (!invalid && (reflectionEdit != null && absorptionEdit != null)) {
			invalid = !isValidEdit(reflectionEdit);

			if (!invalid)
				invalid = !isValidEdit(absorptionEdit);
		}

		setHighlight(invalid);
	}
 
	/**
	 * Only recolors; it never blocks input. Empty text is ignored, and text that is not a number
	 * is logged with the color unchanged.
	 */
	private void validateEditText(EditText editText,String what) {
		 
		if (editText == null ) return;

		try {

			String text = editText.getText().toString();

			if (text.isEmpty()) return;

			double value = Double.parseDouble(text);

			int defaultClr = MiscUtils.getThemeColor(2130968688);
			
			// In editing mode a new angle also rewrites primaryHeightEdit with the segment's label
			// angle for that count, or with thickness when the count is 0 or not an integer
			// ("12.5" parses as a double here but fails as an int). That rewrite only recolors the
			// height field, so it does not loop back.
			if (countEdit == editText) {
				editText.setTextColor(defaultClr);
				if (isAngleInvalid(value))
					editText.setTextColor(AppState.INSTANCE.getActivity().getColor(2131099735));
				else if ( editingExisting &&  primaryHeightEdit != null) {
					int count = 0;
					try {
						count = Integer.parseInt(String.valueOf(countEdit.getText()));
					}
					catch (Exception e) {
						count = 0;
					}

					if ( count != 0 )
						primaryHeightEdit.setText(formatValue(wallSource.getLabelAngleFor(count)));
					else
						primaryHeightEdit.setText(formatValue(thickness));

				}

				updateCountField("validateEditText");
			} else if (secondaryHeightEdit == editText || secondaryWidthEdit == editText) {
				editText.setTextColor(defaultClr);

				if (isLengthInvalid(value))
					editText.setTextColor(AppState.INSTANCE.getActivity().getColor(2131099735));

			} else if (primaryHeightEdit == editText || primaryWidthEdit == editText) {
				editText.setTextColor(defaultClr);

				if (isThicknessInvalid(value))
					editText.setTextColor(AppState.INSTANCE.getActivity().getColor(2131099735));

			} else {
				if ((absorptionEdit == editText) ) {
					editText.setTextColor(defaultClr);

					if (isAbsorptionInvalid(convertUnit((float) value,true)))
						editText.setTextColor(AppState.INSTANCE.getActivity().getColor(2131099735));

				} else if ((reflectionEdit == editText) ) {
					editText.setTextColor(defaultClr);

		 			if (isReflectionInvalid(value))
						editText.setTextColor(AppState.INSTANCE.getActivity().getColor(2131099735));
				}
			}
		} catch (NumberFormatException e) {
			System.out.println("++++ NumberFormatException "+e);
		}
	}

	/**
	 * Records the choice even when the option views are missing, then swaps backgrounds and icons
	 * so the chosen tile stands out.
	 */
	private void setOrientation(boolean isChecked) {
		isVertical = isChecked;

		LinearLayout horizontalExtraLayout = (LinearLayout) getView().findViewById(NPFog.d(2131299640));
		LinearLayout verticalExtraLayout = (LinearLayout) getView().findViewById(NPFog.d(2131298754));

		ImageView horizontalExtra = (ImageView) getView().findViewById(NPFog.d(2131299641));
		ImageView verticalExtra = (ImageView) getView().findViewById(NPFog.d(2131298755));

		if (horizontalExtraLayout == null || verticalExtraLayout == null || horizontalExtra == null || verticalExtra == null)
			return;

 		horizontalExtraLayout.setBackground(activity.getDrawable(!isChecked?2131231260:2131231259));
		horizontalExtra.setImageDrawable(activity.getDrawable(!isChecked?2131231073:NPFog.d(2131234212)));

		verticalExtraLayout.setBackground(activity.getDrawable(isChecked?2131231260:2131231259));
		verticalExtra.setImageDrawable(activity.getDrawable(!isChecked?2131231137:NPFog.d(2131234150)));
	}

	// *** </Методы диалога> ***

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// A dialog recreated by the system has no segment to edit, so it is closed.
		if (choices == null)
			dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Keeps each choice whose Type array holds the surface code, adding it once per matching
		// Type entry. A raw name that matches a MaterialName label (case-insensitive, trimmed) is
		// shown as the resource string keyed by that constant's name; other names are shown raw.
		rootView =inflater.inflate(NPFog.d(2131496122), container, false);
		for (int i = 0; i < choices.size(); i++)
			for (int j = 0; j < ((WallMaterials.Material)choices.get(i)).Type.length; j++) {
				if ( ((WallMaterials.Material)choices.get(i)).Type[j] != surfaceType.getCode()   )
					continue;

				materials.add((WallMaterials.Material)choices.get(i));
				String rawName = getRawName((WallMaterials.Material)choices.get(i));
				String translatedName = rawName;

				// "магия" локализации
				for (MaterialName enumItem : MaterialName.values()) {
					if (rawName.equalsIgnoreCase(enumItem.getLabel().trim())) {
						String key = enumItem.name(); // "predictive_Brick"
						translatedName = AppState.INSTANCE.getActivity().getResourceString(key);
						break;
					}
				}
				materialNames.add(new MaterialEntry(rawName, translatedName));
		 	}

		// Uses the default locale; formatValue depends on this being set.
		numberFormat = NumberFormat.getNumberInstance();
		return rootView;
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
			// Название Типа surface
		TextView title = view.findViewById(NPFog.d(2131299727));
		if (title != null)
			title.setText(getSurfaceTitle(surfaceType));

		TextView tv = (TextView)view.findViewById(NPFog.d(2131298804));

		// The absorption label gets a unit suffix that follows the same centimetre or inch mode as
		// convertUnit.
		if (tv != null) tv.setText(new StringBuilder().append(getResources().getText(2131821069)).append((AppState.INSTANCE.getSettings().getMorF() == 0) ? ", dB/m" : ", dB/in").toString());

			// Список Название материалов/статусы
		if (materials.size() > 0) {
			materialButton = (Button) view.findViewById(NPFog.d(2131299452));
			if (materialButton != null) {

				materialButton.setTypeface(null, Typeface.NORMAL);
				// A new segment with saved settings starts on the material whose Id equals the
				// saved materialId, otherwise on WallSegment.findDefaultMaterial. Either way the
				// first material is the fallback. Editing starts on the segment's current
				// material.
				if ( ! editingExisting) {
					if (settingsArray[surfaceType.getCode()] != null) {
						selectedMaterial = (WallMaterials.Material)materials.stream().filter(new MaterialPredicate(this)).findAny().orElse(null);
					} else {
						selectedMaterial = WallSegment.findDefaultMaterial(materials, surfaceType);
					}
					if (selectedMaterial == null) selectedMaterial  = (WallMaterials.Material) materials.get(0);
				} else {
					selectedMaterial = wallData.material;
				}

				materialButton.setText(getMaterialName(selectedMaterial));

				materialButton.setOnClickListener(listenerMaterialsButtonClick);
				refreshMaterialFields();
			}
		}

		// The confirm area; setHighlight changes the background of this same layout.
		LinearLayout ll = view.findViewById(NPFog.d(2131299453));
		TextView tvInfo = view.findViewById(NPFog.d(2131299454));

		if (tvInfo != null)
			tvInfo.setText(!editingExisting?2131821070:2131821072);

		if (ll != null) {
			ll.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// With no material there is nothing to save, so the dialog closes.
					if (WallEditDialog.this.selectedMaterial == null) {
						WallEditDialog.this.dismiss();
						return;
					}

					// New segments need a valid width pair, and existing ones need a valid enabled
					// height, second height and angle. A custom material (Id 0) also needs valid
					// coefficients. Any failure returns and leaves the dialog open.
					if (!editingExisting) {
						if (!isValidEdit(primaryWidthEdit) || !isValidEdit(secondaryWidthEdit)) {
							return;
						} else if (WallEditDialog.this.selectedMaterial.Id == 0) {
							if (!isValidEdit(absorptionEdit) || !isValidEdit(reflectionEdit)) {
								return;
							}
						}
					} else if ((primaryHeightEdit.isEnabled() && !isValidEdit(primaryHeightEdit)) || !isValidEdit(secondaryHeightEdit) || !isValidEdit(countEdit)) {
						return;
					} else if (WallEditDialog.this.selectedMaterial.Id == 0) {
						if (!isValidEdit(absorptionEdit) || !isValidEdit(reflectionEdit)) {
							return;
						}
					}

					if (flagCheckBox != null) {
						isCustomSettings = flagCheckBox.isChecked();
					}

					// For an existing segment a change counts only when the value differs after
					// roundToFloat with precision 1, so 12.34 to 12.31 is not a change.
					boolean wallChanged = false;
					try {
						if (editingExisting) {
 							float widthFloat1 = thickness;
							if (primaryHeightEdit.isEnabled())
								thickness = Float.parseFloat(String.valueOf(primaryHeightEdit.getText()));

							wallChanged = GeometryUtils.roundToFloat(widthFloat1, 1) != GeometryUtils.roundToFloat(thickness, 1);

							widthFloat1 = height;

							height = Float.parseFloat(String.valueOf(secondaryHeightEdit.getText()));
							if (!wallChanged)
								wallChanged = GeometryUtils.roundToFloat(widthFloat1, 1) != GeometryUtils.roundToFloat(height, 1);
 						} else {
							thickness = Float.parseFloat(String.valueOf(primaryWidthEdit.getText()));
							height = Float.parseFloat(String.valueOf(secondaryWidthEdit.getText()));
 						}

						// The angle change is judged against the previous count after roundToFloat
						// with precision 0.
						float heightFloat1 = count;
						count = Integer.parseInt(String.valueOf(countEdit.getText()));
						if (!wallChanged)
							wallChanged = GeometryUtils.roundToFloat(heightFloat1, 0) != count;

						if ( wallData.material == null || selectedMaterial.Id != wallData.material.Id) wallChanged = true;

						// updateMaterialFromInputs may switch to a catalogue material with the
						// same coefficients, and wallChanged takes its return value. If the
						// material is still custom and the typed coefficients differ from it, a
						// new custom material is built from them; typed 40 and 35 in centimetre
						// mode become 5 and 0.35.
						if ( WallEditDialog.this.selectedMaterial.Id == 0) { // Используем Custom Material
							wallChanged = updateMaterialFromInputs(false);// Может заменить WallEditDialog.selectedMaterial

							float absorption = convertUnit(Float.parseFloat(String.valueOf(absorptionEdit.getText())),true);
							float reflection = Float.parseFloat(String.valueOf(reflectionEdit.getText())) / 100;
 
							if (WallEditDialog.this.selectedMaterial.Id == 0) {
								boolean absDig = !equalsRounded(absorption,selectedMaterial.Absorption);
								boolean reflDig = !equalsRounded(reflection,selectedMaterial.Reflection );

								if (absDig || reflDig ) {
									WallEditDialog.this.selectedMaterial = new WallMaterials().createCustomMaterial(surfaceType.getCode());
									WallEditDialog.this.selectedMaterial.Absorption = absorption;
									WallEditDialog.this.selectedMaterial.Reflection = reflection;
									WallEditDialog.this.selectedMaterial.Id = 0;
									WallEditDialog.this.selectedMaterial.Type = new int[]{surfaceType.getCode()};

									absDig = true;
								}

								if ( wallChanged || (absDig)) wallChanged =true;

							}
 						}

					} catch (Exception e) {
						// Any parse failure is logged and the dialog stays open with nothing
						// written.
						Log.e("buttonNextCaption" ,e.toString());
						return;
					}
					wallData.type=WallEditDialog.this.surfaceType;

					// An existing segment also counts as changed when a catalogue material with a
					// different Id was picked.
					if ( editingExisting && ! wallChanged ) {
						if ( WallEditDialog.this.selectedMaterial.Id > 0 ) wallChanged = (wallData.material.Id != WallEditDialog.this.selectedMaterial.Id);
					}

					// The dialog's fields map back crosswise: thickness goes to height, height to
					// offsetStart, count to angle and mode to layer.
					wallData.material = WallEditDialog.this.selectedMaterial;
					wallData.layer = WallEditDialog.this.mode;
					wallData.angle = WallEditDialog.this.count;
					wallData.offsetStart = WallEditDialog.this.height;
					wallData.height = WallEditDialog.this.thickness;

					wallData.orientation = WallEditDialog.this.wallData.orientation;
					// Only a new segment takes the orientation chosen in the dialog.
					if (!editingExisting) {
						wallData.orientation = WallEditDialog.this.isVertical ? WallProperties.Orientation.VERTICAL : WallProperties.Orientation.HORIZONTAL;    // Направление
					}

 					boolean wSettingChanged=false;
					if (settingsArray.length > WallEditDialog.this.surfaceType.getCode()) {
						final  int code = WallEditDialog.this.surfaceType.getCode();

						if( settingsArray[code] != null  ) {
							// True when the chosen orientation differs from the saved one; for a
							// new segment this becomes wallData.selected.
							wSettingChanged = (settingsArray[code].vertical != WallEditDialog.this.isVertical);
						}

						final int key = mapFragment.getScanSession().getName().hashCode();

						// Only the first WallSettings whose materialKey matches the current map's
						// name hash is updated. The whole list is then persisted, including the
						// entry the constructor added when none existed.
						for (final Object item : predictiveSettings) {
							{
								final WallSettings wallSettings = (WallSettings) item;
								if (wallSettings.materialKey != key) continue;

								// A stored array shorter than the current kind count is replaced
								// by a full-length copy.
								if (wallSettings.entries.length - 1 < code) { // to expand array
									WallSettings.SurfaceSetting oldEntries[] = wallSettings.entries;
									wallSettings.entries =  new  WallSettings.SurfaceSetting[MaterialKinds.values().length]  ;

									for (int i = 0; i < oldEntries.length; i++) // to copy old entires to new array
										wallSettings.entries[i] = oldEntries[i];
								}

								if (wallSettings.entries[code] == null )
									wallSettings.entries[code] = wallSettings.newEntry();

								if ( wallSettings.entries[code] == null ) continue ;

								// Дальше просто присваиваем
								 wallSettings.entries[code].materialId = WallEditDialog.this.selectedMaterial.Id;

								// Coefficients are saved only for a custom material, so the
								// constructor can seed the next custom material from them.
								if (WallEditDialog.this.selectedMaterial.Id == 0) {
									wallSettings.entries[code].absorption = WallEditDialog.this.selectedMaterial.Absorption;
									wallSettings.entries[code].reflection = WallEditDialog.this.selectedMaterial.Reflection;
								}

								wallSettings.entries[code].vertical =  WallEditDialog.this.isVertical;
								wallSettings.entries[code].height =  WallEditDialog.this.height;
								wallSettings.entries[code].custom =  WallEditDialog.this.isCustomSettings;

								wallSettings.entries[code].mode = WallEditDialog.this.mode;
								break;
							}
						}
						// Сохранение параметров создания сегментов
						AppState.INSTANCE.getSettings().savePredictiveWallSettings(predictiveSettings);
					}

					// A new segment is always sent to the editor; an existing one only when
					// something changed.
					if (!editingExisting) {
						wallData.selected = wSettingChanged ;
						callback.updateWallFromInfo(wallData);
					} else if (wallChanged) {
						callback.updateWallFromInfo(wallData);
					}

					// isCustom Settings
					if ( isCustomSettings && mapFragment.applySurfaceSettings(surfaceType,mapFragment.getScanSession().getName()))
						AppState.INSTANCE.getActivity().showSnackbar(getString(NPFog.d(2131824107)),10000,true,false);

					WallEditDialog.this.dismiss();
				}
			});
		}
		// The cancel text and the close icon both dismiss without saving anything.
		tv = view.findViewById(NPFog.d(2131298805));

		if (tv != null) {
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					WallEditDialog.this.dismiss();
				}
			});
		}

		ImageView iv = view.findViewById(NPFog.d(2131299497));
		if (iv != null)
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					WallEditDialog.this.dismiss();
				}
			});

		// The size fields get a decimal filter allowing one digit in centimetre mode or two in
		// inches, matching formatValue.
		primaryHeightEdit = (EditText)view.findViewById(NPFog.d(2131300272));
		primaryHeightEdit.setFilters(new InputFilter[] { new DecimalInputFilter((AppState.INSTANCE.getSettings().getMorF() == 0) ? 1 : 2)});
		primaryHeightEdit.addTextChangedListener(textWatcher);

		secondaryHeightEdit = (EditText)view.findViewById(NPFog.d(2131300274));
		secondaryHeightEdit.addTextChangedListener(textWatcher);
		secondaryHeightEdit.setFilters(new InputFilter[] { new DecimalInputFilter((AppState.INSTANCE.getSettings().getMorF() == 0) ? 1 : 2)});

		primaryWidthEdit = (EditText)view.findViewById(NPFog.d(2131300257));
		primaryWidthEdit.setFilters(new InputFilter[] { new DecimalInputFilter((AppState.INSTANCE.getSettings().getMorF() == 0) ? 1 : 2)});
		primaryWidthEdit.addTextChangedListener(textWatcher);

		secondaryWidthEdit = (EditText)view.findViewById(NPFog.d(2131300268));
		secondaryWidthEdit.addTextChangedListener(textWatcher);
		secondaryWidthEdit.setFilters(new InputFilter[] { new DecimalInputFilter((AppState.INSTANCE.getSettings().getMorF() == 0) ? 1 : 2)});


		absorptionEdit = (EditText)view.findViewById(NPFog.d(2131298795));
		absorptionEdit.addTextChangedListener(textWatcher);

		reflectionEdit = (EditText)view.findViewById(NPFog.d(2131298806));
		reflectionEdit.addTextChangedListener(textWatcher);

		countEdit = (EditText)view.findViewById(NPFog.d(2131300278));
		countEdit.addTextChangedListener(textWatcher);

		// Focus on either coefficient field arms pendingUpdate; focus anywhere else then matches
		// the typed coefficients to a material. Leaving the count field refreshes the height
		// field's enabled state.
		View.OnFocusChangeListener fl = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focus) {
				if (focus) {
					if (( view.equals(absorptionEdit) )  ) {
						pendingUpdate = true;
					} else if (view.equals(reflectionEdit)) {
						pendingUpdate = true;
					} else if ( pendingUpdate ) {
 							updateMaterialFromInputs(true);
 							pendingUpdate =false;
					}
				} else if ( view.equals(countEdit)) updateCountField("onFocusChange");
			}
		};

		secondaryWidthEdit.setOnFocusChangeListener(fl);
		primaryWidthEdit.setOnFocusChangeListener(fl);

		secondaryHeightEdit.setOnFocusChangeListener(fl);
		primaryHeightEdit.setOnFocusChangeListener(fl);

		countEdit.setOnFocusChangeListener(fl);

		absorptionEdit.setOnFocusChangeListener(fl);
		reflectionEdit.setOnFocusChangeListener(fl);

		// Runs after every field and listener is bound, so the values it writes are recolored at
		// once; count state and coefficient colors are then brought in line.
		loadValues();
		updateCountField("onViewCreated");
		updateColors("onViewCreated");

		LinearLayout rightExtra = (LinearLayout)view.findViewById(NPFog.d(2131300341));
		LinearLayout leftExtra = (LinearLayout)view.findViewById(NPFog.d(2131300340));

		// Editing shows one block of fields and creating shows the other, matching the height and
		// width pairs.
		if (rightExtra != null && leftExtra != null) {
			rightExtra.setVisibility(!editingExisting?View.VISIBLE:View.GONE);
			leftExtra.setVisibility(editingExisting?View.VISIBLE:View.GONE);
		}

		LinearLayout blockArea = (LinearLayout)view.findViewById(NPFog.d(2131300256));
		LinearLayout reflectionLayout = (LinearLayout)view.findViewById(NPFog.d(2131300259));

		if (reflectionLayout != null &&  blockArea != null) {
			reflectionLayout.setVisibility(!editingExisting?View.VISIBLE:View.GONE);
			blockArea.setVisibility(!editingExisting?View.VISIBLE:View.GONE);
		}

		LinearLayout wallOnly = (LinearLayout)view.findViewById(NPFog.d(2131300279));

		// This section appears only for walls.
		if (wallOnly != null )
			wallOnly.setVisibility(surfaceType==MaterialKinds.WALL?View.VISIBLE:View.GONE);


		// New segments choose an orientation; existing ones choose an inward or outward door mode
		// through setMode.
		if (!editingExisting) {
			LinearLayout horizontalExtra = (LinearLayout)view.findViewById(NPFog.d(2131299640));

			if (horizontalExtra != null)
				horizontalExtra.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						WallEditDialog.this.setOrientation(false);
					}
				});

			LinearLayout verticalExtra = view.findViewById(NPFog.d(2131298754));

			if (verticalExtra != null) {
				verticalExtra.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						WallEditDialog.this.setOrientation(true);
					}
				});
			}

		} else {
			LinearLayout houseIn = view.findViewById(NPFog.d(2131298753));

			if (houseIn != null)
				houseIn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						WallEditDialog.this.setMode(false);
					}
				});

			LinearLayout houseOut = view.findViewById(NPFog.d(2131299647));

			if (houseOut != null)
				houseOut.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						WallEditDialog.this.setMode(true);
					}
				});

		}

		// The orientation tiles start from the saved vertical flag, or horizontal.
		if ( settingsArray[surfaceType.getCode()] != null)
			setOrientation(settingsArray[surfaceType.getCode()].vertical);
 		else
			setOrientation(false);

		// Editing starts from the segment's open direction; a new door reuses the saved mode, and
		// every other new segment uses 0.
		if (editingExisting)
			this.mode = wallSource.getOpenDirection();
		else {
			if ( surfaceType != MaterialKinds.DOOR || settingsArray[surfaceType.getCode()] == null)
				this.mode = 0;
			else
				this.mode = settingsArray[surfaceType.getCode()].mode;
		}

		flagCheckBox = (CheckBox)view.findViewById(NPFog.d(2131299378));

		if (flagCheckBox != null) {
			flagCheckBox.setChecked(isCustomSettings);
 		}
		
		TextView secondaryHeightTextView = (TextView)view.findViewById(NPFog.d(2131300275));

		// Both size pairs are labelled in cm or in to match the unit mode.
		if (secondaryHeightTextView != null)
			secondaryHeightTextView.setText(new StringBuilder().append(getResources().getText(2131821085)).append((AppState.INSTANCE.getSettings().getMorF() == 0) ? ", cm" : ", in").toString());

		TextView primaryHeightTextView = (TextView)view.findViewById(NPFog.d(2131300273));

		if (primaryHeightTextView != null)
			primaryHeightTextView.setText(new StringBuilder().append(getResources().getText(2131821077)).append((AppState.INSTANCE.getSettings().getMorF() == 0) ? ", cm" : ", in").toString());

		TextView secondaryWidthTextViidew = (TextView)view.findViewById(NPFog.d(2131300269));

		if (secondaryWidthTextViidew != null)
			secondaryWidthTextViidew.setText(new StringBuilder().append(getResources().getText(2131821085)).append((AppState.INSTANCE.getSettings().getMorF() == 0) ? ", cm" : ", in").toString());

		TextView primaryWidthTextView = (TextView)view.findViewById(NPFog.d(2131300258));

		if (primaryWidthTextView != null) {
			primaryWidthTextView.setText(new StringBuilder().append(getResources().getText(2131821077)).append((AppState.INSTANCE.getSettings().getMorF() == 0) ? ", cm" : ", in").toString());
		}
		// The keyboard height is estimated as the root view height minus the bottom of the visible
		// frame. Below 15% of the height the keyboard counts as hidden and all fields are
		// validated; with a 2000-pixel root and a frame bottom at 1950 the 50-pixel gap is under
		// 300, so validation runs.
		ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();

				rootView.getWindowVisibleDisplayFrame(r);

				int screenHeight = rootView.getRootView().getHeight();
				int keypadHeight = screenHeight - r.bottom;

				if (keypadHeight < screenHeight * 0.15) { // 15% of the screen height
 					validateFields();
				}

			}
		};

		rootView.getViewTreeObserver().addOnGlobalLayoutListener(listener);

	}
 

	@Override
	public void show(FragmentManager fragmentManager, String tag) {
		// A new segment whose kind has saved custom settings is built from them and sent to the
		// editor without showing the dialog, unless the tag contains "longClick". The material is
		// the choice whose Id equals the saved materialId, or null if none matches. Doors take the
		// saved mode, the angle is reset to 0, and orientation follows the saved flag.
		int code = surfaceType.getCode();

		if (!editingExisting) {

			// Кастомные настройки: сегмент создается без показа диалога
			if (settingsArray.length > code
					&& settingsArray[code] != null
					&& isCustomSettingSaved()) {

 				if (tag == null || !tag.contains("longClick") ) {
					wallData.offsetStart = (float) settingsArray[code].height;
					wallData.type = surfaceType;
 					wallData.material = (WallMaterials.Material) choices.stream().filter(new MaterialMatchPredicate(this,code)).findAny().orElse(null);
					wallData.layer = (surfaceType == MaterialKinds.DOOR) ? settingsArray[code].mode : 0;
					wallData.angle = 0f;
					thickness = (float) wallData.height;
					height = (float) wallData.offsetStart;
					wallData.height = thickness;
					wallData.orientation = settingsArray[code].vertical ? WallProperties.Orientation.VERTICAL : WallProperties.Orientation.HORIZONTAL;

					callback.updateWallFromInfo(wallData);
					return;
				}
			}

		}

		super.show(fragmentManager, tag);
	}

	// *** </Методы диалога> ***



	private class MaterialEntry {
 
		/**
		 * rawName is matched against getRawName in getMaterialName; displayName is what the menu
		 * and button show.
		 */
		String rawName;     // "Brick" из Predictive или пользовательский
 		String displayName; // локализованное название

		MaterialEntry(String rawName, String displayName) {
 			this.rawName = rawName;
			this.displayName = displayName;
		}
	}


	// для локализации импортируемого из predictive
	private enum MaterialName {
		/**
		 * Each label is compared with raw material names, and the constant's own name is the key
		 * passed to getResourceString.
		 */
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

		private final String label;
		MaterialName(String label) {
			this.label = label;
		}

		public String getLabel() { return label; }
	}
}
