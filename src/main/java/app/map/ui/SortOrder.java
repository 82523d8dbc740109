/*
 * Holds the two sort directions with their icon resources and builds the range text shown beside
 * the active sort key, reversing the endpoints for DESC. The comparators and the dialog compare
 * the stored setting against these constants; getLabelFor maps a ProjectSortBy group code to one
 * of the three range builders.
 */
package app.map.ui;

import com.lansatec.netspot.AppState;

public enum SortOrder {
   ASC(2131230858, 2131230857, true),
   DESC(2131230860, 2131230859, false);

   private final int iconRes;
   private final int iconResAlt;
   private final boolean ascending;

   public String getDateRange() {
      // Two string resources joined by an arrow; DESC uses the same two in swapped order.
      if (this.ascending) {
         return AppState.INSTANCE.getActivity().getResources().getText(2131821136) + " ➝ " + AppState.INSTANCE.getActivity().getResources().getText(2131821138);
      } else {
         return AppState.INSTANCE.getActivity().getResources().getText(2131821138) + " ➝ " + AppState.INSTANCE.getActivity().getResources().getText(2131821136);
      }
   }

   public String getNumberRange() {
      return this.ascending ? "0 ➝ 9" : "9 ➝ 0";
   }

   SortOrder(int icon, int iconAlt, boolean asc) {
      this.iconRes = icon;
      this.iconResAlt = iconAlt;
      this.ascending = asc;
   }

   public int getIconRes() { return iconRes; }

   public int getIconResAlt() {
      return iconResAlt;
   }

   // group: 1 = name, 2 = date, 3 = number
   public String getLabelFor(int group) {
      switch(group) {
         case 1:
            return this.getNameRange();
         case 2:
            return this.getDateRange();
         case 3:
            return this.getNumberRange();
         // Any other code, such as 0 or 4, falls back to the name range instead of failing.
         default:
            return this.getNameRange();
      }
   }

   public String getNameRange() {
      if (this.ascending) {
         return AppState.INSTANCE.getActivity().getResources().getText(2131821135) + " ➝ " + AppState.INSTANCE.getActivity().getResources().getText(2131821137);
      } else {
         return AppState.INSTANCE.getActivity().getResources().getText(2131821137) + " ➝ " + AppState.INSTANCE.getActivity().getResources().getText(2131821135);
      }
   }
}
