/*
 * Fills an access-point row view with the title, the BSSID and vendor, the security icon, signal,
 * channel, age, a filter checkbox and a signal bar. getView stores the selected BSSID, the
 * selected position and the channel filter as fields. inflateView then reuses or inflates the
 * layout chosen in settings and runs bindRow, plus bindProgress when the layout has a certain
 * view. These fields are shared, so the binder reflects the latest getView call, and
 * expandedLayout keeps the last details container recorded for the selected row. newDetachedView
 * builds a standalone row for dialogs.
 */
package ui.accesspoint;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import java.util.Calendar;
import java.util.Locale;

import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints;
import com.lansatec.netspot.wifi.model.Security;
import com.lansatec.netspot.wifi.model.Strength;
import com.lansatec.netspot.wifi.model.WiFiAdditional;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.model.WiFiSignal;
import np.NPFog;

/**
 * This class is responsible for binding the {@link WiFiDetail} data into a {@link View}.
 */

public class AccessPointRowBinder {
  
   

 /**
  * selectedKey, selectedPosition and filter are overwritten by every getView call, so they
  * describe the row most recently bound.
  */
 private String selectedKey;
 private int mode = 1;
 private ChannelSelectedAccessPoints filter;
 private int selectedPosition;

 /**
  * Set only in bindRow for the selected row and not cleared elsewhere, so it keeps the last row
  * recorded.
  */
 private LinearLayout expandedLayout = null;

  
private void bindFooter(final View rowView, final WiFiAdditional profileDetails) {
}


private void bindHeader(final View rowView, final WiFiAdditional profileDetails) {
}



/**
 * withDivider controls the section separator, while rowIndex and rowCount only decide whether the
 * bottom divider is hidden on the last row.
 */
private void bindRow(final Context context, final View rowView, final WiFiDetail accessPoint, final boolean withDivider, final int rowIndex, final int rowCount) {
  
   
  final TextView titleTextView = (TextView) rowView.findViewById(NPFog.d(2131298456));
  // Layouts without the title view get no binding at all from this method.
  if (titleTextView == null) {
    return;
  }

  Security securityDetails = accessPoint.getSecurity();

  titleTextView.setText(accessPoint.getSSID());


  WiFiAdditional profile = accessPoint.getWiFiAdditional();
  String ssid = profile.getVendorName();


  // A blank vendor shows only the BSSID. Otherwise the vendor follows a separator: vendor "Acme"
  // gives "<bssid>  | Acme", with two spaces.
  if (ssid == null || ssid.trim().length() == 0) {
    ssid = "";
  } else {
      ssid = " | " + ssid;
  }
  
  ((TextView) rowView.findViewById(NPFog.d(2131298463)))
  .setText(accessPoint.getBSSID() + " " + ssid);
  
  WiFiSignal channelInfo = accessPoint.getWiFiSignal();
  Strength signalLevel = channelInfo.getStrength();


  final ImageView frequencyImageView = (ImageView) rowView.findViewById(NPFog.d(2131298504));


  // Open networks clear the icon with resource 0; secured ones get their security icon, tinted.
  if (securityDetails == Security.NONE) {
    frequencyImageView.setImageResource(0);
  } else {
    frequencyImageView.setImageResource(securityDetails.getImageResource());
    frequencyImageView.setColorFilter(ContextCompat.getColor(context, 2131099885));
  }


  
   AppState app = AppState.INSTANCE;
      Activity activity = app.getActivity();
      LinearLayout expandableView = (LinearLayout) rowView.findViewById(NPFog.d(2131299729));
      CheckBox ssidCheckbox =  (CheckBox) rowView.findViewById(NPFog.d(2131299781));

      // The checkbox is shown and wired only when getView received a filter; otherwise it is
      // hidden.
      if(filter != null){
          ssidCheckbox.setVisibility(View.VISIBLE);
      
        int[][] states = new int[][] {
            new int[] { android.R.attr.state_checked}, // checked
            new int[] {  }  // default
        };
              
      
        // The colour starts from MiscUtils.getIntByName for this BSSID. It is replaced by the
        // stored colour if the BSSID is among the filter's checked entries, which also checks the
        // box.
        int color = MiscUtils.getIntByName(filter, accessPoint.getBSSID());
        if(filter.getCheckedBSSID().size() == 0){
            
            ssidCheckbox.setChecked(false);
        }else{

            boolean isInFilterList = false;
            for (Object item : filter.getCheckedBSSID()) {
                ChannelSelectedAccessPoints.SelectedAccessPoints attribute = (ChannelSelectedAccessPoints.SelectedAccessPoints) item;
                if(attribute.getBSSID().equals(accessPoint.getBSSID())){
                    color = attribute.getColor();
                    isInFilterList = true;
                    break;
                }
            }
             ssidCheckbox.setChecked(isInFilterList);
        }
      
     
        // Both states get the same colour, so the tint does not change when the box is toggled.
        int[] colors = new int[] {
            color,
             color
        };
     
            ColorStateList colorStateList = new ColorStateList(states, colors);
              CompoundButtonCompat.setButtonTintList(ssidCheckbox, colorStateList);
            // The listener reads the BSSID from the checkbox tag, not from accessPoint, so it acts
            // on whichever BSSID the view carries at click time.
            rowView.setTag(ssidCheckbox);
            ssidCheckbox.setTag(accessPoint.getBSSID());
            ssidCheckbox.setClickable(true);
            ssidCheckbox.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(final View view) {
                  
            String bssid = String.valueOf(view.getTag());
            // A tag of "invisible" makes the click do nothing.
            if(bssid.equals("invisible")){
                return;
            }
            int color = MiscUtils.getIntByName(filter, bssid);
            
            CheckBox checkBox = (CheckBox) view;
    // Checking retints the box and adds the BSSID with its colour, drawing a fresh one from
    // MiscUtils.nextColor when the looked-up colour is 0. Unchecking removes the BSSID with the
    // looked-up colour.
    if(checkBox.isChecked()) {
            if(color == 0) {
                color = MiscUtils.nextColor();
            }
            
              
            int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked}, // checked
                new int[] {  }  // default
            };
             
            int[] colors = new int[] {
                   color,
                   color
            };
             
            ColorStateList colorStateList = new ColorStateList(states, colors);
              CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);
            
             filter.addAccessPoint(bssid, color, true);
    }else{
                filter.removeAccessPoint(bssid, color);
            }
    
