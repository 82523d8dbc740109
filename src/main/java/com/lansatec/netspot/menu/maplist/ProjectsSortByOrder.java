/*
 * Describes the two sort directions of the project list. Each constant carries a list icon, a
 * caption icon and an ascending flag, and it builds a localized direction label of the form first
 * ➝ last. getSortCaption maps the caption kind stored on a ProjectsSortBy constant to one of three
 * label builders. The text and date labels read string resources through the activity held by
 * AppState, so that activity has to be set before they are called.
 */
package com.lansatec.netspot.menu.maplist;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;

public enum ProjectsSortByOrder {
    ASC(R.drawable.arrow_downward_blue, R.drawable.arrow_downward, true),
    DESC(R.drawable.arrow_upward_blue, R.drawable.arrow_upward, false);

    private final int imageResource;
    private final int imageResourceForCaption;
    private final boolean sortASC;

    ProjectsSortByOrder(int imageResource, int imageResourceForCaption, boolean sort) {
        this.imageResource = imageResource;
        this.imageResourceForCaption = imageResourceForCaption;
        this.sortASC = sort;
    }

    public String getSortCaption(int caption) {
        switch (caption) {
            // default shares the branch of case 1, so any kind other than 2 or 3, including 0,
            // yields the alphabet label.
            default:
            case 1: return getTextSort();
            case 2: return getDateSort();
            case 3: return getDigitalSort();
        }
    }

    public String getTextSort() {

        if (sortASC) {

            // The two resource texts are joined around an arrow, giving first letter ➝ last letter
            // for ascending and the reverse for descending.
            return AppState.INSTANCE.getActivity().getResources().getText(R.string.projectListOrderFirstLetterOfTheAlphabet)
                    + " ➝ " +
                    AppState.INSTANCE.getActivity().getResources().getText(R.string.projectListOrderLastLetterOfTheAlphabet);

        } else {

            // Sort description as DESC
            return AppState.INSTANCE.getActivity().getResources().getText(R.string.projectListOrderLastLetterOfTheAlphabet)
                    + " ➝ " +
                    AppState.INSTANCE.getActivity().getResources().getText(R.string.projectListOrderFirstLetterOfTheAlphabet);

        }

    }

    public String getDateSort() {

        if (sortASC) {

            // Built the same way as the alphabet label, but from month-name resources, and used
            // for the three date sorts.
            return AppState.INSTANCE.getActivity().getResources().getText(R.string.projectListOrderFirstMonthOfTheYear)
                    + " ➝ " +
                    AppState.INSTANCE.getActivity().getResources().getText(R.string.projectListOrderLastMonthOfTheYear);

        } else {

            // Sort description as DESC
            return AppState.INSTANCE.getActivity().getResources().getText(R.string.projectListOrderLastMonthOfTheYear)
                    + " ➝ " +
                    AppState.INSTANCE.getActivity().getResources().getText(R.string.projectListOrderFirstMonthOfTheYear);

        }

    }

    /**
     * Needs no resources; this label serves caption kind 3, which ProjectsSortBy gives to SIZE.
     */
    public String getDigitalSort() {

        if (sortASC) {

            return "0" + " ➝ " + "9";

        } else {

            // Sort description as DESC
            return "9" + " ➝ " + "0";

        }

    }

    /**
     * The list icon is a downward arrow for ASC and an upward arrow for DESC, and the caption icon
     * follows the same rule.
     */
    public int getImageResource() {
        return imageResource;
    }

    public int getImageResourceForCaption() { return imageResourceForCaption; }
}
