package com.melvitro.dto.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Rows of a query: each row a Vector of the DtoBase objects of that row.
 */
public class SQLInfo implements Serializable {

	private Vector rootDataV = new Vector();
	private boolean lastRow = false;
	private ArrayList resultList = null;

	public Vector getRootDataV() { return rootDataV; }

	/** true when these rows reach the end of the result */
	public boolean isLastRow() { return lastRow; }
	public void setLastRow(boolean lastRow) { this.lastRow = lastRow; }

	/** the root dtos of DtoSqlFetcher.allAndInfo */
	public ArrayList getResultList() { return resultList; }
	public void setResultList(ArrayList resultList) { this.resultList = resultList; }

	public String toString() {
		return "SQLInfo[rows " + rootDataV.size() + ", lastRow " + lastRow + ", results " + (resultList == null ? 0 : resultList.size()) + "]";
	}
}
