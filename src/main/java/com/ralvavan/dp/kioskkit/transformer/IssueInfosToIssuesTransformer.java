/*
 * Converts the IssueInfo records received for one Title into Issue models, one Source per
 * SourceInfo of each issue, and the set of SKUs those issues carry, ready for the caller to save.
 * Call transform before the getters: until then they return null, and each call replaces the
 * earlier results with new collections.
 */
package com.ralvavan.dp.kioskkit.transformer;

import android.text.TextUtils;

import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IssueInfosToIssuesTransformer {

	private List<IssueInfo> issueInfoList;

	private Title title;
	
	private List<Issue> issuesToSave;
	
	private List<Source> sourcesToSave;
	
	private Set<String> skusToUpdate;

	public IssueInfosToIssuesTransformer(Title title, List<IssueInfo> issueInfoList) {
		this.title = title;
		this.issueInfoList = issueInfoList;
	}

	public List<Issue> getIssuesToSave() {
		return issuesToSave;
	}


	public List<Source> getSourcesToSave() {
		return sourcesToSave;
	}

	public Set<String> getSkusToUpdate() {
		return skusToUpdate;
	}
	
	public void transform()
	{
		this.issuesToSave = new ArrayList<Issue>();
		this.sourcesToSave = new ArrayList<Source>();
		this.skusToUpdate = new HashSet<String>();
		// A null or empty input list leaves all three results empty rather than null.
		boolean hasIssues = this.issueInfoList != null;
		hasIssues = hasIssues && this.issueInfoList.isEmpty() == false;
		if (hasIssues)
		{
			for (IssueInfo issueInfo : this.issueInfoList)
			{
				Issue issue = Issue.getIssueFromIssueInfo(issueInfo, this.title);
				this.issuesToSave.add(issue);
				// sources
				for (SourceInfo sourceInfo : issueInfo.getSourceInfos()) {
					this.sourcesToSave.add(new Source(issue, sourceInfo));
				}
				// skus
				if (issue.getSku() != null && !TextUtils.isEmpty(issue.getSku()))
					this.skusToUpdate.add(issue.getSku());			
			}
		}
	}
	
}
