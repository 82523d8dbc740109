package app.map.markers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.predictive.RouterDiagramView;
import com.lansatec.predictive.RouterInfo;

import java.util.List;

import markerhandlers.MarkerViewHandler;
import mapdata.MapData;
import markerview.MarkerIconView;
import np.NPFog;

public class MarkerIconHandler  extends MarkerViewHandler {
  /**
   * One Drawable instance is reused for every marker showing this icon.
   */
  private Drawable scanPointIcon;
  private Drawable detailedIcon;
  private Drawable routerActiveIcon;
  private Drawable routerInactiveIcon;
  private Drawable routerMultiIcon;



  public MarkerIconHandler(Context context) {
    super(context);
    // Load marker icons from resources
    this.scanPointIcon = context.getDrawable(NPFog.d(2131234528));
    this.detailedIcon = context.getDrawable(NPFog.d(2131234531));
    this.routerActiveIcon = context.getDrawable(NPFog.d(2131234499));
    this.routerInactiveIcon = context.getDrawable(NPFog.d(2131234509));
    this.routerMultiIcon = context.getDrawable(NPFog.d(2131234510));
    }

  @Override
  public boolean removeStaleMarker(View marker, boolean isToRemove) {
    boolean isRemove = false;
    if(isApMarker(marker)) {
      // The tag minus its prefix is the BSSID, e.g. "MarkerAP 00:11:22:33:44:55" gives
      // "00:11:22:33:44:55".
      String bssid = ((String) marker.getTag()).replace("MarkerAP", "").trim();

      if(marker.getParent() instanceof ViewGroup) {
        ViewGroup parent = (ViewGroup) marker.getParent();
        if(parent != null) {
          if(isToRemove) {
            //при ресете надо просто удалить маркер
            parent.removeView(marker);
            isRemove = true;
          }else {
            // If the map fragment or its scan session is missing, the marker is kept and false is
            // returned.
            MapViewFragment mapViewFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
            if (mapViewFragment != null) {
              MapData mapData = mapViewFragment.getScanSession();
              if(mapData != null) {
                boolean noBssid = true;

                List<MarkerGson.Marker> list = (List<MarkerGson.Marker>) mapData.getMarkers();
                for (Object mo : list) {
                  MarkerGson.Marker marker1 = (MarkerGson.Marker) mo;
                  // Matching is exact and case-sensitive; any single match keeps the marker.
                  if (marker1.BSSID.equals(bssid)) {
                    noBssid = false;
                  }
                }
                if (noBssid) {
                  parent.removeView(marker);
                  isRemove = true;
                }
              }
            }
          }
        }
      }
    }
    return isRemove;
  }

