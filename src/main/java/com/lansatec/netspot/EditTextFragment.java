/*
 * Shows a single text field whose behaviour depends on a mode string passed in the arguments, and
 * hands the edited text to a predicate registered with MiscUtils. Pressing Enter, the save action
 * and the clear action all lead to submit. submit trims and validates the text, hides the
 * keyboard, calls the predicate with the mode, the old text and the new text, notifies any
 * registered listener, and goes back. In mode "1", when a map information fragment exists, it
 * first polls until the map has finished renaming. Every edit is run through file-name sanitizing
 * and asks the activity to refresh its option icons.
 */
package com.lansatec.netspot;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.lansatec.netspot.settings.Settings;

import app.mapinfo.MapViewInformationFragment;
import app.resources.ColorIds;
import resources.LayoutIds;
import resources.MenuIds;
import app.resources.ViewIds;

/////////////////////////////////////////////////////////////////////////////////
//                                                                             //
//  EditTextFragment class - Fragment used for multiple edit text actions      //
//                                                                             //
/////////////////////////////////////////////////////////////////////////////////
public class EditTextFragment extends Fragment {
    /**
     * Modes "2", "3", "6" and "7" accept empty text, "2", "6" and "7" cap input at 256 characters,
     * "5" changes how sanitizing works, and "1" makes submit wait for a map rename.
     */
    private String mode;
    private String initialText;
    private String extra;

    private View rootView;
    /**
     * Keeps submit from running twice, for example when Enter and the save action both fire. It is
     * reset only when validation fails, so after a submit that goes through, later submits on this
     * instance are ignored.
     */
    private boolean submitting = false;
    /**
     * Kept from menu creation so that a click on the save action view can be routed back to
     * onOptionsItemSelected.
     */
    private MenuItem searchItem;

    /**
     * Empty text is accepted only in modes "2", "3", "6" and "7". For example, mode "4" returns
     * false for "" and true for "a". Callers pass trimmed text, so input made only of spaces
     * counts as empty.
     */
    private boolean isValidInput(String text) {
        return "2".equals(mode) || "3".equals(mode) || "6".equals(mode) || "7".equals(mode) || text.length() > 0;
    }

    /**
     * The arguments go into a Bundle under the keys param0 to param2, so they are restored with
     * the fragment, and onCreate reads them back under the same keys.
     */
    public static EditTextFragment newInstance(String mode, String initialText, String caption) {
        // Returns full instance of EditTextFragment type with mode, initialText, caption string params.
        EditTextFragment fragment = new EditTextFragment();
        Bundle args = new Bundle();
        args.putString("param0", mode);
        args.putString("param1", initialText);
        args.putString("param2", caption);
        fragment.setArguments(args);
        return fragment;
    }

    private void submit() {
        // Check submission state, valid input and call listener onChangeText
        if (submitting) {
            return;
        }
        submitting = true;
        // With no registered predicate there is nothing to apply the text to, so submit stops
        // here.
        if (MiscUtils.getInstance().getPredicate() == null) {
            return;
        }
        EditText editText = rootView.findViewById(ViewIds.editText);
        if (editText == null) {
            return;
        }
        // Leading and trailing spaces are dropped before validation and before the text reaches
        // the predicate.
        String newText = String.valueOf(editText.getText()).trim();
        boolean valid = isValidInput(newText);
        if (!valid) {
            // Clearing the flag lets the user correct the text and submit again.
            submitting = false;
            return;
        }
        MiscUtils.hideKeyboard();
        // The predicate gets the mode, the original text and the trimmed new text, in that order.
        MiscUtils.getInstance().getPredicate().test(mode, initialText, newText);
        // The registered screen applies the new state (the project list its search filter).
        if (MiscUtils.getInstance().getListener() != null) {
            MiscUtils.getInstance().getListener().onStateChanged(false);
        }
        AppState state = AppState.INSTANCE;
        MapViewInformationFragment mapInformationFragment = state.getActivity().getMapInformationFragment();
        // Any mode other than "1", or mode "1" with no map information fragment, goes back at once
        // with the setResult() action. Only mode "1" with a map fragment present waits for the
        // rename.
        if (!"1".equals(mode) || mapInformationFragment == null) {
            state.getActivity().goBackWithAction("setResult()");
            return;
        }
        // Waiting is only scheduled here, so the predictive wall settings are moved from the old
        // name to the new one before the first delayed check runs.
        waitForRenameAndGoBack(mapInformationFragment);
        Settings settings = state.getSettings();
        settings.updatePredictiveWallSettings(initialText, newText);
    }

