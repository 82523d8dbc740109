/*
 * Renders the currently connected access point as a card in the activity on every scan update and
 * toggles an empty-state layout. update takes the scan, showCard inflates or reuses the single
 * card view, binds its actions and the IP and speed line, then updateEmptyView shows the empty
 * layout only after enough consecutive empty scans. The consecutive-empty counter is static, so it
 * is shared by all instances and reset when one is constructed. Tapping the card notifies the
 * activity, which serves as the action listener.
 */
package ui.accesspoint;

import android.content.Context;
import android.text.Html;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansatec.netspot.MainActivity;
import com.lansatec.netspot.AppState;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import com.lansatec.netspot.wifi.model.WiFiConnection;
import com.lansatec.netspot.wifi.model.WiFiData;
import com.lansatec.netspot.wifi.model.WiFiDetail;
import com.lansatec.netspot.wifi.scanner.UpdateNotifier;

import np.NPFog;

public class NetworkCardPresenter implements UpdateNotifier {
    
    /**
     * Builds the card row view; set once in the constructor.
     */
    private AccessPointRowBinder cardRenderer;
    /**
     * Attaches click handling to the card's action views.
     */
    private AccessPointActions cardBinder;
    /**
     * Starts one day before construction (Calendar field 5 is DATE) and is replaced with the
     * current time on every update.
     */
    private Date lastUpdate;
    /**
     * The text shown when not connected; reloaded on every bindSpeed call.
     */
    private String cachedText;
    /**
     * The activity, notified when the card is tapped.
     */
    private CardActionListener actionListener;
    private final MainActivity activity;
    /**
     * Consecutive empty scans needed before the empty layout shows; package-visible and static, so
     * it applies to every instance.
     */
    static int threshold = 4;
    /**
     * Shared by all instances; reset by the constructor and by any non-empty scan.
     */
    private static int consecutiveCount;

    public NetworkCardPresenter(MainActivity mainActivity) {
        NetworkCardPresenter.resetCounter();
        this.actionListener = mainActivity;
        this.activity = mainActivity;
        this.setCardRenderer(new AccessPointRowBinder());
        this.setCardBinder(new AccessPointActions());
        final Calendar instance = Calendar.getInstance();
        instance.add(5, -1);
        this.lastUpdate = instance.getTime();
    }

    /**
     * The second view is looked up and bound only when the first one exists.
     */
    private void bindActions(View view, WiFiDetail ap) {
        View actionsView = view.findViewById(NPFog.d(2131299420));
        if (actionsView != null) {
            this.cardBinder.bindClick(actionsView, ap);
            this.cardBinder.bindClick(view.findViewById(NPFog.d(2131298455)), ap);
        }
    }

    // Formats an HTML string resource, escaping String arguments first
    public static CharSequence formatHtml(final Context context, final int n, final Object... array) {
        // String arguments are HTML-escaped in place, which modifies the caller's array. For
        // example, "a<b" becomes "a&lt;b". Other argument types are passed through unchanged.
        for (int i = 0; i < array.length; ++i) {
            if (array[i] instanceof String) {
                array[i] = TextUtils.htmlEncode(array[i].toString());
            }
        }
        // The resource text is turned into HTML markup so its styling survives formatting, then
        // filled with the arguments, trimmed of surrounding whitespace, and parsed back into
        // styled text.
        return Html.fromHtml(String.format(Html.toHtml(new SpannedString(context.getText(n))), array).trim());
    }

    // Counts consecutive hits; true once the threshold is reached
    private static boolean countAndCheckLimit(final boolean b) {
        // With threshold 4, three empty scans in a row return false and the fourth returns true;
        // one non-empty scan sets the count back to 0.
        if (b) {
            ++NetworkCardPresenter.consecutiveCount;
        }
        else {
            resetCounter();
        }
        return NetworkCardPresenter.consecutiveCount >= NetworkCardPresenter.threshold;
    }

    private boolean hasNoItems(final WiFiData networkScan) {
        return networkScan.getWiFiDetails().isEmpty();
    }

    private static void resetCounter() {
        NetworkCardPresenter.consecutiveCount = 0;
    }

    private void setCardRenderer(final AccessPointRowBinder cardRenderer) {
        this.cardRenderer = cardRenderer;
    }