             // Inside this anonymous listener, this.getClass() names the listener class, not the
             // binder.
             AppState.INSTANCE.getWifiController().updateNotifiersFromGraph(false, false, this.getClass().getName());
    
                  }
        });
            
      }else{
          ssidCheckbox.setVisibility(View.GONE);
      }
      
    // Hides the bottom divider on the last row only: rowCount 5 with rowIndex 4 gives GONE, and
    // rowIndex 3 gives VISIBLE.
    rowView.findViewById(NPFog.d(2131299735))
    .setVisibility(rowCount == rowIndex + 1 ? View.GONE : View.VISIBLE);

  TextView security_label = (TextView) rowView.findViewById(NPFog.d(2131299345));
  TextView signal_label = (TextView) rowView.findViewById(NPFog.d(2131299346));
  TextView security = (TextView) rowView.findViewById(NPFog.d(2131299831));
  TextView signal = (TextView) rowView.findViewById(NPFog.d(2131299824));
  TextView channel = (TextView) rowView.findViewById(NPFog.d(2131299825));
    
  if(this.mode == 1) {
      security_label.setText(activity.getString(NPFog.d(2131823640)) + ": ");
      signal_label.setText(activity.getString(NPFog.d(2131823641)) + ": ");

      security.setText(accessPoint.getSecurity().getTextResource());
      // The level is cast to int and formatted with an English locale: -67.8 becomes "-67dBm".
      signal.setText(String.format(Locale.ENGLISH,"%ddBm", (int)channelInfo.getLevel()));
      channel.setText(channelInfo.getChannelDisplay());

      // Invisible access points get one colour on all texts. The others are reset to theme
      // colours, which recycled rows need because an earlier bind may have changed them.
      if(accessPoint.isInvisible()){
        int resColor = NPFog.d(2131102845);
         titleTextView.setTextColor(activity.getColor(resColor));
         security.setTextColor(ContextCompat.getColor(context, resColor));
         signal.setTextColor(ContextCompat.getColor(context, resColor));
         channel.setTextColor(ContextCompat.getColor(context, resColor));
      } else {

     titleTextView.setTextColor(MiscUtils.getThemeColor(android.R.attr.textColorPrimary)); 
     security.setTextColor(MiscUtils.getThemeColor(android.R.attr.textColorPrimary));
     signal.setTextColor(ContextCompat.getColor(context, 2131099819));
     channel.setTextColor(MiscUtils.getThemeColor(android.R.attr.textColorPrimary));
    
      }
      
   
      final LinearLayout detailsLayout = (LinearLayout) rowView.findViewById(NPFog.d(2131299793));
      
       // The details block is hidden first so a recycled row never keeps another access point's
       // details; only the row whose BSSID equals selectedKey shows them.
       detailsLayout.setVisibility(View.GONE);
       
      
      if(this.selectedKey != null && this.selectedKey.equals(accessPoint.getBSSID())){
          detailsLayout.setVisibility(View.VISIBLE);
          // The expanded container is recorded only when selectedPosition is above -1.
          if(this.selectedPosition > -1) {
                expandedLayout = expandableView;
          }
          
          }
  }else{
      security_label.setText(activity.getString(NPFog.d(2131823642)) + ": ");
      signal_label.setText(activity.getString(NPFog.d(2131823643)) + ": ");
      security.setText("?/?/?");
      signal.setText("?%");
      channel.setText("?%");
  }
 
  // minutes since the access point was last seen, at least 1
  int diff =(int)( (Calendar.getInstance().getTime().getTime()- accessPoint.getTimestamp().getTime())/1000/60 );
  // Integer division drops partial minutes: 150 seconds gives 2, while 30 seconds gives 0 and a
  // future timestamp gives a negative value, both raised to 1.
  if(diff < 1){
    diff = 1;
  }
  final TextView ageTextView = (TextView) rowView.findViewById(NPFog.d(2131300072));
  final String age =  String.valueOf(diff);
  ageTextView.setText(String.format(activity.getString(NPFog.d(2131824004)), age));
  ageTextView.setTextColor(ContextCompat.getColor(context, 2131099743));
  // The age line appears only for invisible access points; visible ones hide it and show the
  // detail fields again.
  if(accessPoint.isInvisible()){
      

    ageTextView.setVisibility(View.VISIBLE);
  } else {

    security_label.setVisibility(View.VISIBLE);
     signal_label.setVisibility(View.VISIBLE);
     security.setVisibility(View.VISIBLE);
     signal.setVisibility(View.VISIBLE);
     channel.setVisibility(View.VISIBLE);
    ageTextView.setVisibility(View.GONE);
  }
  
  if(withDivider){
    rowView.findViewById(R.id.section_separator).setVisibility(View.VISIBLE);
  } else {
        rowView.findViewById(R.id.section_separator).setVisibility(View.GONE);
  }
    }

