/*
 * A test screen for the kiosk kit controller. On creation it takes the shared KioskKitController,
 * registers itself as a listener, connects and builds three empty side-by-side lists. Each time
 * the controller reports that the issue list was updated, launchTests runs a fixed batch of
 * queries against the first title and logs when the batch finishes; the query results are not put
 * into the lists. onDestroy removes the listener, so the callbacks end with the activity.
 */
package com.ralvavan.dp.kioskkit.test;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class KioskKitTestActivity extends Activity implements KioskKitControllerListener {

	/**
	 * Shared instance from KioskKitController.getInstance; this activity is one of its registered
	 * listeners between onCreate and onDestroy.
	 */
	private KioskKitController controller;
	
	/**
	 * issues
	 */
	private AFGenAdapter<Issue> _issuesAdapter;
	/**
	 * Backing list handed to _issuesAdapter in buildUI; the adapter reads its rows from this list.
	 */
	private List<Issue> _issues;
	
	/**
	 * products
	 */
	private AFGenAdapter<Product> _productsAdapter;
	private List<Product> _products;
	
	/**
	 * titles
	 */
	private AFGenAdapter<Title> _titlesAdapter;
	/**
	 * Starts as the empty list bound to _titlesAdapter, and launchTests replaces it with the
	 * controller's current titles.
	 */
	private List<Title> _titles;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = KioskKitController.getInstance(this);
		// Registering before connect means any callback raised by connecting already reaches this
		// activity.
		controller.addKioskKitControllerListener(this);
		controller.connect();
		// buildUI creates the three lists and adapters and sets the content view.
		this.buildUI();
	}

	@Override
	protected void onDestroy() {
		// The controller outlives the activity: it stops calling it.
		controller.removeKioskKitControllerListener(this);
		super.onDestroy();
	}
		
	private void launchTests()
	{
		
		// Runs again on every onIssueListUpdated, so the batch repeats each time the controller
		// refreshes its issues.
		this._titles = this.controller.getTitles();
		// The batch queries the first title's first issue and first product.
		if (this._titles.isEmpty() || this._titles.get(0).getIssues().isEmpty() || this._titles.get(0).getProducts().isEmpty()) {
			// Without this guard, the get(0) calls below would throw on a title list or
			// first-title issue or product list that is empty.
			return;
		}
		List<Issue> allissues = this._titles.get(0).getIssues();
		this._titles.get(0).getProducts();
		this.controller.getIssue(allissues.get(0).getId());
		this.controller.getIssues(-1, -1);
		this.controller.getFirstDate();
		HashMap<String, Object> equalCond = new HashMap<String, Object>();
		equalCond.put("name", "guigui tome 1");
		// Both queries share the same equality conditions and bounds and differ only in the
		// availability filter, so their results can be compared.
		this.controller.getIssues(2L, -1L, equalCond, ConnectionGlobals.IssueAvailability.ReadyForSale);
		this.controller.getIssues(2L, -1L, equalCond, ConnectionGlobals.IssueAvailability.SoldOut);
		// The first range starts at new Date(0L), the start of the Unix epoch, and the second
		// range ends at the current time from new Date().
		this.controller.getIssuesBetweenDates(new Date(0L), new Date(1330985084000L)); // 4 mars
		this.controller.getIssuesBetweenDates(new Date(1331078624000L), new Date()); // 7 mars
		this.controller.getIssuesBetweenDates(new Date(1330988400000L), new Date(1331078624000L));
		this.controller.getLastIssue();
		this.controller.numberOfPurchasedIssues();
		// Looks up the first title's first product by its id, then reuses that product's type of
		// issue for the next query.
		Product pWithID = this.controller.getProductWithId(this._titles.get(0).getProducts().get(0).getId());
		this.controller.getProductWithTypeOfIssue(pWithID.getTypeOfIssue());
		
		Log.i("test", " stop");
	}
	
	protected void buildUI()
	{
		this._issues = new ArrayList<Issue>();
        this._issuesAdapter = new AFGenAdapter<Issue>(this, this._issues, IssueItem.class);
        
        this._products = new ArrayList<Product>();
        this._productsAdapter = new AFGenAdapter<Product>(this, this._products, ProductItem.class);
        
        this._titles = new ArrayList<Title>();
        this._titlesAdapter = new AFGenAdapter<Title>(this, this._titles, TitleItem.class);
        
		ListView issueListView = new ListView(this);
		// One LayoutParams instance is shared by all three lists; weight 1 on each splits the
		// spare horizontal space equally among them.
		LinearLayout.LayoutParams paramsListView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		paramsListView.weight = 1;
		issueListView.setLayoutParams(paramsListView);
		issueListView.setFastScrollEnabled(true);
		// A cache color hint of 0 makes the list's scrolling background transparent.
		issueListView.setCacheColorHint(0);
		issueListView.setSelector(android.R.color.transparent);
		issueListView.setLongClickable(true);
		issueListView.setAdapter(this._issuesAdapter);


		ListView productListView = new ListView(this);
		productListView.setLayoutParams(paramsListView);
		productListView.setFastScrollEnabled(true);
		productListView.setCacheColorHint(0);
		productListView.setSelector(android.R.color.transparent);
		productListView.setLongClickable(true);
		productListView.setAdapter(this._productsAdapter);
		
		ListView titleListView = new ListView(this);
		titleListView.setLayoutParams(paramsListView);
		titleListView.setFastScrollEnabled(true);
		titleListView.setCacheColorHint(0);
		titleListView.setSelector(android.R.color.transparent);
		titleListView.setLongClickable(true);
		titleListView.setAdapter(this._titlesAdapter);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(issueListView);
		layout.addView(productListView);
		layout.addView(titleListView);
		this.setContentView(layout);
	}

	@Override
	public void onLoginCompleted(KioskKitController controller) {

		Log.i("test", " onLoginSuccess");
			
	}

	@Override
	public void onLoginFailed(KioskKitController controller, ConnectionError error) {

		Log.w("test", " onLoginFailed");
		
	}

	@Override
	public void onIssueListUpdated(KioskKitController controller) {


		Log.i("test", " onIssuesUpdated");
		// This callback is the only trigger for the test batch.
		this.launchTests();
	}

	@Override
	public void onIssueContentUpdated(KioskKitController controller, Issue issue) {
		
		Log.i("test", " onIssueProcessed");
		
	}

	@Override
	public void onError(KioskKitController controller, ConnectionError error) {
		
		Log.e("test", " onError");
	}

	@Override
	public void canRemoveDataForIssue(List<Issue> issues) {
		
		
	}
	
}
