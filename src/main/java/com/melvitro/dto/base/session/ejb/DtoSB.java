package com.melvitro.dto.base.session.ejb;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.delete.DeleteHandle;
import com.melvitro.dto.base.util.DtoHandleUtil;
import com.melvitro.dto.filter.Filter;

import java.util.ArrayList;
import java.util.Vector;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.log4j.Category;

/**
 * SessionBean which allows you to save, delete, update your DTO's and others with dependencies 
 */
public class DtoSB implements SessionBean  {
	
	/**
	 * Every public method logs its elapsed time in milliseconds at info level under this category.
	 */
	private static Category sysLog = Category.getInstance("spirit.dtos.ejb.DtoSB");
	private SessionContext context;

	/**
	 * The bean keeps no state between calls, so the lifecycle callbacks have nothing to set up or
	 * release.
	 */
	public void ejbCreate() throws CreateException {}
	public void ejbActivate() throws EJBException {}
	public void ejbPassivate() throws EJBException {}
	public void ejbRemove() throws EJBException {}
	public void setSessionContext(SessionContext newContext) throws EJBException {
		context = newContext;
	}
	
	/**
	 * Update with pk
	 */
	public  void updateWithPk(DtoBase dto, Vector dtoDicts) throws Exception {
		// The start time is taken before the helper is built, so the logged time covers building
		// the helper as well as the database work.
		long start = System.currentTimeMillis();
		// Each call builds its own DtoHandleUtil, so no helper state is carried between calls or
		// shared between pooled bean instances.
		DtoHandleUtil util = new DtoHandleUtil();
		util.updateWithPk(dto, dtoDicts);
		// The time is only logged when the call returns normally; an exception from the helper
		// skips this line and reaches the caller unchanged.
		sysLog.info("Time-Check Breakpoint: DtoSB.updateWithPk in "+(System.currentTimeMillis()-start));		
	}
	
	/**
	 * Insert dto in the database
	 */
	public  void insert(DtoBase dto, Vector dtoDicts) throws Exception {
		long start = System.currentTimeMillis();		
		DtoHandleUtil util = new DtoHandleUtil();
		util.insert(dto, dtoDicts);
		sysLog.info("Time-Check Breakpoint: DtoSB.insert in "+(System.currentTimeMillis()-start));		
	}
	
	/**
	 * Insert or update dto in the database
	 */
	public  void insertOrUpdate(DtoBase dto, Vector dtoDicts) throws Exception {
		long start = System.currentTimeMillis();
		DtoHandleUtil util = new DtoHandleUtil();
		util.insertOrUpdate(dto, dtoDicts);
		sysLog.info("Time-Check Breakpoint: DtoSB.insertOrUpdate in "+(System.currentTimeMillis()-start));		
	}
	
	/**
	 * Insert dto in the database and return it again
	 */
	public  DtoBase insertAndReturn(DtoBase dto, Vector dtoDicts) throws Exception {
		long start = System.currentTimeMillis();
		DtoHandleUtil util = new DtoHandleUtil();
		// This does the same insert as insert(), then returns the same dto object. Changes the
		// insert makes to it are therefore sent back to a remote caller, who would otherwise keep
		// only its own copy.
		util.insert(dto, dtoDicts);
		sysLog.info("Time-Check Breakpoint: DtoSB.insertAndReturn in "+(System.currentTimeMillis()-start));		
		return dto;
	}
	
	/**
	 * Delete with PK
	 */
	public  void deleteWithPk(DtoBase dto, Vector dtoDicts) throws Exception {
		long start = System.currentTimeMillis();
		DtoHandleUtil util = new DtoHandleUtil();
		util.deleteWithPk(dto, dtoDicts);
		sysLog.info("Time-Check Breakpoint: DtoSB.deleteWithPk in "+(System.currentTimeMillis()-start));		
	}
	
	/**
	 * Delete tree - by PK or foreign key  
	 */
	public void deleteWithPkOrForeign(DtoBase dto, DeleteHandle deleteHandle) throws Exception {
		long start = System.currentTimeMillis();
		DtoHandleUtil util = new DtoHandleUtil();
		// Unlike the PK methods, this takes a DeleteHandle instead of the dtoDicts vector, and
		// hands it to deleteTree.
		util.deleteTree(dto, deleteHandle);
		sysLog.info("Time-Check Breakpoint: DtoSB.deleteTree in "+(System.currentTimeMillis()-start));		
	}
	
	
	/**
	 * Delete trees - list of dtos by PK or foreign keys 
	 */
	public void deleteWithPksOrForeigns(ArrayList toDelete, DeleteHandle deleteHandle) throws Exception {
		long start = System.currentTimeMillis();
		DtoHandleUtil util = new DtoHandleUtil();
		// The whole list goes to the helper in one call instead of calling deleteTree for each
		// entry.
		util.deleteTrees(toDelete, deleteHandle);
		sysLog.info("Time-Check Breakpoint: DtoSB.deleteTrees in "+(System.currentTimeMillis()-start));		
	}
	
	
	/**
	 * Update with PKs
	 */
	public  void updateWithPks(ArrayList dtos, Vector dtoDicts) throws Exception {

		long start = System.currentTimeMillis();
		DtoHandleUtil util = new DtoHandleUtil();
		util.updateWithPks(dtos, dtoDicts);
		sysLog.info("Time-Check Breakpoint: EquipmentDtoSB.updateWithPks in "+(System.currentTimeMillis()-start));		
	}	
	
	

