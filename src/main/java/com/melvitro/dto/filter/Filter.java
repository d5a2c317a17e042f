package com.melvitro.dto.filter;

import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.dto.base.DTOBaseHandle;

import java.io.Serializable;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Query of a dto group: the dto types to fetch (the first is the root type)
 * with their conditions and order.
 */
public class Filter implements Serializable {

	private int dtoGroup;
	private DataSourceCfgs.DataSourceCfg dsCfg;
	private Vector resultVector = new Vector();
	private transient Logger outPutListener = null;

	public Filter(int dtoGroup) throws Exception {
		this.dtoGroup = dtoGroup;
		dsCfg = DataSourceCfgs.instance().getDsCfgForDtoGroup(dtoGroup);
	}

	/** adds a dto type to fetch, joined to an earlier one over a ForeignHolder */
	public FilterElement createFetchResult(DTOBaseHandle handle) {
		FilterElement fe = new FilterElement(handle);
		resultVector.add(fe);
		return fe;
	}

	public int getDtoGroup() { return dtoGroup; }
	public DataSourceCfgs.DataSourceCfg getDataSourceCfg() { return dsCfg; }

	/** Vector of FilterElement */
	public Vector getResultVector() { return resultVector; }

	/** refuses a dto group that the datasource of this filter does not serve */
	public void checkDsAndDtoGrCfg(int dtoGroup) throws Exception {
		String ds = DataSourceCfgs.instance().getDsCfgForDtoGroup(dtoGroup).getDatasource();
		if(! ds.equals(dsCfg.getDatasource())) {
			throw new Exception("DtoGroup " + dtoGroup + " uses datasource " + ds + ", the filter uses " + dsCfg.getDatasource());
		}
	}

	/** receives the SQL at level fine */
	public Logger getOutPutListener() { return outPutListener; }
	public void setOutPutListener(Logger outPutListener) { this.outPutListener = outPutListener; }
}
