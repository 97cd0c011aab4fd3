/*
 * Runs the app's main map screen: it loads cached and server-synced venues, groups the visible
 * ones into screen-space clusters drawn as a Mapbox symbol layer, and shows chosen venues as cards
 * in a horizontal results list. A search bar with city, country and name toggles filters venues as
 * the user types, lists proposals under the field and, on confirm, narrows the map to the matches
 * and fits the camera to them. Clustering reads the bounds and projection on the UI thread, groups
 * venues on a worker thread, and rebuilds markers on the UI thread only if the camera has not
 * moved in the meantime. Shared lists (venues, searchResults, selectedVenues, previousResults)
 * carry state between the search, the map and the cards, and adapter refreshes also recompute
 * overlay visibility and sizes. Location choice, terms acceptance, filter toggles and the one-time
 * tutorial are kept in shared preferences.
 */
package net.melronex.cuorenostro.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineListener;
import com.mapbox.android.core.location.LocationEnginePriority;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.mapboxsdk.plugins.locationlayer.LocationLayerOptions;
import com.mapbox.mapboxsdk.plugins.locationlayer.LocationLayerPlugin;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.cuorenostro.R;
import net.melronex.cuorenostro.data.ContactCache;
import net.melronex.cuorenostro.data.model.Category;
import net.melronex.cuorenostro.data.model.MapCluster;
import net.melronex.cuorenostro.data.model.Place;
import net.melronex.cuorenostro.ui.view.LoadingView;

import org.lucasr.twowayview.TwoWayView;

/**
 * The public onXxxClick(View) handlers receive the clicked view; the card buttons' handlers read
 * the card position from its tag, which ResultsAdapter.getView sets.
 */
public class HomeActivity extends BaseActivity {
	private MapView mapView;
	private MapboxMap mapboxMap;
	private LocationEngine locationEngine;
	private LocationEngineListener locationListener;
	private LocationLayerPlugin locationPlugin;
	/**
	 * True while the camera should still jump to the user's position; the location listener clears
	 * it after moving there on the first fix.
	 */
	private boolean waitingForLocation;
	private ImageButton menuButton;
	private ImageButton searchButton;
	/**
	 * Drawable currently on the search button, also used as the search-open flag:
	 * search_button_round means the bar is closed and search_button means it is open, which
	 * onActivityResult relies on to restore controls after the menu.
	 */
	private int searchButtonIcon;
	private ImageButton searchBackButton;
	private ImageButton myLocationButton;
	private ImageButton heartButton;
	private View termsView;
	private ImageView logoView;
	private FrameLayout searchFieldHolder;
	private EditText searchField;
	private ViewGroup filterHolder;
	private Button cityFilterButton;
	private Button countryFilterButton;
	private Button nameFilterButton;
	private ResultsAdapter resultsAdapter;
	private TwoWayView resultsList;
	private SymbolLayer markerLayer;
	/**
	 * Search text saved before jumping to a single venue, restored by onSearchBackClick.
	 */
	private String previousSearchText;
	/**
	 * Venue list saved with previousSearchText; an empty list means there is no snapshot, so the
	 * back button closes the search instead.
	 */
	private ArrayList<Place> previousResults;
	private ArrayAdapter<Place> proposalsAdapter;
	private ListView proposalsList;
	private FrameLayout.LayoutParams proposalsLayoutParams;
	/**
	 * Proposals matched for the current text, also the set applied to the map when the search is
	 * confirmed.
	 */
	private ArrayList<Place> searchResults;
	/**
	 * True from the first keystroke until a fetch for the current text returns; it makes the
	 * placeholder row show a spinner and blocks taps on proposals.
	 */
	private boolean proposalsLoading;
	/**
	 * Venues currently clustered on the map, set by setResults, or stored directly by loadData
	 * when the map is not ready yet.
	 */
	private ArrayList<Place> venues;
	private LinearLayout searchBar;
	private LinkedHashMap<String, Category> categoriesById;
	/**
	 * Camera position of the last clustering, so an idle camera at the same spot does not trigger
	 * another pass.
	 */
	private CameraPosition lastCameraPosition;
	/**
	 * Cluster tapped on the map; while non-null the cards show its venues instead of
	 * selectedVenues.
	 */
	private MapCluster selectedCluster;
	/**
	 * Maps each feature's "id" property, the cluster's index in the last build, to that cluster,
	 * so a map tap can find it; rebuilt on each marker publication.
	 */
	private HashMap<Long, MapCluster> clustersById;
	private HashMap<Integer, Marker> markerAnnotations;
	private ArrayList<Place> selectedVenues;
	private ArrayList<Integer> selectedIds;
	/**
	 * Set when a search is confirmed: the next clustering includes off-screen venues and zooms the
	 * camera to fit them, then resets it.
	 */
	private boolean shouldFitBounds;
	private float density;
	/**
	 * Distance in screen pixels within which a venue joins the nearest cluster.
	 */
	private float clusterRadius;
	/**
	 * Host of a launching deep link, or null when there is none or it is empty; compared with
	 * venue uids once venues are loaded.
	 */
	private String deepLinkHost;
	private LoadingView loadingView;