    /**
     * The first check runs after 1000 ms and then repeats every 100 ms while the map fragment
     * still reports renaming. For example, a rename that ends at 1250 ms is noticed by the check
     * at 1300 ms. There is no limit on the number of retries.
     */
    public void waitForRenameAndGoBack(MapViewInformationFragment mapFragment) {
        // Wait for mapFragment to finish rename process
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mapFragment.isRenaming()) {
                    goBackOnMainThread();
                } else {
                    handler.postDelayed(this, 100);
                }
            }
        }, 1000);
    }

    /**
     * The back navigation is posted through runOnUiThread, so it runs on the main thread even when
     * this is called from a handler callback.
     */
    public void goBackOnMainThread() {
        // Run the back action on the UI thread unless the activity is finishing
        AppState state = AppState.INSTANCE;
        if (!state.getActivity().isFinishing()) {
            state.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppState.INSTANCE.getActivity().goBackWithAction("onBackPressedFromMainThread");
                }
            });
        }
    }

    /**
     * Focus is requested and the cursor is moved to the end of the existing text before the soft
     * keyboard is asked for. SHOW_IMPLICIT requests the keyboard without forcing it.
     */
    public void showKeyboardDelayed() {
        // Delay pop-up the keyboard to ensure everything else executes first
        Handler inputHandler = new Handler();
        inputHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppState state = AppState.INSTANCE;
                state.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EditText editText = rootView.findViewById(ViewIds.editText);
                        if (editText != null) {
                            editText.requestFocus();
                            editText.setSelection(editText.length());
                            // Request keyboard pop-up
                            if (getContext() != null) {
                                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                                }
                            }
                        }
                    }
                });
            }
        }, 10);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Alerts are redrawn only while this fragment is visible, and the call is tagged with the
        // fragment's name.
        if (isVisible()) {
            MainActivity activity = AppState.INSTANCE.getActivity();
            activity.updateAllAlerts("EditTextFragment");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the clear and save actions are
        // never installed.
        setHasOptionsMenu(true);
        // Init vars
        if (getArguments() != null) {
            mode = getArguments().getString("param0");
            initialText = getArguments().getString("param1");
            extra = getArguments().getString("param2");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items added by other screens, so only this fragment's actions
        // show.
        menu.clear();
        // Inflate the menu; this adds items to the action bar
        inflater.inflate(MenuIds.editText, menu);
        // Clear item
        MenuItem clearItem = menu.findItem(ViewIds.clear);
        // The clear action is shown only when the current project name is not empty.
        clearItem.setVisible(AppState.INSTANCE.getActivity().getCurrentProjectName().length() > 0);
        clearItem.setActionView(LayoutIds.clearAction);
        View clearActionView = MenuItemCompat.getActionView(clearItem);
        // A custom action view replaces the normal menu click, so its click listener forwards to
        // onOptionsItemSelected by hand.
        clearActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(clearItem);
            }
        });
        // Undo item
        MenuItem undoItem = menu.findItem(ViewIds.undo);
        undoItem.setVisible(false);
        // Save item
        searchItem = menu.findItem(ViewIds.save);
        searchItem.setActionView(LayoutIds.saveAction);
        LinearLayout searchLinearLayout = (LinearLayout) searchItem.getActionView();
        TextView searchTextView = searchLinearLayout.findViewById(ViewIds.saveLabel);

        if (searchTextView != null) {
            // Highlight the save label when the current text is valid
            EditText editText = rootView.findViewById(ViewIds.editText);
            String currentText = String.valueOf(editText.getText()).trim();
            boolean validText = isValidInput(currentText);
            if (validText) {
                searchTextView.setTextColor(getResources().getColor(ColorIds.activeText));
            }
        }
        MenuItemCompat.getActionView(searchItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(searchItem);
            }
        });
        // Update menu
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(LayoutIds.fragmentEditText, container, false);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.save) {
            submit();
            return true;
        }
        if (id == ViewIds.clear) {
            // Clearing and then submitting sends an empty string, which only modes "2", "3", "6"
            // and "7" accept. In other modes validation fails and the screen stays open.
            EditText editText = getView().findViewById(ViewIds.editText);
            editText.setText("");
            submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus and the keyboard are requested on every resume, in addition to the delayed request
        // made after the first layout.
        EditText editText = rootView.findViewById(ViewIds.editText);
        if (editText != null) {
            editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final EditText editText = view.findViewById(ViewIds.editText);
        // Set filters
        if ("2".equals(mode) || "6".equals(mode) || "7".equals(mode)) {
            // Limit input to 256 characters for these modes
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(256)});
        }
        // When pressing enter key: validate text and apply
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event of Enter submits. Returning true consumes it, so no
                // newline is inserted.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    submit();
                    return true;
                }
                return false;
            }
        });
        // Validate inserted text on changes
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Method left intentionally blank
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Method left intentionally blank
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = editText.getText().toString();
                boolean isNameMode = "5".equals(mode);
                // Mode "5" is passed to the sanitizer as the name flag.
                String backedText = MiscUtils.sanitizeFileName(text, isNameMode);
                // The text is set only when sanitizing changed it. Setting it every time would
                // trigger this watcher again without end. The nested call sees text that is
                // already sanitized and stops.
                if (!backedText.equals(text)) {
                    editText.setText(backedText);
                }
                MainActivity activity = AppState.INSTANCE.getActivity();
                activity.refreshOptionIcons();
            }
        });
        // Set text
        editText.setText(initialText);
        editText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Ensure the keyboard is shown after layout is complete
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                showKeyboardDelayed();
            }
        });
    }
}