    private void setCardBinder(AccessPointActions cardBinder) {
        this.cardBinder = cardBinder;
    }

    /**
     * Does nothing when the card container is not in the activity's layout.
     */
    private void showCard(final WiFiData networkScan, final CardDisplayMode cardDisplayMode) {
        final View viewById = this.activity.findViewById(NPFog.d(2131299805));
        if (viewById != null) {
            final WiFiDetail ap = networkScan.getConnection();
            final WiFiConnection lastKnownLinkSpeed = ap.getWiFiAdditional().getWiFiConnection();
            viewById.setVisibility(View.VISIBLE);
            final ViewGroup viewGroup = (ViewGroup) viewById.findViewById(NPFog.d(2131299804));
            // The group's first child, if any, is passed in for reuse, and the row always uses the
            // compact layout.
            final View inflateView = this.cardRenderer.inflateView(viewGroup.getChildAt(0), viewGroup, ap, false, RowLayout.COMPACT, -1, 0);
            // Adds the view only to an empty group, so the container holds at most one card.
            if (viewGroup.getChildCount() == 0) {
                viewGroup.addView(inflateView);
            }
            this.bindSpeed(viewById, lastKnownLinkSpeed);
            this.bindActions(inflateView, ap);
            // A new listener is set on each update, replacing the previous one.
            inflateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (NetworkCardPresenter.this.actionListener != null) {
                        NetworkCardPresenter.this.actionListener.onAction();
                    }
                }
            });
        }
    }

    /**
     * The button is hidden on every update; the layout shows only once the empty-scan count
     * reaches the threshold.
     */
    private void updateEmptyView(final WiFiData networkScan) {
        final LinearLayout linearLayout = (LinearLayout) activity.findViewById(NPFog.d(2131300317));
        final Button button = (Button) activity.findViewById(NPFog.d(2131300241));
        if (button != null) {
            button.setVisibility(View.GONE);
        }
        if (linearLayout != null) {
            linearLayout.setVisibility(NetworkCardPresenter.countAndCheckLimit(this.hasNoItems(networkScan)) ? View.VISIBLE : View.GONE);
        }
    }

    private void bindSpeed(final View view, final WiFiConnection linkSpeed) {
        final TextView textView = (TextView) view.findViewById(NPFog.d(2131299792));
        final TextView textView2 = (TextView) view.findViewById(NPFog.d(2131299794));
        if (textView2 != null) {
            textView2.setText(linkSpeed.getIpAddress());
        }
        final AppState instance = AppState.INSTANCE;
        this.cachedText = instance.getActivity().getString(NPFog.d(2131823997));
        if (linkSpeed.isConnected()) {
            // A link speed of 72 gives "72Mbps".
            final String format = String.format(Locale.ENGLISH, "%d%s", linkSpeed.getLinkSpeed(), "Mbps");
            String s = NetworkCardPresenter.formatHtml(instance.getActivity(), 2131820710, linkSpeed.getIpAddress(), format).toString().replaceAll("[-+.^:,]", "");
            if (instance.getActivity().isBulletShown()) {
                s = "• " + s;
            }
            String str;
            // The suffix is appended only when throttling is not reported as disabled.
            if (instance.getActivity().isThrottlingDisabled()) {
                str = "";
            }
            else {
                str = " | Wi-Fi throttling ON";
            }
            // Escaped "\n" sequences become real newlines, and the next line removes all newlines,
            // so the text ends up on one line.
            final String replaceAll = s.replaceAll("\\\\n", "\n");
            textView.setText(replaceAll.replaceAll("\\n", "") + str);
        }
        else {
            // The not-connected text replaces any earlier speed text.
            textView.setText(this.cachedText);
        }
    }

    @Override
    public void update(final WiFiData networkScan, final boolean b, final boolean b2, final String s, final boolean b3) {
        final Date time = Calendar.getInstance().getTime();
        final Date lastUpdate = this.lastUpdate;
        time.getTime();
        lastUpdate.getTime();
        this.lastUpdate = Calendar.getInstance().getTime();
        this.showCard(networkScan, CardDisplayMode.COMPACT);
        this.updateEmptyView(networkScan);
    }

    /**
     * Fired when the connected-network card is tapped.
     */
    public interface CardActionListener
    {
        void onAction();
    }
}
