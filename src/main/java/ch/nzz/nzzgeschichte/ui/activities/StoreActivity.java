/*
 * Main store screen, made of a toolbar with a navigation drawer, an IssuesFragment that shows the
 * issue grid, and an options handler whose year filter narrows that grid. The drawer opens by
 * itself on the very first launch, which is recorded in the default shared preferences. Drawer
 * items either just close the drawer (the store itself) or start the library, imprint or restore
 * screens. The selected item survives recreation through the saved instance state. The year filter
 * fetches issues dated within a chosen year from KioskKitController, wraps them as IssueKiosk,
 * hands them to the fragment and saves the choice through Utils settings.
 */
package ch.nzz.nzzgeschichte.ui.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import ch.nzz.nzzgeschichte.R;
import ch.nzz.nzzgeschichte.RootApplication;
import ch.nzz.nzzgeschichte.issue.IssuesFragment;
import ch.nzz.nzzgeschichte.issue.service.IssuesService;
import ch.nzz.nzzgeschichte.utils.Utils;

import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StoreActivity extends AppCompatActivity implements 
		NavigationView.OnNavigationItemSelectedListener, 
		View.OnClickListener {

	private final static String SELECTED_ITEM_ID = "selected_nav_item";
	/**
	 * Preference key under which true means the drawer has already been shown once.
	 */
	private final static String FIRST_TIME = "first_time";
	private static String FRAGMENT_TAG = "store";

	public ProgressDialog dialog;
	private boolean userSawDrawer = false;
	private int selectedId;
	private NavigationView drawer;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private Toolbar toolbar;
	private IssuesFragment fragment;
	
	protected int choiceFilter;
	protected View statesFilter;
	protected View issueEmpty;
	protected Boolean isFilter;
	protected Boolean isSearch;
	protected ImageButton statesFilterClose;
	protected TextView statesFilterText;
	protected  IssuesService _issuesService;

	/**
	 * Holds the issues last pushed by the year filter; it is replaced only when a filter returns
	 * at least one issue.
	 */
	protected List<IssueKiosk> _search = new ArrayList<IssueKiosk>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The drawer is set up first because it assigns toolbar and drawerLayout, which navigate
		// and the menu handlers use, and on a fresh start it already calls navigate.
		setupDrawer(savedInstanceState);

		_issuesService = RootApplication.getIssuesService();

		// After recreation the fragment manager has restored the grid already.
		fragment = (IssuesFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (fragment == null) {
			fragment = new IssuesFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, FRAGMENT_TAG).commit();
		}
	}


	private void setupDrawer(Bundle savedInstanceState) {
		toolbar = (Toolbar) findViewById(R.id.app_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		drawer = (NavigationView) findViewById(R.id.main_drawer);
		drawer.setNavigationItemSelectedListener(this);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The toggle ties the toolbar's home button to the drawer, and syncState sets its icon to
		// match whether the drawer is open or closed.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
		drawerLayout.setDrawerListener(drawerToggle);
		drawerToggle.syncState();

		// On the first launch the drawer is opened and the flag is written at once, so later
		// launches start with it closed.
		if (!didUserSeeDrawer()) {
			showDrawer();
			markDrawerSeen();
		} else {
			hideDrawer();
		}

		// After recreation the saved item is only kept: the activity it started is not started
		// once more.
		selectedId = (savedInstanceState == null ? R.id.nav_1 : savedInstanceState.getInt(SELECTED_ITEM_ID));
		if (savedInstanceState == null) {
			navigate(selectedId);
		}
	}

	private void hideDrawer() {
		drawerLayout.closeDrawer(GravityCompat.START);
	}

	private void markDrawerSeen() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		userSawDrawer = true;
		prefs.edit().putBoolean(FIRST_TIME, userSawDrawer).apply();
	}

	private void showDrawer() {
		drawerLayout.openDrawer(GravityCompat.START);
	}

	private boolean didUserSeeDrawer() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Also caches the stored flag in userSawDrawer; a missing key reads as false, meaning the
		// drawer has never been shown.
		userSawDrawer = prefs.getBoolean(FIRST_TIME, false);
		return userSawDrawer;
	}

	/**
	 * Each id is tested on its own: nav_2, nav_3 and nav_4 close the drawer and start their
	 * screen, nav_1 only closes the drawer, and any other id does nothing.
	 */
	private void navigate(int itemId) {
		if (itemId == R.id.nav_2) {
			drawerLayout.closeDrawer(GravityCompat.START);
			Intent i = new Intent(StoreActivity.this, LibraryActivity.class);
			startActivity(i);
		}
		if (itemId == R.id.nav_3) {
			drawerLayout.closeDrawer(GravityCompat.START);
			Intent i = new Intent(StoreActivity.this, ImprintActivity.class);
			startActivity(i);
		}
		if (itemId == R.id.nav_4) {
			drawerLayout.closeDrawer(GravityCompat.START);
			Intent i = new Intent(StoreActivity.this, RestoreActivity.class);
			startActivity(i);
		}
		if (itemId == R.id.nav_1) {
			drawerLayout.closeDrawer(GravityCompat.START);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		MenuItem itemFilterYear = menu.findItem(R.id.filter_year);
		// The year-filter entry is inflated but hidden from the menu.
		itemFilterYear.setVisible(false);

		return super.onCreateOptionsMenu(menu);
	};

	private MenuItem searchItem;
	private SearchView searchView;


	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		menuItem.setChecked(true);
		// Storing the id lets onSaveInstanceState keep it, and returning true shows the item as
		// selected.
		selectedId = menuItem.getItemId();
		navigate(selectedId);
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SELECTED_ITEM_ID, selectedId);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer and leaves the screen only when the drawer is already
		// closed.
		if(drawerLayout.isDrawerOpen(GravityCompat.START))
			drawerLayout.closeDrawer(GravityCompat.START);
		else
			super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwarded so the toggle can refresh its drawer indicator after a rotation or other
		// configuration change.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	private void setupSearch() {
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		// The action bar's themed context gives the SearchView the toolbar's styling; the max
		// width of 1000 is in pixels.
		searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		searchView.setSubmitButtonEnabled(true);
		searchView.setIconifiedByDefault(true);
		searchView.setMaxWidth(1000);
	}

	@Override
	public void onClick(View v) {        
	}


	private void filterYear() {
		View pickerView = getLayoutInflater().inflate(R.layout.number_picker, null);
		final NumberPicker numberPicker = (NumberPicker) pickerView.findViewById(R.id.numberPicker);

		//NumberPicker initialisation
		Calendar cal0 = Calendar.getInstance();
		// Years run from 2007 to the current year. When the filter flag is set, the saved year is
		// preselected, falling back to 2015 if none is stored; otherwise the current year is
		// shown.
		numberPicker.setMaxValue(cal0.get(Calendar.YEAR));
		numberPicker.setMinValue(2007);
		if(Utils.getSettingsBoolean(getBaseContext(), "filter", false)){
			numberPicker.setValue(Utils.getSettingsInt(getBaseContext(), "choiceFilter", 2015));
		}else{
			numberPicker.setValue(cal0.get(Calendar.YEAR));
		}
		// Blocking descendant focus keeps the picker's text field from taking focus and opening
		// the keyboard.
		numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setView(pickerView).setPositiveButton(R.string.choice_dialog, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				int year = numberPicker.getValue();
				// The range runs from 1 January to 31 December of the picked year, and both dates
				// keep the current time of day; for example, picking 2010 at 14:30 gives
				// 2010-01-01 14:30 to 2010-12-31 14:30.
				Calendar cal = Calendar.getInstance();

				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, Calendar.JANUARY);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				Date startDate = cal.getTime();

				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, Calendar.DECEMBER);
				cal.set(Calendar.DAY_OF_MONTH, 31);
				Date endDate = cal.getTime();

				// Each Issue from the query is wrapped into an IssueKiosk, the type the fragment
				// receives.
				List<Issue> filtreIssues = KioskKitController.getInstance(getBaseContext()).getIssuesBetweenDates(startDate, endDate);

				final List<IssueKiosk> issuesFromDB = new ArrayList<>();
				for(Issue iss:filtreIssues){
					IssueKiosk item = new IssueKiosk(iss);
					issuesFromDB.add(item);
				}

				// When nothing matches, _search keeps its earlier content, and that list is still
				// what the fragment is given.
				if(issuesFromDB.size() != 0){ 
					_search.clear();
					_search.addAll(issuesFromDB);
				}
				fragment.onIssuesUpdated(_search);
				statesFilterText.setText(String.valueOf(year));
				statesFilter.setVisibility(View.VISIBLE);

				// These settings are what the picker reads the next time it opens, and search is
				// marked as off.
				Utils.setSettingsBoolean(getBaseContext(), "filter", true);
				Utils.setSettingsInt(getBaseContext(), "choiceFilter", year);
				Utils.setSettingsBoolean(getBaseContext(), "isSearch", false);
			}
		})
		.setNegativeButton(R.string.notAggreeAlertDialog, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		alert.show();		
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// Only the year-filter item is handled here; every other item, including the home button,
		// goes to the superclass.
		case R.id.filter_year:
			filterYear();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