	/**
	 * Update the connected List <DtoBase> with the changes in dtoChanged
	 * If more than one DtoBase is fetched by the dtoOrList, then all will 
	 * be updated with the changes
	 */
	public void updateWithPkOrList(ArrayList<DtoBase> dtoOrList, DtoBase dtoChanged, DTOBaseHandle handle) throws Exception {
		long start = System.currentTimeMillis();
		DtoHandleUtil util = new DtoHandleUtil();
		// All rows matched by dtoOrList get the changes in dtoChanged, so a broad list updates
		// many rows in one call.
		util.updateWithPkOrList(dtoOrList, dtoChanged, handle);
		sysLog.info("Time-Check Breakpoint: EquipmentDtoSB.updateWithPkOrList in "+(System.currentTimeMillis()-start));		
	}
	
	/**
	 * Delete all DtoBase in the List
	 */
	public void deleteWithPkOrList(ArrayList<DtoBase> dtoOrList, DTOBaseHandle handle) throws Exception {
		long start = System.currentTimeMillis();
		DtoHandleUtil util = new DtoHandleUtil();
		util.deleteWithPkOrList(dtoOrList, handle);
		sysLog.info("Time-Check Breakpoint: EquipmentDtoSB.deleteWithPkOrList in "+(System.currentTimeMillis()-start));		
	}	
	
	/**
	 * Delete all rows which coming from this baseTable
	 * DANGEROUS !!!!!
	 */
	public void deleteAll(DTOBaseHandle handle, String passwd) throws Exception{		
		long start = System.currentTimeMillis();
		DtoHandleUtil util = new DtoHandleUtil();
		// This method does not look at passwd; it is passed on to DtoHandleUtil.deleteAll as it
		// is.
		util.deleteAll(handle, passwd);
		sysLog.info("Time-Check Breakpoint: EquipmentDtoSB.deleteAll in "+(System.currentTimeMillis()-start));		
	}
	
	/**
	 * Save all dto in the List
	 */
	public  void inserts(ArrayList dtos, Vector dtoDicts) throws Exception {
		long start = System.currentTimeMillis();
		DtoHandleUtil util = new DtoHandleUtil();
		util.inserts(dtos, dtoDicts);
		sysLog.info("Time-Check Breakpoint: DtoSB.inserts in "+(System.currentTimeMillis()-start));		
	}
	
	/**
	 * Save or update all dto in the list
	 */
	public  void insertsOrUpdates(ArrayList dtos, Vector dtoDicts) throws Exception {
		long start = System.currentTimeMillis();
		DtoHandleUtil util = new DtoHandleUtil();
		util.insertsOrUpdates(dtos, dtoDicts);
		sysLog.info("Time-Check Breakpoint: DtoSB.insertsOrUpdates in "+(System.currentTimeMillis()-start));		
	}
	
	/**
	 * Save and return all dto in the list
	 */
	public  ArrayList insertsAndReturn(ArrayList dtos, Vector dtoDicts) throws Exception {
		long start = System.currentTimeMillis();
		DtoHandleUtil util = new DtoHandleUtil();
		// This does the same work as inserts(), then returns the same list. Changes made to its
		// elements during the insert are sent back to a remote caller.
		util.inserts(dtos, dtoDicts);
		sysLog.info("Time-Check Breakpoint: DtoSB.insertsAndReturn in "+(System.currentTimeMillis()-start));		
		return dtos;
	}
	
	/**
	 *  Delete with PKs
	 */
	public  void deleteWithPks(ArrayList dtos, Vector dtoDicts) throws Exception {
		long start = System.currentTimeMillis();
		DtoHandleUtil util = new DtoHandleUtil();
		util.deleteWithPks(dtos, dtoDicts);
		sysLog.info("Time-Check Breakpoint: DtoSB.deleteWithPks in "+(System.currentTimeMillis()-start));		
	}
	
	/**
	 * Return the count of rows for the given filter
	 */
	public  int count(Filter filter, DTOBaseHandle handle) throws Exception {
		long start = System.currentTimeMillis();
		DtoHandleUtil util = new DtoHandleUtil();
		// The count is held in a local so that the elapsed time can be logged before it is
		// returned.
		int cnt= util.count(filter, handle);
		sysLog.info("Time-Check Breakpoint: DtoSB.count in "+(System.currentTimeMillis()-start));		
		return cnt;
	}
	
	
	/**
	 * Create table
	 */
	public void createTable(DTOBaseHandle handle) throws Exception {
		long start = System.currentTimeMillis();
		DtoHandleUtil util = new DtoHandleUtil();
		util.createTable(handle);
		sysLog.info("Time-Check Breakpoint: DtoSB.createTable in "+(System.currentTimeMillis()-start));		
    }
	
	/**
	 * Create tables from the given vector
	 */
	public void createTables(Vector handles) throws Exception {
		long start = System.currentTimeMillis();
		DtoHandleUtil util = new DtoHandleUtil();
		util.createTables(handles);
		sysLog.info("Time-Check Breakpoint: DtoSB.createTables in "+(System.currentTimeMillis()-start));		
    }
	
	/**
	 * Drop a table
	 * ! DANGEROUS !
	 */
	public void dropTable(DTOBaseHandle handle) throws Exception {
		long start = System.currentTimeMillis();
		DtoHandleUtil util = new DtoHandleUtil();
		// The drop runs for whatever table the handle describes; this method performs no check of
		// its own first.
		util.dropTable(handle);
		sysLog.info("Time-Check Breakpoint: DtoSB.dropTable in "+(System.currentTimeMillis()-start));		
    }
	
	/**
	 * Drop tables from the given vector
	 * ! DANGEROUS !
	 */
	public void dropTables(Vector handles) throws Exception {
		long start = System.currentTimeMillis();
		DtoHandleUtil util = new DtoHandleUtil();
		util.dropTables(handles);
		sysLog.info("Time-Check Breakpoint: DtoSB.dropTables in "+(System.currentTimeMillis()-start));		
    }

}