	public HomeActivity() {
		clustersById = new HashMap<Long, MapCluster>();
		markerAnnotations = new HashMap<Integer, Marker>();
		previousResults = new ArrayList<Place>();
		searchResults = new ArrayList<Place>();
		selectedVenues = new ArrayList<Place>();
		selectedIds = new ArrayList<Integer>();
		// onCreate overwrites this with 70 scaled by display density, e.g. 140 px at density 2.
		clusterRadius = 70.0f;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request codes match the calls that start these screens: 98 from onTermsClick, 99
		// from onMenuClick, 100 from onUserOpenClick.
		if (requestCode == 98) {
			// Acceptance is stored in this activity's own preferences, which onCreate checks
			// before loading data.
			if (resultCode == Activity.RESULT_OK) {
				// Save preferences
				SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("terms_accepted", true);
				editor.apply();

				// Hide terms and load the data
				termsView.setVisibility(View.GONE);
				loadData();
			}
		} else if (requestCode == 99) {
			// Back from the menu: restores the controls onMenuClick hid, according to whether the
			// search bar was open; a round icon means closed, so the menu button returns and the
			// search-only views stay hidden, and the other views follow from searchBackButton.
			menuButton.setVisibility(searchButtonIcon == R.drawable.search_button_round ? View.VISIBLE : View.INVISIBLE);
			searchButton.setVisibility(View.VISIBLE);
			searchBackButton.setVisibility(searchButtonIcon == R.drawable.search_button_round ? View.INVISIBLE : View.VISIBLE);
			searchFieldHolder.setVisibility(searchBackButton.getVisibility());
			proposalsList.setVisibility(searchFieldHolder.getVisibility());
			filterHolder.setVisibility(proposalsList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			// The my-location button reappears only with the search closed and when enableLocation
			// tagged it 1, meaning location is on.
			myLocationButton.setVisibility(searchBackButton.getVisibility() == View.INVISIBLE && myLocationButton.getTag() != null && (Integer) myLocationButton.getTag() == 1 ? View.VISIBLE : View.GONE);
			heartButton.setVisibility(searchBackButton.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.GONE);
			logoView.setVisibility(searchFieldHolder.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (requestCode == 100) {
			// close_down in the reply empties the cards: a tapped cluster is deselected if there
			// is one, otherwise the explicitly selected venues are cleared.
			if (data != null && data.getBooleanExtra("close_down", false)) {
				if (selectedCluster != null) {
					selectedCluster = null;
				} else {
					selectedVenues.clear();
				}
				resultsAdapter.notifyDataSetChanged();
			} else if (resultCode == 100) {
				previousResults.clear();
				previousResults.addAll(venues);
				previousSearchText = searchField.getText().toString();
				Place venue = ContactCache.getInstance().currentUser;

				// Add venue name and address in the search field (this will trigger it immediately)
				String address = venue.address.replaceAll("\n", ", ");
				searchField.setText(String.format("%s%s%s", venue.name, address.length() == 0 ? "" : ", ", address));

				// Add venue to search results
				searchResults.clear();
				searchResults.add(venue);

				// Trigger search
				if (searchFieldHolder.getVisibility() != View.VISIBLE) {
					onSearchClick(null);
				}
				// If the bar was closed, the first call only opens it; this call then confirms the
				// search, since the field now holds text.
				onSearchClick(null);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		// Load display density
		density = getResources().getDisplayMetrics().density;

		loadingView = (LoadingView) findViewById(R.id.loading);

		// Initialize the default cluster radius
		clusterRadius = 70.0f * getResources().getDisplayMetrics().density;

		// Check for deeplink
		Intent intent = getIntent();
		// A cuorenostro: scheme intent carries a host that is later matched against venue uids; an
		// empty host counts as no deep link.
		if (intent != null && intent.getScheme() != null && intent.getScheme().compareTo("cuorenostro") == 0) {
			deepLinkHost = intent.getData().getHost();
			if (deepLinkHost != null && deepLinkHost.isEmpty()) {
				deepLinkHost = null;
			}
		} else {
			deepLinkHost = null;
		}

		// Load map
		mapView = (MapView) findViewById(R.id.mapview);
		// MapView needs the activity lifecycle: onCreate, onStart, onResume, onPause, onStop,
		// onLowMemory, onSaveInstanceState and onDestroy are each forwarded to it.
		mapView.onCreate(savedInstanceState);
		// Everything that touches the map waits for this callback; mapboxMap stays null until
		// then, which loadData checks to decide whether to show venues now or leave them for this
		// callback.
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(MapboxMap mapboxMap) {
				HomeActivity.this.mapboxMap = mapboxMap;
				HomeActivity.this.mapboxMap.addOnMapClickListener(new MapboxMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng point) {
						// No marker is shown before the first clustering is over
						if (markerLayer == null) return;
						// Converts the tap to screen coordinates and queries the marker layer's
						// rendered features there: a hit selects the cluster by its id property, a
						// miss deselects the current cluster, and a miss with nothing selected
						// returns without refreshing the cards.
						PointF screenPoint = HomeActivity.this.mapboxMap.getProjection().toScreenLocation(point);
						final List<Feature> features = HomeActivity.this.mapboxMap.queryRenderedFeatures(screenPoint, markerLayer.getId());
						if (features.size() == 0 && selectedCluster != null) {
							selectedCluster = null;
						} else if (features.size() > 0) {
							selectedCluster = clustersById.get(features.get(0).getNumberProperty("id").longValue());
						} else {
							return;
						}
						resultsAdapter.notifyDataSetChanged();
					}
				});
				HomeActivity.this.mapboxMap.addOnCameraIdleListener(new MapboxMap.OnCameraIdleListener() {
					@Override
					public void onCameraIdle() {
						if (HomeActivity.this.mapboxMap != null) {
							// Only a real camera change re-clusters; the work starts from a new
							// thread, though refreshClusters posts the projection reads back to
							// the UI thread.
							if (lastCameraPosition == null || !lastCameraPosition.equals(mapboxMap.getCameraPosition())) {
								lastCameraPosition = mapboxMap.getCameraPosition();
								new Thread(new Runnable() {
									@Override
									public void run() {
										refreshClusters();
									}
								}).start();
							}
						}
					}
				});

				// Ask for permissions if not already granted
				waitingForLocation = true;
				SharedPreferences preferences = getSharedPreferences("Map", Context.MODE_PRIVATE);
				// Location is set up directly, with the saved on/off choice (default on), when
				// coarse permission is granted or when the saved choice is off; otherwise coarse
				// and fine permissions are requested with code 0, answered in
				// onRequestPermissionsResult.
				if ((preferences.contains("location_services") && (!preferences.getBoolean("location_services", true) || ContextCompat.checkSelfPermission(HomeActivity.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) || ContextCompat.checkSelfPermission(HomeActivity.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
					enableLocation(preferences.getBoolean("location_services", true));
				} else {
					ActivityCompat.requestPermissions(HomeActivity.this, new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 0);
				}

				// Set search results if already loaded
				if (venues != null) {
					// If loading finished before the map was ready, loadData only stored the
					// venues, so they are drawn here and the deep link is resolved.
					setResults(venues);
					if (deepLinkHost != null) {
						for (Place user : venues) {
							if (user != null && user.uid != null && user.uid.compareTo(deepLinkHost) == 0) {
								showVenueInSearch(user);
								break;
							}
						}
					}
				}
			}
		});

		// Prepare the results filters
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		heartButton = (ImageButton) findViewById(R.id.heart_button);
		// Heart filter defaults to on; when off, clusterVenues leaves out venues flagged
		// functionHeart.
		heartButton.setSelected(preferences.getBoolean("filter_heart", true));

		// Set view references
		termsView = findViewById(R.id.terms);
		myLocationButton = (ImageButton) findViewById(R.id.my_location_button);

		// Load results
		resultsAdapter = new ResultsAdapter();
		resultsList = (TwoWayView) findViewById(R.id.search_results_list);
		resultsList.setAdapter(resultsAdapter);
		resultsList.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Card width is the list width capped at 375 dp; e.g. density 2 and a 1080
						// px list give min(1080, 750) = 750.
						int itemWidth = (int) Math.min(resultsList.getMeasuredWidth(), 375.0f * density);
						if (resultsAdapter.itemWidth != itemWidth) {
							resultsAdapter.itemWidth = itemWidth;
							resultsAdapter.notifyDataSetChanged();
						}
						// A horizontal list gets one card's height, min(180 dp, 60% of its width):
						// 360 px in the example above. A vertical list stacks one such height per
						// card, capped by the map height below the heart button's container minus
						// 50 dp.
						int height = resultsList.getOrientation() == TwoWayView.Orientation.VERTICAL ?
								(int) Math.min(resultsAdapter.getCount() * (int) Math.min(180.0f * density, resultsList.getMeasuredWidth() * 0.6), mapView.getMeasuredHeight() - ((View) heartButton.getParent()).getTop() - ((View) heartButton.getParent()).getMeasuredHeight() - 50.0f * getResources().getDisplayMetrics().density)
								: (int) Math.min(180.0f * density, resultsList.getMeasuredWidth() * 0.6);

						// If the current height is the same as the calculated height don't do anything
						if (resultsList.getMeasuredHeight() == height) {
							// Leaving an unchanged height alone keeps requestLayout from
							// triggering this global-layout listener again and again.
							return;
						}

						// Set the height
						resultsList.getLayoutParams().height = height;
						resultsList.requestLayout();
					}
				}
		);

		// Initialize the top components
		searchBar = (LinearLayout) findViewById(R.id.search_bar);
		((FrameLayout.LayoutParams) searchBar.getLayoutParams()).topMargin = getTopOffset();
		menuButton = (ImageButton) findViewById(R.id.menu_button);
		searchButton = (ImageButton) findViewById(R.id.search_button);
		// The round icon marks the search bar as closed at start.
		searchButtonIcon = R.drawable.search_button_round;
		searchBackButton = (ImageButton) findViewById(R.id.search_back_button);
		logoView = (ImageView) findViewById(R.id.top_logo);
		searchField = (EditText) findViewById(R.id.search_field);
		searchField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Search or Enter on key-down confirms the search the same way as the search
				// button.
				if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					onSearchClick(null);
					handled = true;
				}
				return handled;
			}
		});
		searchFieldHolder = (FrameLayout) findViewById(R.id.search_field_holder);

		// Prepare the search field filters
		cityFilterButton = (Button) findViewById(R.id.search_field_filter_city);
		countryFilterButton = (Button) findViewById(R.id.search_field_filter_country);
		nameFilterButton = (Button) findViewById(R.id.search_field_filter_name);
		filterHolder = (ViewGroup) findViewById(R.id.search_field_filter_holder);
		// Each filter button takes its saved state, defaulting to on.
		cityFilterButton.setSelected(preferences.getBoolean("search_field_filter_city", true));
		countryFilterButton.setSelected(preferences.getBoolean("search_field_filter_country", true));
		nameFilterButton.setSelected(preferences.getBoolean("search_field_filter_name", true));

		// Initialize the proposals list
		proposalsAdapter = new ProposalAdapter();
		proposalsList = (ListView) findViewById(R.id.search_proposals_list);
		// Kept so ProposalAdapter.getCount can resize the proposals list.
		proposalsLayoutParams = (FrameLayout.LayoutParams) proposalsList.getLayoutParams();
		proposalsList.setAdapter(proposalsAdapter);
		proposalsList.setVisibility(View.GONE);
		proposalsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are ignored while a fetch is pending and on the placeholder row, whose
				// position lies past searchResults.
				if (!proposalsLoading && searchResults.size() > position) {
					Place venue = searchResults.get(position);

					// Add venue name and address in the search field (this will trigger it immediately)
					String address = venue.address.replaceAll("\n", ", ");
					// setText comes first because its text watcher may clear searchResults; the
					// chosen venue is put back afterwards.
					searchField.setText(String.format("%s%s%s", venue.name, address.length() == 0 ? "" : ", ", address));

					// Add venue to search results
					searchResults.clear();
					searchResults.add(venue);

					// Trigger search
					onSearchClick(null);
				}
			}
		});

		// Set text change listener
		searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Refreshing the proposals adapter reruns its getCount, which shows or hides the
				// proposals and filters according to focus.
				proposalsAdapter.notifyDataSetChanged();
				if (v == searchField && hasFocus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(searchField, 0);
				}
			}
		});
		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Nothing to do
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// With no filter selected nothing can match, so the else branch simply clears
				// proposals.
				if (cityFilterButton.isSelected() || countryFilterButton.isSelected() || nameFilterButton.isSelected()) {
					if (!proposalsLoading) {
						// Entering the loading state clears the old proposals once; later
						// keystrokes during loading leave them alone.
						proposalsLoading = true;
						proposalsList.setDividerHeight(0);
						searchResults.clear();
						proposalsAdapter.notifyDataSetChanged();
					}

					// Remember the string
					final String query = s.toString();

					// Fetch the users
					ContactCache.getInstance().fetchUsers(HomeActivity.this, (nameFilterButton.isSelected() && !cityFilterButton.isSelected() && !countryFilterButton.isSelected()) ? query : null, new ContactCache.Callback<ArrayList<Place>>() {
						public void onResult(String error, final ArrayList<Place> list) {
							// Filtering runs under the activity's lock, so callbacks that arrive
							// concurrently filter one at a time.
							synchronized (HomeActivity.this) {
								// Filter by type
								for (int i = list.size() - 1; i >= 0; i--) {
									// Each loop stops as soon as the field text no longer equals
									// this query, abandoning a stale result; the UI step below
									// checks again before using it.
									if (searchField.getText().toString().compareTo(query) != 0) {
										break;
									} else if (categoriesById.containsKey(list.get(i).categoryId) && categoriesById.get(list.get(i).categoryId).shown) {
										continue;
									} else {
										list.remove(i);
									}
								}

								// Prepare the query chunks
								ArrayList<String> chunksLeft = new ArrayList<String>();
								ArrayList<String> chunks = new ArrayList<String>();
								// Dots and commas become spaces, the text splits on spaces and
								// empty pieces are dropped; e.g. "Rome, Italy." gives rome, an
								// empty piece and italy, leaving rome and italy.
								chunksLeft.addAll(Arrays.asList(query.toLowerCase().replaceAll("[.,]", " ").split(" ")));
								for (int i = chunksLeft.size() - 1; i >= 0; i--) {
									if (chunksLeft.get(i).isEmpty()) {
										chunksLeft.remove(i);
									}
								}

								// Iterate on venues
								for (int i = list.size() - 1; i >= 0; i--) {
									if (searchField.getText().toString().compareTo(query) != 0) {
										break;
									}

									// Take the venue
									Place venue = list.get(i);

									// Prepare the remaining chunks
									chunks.clear();
									// Each venue starts from the full chunk list and crosses off
									// what it matches.
									chunks.addAll(chunksLeft);

									// Check names
									if (nameFilterButton.isSelected()) {
										// With the name filter on, a chunk found in the name,
										// subtitle, text or category name is crossed off; e.g.
										// "pizza rome" against a venue named Pizza Napoli leaves
										// only rome.
										for (int j = chunks.size() - 1; j >= 0; j--) {
											if (searchField.getText().toString().compareTo(query) != 0) {
												break;
											}

											// Get the venue category
											Category category = venue.categoryId != null ? categoriesById.get(venue.categoryId) : null;

											// Remove found chunks
											if (venue.name.toLowerCase().contains(chunks.get(j)) || venue.subtitle.toLowerCase().contains(chunks.get(j)) || venue.text.toLowerCase().contains(chunks.get(j)) || (category != null && category.name.toLowerCase().contains(chunks.get(j)))) {
												chunks.remove(j);
											}
										}
									}

									// Check city and country only if city and/or state filters are enabled
									if (chunks.size() <= 0 || cityFilterButton.isSelected() || countryFilterButton.isSelected()) {
										if (chunks.size() > 0 && (cityFilterButton.isSelected() || countryFilterButton.isSelected())) {
											boolean shouldRemoveVenue = false;

											// Every remaining chunk must match the city or the country
											for (String chunk : chunks) {
												if (!(cityFilterButton.isSelected() && venue.city != null && venue.city != null && venue.city.toLowerCase().contains(chunk) || countryFilterButton.isSelected() && venue.country != null && venue.country != null && venue.country.toLowerCase().contains(chunk))) {
													shouldRemoveVenue = true;
													break;
												}
											}

											// Remove the venue if a chunk was not matched
											if (shouldRemoveVenue) {
												list.remove(i);
											}
										}
									} else {
										// Chunks are left but no city and country filters are set, remove the current venue
										list.remove(i);
									}
								}
							}

							// Set the search results asynchronously
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Applied only if the text still equals this query, so a
									// slower, older fetch never replaces newer proposals; dividers
									// show only when something matched.
									if (searchField.getText().toString().compareTo(query) == 0) {
										proposalsLoading = false;
										searchResults.clear();
										searchResults.addAll(list);
										proposalsList.setDividerHeight(list.size() > 0 ? 1 : 0);
										proposalsAdapter.notifyDataSetChanged();
									}
								}
							});
						}

						@Override
						public void onOperationFinished(String error, ArrayList<Place> result) {
							onResult(error, result);
						}
					});
				} else {
					proposalsLoading = false;
					searchResults.clear();
					proposalsList.setDividerHeight(0);
					proposalsAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Nothing to do
			}
		});

		// Warn the user he needs to accept Terms of Use if he didn't have already
		if (!preferences.getBoolean("terms_accepted", false)) {
			// Data loading waits for the terms; request 98 in onActivityResult calls loadData once
			// they are accepted.
			termsView.setVisibility(View.VISIBLE);
		} else {
			loadData();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// The listener exists only if enableLocation ever created the engine.
		if (locationEngine != null && locationListener != null) {
			locationEngine.removeLocationEngineListener(locationListener);
		}
	}

	public void onDirectionsClick(View source) {
		Place venue = resultsAdapter.getVenue((Integer) source.getTag());
		// Locale.ENGLISH keeps a dot as decimal separator whatever the device locale; e.g. 45.5
		// and 9.2 give 45.500000,9.200000, used as both destination and map centre of a directions
		// URL opened with ACTION_VIEW.
		String coordinates = String.format(Locale.ENGLISH, "%f,%f", venue.latitude, venue.longitude);
		String url = "https://www.google.com/maps/dir//" + coordinates + "/@" + coordinates;
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void onHeartClick(View source) {
		// Toggles and saves the heart filter, then re-clusters so heart venues appear or
		// disappear.
		heartButton.setSelected(!heartButton.isSelected());
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("filter_heart", heartButton.isSelected());
		editor.apply();
		refreshClusters();
	}

	/**
	 * Shows the tapped card's venue alone on the map: snapshots the current venues and text for
	 * onSearchBackClick, writes name and address into the field, then confirms the search.
	 */
	public void onLocateClick(View source) {
		Place venue = resultsAdapter.getVenue((Integer) source.getTag());

		// Save previous results
		previousResults.clear();
		previousResults.addAll(venues);
		previousSearchText = searchField.getText().toString();

		// Add venue name and address in the search field (this will trigger it immediately)
		String address = venue.address.replaceAll("\n", ", ");
		searchField.setText(String.format("%s%s%s", venue.name, address.length() == 0 ? "" : ", ", address));

		// Add venue to search results
		searchResults.clear();
		searchResults.add(venue);

		// Trigger search
		if (searchFieldHolder.getVisibility() != View.VISIBLE) {
			onSearchClick(null);
		}
		onSearchClick(null);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
		markerAnnotations.clear();
	}

	/**
	 * Hides every overlay control and the keyboard, then opens the menu for request 99, where
	 * onActivityResult brings the controls back.
	 */
	public void onMenuClick(View source) {
		// Hide all controls and open menu
		menuButton.setVisibility(View.INVISIBLE);
		searchButton.setVisibility(View.INVISIBLE);
		searchBackButton.setVisibility(View.INVISIBLE);
		searchFieldHolder.setVisibility(View.INVISIBLE);
		proposalsList.setVisibility(View.INVISIBLE);
		filterHolder.setVisibility(View.GONE);
		myLocationButton.setVisibility(View.INVISIBLE);
		heartButton.setVisibility(View.INVISIBLE);
		logoView.setVisibility(View.GONE);

		// Close the keyboard
		View v = getCurrentFocus();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}

		// Open the activity
		startActivityForResult(new Intent(this, MenuActivity.class), 99);
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.none);
	}

	/**
	 * Re-arming waitingForLocation makes enableLocation, or else the next fix, move the camera to
	 * the user at zoom 13.
	 */
	public void onMyLocationClick(View source) {
		waitingForLocation = true;
		enableLocation(true);
	}

	/**
	 * A deep link reaching a running activity forces a server sync, then looks up the user whose
	 * uid equals the link host and shows it; sync errors appear in a dialog. Any other new intent
	 * shows ContactCache's current user, if set.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		if (uri != null && uri.getScheme() != null && uri.getScheme().compareTo("cuorenostro") == 0) {
			final String host = uri.getHost();
			if (host != null && !host.isEmpty()) {
				loadingView.show(R.string.map_synchronizing);
				ContactCache.getInstance().syncWithServer(this, true, new ContactCache.Callback<Boolean>() {
					public void onResult(final String error, final Boolean result) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadingView.hide();
								if (error == null) {
									Place targetUser = null;
									for (Place user : ContactCache.getInstance().users) {
										if (user != null && user.uid != null && host != null && user.uid.compareTo(host) == 0) {
											targetUser = user;
											break;
										}
									}
									if (targetUser != null) {
										showVenueInSearch(targetUser);
									}
								} else {
									new AlertDialog.Builder(HomeActivity.this).setTitle(R.string.app_name).setMessage(error).setNeutralButton(R.string.label_ok, null).show();
								}
							}
						});
					}

					@Override
					public void onOperationFinished(String error, Boolean result) {
						onResult(error, result);
					}
				});
			}
		} else if (ContactCache.getInstance().currentUser != null) {
			Place venue = ContactCache.getInstance().currentUser;

			// Save previous results
			previousResults.clear();
			previousResults.addAll(venues);
			previousSearchText = searchField.getText().toString();

			// Add venue name and address in the search field (this will trigger it immediately)
			String address = venue.address.replaceAll("\n", ", ");
			searchField.setText(String.format("%s%s%s", venue.name, address.length() == 0 ? "" : ", ", address));

			// Add venue to search results
			searchResults.clear();
			searchResults.add(venue);

			// Trigger search
			if (searchFieldHolder.getVisibility() != View.VISIBLE) {
				onSearchClick(null);
			}
			onSearchClick(null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 0 comes from onMapReady; the first entry is coarse location, so location turns on
		// only when that was granted.
		if (requestCode == 0) {
			enableLocation(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	public void onSearchBackClick(View source) {
		// A snapshot exists after jumping to a single venue, so its text and results are restored
		// instead of closing the search.
		if (previousResults.size() > 0) {
			// Set the previous text field
			searchField.setText(previousSearchText);

			// Set the search results
			searchResults.clear();
			// indexOf compares with equals, so duplicates are dropped from the restored list.
			for (Place venue : previousResults) {
				if (searchResults.indexOf(venue) == -1)
					searchResults.add(venue);
			}

			// Trigger a new search
			onSearchClick(searchButton);

			// Restore results if empty search
			if (previousSearchText.length() == 0) {
				// With empty restored text onSearchClick closes the bar instead of applying
				// results, so the saved venues are set directly.
				setResults(new ArrayList<Place>(previousResults));
			}

			// Clear the previous data
			previousResults.clear();
			// Clearing marks the snapshot as used; the next back press closes the search.
			previousSearchText = "";
		} else {
			// Close the search
			searchFieldHolder.setVisibility(View.INVISIBLE);
			filterHolder.setVisibility(View.GONE);
			logoView.setVisibility(View.VISIBLE);
			menuButton.setVisibility(View.VISIBLE);
			searchButtonIcon = R.drawable.search_button_round;
			searchButton.setBackgroundResource(searchButtonIcon);
			searchBackButton.setVisibility(View.INVISIBLE);
			heartButton.setVisibility(View.VISIBLE);
			myLocationButton.setVisibility(searchBackButton.getVisibility() == View.INVISIBLE && myLocationButton.getTag() != null && (Integer) myLocationButton.getTag() == 1 ? View.VISIBLE : View.GONE);
			selectedVenues.clear();
			selectedIds.clear();
			resultsAdapter.notifyDataSetChanged();

			// Close the keyboard
			View v = getCurrentFocus();
			if (v != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				searchField.clearFocus();
				proposalsAdapter.notifyDataSetChanged();
			}

			// Set all the results
			setResults(ContactCache.getInstance().users);
		}
	}

	/**
	 * Resets the search completely: empties selections, proposals and text, closes the bar and
	 * keyboard, and puts all users back on the map.
	 */
	public void onSearchClear(View source) {
		selectedVenues.clear();
		selectedIds.clear();

		// Clear the search
		searchResults.clear();
		searchField.setText("");
		searchFieldHolder.setVisibility(View.INVISIBLE);
		filterHolder.setVisibility(View.GONE);
		logoView.setVisibility(View.VISIBLE);
		menuButton.setVisibility(View.VISIBLE);
		searchButtonIcon = R.drawable.search_button_round;
		searchButton.setBackgroundResource(searchButtonIcon);
		searchBackButton.setVisibility(View.INVISIBLE);
		heartButton.setVisibility(View.VISIBLE);
		myLocationButton.setVisibility(searchBackButton.getVisibility() == View.INVISIBLE && myLocationButton.getTag() != null && (Integer) myLocationButton.getTag() == 1 ? View.VISIBLE : View.GONE);

		// Close the keyboard
		View v = getCurrentFocus();
		if (v != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
			searchField.clearFocus();
			proposalsAdapter.notifyDataSetChanged();
		}
		proposalsAdapter.notifyDataSetChanged();
		resultsAdapter.notifyDataSetChanged();

		// Show all the results
		setResults(ContactCache.getInstance().users);
	}

	/**
	 * Handles three states: a closed bar opens with focus and search-only controls; an open bar
	 * with text applies searchResults to the map; an open, empty bar closes.
	 */
	public void onSearchClick(View source) {
		if (searchFieldHolder.getVisibility() == View.INVISIBLE) {
			logoView.setVisibility(View.GONE);
			searchFieldHolder.setVisibility(View.VISIBLE);
			// Filters show only while the field is empty; once text is typed the proposals take
			// their place.
			filterHolder.setVisibility(searchField.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);
			searchField.requestFocus();
			menuButton.setVisibility(View.GONE);
			searchButtonIcon = R.drawable.search_button;
			searchButton.setBackgroundResource(searchButtonIcon);
			searchBackButton.setVisibility(View.VISIBLE);
			heartButton.setVisibility(View.GONE);
			myLocationButton.setVisibility(View.GONE);
		} else {
			// If there is text, just trigger client search, otherwise close this
			if (searchField.getText().length() != 0) {
				// Confirming clears any card selection and asks the next clustering to fit the
				// camera to the matches; a copy is passed so later edits of searchResults do not
				// change the mapped set.
				selectedCluster = null;
				selectedVenues.clear();
				selectedIds.clear();
				shouldFitBounds = true;
				setResults(new ArrayList<Place>(searchResults));

				// Close the keyboard
				View v = getCurrentFocus();
				if (v != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					searchField.clearFocus();
					proposalsAdapter.notifyDataSetChanged();
				}

				resultsAdapter.notifyDataSetChanged();
			} else {
				// Close the search
				searchFieldHolder.setVisibility(View.INVISIBLE);
				filterHolder.setVisibility(View.GONE);
				logoView.setVisibility(View.VISIBLE);
				menuButton.setVisibility(View.VISIBLE);
				searchButtonIcon = R.drawable.search_button_round;
				searchButton.setBackgroundResource(searchButtonIcon);
				searchBackButton.setVisibility(View.INVISIBLE);
				heartButton.setVisibility(View.VISIBLE);
				myLocationButton.setVisibility(searchBackButton.getVisibility() == View.INVISIBLE && myLocationButton.getTag() != null && (Integer) myLocationButton.getTag() == 1 ? View.VISIBLE : View.GONE);
			}
		}
	}

	public void onSearchFilterClick(View source) {
		// Each filter button flips itself and saves its state under its own key; any other source
		// leaves the key null.
		String key = null;
		if (source == cityFilterButton) {
			cityFilterButton.setSelected(!cityFilterButton.isSelected());
			key = "search_field_filter_city";
		} else if (source == countryFilterButton) {
			countryFilterButton.setSelected(!countryFilterButton.isSelected());
			key = "search_field_filter_country";
		} else if (source == nameFilterButton) {
			nameFilterButton.setSelected(!nameFilterButton.isSelected());
			key = "search_field_filter_name";
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, ((Button) source).isSelected());
		editor.apply();
	}

	public void onSosClick(View source) {
		findViewById(R.id.tutorial).setVisibility(View.GONE);
		// SOS needs a known last location; the search over all venues then runs off the UI thread
		// behind the loading view.
		if (locationEngine != null && locationEngine.getLastLocation() != null) {
			loadingView.show(R.string.label_loading);
			new Thread(() -> {
				findNearestVenue();
			}).start();
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.message_noLocation).setPositiveButton(R.string.label_ok, null).show();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		mapView.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		mapView.onStop();
	}

	public void onTermsClick(View source) {
		// The accept_button extra is passed as true; a RESULT_OK reply to request 98 records the
		// acceptance.
		Intent intent = new Intent(HomeActivity.this, TermsActivity.class);
		intent.putExtra("accept_button", true);
		startActivityForResult(intent, 98);
	}

	public void onTutorialClick(View source) {
		findViewById(R.id.tutorial).setVisibility(View.GONE);
	}

	public void onUserOpenClick(View source) {
		// The venue is handed over through ContactCache.currentUser; close_down is true when this
		// card is the only one shown.
		ContactCache.getInstance().currentUser = resultsAdapter.getVenue((Integer) source.getTag());
		Intent intent = new Intent(this, UserActivity.class);
		intent.putExtra("close_down", resultsAdapter.getCount() == 1);
		startActivityForResult(intent, 100);
		overridePendingTransition(R.anim.slide_in, R.anim.none);
	}

	/**
	 * Runs on a worker thread: merges each eligible venue into the nearest cluster within
	 * clusterRadius screen pixels, then posts marker building to the UI thread. It stops early,
	 * and posts nothing, once the map's visible bounds differ from cameraBounds, meaning the
	 * camera moved after computeClusters captured them.
	 */
	private void clusterVenues(Projection projection, LatLngBounds cameraBounds, RectF viewportSize, ArrayList<MapCluster> clusters) {
		for (int i = 0; venues != null && i < venues.size(); i++) {
			if (!boundsEqual(projection.getVisibleRegion().latLngBounds, cameraBounds)) {
				break;
			}
			// Venues are skipped when their category is missing, unknown or hidden, or when they
			// are heart venues while the heart filter is off.
			Place venue = venues.get(i);

			// Clusterize only visible venues with a valid id and the id is in the venues map
			if (venue.categoryId == null || categoriesById == null || !categoriesById.containsKey(venue.categoryId) || !categoriesById.get(venue.categoryId).shown || (venue.functionHeart && !heartButton.isSelected())) {
				continue;
			}

			// Get the marker position in screen coordinates
			PointF currentPosition = projection.toScreenLocation(new LatLng(venue.latitude, venue.longitude));

			// If the annotation is not in the bounds area skip to next one
			if (!shouldFitBounds && !viewportSize.contains(currentPosition.x, currentPosition.y)) {
				// Off-screen venues are ignored except when fitting bounds, which needs every
				// match.
				continue;
			}

			// Create a marker at the venue position
			MarkerOptions currentMarker = new MarkerOptions();
			currentMarker.position(new LatLng(venue.latitude, venue.longitude));

			// Create a temporary new cluster
			MapCluster cluster = new MapCluster();
			cluster.marker = currentMarker;
			cluster.venues = new ArrayList<Place>();
			cluster.venues.add(venue);
			// Each venue starts as a one-venue cluster at its own screen point.
			cluster.screenPosition = projection.toScreenLocation(currentMarker.getPosition());

			// Build clusters
			boolean shouldRecurse = true;
			// Repeats while merges happen: a merged cluster is taken out of the list and tested
			// against the next nearest one, so chains of close clusters collapse into one.
			while (shouldRecurse) {
				shouldRecurse = false;

				// Find the new nearest cluster; if we have none and we need to create a new one it's this one itself.
				final float referenceX = cluster.screenPosition.x;
				final float referenceY = cluster.screenPosition.y;
				// Sorts all clusters by straight-line screen distance to the current cluster,
				// nearest first.
				Collections.sort(clusters, new Comparator<MapCluster>() {
					public int compareByDistance(MapCluster lhs, MapCluster rhs) {
						double difference = Math.sqrt(Math.pow(lhs.screenPosition.x - referenceX, 2) + Math.pow(lhs.screenPosition.y - referenceY, 2)) - Math.sqrt(Math.pow(rhs.screenPosition.x - referenceX, 2) + Math.pow(rhs.screenPosition.y - referenceY, 2));
						return difference < 0 ? -1 : (difference > 0 ? 1 : 0);
					}

					@Override
					public int compare(MapCluster lhs, MapCluster rhs) {
						return compareByDistance(lhs, rhs);
					}
				});

				// Only the nearest cluster is checked for merging
				if (!clusters.isEmpty()) {
					MapCluster currentCluster = clusters.get(0);
					// The merge test measures from the venue's own screen point to the nearest
					// cluster; e.g. radius 140, venue at (100,100) and cluster at (200,150) are
					// about 111.8 apart, so they merge.
					if (Math.sqrt(Math.pow(currentCluster.screenPosition.x - currentPosition.x, 2) + Math.pow(currentCluster.screenPosition.y - currentPosition.y, 2)) <= clusterRadius) {
						// Create a new position list including the previous elements of the cluster
						float newInClusterElements = currentCluster.venues.size() + cluster.venues.size();
						// The count is taken before addAll and equals the merged size; the new
						// centre is the plain average of all members' screen points, e.g.
						// (200,150) and (100,100) give (150,125).
						currentCluster.venues.addAll(cluster.venues);
						float averagePositionX = 0;
						float averagePositionY = 0;
						for (int j = 0; j < currentCluster.venues.size(); j++) {
							PointF tempPosition = projection.toScreenLocation(new LatLng(currentCluster.venues.get(j).latitude, currentCluster.venues.get(j).longitude));
							averagePositionX += tempPosition.x;
							averagePositionY += tempPosition.y;
						}

						// Set the new position and update the marker
						averagePositionX /= newInClusterElements;
						averagePositionY /= newInClusterElements;
						currentCluster.screenPosition = new PointF(averagePositionX, averagePositionY);
						// The marker moves to the geographic point under the new screen centre.
						currentCluster.marker.position(projection.fromScreenLocation(currentCluster.screenPosition));

						// Continue with the merged cluster
						cluster = currentCluster;

						// Remove the nearest cluster from ones to add
						clusters.remove(cluster);

						// Recurse on a new cluster (the merged one)
						shouldRecurse = true;
					}
				}
			}

			// Add the new the cluster
			clusters.add(cluster);
		}

		// If the camera did not change set the markers
		if (boundsEqual(projection.getVisibleRegion().latLngBounds, cameraBounds)) {
			// Markers are published only if the camera still shows the bounds captured before
			// clustering.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Prepare the map markers
					final ArrayList<Feature> geoJSONMarkers = new ArrayList<Feature>();
					// Each cluster's venues are sorted by name, so its cards appear
					// alphabetically.
					Comparator<Place> comparator = new Comparator<Place>() {
						public int compareByName(Place lhs, Place rhs) {
							return lhs.name.compareTo(rhs.name);
						}

						@Override
						public int compare(Place lhs, Place rhs) {
							return compareByName(lhs, rhs);
						}
					};
					Resources resources = getResources();
					// Ids restart at each build: a feature's id is its cluster's index in this
					// list.
					clustersById.clear();
					LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
					boolean correctZoom = false;
					for (int i = 0; i < clusters.size(); i++) {
						final MapCluster cluster = clusters.get(i);
						Collections.sort(cluster.venues, comparator);

						// If cluster has multiple venues..
						if (cluster.venues.size() > 1) {
							// Set the cluster icon
							cluster.feature = Feature.fromGeometry(Point.fromLngLat(cluster.marker.getPosition().getLongitude(), cluster.marker.getPosition().getLatitude()));
							// Multi-venue clusters use the shared default icon with the venue
							// count drawn as the label.
							cluster.feature.addStringProperty("icon-image", "marker");
							cluster.feature.addStringProperty("title", String.valueOf(cluster.venues.size()));
							cluster.feature.addNumberProperty("id", i);

							// Add the cluster to the list of annotations to add to map
							geoJSONMarkers.add(cluster.feature);

							// Add the cluster to the cluster map
							clustersById.put(cluster.feature.getNumberProperty("id").longValue(), cluster);

							// Add the cluster to the zoom bounds
							boundsBuilder.include(cluster.marker.getPosition());
							// Ends true only when exactly one cluster exists, which switches the
							// camera fit to a fixed zoom.
							correctZoom = clusters.size() == 1;
						} else {
							// Get the displayed venue
							final Place venue = cluster.venues.get(0);
							final Category venueType = ContactCache.getInstance().categoriesById.get(venue.categoryId);

							// Show the single venue with the proper icon
							cluster.feature = Feature.fromGeometry(Point.fromLngLat(cluster.marker.getPosition().getLongitude(), cluster.marker.getPosition().getLatitude()));
							// Icon precedence for a single venue: its own image registered as "u"
							// plus its uid, then its category's icon as "c" plus the category uid,
							// then the default marker.
							if (venue.image != null) {
								// Use a special icon for the venue
								String customIcon = String.format(Locale.getDefault(), "u%s", venue.uid);
								mapboxMap.addImage(customIcon, venue.image);
								cluster.feature.addStringProperty("icon-image", customIcon);
								Log.e(HomeActivity.class.getName(), "Adding icon: " + customIcon + " :: " + venue.iconUrl);
							} else if (venueType != null && venueType.iconBitmap != null) {
								// Use the same icon for venues of the same category
								String customIcon = String.format(Locale.getDefault(), "c%s", venueType.uid);
								mapboxMap.addImage(customIcon, venueType.iconBitmap);
								cluster.feature.addStringProperty("icon-image", customIcon);
								Log.e(HomeActivity.class.getName(), "Adding icon: " + customIcon + " :: " + venueType.iconUrl);
							} else {
								// Use the default marker
								cluster.feature.addStringProperty("icon-image", "marker");
								Log.e(HomeActivity.class.getName(), "Using marker");
							}
							cluster.feature.addNumberProperty("id", i);

							// Add the marker to the list of annotations to add to map
							geoJSONMarkers.add(cluster.feature);

							// Add the marker to the marker map
							clustersById.put(cluster.feature.getNumberProperty("id").longValue(), cluster);

							// Add the marker to the zoom bounds
							boundsBuilder.include(cluster.marker.getPosition());
							correctZoom = clusters.size() == 1;
						}
					}

					// Check if the marker layer exists
					if (markerLayer == null) {
						// Calculate the pixel ratio relative to the closest lower density bucket
						float ratios[] = new float[]{4f, 3f, 2f, 1.5f, 1f};
						// Picks the largest of the 4, 3, 2 and 1.5 buckets not above density, else
						// 1, and scales label size by density over it; e.g. density 2.625 stops at
						// 2, ratio 1.3125, text size 13.125.
						int r = 0;
						for (r = 0; r < 4 && ratios[r] > density; r++)
							;
						final float ratio = density / ratios[r];

						// Build the marker source and layer
						GeoJsonSource markerSource = new GeoJsonSource("marker-source", FeatureCollection.fromFeatures(geoJSONMarkers));
						// Source and layer are created on the first publication only; later builds
						// just replace the source's GeoJSON.
						mapboxMap.addSource(markerSource);
						// Icon and label come from each feature's icon-image and title properties,
						// overlap is allowed so every cluster stays drawn, and the label is lifted
						// above the icon.
						markerLayer = new SymbolLayer("marker-layer", "marker-source").withProperties(
								PropertyFactory.iconAllowOverlap(true),
								PropertyFactory.textAllowOverlap(true),
								PropertyFactory.iconImage("{icon-image}"),
								PropertyFactory.iconColor("{icon-color}"),
								PropertyFactory.iconSize(1.0f),
								PropertyFactory.textField("{title}"),
								PropertyFactory.textSize(10.0f * ratio),
								PropertyFactory.textColor(0xff000000),
								PropertyFactory.textFont(new String[]{"Open Sans Semibold"}),
								PropertyFactory.textOffset(new Float[]{0.0f, -1.97f})
						);
						mapboxMap.addLayer(markerLayer);
						// The default marker bitmap is registered under the name the cluster
						// features use.
						mapboxMap.removeImage("marker");
						mapboxMap.addImage("marker", BitmapFactory.decodeResource(resources, R.drawable.map_icon));
					} else {
						// Set the clusters as data of the source
						GeoJsonSource markerSource = (GeoJsonSource) mapboxMap.getSource("marker-source");
						markerSource.setGeoJson(FeatureCollection.fromFeatures(geoJSONMarkers));
					}

					// Zoom to the new bounds only if required
					if (shouldFitBounds && clusters.size() > 0) {
						// Fitting happens once per confirmed search; the maximum zoom is held at
						// 16 while the camera moves.
						shouldFitBounds = false;
						mapboxMap.setMaxZoomPreference(16.0f);
						if (!correctZoom) {
							// Padding is 50 dp on the sides (100 px at density 2); the top adds
							// the search bar's offset and height and the bottom adds the results
							// list height, so matches stay clear of both overlays.
							int padding = (int) (density * 50.0f);
							mapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding, ((View) searchFieldHolder.getParent()).getTop() + searchBar.getTop() + searchFieldHolder.getMeasuredHeight() + padding, padding, resultsList.getMeasuredHeight() + padding), 1000);
						} else if (clusters.size() == 1) {
							// A single cluster is centred at zoom 16.
							mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(clusters.get(0).marker.getPosition(), 16.0f), 1000);
						}
						// Raising the maximum zoom back to 20 is posted, so it runs after this
						// task.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mapboxMap.setMaxZoomPreference(20.0f);
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Exact comparison of the four edges, so any camera movement makes them differ.
	 */
	private boolean boundsEqual(LatLngBounds first, LatLngBounds second) {
		return first.getLatSouth() == second.getLatSouth() && first.getLatNorth() == second.getLatNorth() && first.getLonWest() == second.getLonWest() && first.getLonEast() == second.getLonEast();
	}

	/**
	 * Creates the location engine, its listener and the map's location layer once, saves the
	 * on/off choice under location_services, then starts updates and shows the my-location button
	 * tagged 1, or hides it tagged 0. It uses mapboxMap, so it relies on being called after
	 * onMapReady. A SecurityException is logged rather than thrown.
	 */
	private void enableLocation(boolean enabled) {
		// Initialize the location engine
		if (locationEngine == null) {
			// Initialize the engine
			locationEngine = new LocationEngineProvider(this).obtainBestLocationEngineAvailable();
			// Updates every 1000 ms at high accuracy.
			locationEngine.setInterval(1000);
			locationEngine.setPriority(LocationEnginePriority.HIGH_ACCURACY);

			// Move the camera to the first location received
			locationListener = new LocationEngineListener() {
				@Override
				public void onConnected() {
					// Do not do anything
				}

				@Override
				public void onLocationChanged(Location location) {
					// If we found the location, go there
					if (location != null && waitingForLocation) {
						// Only a fix arriving while waitingForLocation is set moves the camera, to
						// zoom 13; later fixes leave the camera alone.
						mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location), 13.0));
						waitingForLocation = false;
					}
				}
			};
			locationEngine.addLocationEngineListener(locationListener);
			locationEngine.activate();
		}

		// Enable the location plugin
		if (locationPlugin == null) {
			LocationLayerOptions options = LocationLayerOptions.builder(this).backgroundTintColor(-1).foregroundTintColor(0xff2861f6).build();
			locationPlugin = new LocationLayerPlugin(mapView, mapboxMap, locationEngine, options);
		}

		// Save the fact that the location services must be turned on
		SharedPreferences preferences = getSharedPreferences("Map", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("location_services", enabled);
		editor.apply();

		// Set the location
		try {
			if (enabled) {
				// If we still need the location, go there if it's available
				if (waitingForLocation && locationEngine.getLastLocation() != null) {
					// A cached fix moves the camera at once, without waiting for the listener.
					mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locationEngine.getLastLocation()), 13.0));
				}

				// Update the engine
				locationEngine.requestLocationUpdates();
				if (myLocationButton.getVisibility() != View.VISIBLE) {
					myLocationButton.setVisibility(View.VISIBLE);
					// Tag 1 records that location is on; the code that closes the search shows
					// this button again only for that tag.
					myLocationButton.setTag(1);
				}
			} else {
				myLocationButton.setVisibility(View.GONE);
				myLocationButton.setTag(0);
			}
			locationPlugin.setLocationLayerEnabled(enabled);
		} catch (SecurityException exception) {
			Log.e(HomeActivity.class.getName(), exception.toString(), exception);
		}
	}

	/**
	 * Makes venues the set drawn on the map, refreshes categories from the cache, swaps selected
	 * cards for their fresh copies and starts re-clustering.
	 */
	private void setResults(ArrayList<Place> venues) {
		// Save the venues set
		this.categoriesById = ContactCache.getInstance().categoriesById;
		this.venues = venues;

		// Replace selected venues with current ones to update the results
		for (int i = selectedVenues.size() - 1; i >= 0; i--) {
			Place oldVenue = selectedVenues.get(i);
			for (Place venue : this.venues) {
				// Each selected venue is replaced by the new venue with the same uid; inserting at
				// i and removing i + 1 keeps its position. Selected venues without a match stay as
				// they were.
				if (venue.uid.compareTo(oldVenue.uid) == 0) {
					selectedVenues.add(i, venue);
					selectedVenues.remove(i + 1);
					break;
				}
			}
		}

		// Set the new adapter
		resultsList.setOrientation(TwoWayView.Orientation.HORIZONTAL);
		resultsList.requestLayout();
		resultsAdapter.notifyDataSetChanged();

		// Set the annotations
		new Thread(new Runnable() {
			@Override
			public void run() {
				refreshClusters();
			}
		}).start();
	}

	/**
	 * Jumps to a single venue: snapshots the current venues and text for onSearchBackClick, writes
	 * name and flattened address into the field, confirms the search so only this venue is
	 * clustered and fitted, and shows it as the one card. E.g. Bar with address "Via 1\nRome"
	 * gives "Bar, Via 1, Rome".
	 */
	public void showVenueInSearch(Place venue) {
		// Save previous results
		previousResults.clear();
		previousResults.addAll(venues);
		previousSearchText = searchField.getText().toString();

		// Add venue name and address in the search field (this will trigger it immediately)
		String address = venue.address.replaceAll("\n", ", ");
		searchField.setText(String.format("%s%s%s", venue.name, address.length() == 0 ? "" : ", ", address));

		// Add venue to search results
		searchResults.clear();
		searchResults.add(venue);

		// Trigger search
		if (searchFieldHolder.getVisibility() != View.VISIBLE) {
			onSearchClick(null);
		}
		onSearchClick(null);

		// Show the venue in the results list
		resultsList.setOrientation(TwoWayView.Orientation.HORIZONTAL);
		resultsList.requestLayout();
		// Added after onSearchClick, which clears selectedVenues when confirming.
		selectedVenues.add(venue);
		resultsAdapter.notifyDataSetChanged();
	}

	private void refreshClusters() {
		// Always hops to the UI thread first, because computeClusters reads the map projection and
		// view bounds there.
		runOnUiThread(this::computeClusters);
	}

	/**
	 * Runs on a worker thread: scans all users flagged functionSos, keeps the one with the
	 * smallest straight-line distance in metres from the last known location, and focuses it on
	 * the UI thread; with none flagged it passes null, which only hides the loading view.
	 */
	private void findNearestVenue() {
		Location userLocation = locationEngine.getLastLocation();
		Place closestVenue = null;
		Float closestDistance = null;

		// Find the closest venue
		for (Place venue : ContactCache.getInstance().users) {
			// Skip venues that are not SOS points
			if (!venue.functionSos) {
				continue;
			}

			// Calculate the venue location
			Location currentLocation = new Location("");
			currentLocation.setLatitude(venue.latitude);
			currentLocation.setLongitude(venue.longitude);

			// Check if this is the closest one
			float distance = userLocation.distanceTo(currentLocation);
			// A null distance means no candidate yet; strict less-than keeps the first of equally
			// distant venues.
			if (closestDistance == null || distance < closestDistance) {
				closestDistance = distance;
				closestVenue = venue;
			}
		}

		// Focus the closest venue, if any, on the UI thread
		Place finalClosestVenue = closestVenue;
		runOnUiThread(() -> focusVenue(finalClosestVenue));
	}

	/**
	 * Hides the loading view and, given a venue, runs the same single-venue search as
	 * showVenueInSearch without selecting its card.
	 */
	private void focusVenue(Place venue) {
		loadingView.hide();
		if (venue != null) {
			// Perform the search to focus on user
			previousResults.clear();
			previousResults.addAll(venues);
			previousSearchText = searchField.getText().toString();
			String address = venue.address.replaceAll("\n", ", ");
			String addressString = String.format("%s%s%s", venue.name, address.length() == 0 ? "" : ", ", address);
			searchField.setText(addressString);
			searchResults.clear();
			searchResults.add(venue);
			if (searchFieldHolder.getVisibility() != View.VISIBLE) {
				onSearchClick(null);
			}
			onSearchClick(null);
		}
	}

	/**
	 * Captures the visible bounds, projection and map view rectangle on the UI thread, then hands
	 * them with a fresh cluster list to clusterVenues on a new thread.
	 */
	private void computeClusters() {
		// Cache bounds
		LatLngBounds cameraBounds = mapboxMap.getProjection().getVisibleRegion().latLngBounds;

		// Prepare the clusters
		final ArrayList<MapCluster> clusters = new ArrayList<MapCluster>();

		// Save the projection
		final Projection projection = mapboxMap.getProjection();
		// The rectangle is the map view's position within its parent.
		final RectF viewportSize = new RectF(mapView.getLeft(), mapView.getTop(), mapView.getRight(), mapView.getBottom());

		// Clusterize the venues
		new Thread(() -> {
			clusterVenues(projection, cameraBounds, viewportSize, clusters);
		}).start();
	}

	/**
	 * Shows the loading view, loads the local database, then syncs with the server; a database
	 * message is shown first and the sync starts only when it is dismissed. On sync success venues
	 * are drawn, or just stored if the map isn't ready, the deep link is resolved, and the
	 * tutorial appears once.
	 */
	public void loadData() {
		loadingView.show(R.string.map_loading);
		ContactCache.getInstance().loadDatabase(this, new ContactCache.Callback<ContactCache.DbResult>() {
			public void onResult(final String message, final ContactCache.DbResult result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (message != null) {
							new AlertDialog.Builder(HomeActivity.this).setTitle(R.string.app_name).setMessage(message).setNeutralButton(R.string.label_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									loadingView.show(R.string.map_synchronizing);
									// The sync flag is true only when the cache has a non-null,
									// non-empty category map and at least one user.
									ContactCache.getInstance().syncWithServer(HomeActivity.this, ContactCache.getInstance().categoriesById != null && ContactCache.getInstance().categoriesById.size() > 0 && ContactCache.getInstance().users.size() > 0, new ContactCache.Callback<Boolean>() {
										public void onResult(final String message, final Boolean result) {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (message == null) {
														if (mapboxMap == null) {
															// Without a map, venues are kept for onMapReady,
															// which draws them and resolves the deep link.
															venues = ContactCache.getInstance().users;
														} else {
															// Show venues
															setResults(ContactCache.getInstance().users);

															// Check if deeplink-ed to set the proper result
															if (deepLinkHost != null) {
																for (Place user : venues) {
																	if (user != null && user.uid != null && user.uid.compareTo(deepLinkHost) == 0) {
																		showVenueInSearch(user);
																		break;
																	}
																}
															}
														}
													} else {
														loadingView.hide();
														new AlertDialog.Builder(HomeActivity.this).setTitle(R.string.app_name).setMessage(message).setNeutralButton(R.string.label_ok, null).show();
														return;
													}

													// Show tutorial if it's the first time the activity is shown
													SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
													// The tutorial flag is saved before showing it, so
													// it appears only after the first successful load.
													if (!preferences.getBoolean("tutorial", false)) {
														SharedPreferences.Editor editor = preferences.edit();
														editor.putBoolean("tutorial", true);
														editor.apply();
														findViewById(R.id.tutorial).setVisibility(View.VISIBLE);
													}

													// Hide the loading indicator
													loadingView.hide();
												}
											});
										}

										@Override
										public void onOperationFinished(String message, Boolean result) {
											onResult(message, result);
										}
									});
								}
							}).show();
						} else {
							// Start synchronization
							loadingView.show(R.string.map_synchronizing);
							ContactCache.getInstance().syncWithServer(HomeActivity.this, ContactCache.getInstance().categoriesById.size() > 0 && ContactCache.getInstance().users.size() > 0, new ContactCache.Callback<Boolean>() {
								public void onResult(final String message, final Boolean result) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (message == null) {
												if (mapboxMap == null) {
													venues = ContactCache.getInstance().users;
												} else {
													// Show venues
													setResults(ContactCache.getInstance().users);

													// Check if deeplink-ed to set the proper result
													if (deepLinkHost != null) {
														for (Place user : venues) {
															if (user != null && user.uid != null && user.uid.compareTo(deepLinkHost) == 0) {
																showVenueInSearch(user);
																break;
															}
														}
													}
												}
											} else {
												loadingView.hide();
												new AlertDialog.Builder(HomeActivity.this).setTitle(R.string.app_name).setMessage(message).setNeutralButton(R.string.label_ok, null).show();
												return;
											}

											// Show tutorial if it's the first time the activity is shown
											SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
											if (!preferences.getBoolean("tutorial", false)) {
												SharedPreferences.Editor editor = preferences.edit();
												editor.putBoolean("tutorial", true);
												editor.apply();
												findViewById(R.id.tutorial).setVisibility(View.VISIBLE);
											}

											// Hide the loading indicator
											loadingView.hide();
										}
									});
								}

								@Override
								public void onOperationFinished(String message, Boolean result) {
									onResult(message, result);
								}
							});
						}
					}
				});
			}

			@Override
			public void onOperationFinished(String message, ContactCache.DbResult result) {
				onResult(message, result);
			}
		});
	}

	/**
	 * Backs the proposals list directly from searchResults instead of adapter items, always
	 * reporting at least one row so an empty result shows a placeholder: a spinner while loading,
	 * otherwise the no-result text.
	 */
	public class ProposalAdapter extends ArrayAdapter {
		private Place placeholderVenue;

		public ProposalAdapter() {
			super(HomeActivity.this, R.layout.view_home_search_proposals_list_item, R.id.search_proposals_list_item_title);
			placeholderVenue = new Place();
			// The placeholder's name is the no-result label.
			placeholderVenue.name = getString(R.string.search_noResult);
		}

		@Override
		public Object getItem(int position) {
			return getVenue(position);
		}

		@Override
		public int getCount() {
			// At least one row, so an empty result still shows the placeholder.
			int proposalsWithoutResult = Math.max(1, searchResults.size());
			// getCount also drives the overlay layout: proposals show only with text in the
			// focused, visible field, filters only while the bar is open without proposals, and
			// the result cards hide behind proposals and are refreshed once proposals close.
			proposalsList.setVisibility(searchField.getText().length() != 0 && searchField.getVisibility() == View.VISIBLE && getCurrentFocus() == searchField ? View.VISIBLE : View.GONE);
			filterHolder.setVisibility(searchFieldHolder.getVisibility() == View.VISIBLE && proposalsList.getVisibility() != View.VISIBLE && getCurrentFocus() == searchField ? View.VISIBLE : View.GONE);
			if (proposalsList.getVisibility() == View.VISIBLE && resultsList.getVisibility() == View.VISIBLE) {
				resultsList.setVisibility(View.INVISIBLE);
			} else if (proposalsList.getVisibility() != View.VISIBLE && resultsList.getVisibility() != View.VISIBLE) {
				resultsAdapter.notifyDataSetChanged();
			}

			// Calculate the needed height
			int itemHeight;
			if (resultsList.getOrientation() == TwoWayView.Orientation.VERTICAL) {
				// In vertical orientation the results list is resized with the same formula as the
				// layout listener in onCreate.
				itemHeight = (int) Math.min(resultsAdapter.getCount() * (int) Math.min(180.0f * density, resultsList.getMeasuredWidth() * 0.6), mapView.getMeasuredHeight() - ((View) heartButton.getParent()).getTop() - ((View) heartButton.getParent()).getMeasuredHeight() - 50.0f * getResources().getDisplayMetrics().density);
				// If the current height is the same as the calculated height don't do anything
				if (resultsList.getMeasuredHeight() != itemHeight) {
					// Set the height
					resultsList.getLayoutParams().height = itemHeight;
					resultsList.requestLayout();
				}
			} else {
				// Otherwise the proposals list gets 40 dp per row, capped at 80% of the map height
				// below its parent's top less 100 px; e.g. density 2, 3 rows, map 1800 px, parent
				// top 200: min(240, 1200) = 240.
				itemHeight = 40;
				int totalHeight = (int) ((mapView.getMeasuredHeight() - 100 - ((View) proposalsList.getParent()).getTop()) * 0.8f);
				itemHeight = (int) Math.min(proposalsWithoutResult * itemHeight * density, totalHeight);
				if (proposalsLayoutParams.height != itemHeight) {
					proposalsLayoutParams.height = itemHeight;
					proposalsList.requestLayout();
				}
			}
			return proposalsWithoutResult;
		}

		public Place getVenue(int index) {
			// Positions past searchResults return the placeholder.
			return index < searchResults.size() ? searchResults.get(index) : placeholderVenue;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = super.getView(position, convertView, parent);
			Place venue = getVenue(position);
			boolean isPlaceholder = venue == placeholderVenue;

			// Set the activity indicator only if it's a placeholder venue and the search is still running, otherwise just show the result
			if (!isPlaceholder) {
				// Show the venue in the search results
				result.findViewById(R.id.search_proposals_list_item_activity_indicator).setVisibility(View.GONE);
				result.findViewById(R.id.search_proposals_list_item_title).setVisibility(View.VISIBLE);
				TextView title = (TextView) result.findViewById(R.id.search_proposals_list_item_title);
				String address = venue.address.replaceAll("\n", ", ");
				// City and country are appended when non-empty; e.g. Bar, "Via 1\nFloor 2", Rome
				// and no country give "Bar, Via 1, Floor 2, Rome".
				address += String.format("%s%s%s%s", venue.city == null || venue.city.isEmpty() ? "" : ", ", venue.city == null || venue.city.isEmpty() ? "" : venue.city, venue.country == null || venue.country.isEmpty() ? "" : ", ", venue.country == null || venue.country.isEmpty() ? "" : venue.country);
				title.setText(String.format("%s%s%s", venue.name, address.length() == 0 ? "" : ", ", address));
			} else if (proposalsLoading) {
				// Show the activity indicator
				result.findViewById(R.id.search_proposals_list_item_activity_indicator).setVisibility(View.VISIBLE);
				result.findViewById(R.id.search_proposals_list_item_title).setVisibility(View.GONE);
			} else {
				// Hide the activity indicator as it won't be shown
				result.findViewById(R.id.search_proposals_list_item_activity_indicator).setVisibility(View.GONE);
				// Finished with no match: the title keeps the text the base adapter gave it.
				result.findViewById(R.id.search_proposals_list_item_title).setVisibility(View.VISIBLE);
			}

			return result;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// Requests a garbage collection after every refresh.
			System.gc();
		}
	}

	/**
	 * Shows the result cards: the tapped cluster's venues when one is selected, otherwise
	 * selectedVenues. itemWidth, in pixels, is set by the layout listener in onCreate.
	 */
	public class ResultsAdapter extends ArrayAdapter {
		protected float itemWidth;

		public ResultsAdapter() {
			super(HomeActivity.this, R.layout.view_home_search_results_list_item, R.id.search_results_list_item_title);
		}

		@Override
		public Object getItem(int position) {
			return getVenue(position);
		}

		@Override
		public int getCount() {
			// Calculate the max number of columns (one if vertical)
			int itemCount = (selectedCluster != null ? selectedCluster.venues.size() : selectedVenues.size());
			// An empty list hides the cards and resets them to horizontal.
			resultsList.setVisibility(itemCount > 0 ? View.VISIBLE : View.INVISIBLE);
			if (itemCount == 0) {
				resultsList.setOrientation(TwoWayView.Orientation.HORIZONTAL);
			}
			int maxColumns = resultsList.getOrientation() == TwoWayView.Orientation.VERTICAL ? 1 : itemCount;

			// Calculate the proper padding to center single item when vertical
			int padding = (int) Math.max((resultsList.getMeasuredWidth() - maxColumns * itemWidth) / 2.0f, 0);
			// Side padding centres the cards: (list width − columns × itemWidth) / 2, floored at
			// 0; e.g. a 1080 px list and one 750 px card give 165, two cards give 0.
			if (resultsList.getPaddingLeft() != padding) {
				resultsList.setPadding(padding, 0, padding, 0);
			}
			return itemCount;
		}

		public Place getVenue(int index) {
			ArrayList<Place> venues = selectedCluster != null ? selectedCluster.venues : selectedVenues;
			return venues.get(index);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View result = super.getView(position, convertView, parent);
			ViewGroup.LayoutParams layoutParams = result.getLayoutParams();
			// Card height is 60% of its width capped at 180 dp, matching the list height set in
			// onCreate.
			layoutParams.width = (int) itemWidth;
			layoutParams.height = (int) Math.min(itemWidth * 0.6, 180.0f * density);
			final Place venue = getVenue(position);
			if (venue != null) {
				// Display the image
				LoadingImageView image = (LoadingImageView) result.findViewById(R.id.search_results_list_item_image);
				ImageView.ScaleType scaleType;
				// A venue with an image URL loads it cropped to fill; otherwise a no-image
				// drawable is centred without cropping.
				if (venue.imageUrl.length() > 0) {
					image.loadImage(venue.imageUrl, venue.lastModified);
					scaleType = ImageView.ScaleType.CENTER_CROP;
				} else {
					image.setImageDrawable(ContextCompat.getDrawable(HomeActivity.this, R.drawable.no_image));
					scaleType = ImageView.ScaleType.CENTER_INSIDE;
				}
				image.setScaleType(scaleType);

				// Display the title
				((TextView) result.findViewById(R.id.search_results_list_item_title)).setText(venue.name);

				// Display the text
				((TextView) result.findViewById(R.id.search_results_list_item_text)).setText(String.format(Locale.getDefault(), "%s\n%s %s (%s)", venue.address, venue.zipCode, venue.city, venue.country));

				// Display the subtitle
				Category type = venue.categoryId != null && categoriesById.containsKey(venue.categoryId) ? categoriesById.get(venue.categoryId) : null;
				// The subtitle is the category name, empty for a missing or unknown category. The
				// three buttons below are tagged with the position, which onUserOpenClick,
				// onDirectionsClick and onLocateClick pass to getVenue.
				String subtitle = type != null ? type.name : "";
				((TextView) result.findViewById(R.id.search_results_list_item_subtitle)).setText(subtitle);

				// Show the button for detail view
				result.findViewById(R.id.search_results_list_item_up).setTag(position);

				// Show the button for directions
				result.findViewById(R.id.search_results_list_item_directions).setTag(position);

				// Show the button for in-app location view
				result.findViewById(R.id.search_results_list_item_locate).setTag(position);

				// Show the icon
				if (venue.iconUrl.length() > 0) {
					// Icon precedence: the venue's own icon URL, then its category's, else a
					// transparent drawable, which also clears an icon left on a reused view.
					LoadingImageView icon = (LoadingImageView) result.findViewById(R.id.search_results_list_item_icon);
					icon.loadImage(venue.iconUrl, venue.lastModified);
				} else if (type != null && type.iconUrl != null) {
					LoadingImageView icon = (LoadingImageView) result.findViewById(R.id.search_results_list_item_icon);
					icon.loadImage(type.iconUrl, type.lastModified);
				} else {
					LoadingImageView icon = (LoadingImageView) result.findViewById(R.id.search_results_list_item_icon);
					icon.setImageDrawable(new ColorDrawable(0x00ffffff));
				}
			}
			return result;
		}
	}
}
