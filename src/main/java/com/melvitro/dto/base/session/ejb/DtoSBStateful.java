package com.melvitro.dto.base.session.ejb;

import com.melvitro.dto.db.DBQuery;
import com.melvitro.dto.db.SQLInfo;
import com.melvitro.dto.filter.Filter;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.log4j.Category;

/**
 * Session Bean : Execute Search without fetching all rows into one big vector
 */

public class DtoSBStateful implements SessionBean {
	
    private static Category sysLog = Category.getInstance("spirit.dtos.ejb.DtoSBStateful");
    private SessionContext context;

    public void ejbCreate() throws CreateException {}
    public void ejbActivate() throws EJBException {}
    public void ejbPassivate() throws EJBException {}
	public void ejbRemove() throws EJBException {
		// Closes a query that is still open so that its database resources are released when the
		// container discards the bean.
		if (query != null) query.close();
	}
    public void setSessionContext(SessionContext newContext) throws EJBException {
        context = newContext;
    }

    /**
     * This is non-null from SQLInit until the call that delivers the last row, after which further
     * fetch calls throw.
     */
    private DBQuery  query = null;
	/**
	 * The fetcher thread writes sqlinfo and fetchError while SQLMore polls them; volatile makes
	 * those writes visible to the polling thread.
	 */
	private volatile SQLInfo sqlinfo = null;
	private Thread fetcher = null;
	private volatile Exception fetchError = null;
    
    /**
     * Begin a new SELECT and start fetching the first rows in the background
     * 
     * @param filter filter for the SQL Statement to be created
     * @throws Exception  if the query cannot be created
     */    
    public void SQLInit(Filter filter) throws Exception 
    {
 	   	long start = System.currentTimeMillis();
    	
    	// Waits for the previous fetch thread to finish before its query is closed below, so that
    	// thread is not left reading from a closed query.
    	if (fetcher != null) fetcher.join();
    	// Clears the results of the previous query so the next SQLMore cannot hand back a stale
    	// batch.
    	sqlinfo = null;
    	fetchError = null;
    	if (query != null) query.close(); 
    	query = null;
		query = new DBQuery (filter, null);
		// Starts the first batch at once; SQLMore later collects it.
		_doit();	
    	sysLog.info("Time-Check Breakpoint: DtoSBStateful.SQLInit in "+(System.currentTimeMillis()-start));
    }
    
	/**
     * Fetch the number of rows into SQLInfo delivered by filter in the constructor
     * 
     * @param nr max number of rows to be fetched, e.g. amount of rows the client is still waiting for
     * @return the fetched rows; the query is closed once the last row is reached
     * @throws Exception  if query not init or already closed
     */
	public SQLInfo SQLMoreMoveable(int nr) throws Exception 
    {
    	try {
	    	if (query == null) {
	    		throw new Exception ("SQLQuery not init or already closed !");
	    	}
	    	
	    	long start = System.currentTimeMillis();
	    	
	    	SQLInfo res = query.SQLMoreMoveable(nr);
	    	// After the last row the query is closed and set to null, so any further call throws.
	    	if (res.isLastRow()) {
	    		query.close();
	    		query = null;
	    	}

	    	sysLog.info("Time-Check Breakpoint: DtoSBStateful.SQLMoreMoveable in "+(System.currentTimeMillis()-start));
	    	
	    	return res;
    	} catch (Exception e) {
    		if (query != null) query.close();
    		throw e;
    	}
    }


    /**
     * Return the rows fetched in the background and start fetching the next ones
     * 
     * @return the fetched rows; the query is closed once the last row is reached
     * @throws Exception  if query not init or already closed
     */
    public SQLInfo SQLMore() throws Exception 
    {
    	if (query == null) {
    		throw new Exception ("SQLQuery not init or already closed !");
    	}
    	
    	try {
	    	long start = System.currentTimeMillis();
	    	SQLInfo res;
	    	
	    	// wait for the background fetch to deliver its result
	    	if (sqlinfo == null) {
	    		// Polls every 100 ms until the fetcher delivers a batch or records an error; a
	    		// recorded error is rethrown here.
	    		while (sqlinfo == null) {
	    			if (fetchError != null) throw fetchError;
	    			sysLog.info("Time-Check Breakpoint: DtoSBStateful.SQLMore for (; sqlinfo == null;) ?? -> wait 100 ");
	    			Thread.sleep(100);	    	    	
	    		}
	    	}
	    	
	    	res = sqlinfo;
	    	// Marks the batch as taken, so the next SQLMore waits for the new fetch.
	    	sqlinfo = null; 
	    	
	    	if (res.isLastRow()) {
	    		query.close();
	    		query = null;
	    	} else {
	    		// Fetches the next batch in the background while the caller works on this one.
	    		_doit();
	    	}
	    	
			sysLog.info("Time-Check Breakpoint: DtoSBStateful.SQLMore in "+(System.currentTimeMillis()-start));
	    	return res;
    	} catch (Exception e) {
    		if (query != null) query.close();
    		throw e;
    	}
    }

    
    /**
     * Runs one query.SQLMore on a new thread. The result goes into sqlinfo and any exception into
     * fetchError; each call replaces the fetcher reference.
     */
    private void _doit() {
		fetcher = new Thread () { 
			public void run() {
				try {
					sqlinfo = query.SQLMore();
				} catch (Exception e1) {
					fetchError = e1;
					e1.printStackTrace();
				}
			}
		};
		fetcher.start();
    }

}