private void bindProgress(final Context context, final View rowView, final WiFiDetail accessPoint){
    ImageView imageView = (ImageView) rowView.findViewById(NPFog.d(2131299798));
if (accessPoint.getWiFiAdditional().isConfiguredNetwork() ) {  
  imageView.setVisibility(View.GONE);
} else {
  imageView.setVisibility(View.GONE);
}

  
  WiFiSignal channelInfo = accessPoint.getWiFiSignal();
  Strength signalLevel = channelInfo.getStrength();
 
  ImageView star = (ImageView) rowView.findViewById(NPFog.d(2131299980));
  star.setVisibility(View.GONE);
  
  ProgressBar progressBar = (ProgressBar) rowView.findViewById(NPFog.d(2131300287));
  AppState app = AppState.INSTANCE;
  Activity activity = app.getActivity();
  Drawable drawable =       activity.getDrawable(signalLevel.xmlResourceDark());
  
  
  progressBar.setProgressDrawable(drawable);
  // Progress is offset by 100 from the level: -60 dBm gives 40, and -100 dBm gives 0.
  progressBar.setProgress(100 + (int)channelInfo.getLevel());
  TextView wifiStrength = (TextView) rowView.findViewById(NPFog.d(2131299824));
  wifiStrength.setBackground(activity.getDrawable(signalLevel.dbmColor()));
  // Invisible access points override the strength background and then hide both the bar and the
  // label.
  if(accessPoint.isInvisible()){
    wifiStrength.setBackground(activity.getDrawable(NPFog.d(2131234521)));
  }   
      
if (accessPoint.isInvisible()) {
       
        progressBar.setVisibility(View.GONE);
        wifiStrength.setVisibility(View.GONE);
      } else {
       progressBar.setVisibility(View.VISIBLE);
        wifiStrength.setVisibility(View.VISIBLE);
      }
}  

  
 