  @Override
  public void updateMarkerVisibility(View markerView, boolean isScanLiveMode, int routerMode) {
    //check that its a place marker and should be visualized
    if(markerView != null && markerView instanceof MarkerIconView && markerView.getTag() != null){


      String viewTag = (String) markerView.getTag();


      // AP markers outside live mode match neither later branch unless their tag also names a
      // router or scan point, so their state is left as is.
      if(isScanLiveMode && viewTag.contains("MarkerAP")){
        markerView.setVisibility(View.GONE);
      }else{
        MarkerIconView markerIconView = (MarkerIconView) markerView;


        if(viewTag.contains("MarkerRouter")) {
          // Routers

          View predictRouterView = markerIconView.getMarker().routerView;

          RouterInfo r = null;
          if(predictRouterView != null)
            r = ((RouterDiagramView) predictRouterView).getRouter();
          boolean isRouterEmpty =  r == null;
          boolean viewModeZero = routerMode == 0;
          boolean routerEnabled = r != null && r.isEnabled();
          // An icon is set only for an existing router, a nonzero mode and a router that is not
          // enabled; every other case clears the image.
          if ( !isRouterEmpty && !viewModeZero && !routerEnabled) {

            // Counts description lines, e.g. "a\nb" gives 2, which selects the multi icon in mode
            // 1.
            int countSs =  r.getDescription().split("\n").length;

            if (routerMode == 1) {
              if(countSs > 1) {
                markerIconView.setImageDrawable(routerMultiIcon);
              }
              else{
                markerIconView.setImageDrawable(r.isActive() ? routerActiveIcon : routerInactiveIcon);
              }
              markerIconView.setVisualizationMode(false);

            }else if(routerMode == 2) {
              if (!r.getScanResults().isEmpty()) {
                MarkerSizeType markersSizeType = AppState.INSTANCE.getSettings().getMarkersSizeType();

                // Holds the band group of the first hidden scan result; -1 means no hidden result
                // was found.
                int hiddenBand = -1;


                for (Object o : r.getScanResults()) {
                  RouterInfo.ScanResult result = (RouterInfo.ScanResult) o;
                  if(result != null){
                    boolean noBand = hiddenBand == -1;
                    if(result.isHidden() && noBand){
                      hiddenBand =  result.getBandGroup();
                    }
                  }
                }

                // Recomputed from the summary. A summary made only of newlines splits to 0 parts.
                countSs =  r.getSummary().split("\n").length;
                int countInt = r.getNeighbors().size();

                boolean isBandEmpty = hiddenBand == -1;
                boolean isEmptySs = countSs == 0;

                // With no hidden result or an empty summary, the router shows no image.
                if(isBandEmpty || isEmptySs) {
                  markerIconView.setImageDrawable(null);
                }else {
                  // More than one neighbor takes precedence over band and size and shows the
                  // group-size icon.
                  if (countInt > 1) {
                    markerIconView.setImageResource(markersSizeType.getGroupSizeRes());
                  }else {
                    if (markersSizeType == MarkerSizeType.SMALL) {
                      markerIconView.setImageResource((countSs == 1) ? markersSizeType.getSingleIconRes() : markersSizeType.getMultiIconRes());
                    } else if (markersSizeType == MarkerSizeType.MEDIUM) {
                      markerIconView.setImageResource((countSs == 1) ? markersSizeType.getSingleIconRes() : markersSizeType.getMultiIconRes());
                    } else{
                      // Only the LARGE size distinguishes bands: 0 uses the icon pair, 1 the level
                      // pair, anything else the group pair. In each pair a count of 1 picks the
                      // single image.
                      if (hiddenBand == 0) {
                        markerIconView.setImageResource((countSs == 1) ? markersSizeType.getSingleIconRes() : markersSizeType.getMultiIconRes());
                      } else if (hiddenBand == 1) {
                        markerIconView.setImageResource((countSs == 1) ? markersSizeType.getSingleLevelRes() : markersSizeType.getMultiLevelRes());
                      } else {
                        markerIconView.setImageResource((countSs == 1) ? markersSizeType.getGroupIconRes() : markersSizeType.getGroupMultiRes());
                      }
                    }


                  }
                }
                markerIconView.setVisualizationMode(true);
              }else{
                markerIconView.setImageDrawable(null);
              }
            }

          } else{

            markerIconView.setImageDrawable(null);

          }


          // hide router marker if view mode is 0
          markerView.setVisibility((routerMode > 0) ? View.VISIBLE : View.GONE);
        }else if(isScanLiveMode || viewTag.contains("ScanPointMarker")) {
          // Live mode shows every marker reaching this branch with the plain scan-point icon,
          // whatever the setting.
          if (isScanLiveMode) {
            ((MarkerIconView)markerView).setImageDrawable(scanPointIcon);
            markerView.setVisibility(View.VISIBLE);
          }else{

            // NONE hides scan points, SIMPLE uses the plain icon and DETAILED the detailed one.
            MarkerVisibilityType markerVisibilityType = AppState.INSTANCE.getSettings().getMarkersVisibleType();

            if (markerVisibilityType == MarkerVisibilityType.NONE) {
              markerView.setVisibility(View.GONE);
            } else {
              ((MarkerIconView) markerView).setImageDrawable(markerVisibilityType == MarkerVisibilityType.SIMPLE ? scanPointIcon : detailedIcon);
              markerView.setVisibility(View.VISIBLE);
            }
          }
        }

      }
    }
  }


  public boolean isApMarker(View marker) {
    boolean isAp = false;
    // Tags are assumed to be Strings; any other tag object throws ClassCastException here.
    if(marker != null && marker instanceof MarkerIconView && marker.getTag() != null && ((String) marker.getTag()).contains("MarkerAP")){
      isAp = true;
    }
    return isAp;
  }

}
