package com.ralvavan.dp.kioskkit;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionGlobals.IssueAvailability;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitRetrievePriceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.store.inapp.model.ItemData;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

	/**
	 * Global variables
	 */
	private ConnectionHelper _connectionHelper;
	private KioskKitDataController _dataController;

	private ControllerIssueRequestType _issueRequest;
	private Date _issueRequestDate;

	/**
	 * Case-insensitive match in the default locale. It checks the name first, then the
	 * description, then every String inside ArrayList-valued metadata. It returns at the first
	 * hit. Metadata values of any other type are never searched.
	 */
	private boolean resultIssue(Issue i, String searchValue) {
		boolean searchResult = true;

		String searchValueLowcase = searchValue.toLowerCase(Locale.getDefault());
		String nameLowercase = i.getName().toLowerCase(Locale.getDefault());
		if (TextUtils.isEmpty(nameLowercase) || nameLowercase.contains(searchValueLowcase) == false) {
			//Get the issue description
			String descriptionLowercase = i.getDescription().toLowerCase(Locale.getDefault());
			if (TextUtils.isEmpty(descriptionLowercase) || descriptionLowercase.contains(searchValueLowcase) == false) {

				//Get the metadatas
				HashMap<String, Object> issueMetaDatas = i.getMetaDatas();
				if (issueMetaDatas != null && issueMetaDatas.size() > 0) {
					for (String key : issueMetaDatas.keySet()) {
						if (issueMetaDatas.get(key) instanceof ArrayList<?>) {
							ArrayList<?> valuesMetadata = (ArrayList<?>) issueMetaDatas.get(key);
							if (valuesMetadata != null && valuesMetadata.size() > 0) {
								for (Object o : valuesMetadata) {
									if (o instanceof String) {
										String oStringLowercase = ((String) o);
										if (TextUtils.isEmpty(oStringLowercase) == false
												&& oStringLowercase.toLowerCase(Locale.getDefault()).contains(searchValueLowcase)) {
											return searchResult;
										}
									}
								}
							}
						}
					}
				}

				// No field matched.
				searchResult = false;
			}
		}

		return searchResult;
	}

	/**
	 * Use voucher
	 */
	public void requestUseVoucher(String voucherCode, KioskKitVoucherListener listener) {
		this.requestUseVoucher(voucherCode, null, listener);
	}

	/**
	 * A null listener means the result is dropped. The callback relies on a non-null error, and
	 * only the NoError type counts as success.
	 */
	public void requestUseVoucher(final String voucherCode, String[] issueIds, final KioskKitVoucherListener kioskKitVoucherListener) {
		_connectionHelper.useVouncherCode(voucherCode, issueIds, new VoucherListener() {

			@Override
			public void onVoucherFinished(String issueId, ConnectionError error) {
				if (kioskKitVoucherListener != null) {
					if(error.getType().equals(ConnectionError.ConnectionErrorType.NoError)) {
						kioskKitVoucherListener.onUseVoucherCompleted(voucherCode);
					} else {
						kioskKitVoucherListener.onUseVoucherFailed(voucherCode, error);
					}
				}
			}
		});
	}

	/**
	 * Referentials management
	 */
	/**
	 * Issues
	 */

	/**
	 * Add an issue
	 *
	 * @param issue
	 */
	public void saveIssue(@Nullable Issue issue) {
		saveIssue(issue, true);
	}

	/**
	 * Add an issue
	 *
	 * @param issue
	 * @param keepIssueOldReadValue
	 */
	public void saveIssue(@Nullable Issue issue, boolean keepIssueOldReadValue) {
		// Null is ignored. An unacquired issue that is RemoveFromSale or SoldOut is deleted
		// instead of saved.
		if (issue == null)  {
			return;
		}
		else if (!issue.isAcquired() && (
				issue.getAvailability() == IssueAvailability.RemoveFromSale ||
				issue.getAvailability() == IssueAvailability.SoldOut))
		{
			deleteIssue(issue);
		} else {
			// The stored read date is copied only when one exists, but the read flag is always
			// copied, so a stored false overrides an incoming true.
			if (keepIssueOldReadValue) {
				Issue previousIssue = getIssue(issue.getId());

				if (previousIssue != null){
					if (previousIssue.getReadDate() != null){
						//	We copy the read date if present
						issue.setReadDate(previousIssue.getReadDate());
					}

					//	We copy the readValue
					issue.setRead(previousIssue.isRead());
				}
			}

			// Writes lock on the data controller so concurrent saves through this class don't
			// interleave.
			synchronized (_dataController) {
				_dataController.getIssueDao().createOrUpdate(issue);
			}
		}
	}

	/**
	 * Add issues
	 * 
	 * @param lstIssues
	 */
	public void saveIssues(@Nullable List<Issue> lstIssues) {
		saveIssues(lstIssues, true);
	}

	/**
	 * Add issues
	 *
	 * @param lstIssues
	 */
	public void saveIssues(@Nullable List<Issue> lstIssues, boolean keepIssueOldReadValue) {
		if (null == lstIssues || lstIssues.isEmpty()) {
			return;
		}

		// Unacquired issues that are RemoveFromSale or SoldOut are removed from the caller's list
		// and deleted from the database. The list must therefore be modifiable, and it holds only
		// the saved issues afterwards.
		Iterator<Issue> it = lstIssues.iterator();
		while (it.hasNext()) {
			final Issue currentIssue = it.next();
			if (!currentIssue.isAcquired() && (
					currentIssue.getAvailability() == IssueAvailability.RemoveFromSale ||
					currentIssue.getAvailability() == IssueAvailability.SoldOut
			)) {
				it.remove();
				deleteIssue(currentIssue);
			}
		}

		// With a null trigger, stored read values are overwritten by the incoming ones.
		Trigger trigger = null;
		if (keepIssueOldReadValue) {
			trigger = new KeepOldReadValuesTrigger();
		}

		synchronized (_dataController) {
			_dataController.getIssueDao().createOrUpdate(lstIssues, trigger);
		}

	}

	/**
	 * Find all issues, limited to numberOfResults
	 * Order according to the date
	 * The return list could be empty if there is no issues existing in the database or if the connection has never been executed
	 *
	 * @return all issues limited to numberOfResults. If offset == -1, start from beginning
	 */
	public List<Issue> getIssues(int numberOfResults) {
		return getIssues(numberOfResults, -1, null);
	}

	public List<Issue> getIssues(int numberOfResults, int offset) {
		return getIssues(numberOfResults, offset, null);
	}

	/**
	 * The long overloads default to all availabilities and to newest publicationDate first.
	 */
	public List<Issue> getIssues(long numberOfResults, HashMap<String, Object> equalCondition) {
		return getIssues(numberOfResults, -1, equalCondition, IssueAvailability.All);
	}

	public List<Issue> getIssues(long numberOfResults, long offset, HashMap<String, Object> equalCondition) {
		return getIssues(numberOfResults, offset, equalCondition, IssueAvailability.All);
	}

	public List<Issue> getIssues(long numberOfResults, HashMap<String, Object> equalCondition, IssueAvailability availability) {
		return getIssues(numberOfResults, -1, equalCondition, availability, "publicationDate", false);
	}

	public List<Issue> getIssues(long numberOfResults, long offset, HashMap<String, Object> equalCondition, IssueAvailability availability) {
		return getIssues(numberOfResults, offset, equalCondition, availability, "publicationDate", false);
	}

	/**
	 * Advanced method returning issues.
	 *
	 * @param numberOfResults,      the number of results needed, -1= no limit
	 * @param equalCondition,       used to returns the issues where these conditions are respected: AND use
	 * @param availability,         used to get issues available
	 * @param orderByColumnName,    thanks to this name, we can sort the results by a column from Issue which has metadata or not
	 * @param ascending,            true: smallest value first | false: largest value first
	 * @return a list of Issue based on the conditions.
	 */
	@NonNull
	public List<Issue> getIssues(long numberOfResults, @Nullable HashMap<String, Object> equalCondition, @Nullable IssueAvailability availability, @Nullable String orderByColumnName, boolean ascending) {
		// Offset is always -1 here.
		if (equalCondition == null) {
			equalCondition = new HashMap<>();
		}

		// This writes into the caller's map, so a map passed in keeps the "available" key
		// afterwards. Any availability other than All and ReadyForSale is treated as available =
		// false.
		if (availability != null && availability != IssueAvailability.All) {
			if (availability == IssueAvailability.ReadyForSale) {
				equalCondition.put("available", true);
			} else {
				equalCondition.put("available", false);
			}
		}

		List<Issue> results = _dataController.getIssueDao().query(equalCondition, orderByColumnName, ascending, Long.valueOf(numberOfResults), Long.valueOf(-1L));
		return results;
	}

	/**
	 * Advanced method returning issues.
	 *
	 * @param numberOfResults,      the number of results needed, -1= no limit
	 * @param equalCondition,       used to returns the issues where these conditions are respected: AND use
	 * @param availability,         used to get issues available
	 * @param orderByColumnName,    thanks to this name, we can sort the results by a column from Issue which has metadata or not
	 * @param ascending,            true: smallest value first | false: largest value first
	 * @return a list of Issue based on the conditions.
	 */
	@NonNull
	public List<Issue> getIssues(long numberOfResults, long offset, @Nullable HashMap<String, Object> equalCondition, @Nullable IssueAvailability availability, @Nullable String orderByColumnName, boolean ascending) {
		if (equalCondition == null) {
			equalCondition = new HashMap<>();
		}

		if (availability != null && availability != IssueAvailability.All) {
			if (availability == IssueAvailability.ReadyForSale) {
				equalCondition.put("available", true);
			} else {
				equalCondition.put("available", false);
			}
		}

		List<Issue> results = _dataController.getIssueDao().query(equalCondition, orderByColumnName, ascending, Long.valueOf(numberOfResults), Long.valueOf(offset));
		return results;
	}



	/**
	 * Delete an issue from the database
	 *
	 * @param issueToDelete
	 * @return true if the issue has been successfully deleted
	 */
	private boolean deleteIssue(Issue issueToDelete) {
		// True only when exactly one row was deleted.
		return 1 == _dataController.getIssueDao().delete("id", issueToDelete.getId());
	}

	/**
	 * Deletes by id one at a time. Unlike deleteIssue, the row counts are not checked.
	 */
	public void deleteIssues(List<Issue> lstIssues) {
		for (Issue i : lstIssues) {
			_dataController.getIssueDao().delete("id", i.getId());
		}
	}

	public Date getFirstDate() {
		Date d = null;
		// Ascending by publicationDate among ReadyForSale issues. Returns null when there are
		// none.
		List<Issue> firstIssueArray = getIssues(-1, -1, null, IssueAvailability.ReadyForSale, "publicationDate", true);
		if (firstIssueArray != null && firstIssueArray.size() >= 1) {
			Issue firstIssue = firstIssueArray.get(0);
			d = firstIssue.getPublicationDate();
		}
		return d;
	}

	public Issue getLastIssue() {
		Issue issueLast = null;

		// Descending order, so the first element is the newest ReadyForSale issue. Returns null
		// when there are none.
		List<Issue> lastIssueArray = getIssues(-1, -1, null, IssueAvailability.ReadyForSale, "publicationDate", false);
		if (lastIssueArray != null && lastIssueArray.size() >= 1) {
			issueLast = lastIssueArray.get(0);
		}

		return issueLast;
	}

	public List<Issue> getAllIssues() {
		return getIssues(-1, -1);
	}

	public List<Issue> getPurchasedIssues() {
		HashMap<String, Object> equalCond = new HashMap<>();
		equalCond.put("acquired", true);

		return getIssues(-1, -1, equalCond, IssueAvailability.All, "publicationDate", false);
	}

	public List<Issue> getInLibraryIssues() {
		HashMap<String, Object> equalCond = new HashMap<>();
		equalCond.put("inLibrary", true);
		equalCond.put("acquired", true);

		return getIssues(-1, -1, equalCond, IssueAvailability.All, "publicationDate", false);
	}

	/**
	 * Counts issues that are both acquired and in the library, the same filter getInLibraryIssues
	 * uses.
	 */
	public long numberOfinLibraryIssues() {
		HashMap<String, Object> equalCond = new HashMap<>();
		equalCond.put("acquired", true);
		equalCond.put("inLibrary", true);
		return _dataController.getIssueDao().countQuery(equalCond, null);
	}

	public List<Issue> getIssuesBetweenDates(Date dateStart, Date dateEnd) {
		return _dataController.getIssueDao().queryBetween("publicationDate", dateStart, dateEnd, "publicationDate", true, -1L);
	}

	/**
	 * The issues are updated now and again once the titles request answers, whatever its error.
	 * The callback reads _issueRequestDate when it runs, so a later call to either update method
	 * changes which date it uses.
	 */
	public void updateIssuesForMonthInDate(Date date) {
		this._issueRequest = ControllerIssueRequestType.ControllerIssueRequestMonth;
		this._issueRequestDate = date;
		// 2 = month range
		updateIssueInDate(_issueRequestDate, 2);

		//Retrieve all the titles, then update the issues of the month again
		Runnable retreiveAllTitlesRunnable = new Runnable() {

			@Override
			public void run() {
				_connectionHelper.getAllTitles(new AllTitlesListener() {

					@Override
					public void onAllTitlesFinished(List<TitleInfo> listOfTitles, ConnectionError error) {
						//Continue to update issues from a month
						updateIssueInDate(_issueRequestDate, 2);
					}
				});
			}
		};
		executeDPConnectionTask(retreiveAllTitlesRunnable);
	}

	public void updateIssuesForYearInDate(Date date) {
		this._issueRequest = ControllerIssueRequestType.ControllerIssueRequestYear;
		this._issueRequestDate = date;
		// 1 = year range
		updateIssueInDate(date, 1);
	}

	private void updateIssueInDate(Date dateToCall, int leftRangeDirection) {
		// Does nothing
	}

	/**
	 * Null or empty id returns null. If several rows match, only the first is returned.
	 */
	public Issue getIssue(String IssueID) {
		if (IssueID == null || IssueID.length() <= 0) {
			return null;
		}

		Issue toReturn = null;
		List<Issue> lstIssues = _dataController.getIssueDao().queryEqual("id", IssueID);
		if (lstIssues.size() > 0) {
			toReturn = lstIssues.get(0);
		}
		return toReturn;
	}

	/**
	 * Never returns null. The list is empty when the id is empty, no title matches or the title
	 * has no issues.
	 */
	public List<Issue> getIssueForTitleWithId(String titleID) {
		List<Issue> toReturn = new ArrayList<Issue>();

		if (!TextUtils.isEmpty(titleID)) {
			List<Title> title = _dataController.getTitleDao().queryEqual("id", titleID);
			if (title.size() > 0) {
				if (title.get(0).getIssues().size() > 0) {
					toReturn.addAll(title.get(0).getIssues());
				}
			}
		}
		return toReturn;
	}

	/**
	 * Null and empty SKUs are dropped before the query. Results are sorted by SKU, descending.
	 */
	public List<Issue> getIssuesWithSkus(Set<String> skus) {
		List<Object> array = new ArrayList<Object>();

		for (String s : skus) {
			if (s != null && s.length() > 0) {
				array.add(s);
			}
		}
		List<Issue> toReturn = _dataController.getIssueDao().query("sku", array, "sku", false, null);
		return toReturn;
	}


	public List<Issue> getIssuesWithIds(Set<String> issueIds) {
		List<Object> whereINIssueIds = new ArrayList<Object>();

		for (String s : issueIds) {
			if (s != null && s.length() > 0) {
				whereINIssueIds.add(s);
			}
		}

		// Newest publicationDate first.
		List<Issue> toReturn = _dataController.getIssueDao().query("id", whereINIssueIds, "publicationDate", false, null);
		return toReturn;
	}

	public List<Issue> getIssuesWithIds(Set<String> issueIds, HashMap<String, Boolean> sortOrders) {
		List<Object> whereINIssueIds = new ArrayList<Object>();

		for (String s : issueIds) {
			if (s != null && s.length() > 0) {
				whereINIssueIds.add(s);
			}
		}

		// Sorting follows sortOrders, column name to ascending flag.
		List<Issue> toReturn = _dataController.getIssueDao().query("id", whereINIssueIds, sortOrders, null);
		return toReturn;
	}

	/**
	 * Null or empty SKU returns null. Otherwise the first stored match is returned.
	 */
	public Issue getIssueWithSku(String sku) {
		if (sku == null || sku.length() <= 0) {
			return null;
		}

		Issue toReturn = null;

		List<Issue> lstIssues = _dataController.getIssueDao().queryEqual("sku", sku);

		if (lstIssues.size() > 0) {
			toReturn = lstIssues.get(0);
		}

		return toReturn;
	}

	public long numberOfPurchasedIssues() {
		HashMap<String, Object> equalCond = new HashMap<>();
		equalCond.put("acquired", true);

		return _dataController.getIssueDao().countQuery(equalCond, null);
	}

	/**
	 * Counts rows with this id, so a null id is passed straight to the query.
	 */
	public boolean isIssueInDatabase(String id) {
		HashMap<String, Object> equalCond = new HashMap<>();
		equalCond.put("id", id);
		return _dataController.getIssueDao().countQuery(equalCond, null) > 0;
	}

	private void clearDifferencesForIssues(@NonNull List<Issue> newIssuesList) {
		if (newIssuesList == null || newIssuesList.isEmpty()) {
			return;
		}
		// Failures, including a deleter that can't be built, are printed and swallowed. The commit
		// is then skipped, so nothing registered so far is removed.
		SuperDao<Issue, String>.Deleter issueDeleterByID = _dataController.getIssueDao().buildDeleter("id", true);
		try {
			if (issueDeleterByID == null) {
				throw new RuntimeException("Couldn't create the deleter, :(");
			}

			//Register the id of each issue of the newIssuesList with the deleter
			for (Issue currentIssue : newIssuesList) {
				issueDeleterByID.delete(currentIssue.getId());
			}

			//Removal
			issueDeleterByID.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void clearDifferencesForCategory(@Nullable CategoryInfo categoryInfo) {
		if (categoryInfo != null) {
			List<CategoryInfo> categoryInfoList = new ArrayList<>();
			categoryInfoList.add(categoryInfo);
			clearDifferencesForCategories(categoryInfoList);
		}
	}

	/**
	 * Category links to issues and titles are deleted by category id only after the category
	 * commit has succeeded. An exception before that leaves the links in place.
	 */
	private void clearDifferencesForCategories(@NonNull List<CategoryInfo> newCategoriesList) {
		if (newCategoriesList == null || newCategoriesList.isEmpty()) {
			return;
		}

		SuperDao<Category, String>.Deleter categoryDeleterByID = _dataController.getCategoryDao().buildDeleter("id", true);
		try {
			if (categoryDeleterByID == null) {
				throw new RuntimeException("Couldn't create the deleter, :(");
			}

			//Register the id of each category of the newCategoriesList with the deleter
			List<Object> categoryIds = new ArrayList<>();
			for (CategoryInfo categoryInfo : newCategoriesList) {
				categoryIds.add(categoryInfo.getCategoryId());
				categoryDeleterByID.delete(categoryInfo.getCategoryId());
			}

			//Removal
			categoryDeleterByID.commit();

			if (!categoryIds.isEmpty()) {
				_dataController.getCategoryIssueDao().delete("categoryId", categoryIds, null, null);
				_dataController.getCategoryTitleDao().delete("categoryId", categoryIds, null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update both issue and title dao.
	 *
	 * @param title
	 * @param issueInfo
	 * @return the Issue saved in the database.
	 */
	@Nullable
	private Issue updateIssueInDatabase(@NonNull Title title, @Nullable IssueInfo issueInfo) {
		Issue issueSaved = null;
		if (issueInfo != null) {
			List<IssueInfo> issuesInfoTmp = new ArrayList<>();
			issuesInfoTmp.add(issueInfo);
			List<Issue> issueCreated = updateIssuesInDatabase(title, issuesInfoTmp, true);
			if (!issueCreated.isEmpty()) {
				issueSaved = issueCreated.get(0);
			}
		}

		return issueSaved;
	}

	/**
	 * Update both issue and title dao.
	 *
	 * @param title
	 * @param lstIssueInfo
	 * @param issueFullUpdate
	 * @return the list of Issue updated.
	 */
	@NonNull
	private List<Issue> updateIssuesInDatabase(@NonNull Title title, @Nullable List<IssueInfo> lstIssueInfo, final boolean issueFullUpdate) {
		List<Issue> lstIssues = null;
		if (lstIssueInfo == null || lstIssueInfo.isEmpty()) {
			lstIssues = new ArrayList<>();
		} else {

			IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(title, lstIssueInfo);
			issueInfosToIssuesTransformer.transform();

			lstIssues = issueInfosToIssuesTransformer.getIssuesToSave();
			List<Source> lstSources = issueInfosToIssuesTransformer.getSourcesToSave();
			Set<String> skusCommited = issueInfosToIssuesTransformer.getSkusToUpdate();
			updateIssues(lstIssueInfo, issueFullUpdate, lstIssues, lstSources, skusCommited);
		}

		return lstIssues;
	}

	/**
	 * If several items share a SKU, the last one wins. Issues with no matching SKU keep their
	 * current price.
	 */
	private void updatePrices(List<ItemData> skuPrice, List<Issue> lstIssues) {

		//Create a local map for sku
		Map<String, String> mapSKUPrice = new HashMap<>();

		for (int i = 0; i < skuPrice.size(); i++) {
			ItemData item = skuPrice.get(i);
			if (item != null && item.getSku() != null) {
				mapSKUPrice.put(item.getSku(), item.getPrice());
			}
		}

		if (lstIssues.size() > 0) {
			String price;
			for (Issue issue : lstIssues) {
				if (issue != null && issue.getSku() != null) {
					price = mapSKUPrice.get(issue.getSku());
					if (price != null) {
						issue.setPrice(price);
					}
				}
			}
		}
	}

	/**
	 * Order matters here: sources are cleared first, then issues only on a full update, then
	 * prices are requested. The flag records whether the price callback already saved the issues.
	 * If retrievePrice answers before returning, the issues are saved once with prices. If it
	 * answers later, they are saved below without prices and saved again when the callback runs.
	 */
	private void updateIssues(final List<IssueInfo> lstIssueInfo, final boolean issueFullUpdate, final List<Issue> lstIssues, final List<Source> lstSources, final Set<String> skusCommited) {
		clearDifferencesForSources(lstIssueInfo);

		if (issueFullUpdate) {
			clearDifferencesForIssues(lstIssues);
		}

		final AtomicBoolean issuesSavedInsideRunnable = new AtomicBoolean(false);
		if (skusCommited != null && !skusCommited.isEmpty()) {

			retrievePrice(skusCommited, new KioskKitRetrievePriceListener() {

				@Override
				public void onPricesRetrieved(List<ItemData> listOfStoreItems, ConnectionError error) {

					if (error.getType() == ConnectionError.ConnectionErrorType.NoError && listOfStoreItems != null && !listOfStoreItems.isEmpty()) {
						updatePrices(listOfStoreItems, lstIssues);
						saveIssues(lstIssues);
						issuesSavedInsideRunnable.set(true);
					}
				}
			});
		}

		//We need to be sure that we have saved the issues before with the right price.
		if (!issuesSavedInsideRunnable.get()){
			saveIssues(lstIssues);
		}
		// Sources are saved only after their issues are written.
		saveSources(lstSources);

		// Gives every saved issue a non-null "sources" collection, even an empty one.
		for (Issue currentIssue : lstIssues) {
			if (currentIssue.getForeignSources() == null){
				_dataController.getIssueDao().assignEmptyForeignCollection(currentIssue, "sources");
			}
		}
	}

	/**
	 * A stored title with the same id takes precedence over one built from the info, so the stored
	 * data is kept.
	 */
	protected Title transformTitleInfoToTitle(TitleInfo t) {
		String ID = t.getId();
		Title retval = getTitleWithId(ID);
		if (retval == null) {
			retval = Title.getTitleFromTitleInfo(t);
		}

		return retval;
	}

	/**
	 * Never null. An empty or null input gives an empty list.
	 */
	protected List<Title> transformTitleInfoToTitle(List<TitleInfo> tList) {
		List<Title> cList = new ArrayList<Title>();
		if (tList == null || tList.isEmpty()) {
			return cList;
		}
		for (TitleInfo t : tList) {
			cList.add(transformTitleInfoToTitle(t));
		}
		return cList;
	}
}