void showMessage(String message) {
    AppState app = AppState.INSTANCE;
    app.getActivity().toastFromMainThread(message);
}


 /**
  * Inflates a fixed layout without a parent and binds it with no section separator, plus the
  * signal bar and footer; AccessPointActions shows the result in a dialog.
  */
 public View newDetachedView(final WiFiDetail accessPoint, final int rowIndex, final int rowCount) {
    AppState app = AppState.INSTANCE;
    Activity activity = app.getActivity();
    final View rowView = activity.getLayoutInflater().inflate(NPFog.d(2131496155), null);

    bindRow(activity, rowView, accessPoint, false, rowIndex, rowCount);
    bindProgress(activity, rowView, accessPoint);
    bindFooter(rowView, accessPoint.getWiFiAdditional());
    return rowView;
  }
  
  
LinearLayout getExpandedLayout(){
    return expandedLayout;
}

 /**
  * The selection and filter are stored on the binder before binding, and the row layout is read
  * from settings on each call.
  */
 public View getView(final View convertView, final ViewGroup parent, final WiFiDetail accessPoint,
      final boolean withHeader, final int rowIndex, final String selectedSsid, final int selectedAppPosition, final ChannelSelectedAccessPoints filter, final int groupCount) {
      
      selectedKey = selectedSsid;
      selectedPosition = selectedAppPosition;
    this.filter = filter; 
      AppState app = AppState.INSTANCE;
      RowLayout accessPointLayout = app.getSettings().getAccessPointView();
    return inflateView(convertView, parent, accessPoint, withHeader, accessPointLayout, rowIndex, groupCount);
  }

  View inflateView(View convertView, final ViewGroup parent, final WiFiDetail accessPoint,
      final boolean withHeader, final RowLayout layout, final int rowIndex, final int rowCount) {
AppState app = AppState.INSTANCE;

    final View rowView;
   
    Activity activity = app.getActivity();
    // A convertView from the list is rebound as it is; otherwise a new row is inflated against
    // parent without being attached.
    if (convertView== null) {
      rowView = activity.getLayoutInflater().inflate(layout.getLayoutRes(), parent,
          false);
      
    } else {
      rowView = convertView;
    }
    
    bindRow(activity, rowView, accessPoint, withHeader, rowIndex, rowCount);
    
    // Progress and header binding run only when the row contains this view, so layouts without it
    // skip the signal bar.
    if (rowView.findViewById(NPFog.d(2131299344)) != null) {
      bindProgress(activity, rowView, accessPoint);
    }
    if (rowView.findViewById(NPFog.d(2131299344)) != null) {
      bindHeader(rowView, accessPoint.getWiFiAdditional());
    }
    
    return rowView;
  }

}
