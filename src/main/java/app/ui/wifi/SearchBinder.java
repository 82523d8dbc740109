/*
 * Connects a CustomSearchView to a SearchModel's terms, using the view's tag as a flag: 1 after an
 * edit and 0 once the query is submitted or cleared. Each change replaces the model's terms, but
 * the callback runs only on submit or when the query becomes empty.
 */
package app.ui.wifi;

import org.apache.commons.lang3.StringUtils;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.CustomSearchView;

import com.lansatec.netspot.wifi.filter.adapter.SearchModel;

import java.util.Arrays;
import java.util.HashSet;

class SearchBinder {
    private final SearchModel model;
    private EnumBinder.Callback callback;

    SearchBinder(SearchModel model, Dialog dialog, final CustomSearchView view, EnumBinder.Callback listener) {
        this.model = model;
        this.callback = listener;

        view.setTag(0);
        // Runs before the listener is attached, so submitting the restored terms here does not
        // fire the callback.
        view.setQuery(StringUtils.join(model.getTerms(), ' '), true);
        view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false below leaves the SearchView's default submit handling in place.
                MiscUtils.hideKeyboard();
                if (callback != null) callback.onAction();
                view.setTag(0);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Splitting on single spaces drops empty tokens, and the set removes duplicates,
                // so "a  b a" gives {"a", "b"}.
                HashSet set = new HashSet(Arrays.asList(StringUtils.split(s.toString(), ' ')));
                model.setTerms(set);
                view.setTag(1);
                // An empty query counts as a finished search: it hides the keyboard, reapplies the
                // filters and resets the tag.
                if (view.getQuery().length() == 0) {
                    MiscUtils.hideKeyboard();
                    if (callback != null) callback.onAction();
                    view.clearFocus();
                    view.setTag(0);
                }
                return false;
            }
        });
        ((ImageView)view.findViewById(view.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting an empty query goes through onQueryTextChange, so clearing also
                // reapplies the filters.
                view.setQuery("", true);
                view.clearFocus();
            }
        });
    }
}
