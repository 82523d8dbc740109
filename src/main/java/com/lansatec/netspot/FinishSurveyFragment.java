/*
 * Shows the screen that closes a survey: a thumbnail and the name of the current map, an export
 * action, a link to online instructions and a close action in the toolbar. The fragment reads the
 * current map and the device mode from the shared activity held by AppState and does not store
 * them itself. setVisibility lays the screen out from scratch. It runs after the view is created,
 * whenever the fragment is shown again and on every configuration change. Because it reads the
 * view, it may only run while a view exists.
 */
package com.lansatec.netspot;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.lansatec.netspot.core.map.Map;

import java.io.File;

public class FinishSurveyFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu is never invoked, and the close action would not
        // appear in the toolbar.
        setHasOptionsMenu(true);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A hidden fragment keeps its view, so the orientation or tablet mode may have changed
        // while it was hidden; the layout is recomputed on every return to visible.
        if (!hidden) {
            setVisibility();

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items left in the menu by a previously shown fragment are removed, so only this
        // fragment's menu remains.
        menu.clear();
        inflater.inflate(R.menu.menu_fragment_finish_survey, menu);
        MenuItem item = menu.findItem(R.id.close_id);

        // Clicks on a custom action view do not reach onOptionsItemSelected on their own, so the
        // listener below forwards them there.
        item.setActionView(R.layout.finish_survey_menu_layout);
        MenuItemCompat.getActionView(item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(item);
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.close_id) {
            // Closing leaves this screen by asking the activity for the project information view
            // with false as its argument.
            AppState.INSTANCE.getActivity().getProjectInformation(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        return inflater.inflate(R.layout.fragment_finish_survey, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view is only available from this point on, and setVisibility calls getView() on
        // every element it changes.
        setVisibility();

    }

    public void goInstructions() {
        Handler mHandler;
        mHandler = new Handler();
        // The browser is started after a 100 ms delay; the fragment may be detached by then, and
        // startActivity on a detached fragment throws, hence the isAdded check.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (FinishSurveyFragment.this.isAdded()) {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.surveyapp.example/help/wifi-site-survey-on-android/?utm_source=android&utm_medium=app&utm_campaign=hooray"));
                    try {
                        // If no installed app can open the link, the resulting
                        // ActivityNotFoundException is swallowed and nothing happens.
                        startActivity(myIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            }
        }, 100);
    }

    public void setVisibility() {

        int orientation = MiscUtils.getOrientation();

        // Texts are hidden only on a phone held in landscape. The top padding, set below, is shown
        // only on a Chromebook or in tablet mode when the device is not in landscape.
        boolean showText = AppState.INSTANCE.getActivity().isChromebook() || AppState.INSTANCE.getActivity().isTabletMode() || orientation != Configuration.ORIENTATION_LANDSCAPE;

        AppState.INSTANCE.getActivity().showExpandedToolbar(this.getClass().getSimpleName() + " setVisibility ", false, true, null);

        ((TextView) getView().findViewById(R.id.finishSurveyWindowCongratulationTop)).setVisibility(showText ? TextView.VISIBLE : TextView.GONE);
        ((LinearLayout) getView().findViewById(R.id.finishSurveyTabletTopPadding)).setVisibility(!(AppState.INSTANCE.getActivity().isChromebook() || AppState.INSTANCE.getActivity().isTabletMode()) || orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.GONE : LinearLayout.VISIBLE);

        ((TextView) getView().findViewById(R.id.finishSurveyWindowCongratulationBottom)).setVisibility(showText ? TextView.VISIBLE : TextView.GONE);

        Map map = AppState.INSTANCE.getActivity().getCurrentMap();
        if (map != null) {
            File file;
            ImageView visulasiedImage = getView().findViewById(R.id.mapImage);
            // Thumbnail size in dp: 560x357 on tablets or Chromebooks outside landscape, 460x294
            // on them in landscape, and 260x167 on phones. Each is converted to pixels before
            // being assigned.
            int width = (int) ((boolean) (AppState.INSTANCE.getActivity().isChromebook() || AppState.INSTANCE.getActivity().isTabletMode()) ? MiscUtils.dpToPx(orientation != Configuration.ORIENTATION_LANDSCAPE ? 560 : 460) : MiscUtils.dpToPx(260));
            int height = (int) ((boolean) (AppState.INSTANCE.getActivity().isChromebook() || AppState.INSTANCE.getActivity().isTabletMode()) ? MiscUtils.dpToPx(orientation != Configuration.ORIENTATION_LANDSCAPE ? 357 : 294) : MiscUtils.dpToPx(167));

            visulasiedImage.getLayoutParams().width = width;
            visulasiedImage.getLayoutParams().height = height;

            // Show the project thumbnail
            file = new File(map.getConfigFile().getParent() + File.separator + "thumbnail.jpg");

            // If thumbnail.jpg is missing or cannot be decoded, createFromPath returns null and
            // the ImageView is left empty.
            visulasiedImage.setImageDrawable(Drawable.createFromPath(file.getAbsolutePath()));

            TextView projectName = getView().findViewById(R.id.projectName);
            projectName.setText(map.getName());
            projectName.setVisibility(showText ? TextView.VISIBLE : TextView.GONE);

        }
        ((TextView) getView().findViewById(R.id.lastMoment)).setVisibility(showText ? TextView.VISIBLE : TextView.GONE);

        ((LinearLayout) getView().findViewById(R.id.projectInformationExport)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The listener is attached even when there is no current map, so a tap with no map
                // does nothing.
                if (map != null) {
                    AppState.INSTANCE.getActivity().getMapListFragment().exportSurveyFromBottomSheet(map);
                }
            }
        });

        LinearLayout readInstructions = getView().findViewById(R.id.readInstructions);
        readInstructions.setVisibility(showText ? LinearLayout.VISIBLE : LinearLayout.GONE);

        readInstructions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                goInstructions();
            }
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Called after every configuration change, because both the image size and the visibility
        // of the texts depend on orientation.
        setVisibility();
    }
}
