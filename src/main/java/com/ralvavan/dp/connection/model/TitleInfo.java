/*
 * Builds a title record from a raw key-value map, such as a parsed backend response. The
 * constructor copies the text fields and turns the "creationDate" string, counted in seconds, into
 * a Date: "1500000000" becomes 1500000000000 ms. A missing or non-numeric date makes
 * Long.parseLong throw. Each entry of "products" and "issues" is unwrapped into a ProductInfo or
 * IssueInfo, and the getters then return the stored fields.
 */
package com.ralvavan.dp.connection.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TitleInfo {

	private String _id;

	private String _name;

	private String _description;

	private String _type;

	private String _periodicity;

	private String _languageCode;

	private Date _creationDate;

	private boolean _enable;

	private List<ProductInfo> _products;

	private List<IssueInfo> _issues;

	private Map<String, String> _metadata;

	public TitleInfo(Map<String, Object> info, String applicationId) {
		// A missing key gives null, and a value that is not a String throws ClassCastException.
		_id = (String) info.get("id");
		_name = (String) info.get("name");
		_description = (String) info.get("description");
		_type = (String) info.get("type");
		_periodicity = (String) info.get("periodicity");
		_languageCode = (String) info.get("languageCode");
		// creationDate is given in seconds
		_creationDate = new Date(Long.parseLong((String) info
				.get("creationDate")) * 1000L);
		// No input sets this flag and no setter is shown, so isEnable returns true for every
		// instance.
		_enable = true;

		ArrayList<HashMap<String, Object>> productsInfo = (ArrayList<HashMap<String, Object>>) info
				.get("products");
		_products = new ArrayList<ProductInfo>();
		// A missing "products" list leaves _products empty rather than null.
		if (productsInfo != null) {
			for (HashMap<String, Object> map : productsInfo) {
				// Each entry wraps its data under "product", and that inner map, null if absent,
				// is passed on as is.
				HashMap<String, Object> hashMapProduct = (HashMap<String, Object>) map
						.get("product");
				_products.add(new ProductInfo(hashMapProduct));
			}
		}

		ArrayList<HashMap<String, Object>> issuesInfo = (ArrayList<HashMap<String, Object>>) info
				.get("issues");
		_issues = new ArrayList<IssueInfo>();
		if (issuesInfo != null) {
			for (HashMap<String, Object> issueData : issuesInfo) {
				// Each issue is built with the same applicationId, which IssueInfo receives with
				// its "issue" sub-map.
				_issues.add(new IssueInfo((HashMap<String, Object>) issueData.get("issue"), applicationId));
			}
		}

		// The metadata map is kept as given and is null when absent.
		_metadata = (HashMap<String, String>) info.get("metadata");
	}

	/**
	 * Returns the accurate ID
	 * 
	 * @return
	 */
	public String getId() {
		return _id;
	}

	/**
	 * Returns the accurate name
	 * 
	 * @return
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Returns the accurate description
	 * 
	 * @return
	 */
	public String getDescription() {
		return _description;
	}

	/**
	 * Returns the accurate languageCode
	 * 
	 * @return
	 */
	public String getLanguageCode() {
		return _languageCode;
	}

	/**
	 * Returns the accurate type
	 * 
	 * @return
	 */
	public String getType() {
		return _type;
	}

	/**
	 * Returns the accurate periodicity
	 * 
	 * @return
	 */
	public String getPeriodicity() {
		return _periodicity;
	}

	/**
	 * Returns the accurate creationDate
	 * 
	 * @return
	 */
	public Date getCreationDate() {
		return _creationDate;
	}

	public boolean isEnable() {
		return _enable;
	}

	/**
	 * The internal list itself is returned, so changes a caller makes to it show up in this
	 * object.
	 */
	public List<ProductInfo> getProducts() {
		return _products;
	}

	public List<IssueInfo> getIssues() {
		return _issues;
	}

	public Map<String, String> getMetadata() {
		return _metadata;
	}

}
