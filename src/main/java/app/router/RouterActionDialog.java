/*
 * Bottom sheet for a router marker on the map view. It shows the current router's name and vendor
 * and model, with buttons to select it and open its settings, toggle it, show info snackbars, or
 * delete the marker after a confirming snackbar. When there is more than one neighbor router,
 * tapping the content opens a popup of their names; picking one switches the router and marker and
 * rebinds the views. onViewCreated sorts the neighbors and starts on the first, and cancel or
 * dismiss re-enable the map's marker dialog.
 */
package app.router;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.predictive.RouterInfo;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.commons.lang3.builder.CompareToBuilder;
import app.dialog.BottomSheetFragment;
import markerview.MarkerIconView;
import np.NPFog;

public class RouterActionDialog extends BottomSheetFragment {

	private View rootView;
	private RouterInfo router;
	private ImageView signalIcon;
	private MarkerIconView parent;
	private ArrayList routers;
	private final MapViewFragment mapView;
	private Snackbar snackbar = null;
	/**
	 * One entry leaves nothing to choose, so the popup opens only for two or more routers.
	 */
	View.OnClickListener contentClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (routers.size() > 1) {
				showMenu(v);
			}
		}
	};

	/**
	 * The system recreates the sheet through this constructor; it has no marker, and onViewCreated
	 * closes it.
	 */
	public RouterActionDialog() {
		this.mapView = null;
	}

	public RouterActionDialog(MarkerIconView parent, MapViewFragment mapView) {
		this.parent = parent;
		this.mapView = mapView;
		this.router = parent.getRouter();
		this.routers = parent.getRouter().getNeighbors();
	}

	/**
	 * Returns the first router whose name equals ssid ignoring case, else the list's first entry,
	 * and null only for an empty list.
	 */
	private RouterInfo findRouterByName(String ssid) {
		RouterInfo first = null;
		if (routers.size() > 0) {
			first = (RouterInfo) routers.get(0);
			for (Object obj : routers) {
				RouterInfo r = (RouterInfo) obj;
				if (r.getName().equalsIgnoreCase(ssid)) {
					return r;
				}
			}
		}
		return first;
	}

	public static RouterActionDialog newInstance(MarkerIconView parent, MapViewFragment mapView) {
		return new RouterActionDialog(parent, mapView);
	}

	/**
	 * Does nothing while router is null; otherwise it refills the texts and replaces every
	 * listener, so it can run again after the popup switches routers.
	 */
	private void bindViews() {
		if (router != null) {
			// Set first because the info and strength labels below pick their text from this
			// visibility.
			signalIcon.setVisibility(routers.size() > 1 ? View.VISIBLE : View.GONE);
			((TextView) rootView.findViewById(NPFog.d(2131300143))).setText(router.getName());
			// E.g. vendor "VendorX" and model "R1" give "VendorX | R1".
			String modelText = router.getModel().vendor + " | " + router.getModel().Name;
			((TextView) rootView.findViewById(NPFog.d(2131300137))).setText(modelText);
			updateToggleState();
			View btnSelect = (TextView) rootView.findViewById(NPFog.d(2131300215));
			if (btnSelect != null) {
				btnSelect.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each action checks mapView because the no-marker constructor leaves it
						// null.
						if (mapView != null) {
							dismissSnackbar();
							mapView.setSelectedAccessPoint(router);
							AppState.INSTANCE.getActivity().openRouterSettings("4", "", String.valueOf(router.getModel().Id));
							dismiss();
						}
					}
				});
			}
			View btnToggle = (TextView) rootView.findViewById(NPFog.d(2131300211));
			if (btnToggle != null) {
				btnToggle.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mapView != null) {
							dismissSnackbar();
							if (router != null) {
								// The toggle label is refreshed before dismissing so it matches
								// isActive() if the view is still shown.
								mapView.toggleRouter(parent);
								updateToggleState();
							}
							dismiss();
						}
					}
				});
			}
			TextView infoButton = (TextView) rootView.findViewById(NPFog.d(2131300214));
			if (infoButton != null) {
				if (signalIcon.getVisibility() == View.VISIBLE) {
					infoButton.setText(AppState.INSTANCE.getActivity().getResources().getText(2131820781));
				} else {
					infoButton.setText(AppState.INSTANCE.getActivity().getResources().getText(2131820780));
				}
				infoButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						AppState.INSTANCE.getActivity().showSnackbar(AppState.INSTANCE.getActivity().getResources().getText(2131820782).toString(),
								10000, true, false);
					}
				});
			}
			TextView strengthButton = (TextView) rootView.findViewById(NPFog.d(2131300202));
			if (strengthButton != null) {
				// Shown only when getStrength() returns exactly 1.
				strengthButton.setVisibility(router.getStrength() == 1 ? View.VISIBLE : View.GONE);
				if (signalIcon.getVisibility() == View.VISIBLE) {
					strengthButton.setText(
							AppState.INSTANCE.getActivity().getResources().getText(2131820778));
				} else {
					strengthButton.setText(
							AppState.INSTANCE.getActivity().getResources().getText(2131820777));
				}
				strengthButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						AppState.INSTANCE.getActivity().showSnackbar(AppState.INSTANCE.getActivity().getResources().getText(2131820779).toString(),
								10000, true, false);
					}
				});
			}


			View btnDelete = (TextView) rootView.findViewById(NPFog.d(2131300203));
			if (btnDelete != null) {
				btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mapView != null) {
							dismissSnackbar();

							// The delete confirmation appears only when isModified() is false; in
							// either case the sheet then closes.
							if (!AppState.INSTANCE.getActivity().isModified()) {
								snackbar = AppState.INSTANCE.getActivity().showSnackbar(AppState.INSTANCE.getActivity().getResources().getText(2131821154).toString(),
										0, false, true);
								snackbar.setAction(2131821399, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The action removes the marker from the map and from the
										// scan session, then updates the undo button with the
										// delete action name.
										mapView.removeMapObject(parent);
										mapView.getScanSession().removeMarker(parent);
										mapView.updateUndoButton("project_action_delete");
									}
								});
								snackbar.show();
							}

							dismiss();
						}
					}
				});
			}
		}
	}

	/**
	 * Does nothing when the activity holds no snackbar; otherwise dismisses it and has the
	 * activity drop its reference.
	 */
	private void dismissSnackbar() {
		Snackbar snackbar = AppState.INSTANCE.getActivity().getSnackbar();
		if (snackbar != null) {
			snackbar.dismiss();
			AppState.INSTANCE.getActivity().setNullSnackbar();
		}
	}

	/**
	 * Uses getView(), so it returns before the view exists; icon and label both follow isActive().
	 */
	private void updateToggleState() {
		if (router == null) {
			return;
		}
		View currentView = getView();
		if (currentView == null) {
			return;
		}
		TextView toggleButton = (TextView) currentView.findViewById(NPFog.d(2131300211));
		if (toggleButton != null) {
			int drawableRes = router.isActive() ? 2131230874 : 2131230875;
			toggleButton.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
			toggleButton.setText(router.isActive() ? 2131820784 : 2131820785);
		}
	}

	/**
	 * Items are titled by router name alone, so the click handler maps a title back through
	 * findRouterByName, and duplicate names resolve to the first match.
	 */
	private void showMenu(View anchor) {
		PopupMenu popup = new PopupMenu(getContext(), anchor);
		if (routers.size() > 0) {
			for (Object obj : routers) {
				RouterInfo r = (RouterInfo) obj;
				popup.getMenu().add(r.getName());
			}
		}
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				router = findRouterByName(item.getTitle().toString());
				// parent is replaced with the marker found for the chosen router, so toggle and
				// delete then act on that marker.
				parent = mapView.findRouterView(router.getName());
				mapView.setPrimaryMapView(parent);
				bindViews();
				return true;
			}
		});
		popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
			}
		});
		// Any exception from forcing menu icons is ignored so the menu still shows.
		try {
			RouterBandAdapter.forceShowMenuIcons(popup);
		} catch (Exception e) {
		}
		popup.show();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (mapView != null) {
			mapView.setMarkerDialogEnabled(true);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(NPFog.d(2131496124), container, false);
		signalIcon = (ImageView) rootView.findViewById(NPFog.d(2131299448));
		LinearLayout layout = (LinearLayout) rootView.findViewById(NPFog.d(2131300136));
		if (layout != null) {
			layout.setOnClickListener(contentClickListener);
		}
		return rootView;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (mapView != null) {
			mapView.setMarkerDialogEnabled(true);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// A sheet recreated by the system has no marker to act on, so it is closed.
		if (routers == null) {
			dismiss();
			return;
		}
		if (routers.size() > 0) {
			// Sorts in place by name through CompareToBuilder, which compares the strings
			// case-sensitively; the Object overload forwards because the Comparator is raw.
			Collections.sort(routers, new Comparator() {
				public int compare(RouterInfo a, RouterInfo b) {
					return new CompareToBuilder()
							.append(a.getName(), b.getName())
							.toComparison();
				}

				@Override
				public int compare(Object a, Object b) {
					return compare((RouterInfo) a, (RouterInfo) b);
				}
			});
			// The alphabetically first router replaces the one taken from the constructor, and
			// parent is looked up to match it.
			router = (RouterInfo) routers.get(0);
			parent = mapView.findRouterView(router.getName());
		}
		bindViews();
	}
}
