/*
 * Sends DTO writes, queries, counts and table administration to one of three back ends, chosen by
 * the datasource config's EJB connect value: a remote session bean (0), a local session bean (1),
 * or a direct JDBC path through DtoHandleUtil and DBQuery (2). An instance binds itself to one DTO
 * group and datasource on its first operation. The checkInit overloads take the group from the
 * DTO, the handle, the filter or the first element of a collection, look up the config and create
 * the session beans for the mode set by create(int). Stateless beans serve writes, counts and
 * table operations. Stateful beans hold the cursor between SQLInit and the SQLMore calls that
 * follow it. remove releases the beans and any open direct query.
 */
package com.melvitro.dto.base.connect;

import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.delete.DeleteHandle;
import com.melvitro.dto.base.session.interfaces.DtoSB;
import com.melvitro.dto.base.session.interfaces.DtoSBHome;
import com.melvitro.dto.base.session.interfaces.DtoSBLocal;
import com.melvitro.dto.base.session.interfaces.DtoSBLocalHome;
import com.melvitro.dto.base.session.interfaces.DtoSBStateful;
import com.melvitro.dto.base.session.interfaces.DtoSBStatefulHome;
import com.melvitro.dto.base.session.interfaces.DtoSBStatefulLocal;
import com.melvitro.dto.base.session.interfaces.DtoSBStatefulLocalHome;
import com.melvitro.dto.base.util.DtoHandleUtil;
import com.melvitro.dto.db.DBConnect;
import com.melvitro.dto.db.DBQuery;
import com.melvitro.dto.db.SQLInfo;
import com.melvitro.dto.filter.Filter;
import com.melvitro.ejb.EjbContextJndiHolder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

import javax.naming.NamingException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Category;

public class DtoConnect {

	/**
	 * Local stateless home and bean. create fills them only when the connect value is 1 and the
	 * mode includes stateless, and every stateless operation on the local path calls dtoSBLocal.
	 */
	private DtoSBLocalHome dtoSBLocalHome = null;
	private DtoSBLocal dtoSBLocal = null;

	/**
	 * Remote counterpart of the pair above, filled when the connect value is 0; dtoSB receives the
	 * stateless calls on the remote path.
	 */
	private DtoSBHome dtoSBHome = null;
	private DtoSB dtoSB = null;

	/**
	 * Local stateful home and bean, created only for USE_STATEFUL_SB or
	 * USE_STATELESS_AND_STATEFUL_SB. SQLInit, SQLMore and SQLMoreMoveable use it on the local path
	 * so the query state lives in the bean between calls.
	 */
	private DtoSBStatefulLocalHome dtoSBStatefulLocalHome = null;
	private DtoSBStatefulLocal dtoSBStatefulLocal = null;

	/**
	 * Remote stateful pair, filled for the same modes when the connect value is 0.
	 */
	private DtoSBStatefulHome dtoSBStatefulHome = null;
	private DtoSBStateful dtoSBStateful = null;

	/**
	 * Modes for create(int). The private create tests each with equality in two separate blocks,
	 * so mode 2 passes both tests and builds a stateful and a stateless bean.
	 */
	public static final int USE_STATELESS_SB = 0;
	public static final int USE_STATEFUL_SB = 1;
	public static final int USE_STATELESS_AND_STATEFUL_SB = 2;

	/**
	 * Debug lines record the elapsed milliseconds of each call; warnings record the bean-creation
	 * retry steps.
	 */
	private static Category sysLog = Category.getInstance("spirit.dtos.db.connect.DtoConnect");

	/**
	 * which session beans to create:
	 * USE_STATELESS_SB = 0; USE_STATEFUL_SB = 1; USE_STATELESS_AND_STATEFUL_SB
	 * = 2; USE_STATELESS_SB : default for all stateless queries e.g. INSERT;
	 * USE_STATEFUL_SB : only for stateful queries e.g SQLInit,SQLMore.
	 */
	private int usedStatelessOrStateful = USE_STATELESS_SB;
	/**
	 * Group this instance is bound to; -1 until the first checkInit sets it, after which
	 * checkInit(int) rejects any other group.
	 */
	private int dtoGr = -1;

	/**
	 * Null marks the instance as not yet initialised: each checkInit overload creates beans only
	 * while it is null, and SQLMore and SQLMoreMoveable throw while it is still null.
	 */
	private DataSourceCfgs.DataSourceCfg usedDsCfg = null; // used DsCfg for connection

	/**
	 * JDBC connection for the DirectDto path; only startTransaction assigns it, so direct
	 * operations hand null to DtoHandleUtil and DBQuery until that has been called.
	 */
	private DBConnect connect = null;
	/**
	 * Direct-path cursor opened by SQLInit. SQLMore and SQLMoreMoveable close it and set it to
	 * null once a result reports the last row, and remove closes any left open.
	 */
	private DBQuery query = null;


	/**
	 * Stores the bean mode only. Beans are built by the first checkInit, so this must be called
	 * before the first operation to take effect; calling it later neither creates nor drops a
	 * bean.
	 */
	public void create(int statelessOrStateFul) {
		usedStatelessOrStateful = statelessOrStateFul;
	}

	/**
	 * Resets the mode to stateless, so a later SQLInit on an EJB path throws because no stateful
	 * bean gets created.
	 */
	public void create() {
		usedStatelessOrStateful = USE_STATELESS_SB;
	}


	/**
	 * Opens a new DBConnect for the given datasource with auto-commit off; the direct-path
	 * operations that follow all run on this one connection until commitAndClose or rollback.
	 */
	public void startTransaction(DataSourceCfgs.DataSourceCfg dsCfgUsed) throws NamingException, SQLException, ClassNotFoundException, ParserConfigurationException {
		connect = new DBConnect(dsCfgUsed);
		connect.setAutoCommit(false);
	}

	/**
	 * Needs startTransaction first; otherwise connect is null and this throws
	 * NullPointerException.
	 */
	public void commitAndClose() throws SQLException {
		connect.commitAndClose();
	}

	/**
	 * Same precondition as commitAndClose: the connection must have been opened by
	 * startTransaction.
	 */
	public void rollback() throws SQLException {
		connect.rollback();
	}



	/**
	 * Binds or verifies using the DTO's group. A null DTO returns false, so the public callers
	 * return without doing anything instead of throwing.
	 */
	private boolean checkInit(DtoBase dto) throws Exception {
		if(dto != null) {
			checkInit(dto.getDtoGroupIndex());
			return true;
		}
		sysLog.warn("checkInit dto == null !. do nothing .....");
		return false;
	}

	/**
	 * Handle form of the same check; a null handle logs a warning and returns false.
	 */
	private boolean checkInit(DTOBaseHandle handle) throws Exception {
		if(handle != null) {
			checkInit(handle.getDtoGroupIndex());
			return true;
		}
		sysLog.warn("checkInit handle == null ! do nothing ....");
		return false;
	}

	/**
	 * Only the first element's group is checked; later elements are not inspected. Slot 0 is cast
	 * to DTOBaseHandle, so any other type there throws ClassCastException, and a null or empty
	 * vector returns false.
	 */
	private boolean checkInit(Vector vecHandle) throws Exception {
		if(vecHandle != null && vecHandle.size() > 0) {
			checkInit(((DTOBaseHandle)(vecHandle.get(0))).getDtoGroupIndex());
			return true;
		}
		sysLog.warn("checkInit VectorHandles == null or empty ! do nothing..");
		return false;
	}

	/**
	 * Same as the vector form, but slot 0 must be a DtoBase.
	 */
	private boolean checkInit(ArrayList list) throws Exception {
		if(list != null && list.size() > 0) {
			checkInit(((DtoBase)(list.get(0))).getDtoGroupIndex());
			return true;
		}
		sysLog.warn("checkInit ArrayListDtos == null or empty ! do nothing....");
		return false;
	}


	/**
	 * initialises the connection from the DsCfg of the filter, or checks
	 * that the filter uses the same datasource as an already initialised one.
	 */
	private void checkInit(Filter f) throws Exception {
		// Unlike the DTO and collection forms, a null filter throws instead of being skipped.
		if(f == null) throw new Exception("Filter == null for DtoConnect");
		// First use: datasource and group come from the filter, and the beans are built for the
		// mode set earlier, starting at retry count 0.
		if(usedDsCfg == null) {
			usedDsCfg = f.getDataSourceCfg();
			dtoGr = f.getDtoGroup();
			if(usedDsCfg == null) throw new Exception("DsCfg of filter == null");
			create(0, usedStatelessOrStateful);
		}else{
			// Already bound: only the datasource names are compared. A filter without its own
			// DsCfg passes, and the filter's group is not compared with dtoGr.
			if(f.getDataSourceCfg()!=null && (! usedDsCfg.getDatasource().equals(f.getDataSourceCfg().getDatasource()))) {
				throw new Exception("Filter.DsCfg != DtoConnect.DsCfg "
						+ "DtoConnectDsCfg :" + usedDsCfg + ", FilterDsCfg :" + f.getDataSourceCfg());
			}
		}
	}

	/**
	 * Binding step shared by the non-filter overloads. Example: a first call with group 3 sets
	 * dtoGr to 3, looks up that group's config and creates the beans. A second call with 3 only
	 * logs, while a call with 5 throws the mismatch exception.
	 */
	private void checkInit(int dtoGrUsed) throws Exception {
		if(usedDsCfg == null) {
			sysLog.debug("DtoConnect.init NOT done -> init DtoConnect for DtoGr :" + dtoGrUsed);
			if(usedStatelessOrStateful == -1) throw new Exception("DtoConnect create NOT called -> usedStatelessOrStateful = -1");
			dtoGr = dtoGrUsed;
			// If this lookup yields null, the create call below throws "usedDsCfg == null", and
			// usedDsCfg stays null so the next call tries again.
			usedDsCfg = DataSourceCfgs.instance().getDsCfgForDtoGroup(dtoGr);
			create(0, usedStatelessOrStateful);
		}else{
			sysLog.debug("DtoConnect.init already done for DtoGr :" + dtoGrUsed + ", do nothing .....");
			if(dtoGrUsed != dtoGr) {
				throw new Exception("DtoConnect DtoGr mismatch ! init with '" + dtoGr
						+ "', actUsed '" + dtoGrUsed + "' !! you can not use one"
						+ " DtoConnect with multiple DtoGroups !");
			}
		}
	}


	// ejb connect values: 0 = EjbRemote, 1 = EjbLocal, otherwise DirectDto; retried up to 3 times on failure
	private void create(int reTry,int statelessOrStateFul) throws Exception {
		long stop = System.currentTimeMillis();
		sysLog.debug("DtoConnect.create for DS :"+usedDsCfg);
		String usedJNDI = "";
		// Guard for the recursive retries as well as the first call.
		if(usedDsCfg == null) throw new Exception("DtoConn.create -> usedDsCfg == null");
		try{
			// Stateful beans are built before stateless ones. With mode 2, a failure in the
			// stateless block leaves the stateful bean already assigned, and the retry below
			// relies on that.
			if(statelessOrStateFul == USE_STATELESS_AND_STATEFUL_SB || statelessOrStateFul == USE_STATEFUL_SB) {
				// Connect value 2, or any value other than 0 or 1, creates no bean and only logs.
				if(usedDsCfg.getEjbConnectValue()==1) {
					sysLog.debug("******Connect******  DtoConnect.create use EjbLocal STATEFUL_SB !!!!!!!!!");
					usedJNDI = "DtoSBStatefulLocal";
					// The home is resolved under the JNDI name and the config's host and port.
					// usedJNDI is kept so the catch block can reinitialise that same lookup after
					// a failure.
					dtoSBStatefulLocalHome = (DtoSBStatefulLocalHome) EjbContextJndiHolder.getReference(DtoSBStatefulLocalHome.class, usedJNDI, usedDsCfg.getEjbHostPort());
					dtoSBStatefulLocal = dtoSBStatefulLocalHome.create();
				}else if ( usedDsCfg.getEjbConnectValue()==0) {
					sysLog.debug("******Connect******  DtoConnect.create use EjbRemote STATEFUL_SB !!!!!!!!!");
					usedJNDI = "ejb/DtoSBStateful";
					dtoSBStatefulHome = (DtoSBStatefulHome) EjbContextJndiHolder.getReference(DtoSBStatefulHome.class, usedJNDI, usedDsCfg.getEjbHostPort());
					dtoSBStateful = dtoSBStatefulHome.create();
				}else{
					sysLog.debug("******Connect******  DtoConnect.create use DirectDto !!!!!!!!!");
				}
			}

			// Stateless block, entered for modes 0 and 2, with the same three-way choice on the
			// connect value.
			if(statelessOrStateFul == USE_STATELESS_AND_STATEFUL_SB || statelessOrStateFul == USE_STATELESS_SB) {
				if(usedDsCfg.getEjbConnectValue()==1){
					sysLog.debug("******Connect******  DtoConnect.create use EjbLocal STATELESS_SB !!!!!!!!!");
					usedJNDI = "DtoSBLocal";
					dtoSBLocalHome = (DtoSBLocalHome) EjbContextJndiHolder.getReference(DtoSBLocalHome.class, usedJNDI, usedDsCfg.getEjbHostPort());
					dtoSBLocal = dtoSBLocalHome.create();
				}else if (usedDsCfg.getEjbConnectValue()==0){
					sysLog.debug("******Connect******  DtoConnect.create use EjbRemote STATELESS_SB !!!!!!!!!");
					usedJNDI = "ejb/DtoSBHome";
					dtoSBHome = (DtoSBHome) EjbContextJndiHolder.getReference(DtoSBHome.class, usedJNDI, usedDsCfg.getEjbHostPort());
					dtoSB = dtoSBHome.create();
				}else{
					sysLog.debug("******Connect******  DtoConnect.create use DirectDto !!!!!!!!!");
				}
			}
		}catch(Exception e) {
			sysLog.warn("\n\n\n ------- DtoConnect.create EJP Exception ..... "+e.getMessage()+" -------\n\n\n.");
			sysLog.warn("DtoConnect create EJP Exception .....");
			// Retry count: the first call passes 0, so the first failure gives 1 and sleeps 500
			// ms, the second gives 2 and sleeps 1500 ms, the third gives 3 and sleeps 5000 ms. The
			// fourth failure makes it 4 and rethrows, so there are at most four attempts with 7000
			// ms of sleep between them.
			++reTry;
			if(reTry > 3) { sysLog.warn("DtoConnect create EJP Exception no more retry.....");throw e; }
			try{
				if(reTry==1) {sysLog.warn("create EJP Exception  retry Nr 1 ....sleep 500 ms ... ");Thread.sleep(500);}
				if(reTry==2) {sysLog.warn("create EJP Exception  retry Nr 2 ....sleep 1500 ms ... ");Thread.sleep(1500);}
				if(reTry==3) {sysLog.warn("create EJP Exception  retry Nr 3 ....sleep 5000 ms ... ");Thread.sleep(5000);}
			}catch(Exception ee) {ee.printStackTrace();}
			sysLog.warn("DtoConnect create EJP Exception .. retry .... \n ...... reinit naming.Context and PortableRemoteObject ");
			sysLog.warn("DtoConnect create try recreate .... \n ...... naming.Context >"+usedJNDI+"   HostPort >"+ usedDsCfg.getEjbHostPort());
			// Resets the naming lookup for the JNDI name that was being resolved when the failure
			// happened, before the next attempt.
			EjbContextJndiHolder.reInit(usedJNDI, usedDsCfg.getEjbHostPort());
			// keep the stateful bean already created, retry the stateless one only
			if(statelessOrStateFul == USE_STATELESS_AND_STATEFUL_SB && (dtoSBStateful != null || dtoSBStatefulLocal != null)) statelessOrStateFul = USE_STATELESS_SB;
			// The recursion carries the count forward. Every level that returns normally logs its
			// own timing line after the catch, so a successful retry produces several timing
			// entries.
			create(reTry, statelessOrStateFul);
		}
		sysLog.debug("Time-Check Breakpoint:  DtoConnect.create in "+(System.currentTimeMillis()-stop));
	}

	/**
	 * Releases the beans kept for the configured connect value. A failure inside a bean's remove
	 * is logged and ignored, and the reference is nulled anyway. usedDsCfg and dtoGr are left set,
	 * so the instance stays bound to its group and checkInit will not build beans again.
	 */
	public void remove() throws Exception{

		long stop = System.currentTimeMillis();

		// Nothing was initialised, so no bean exists. No open query can exist either, because
		// SQLInit sets usedDsCfg before it opens one.
		if(usedDsCfg == null) {
			sysLog.debug("########## DtoConnect remove -> usedDsCfg == NULL !!!! do nothing ########## ");
			return;
		}

		if(usedDsCfg.getEjbConnectValue()==1){
			if(dtoSBStatefulLocal != null) {
				sysLog.debug("******Connect******  DtoConnect.remove with EjbLocal STATEFUL_SB !!!!!!!!!");
				try{
					dtoSBStatefulLocal.remove();
				}catch(Exception e) {
					sysLog.error("DtoConnect remove EjbRemote Exception .... ignore ... ");
					e.printStackTrace();
				}
				dtoSBStatefulLocal = null;
			}
			if(dtoSBLocal != null) {
				sysLog.debug("******Connect******  DtoConnect.remove with EjbLocal STATELESS_SB !!!!!!!!!");
				try{
					dtoSBLocal.remove();
				}catch(Exception e) {
					sysLog.error("DtoConnect remove EjbRemote Exception .... ignore ... ");
					e.printStackTrace();
				}
				dtoSBLocal = null;
			}

		}else if ( usedDsCfg.getEjbConnectValue()==0){
			if(dtoSBStateful != null) {
				sysLog.debug("******Connect******  DtoConnect.remove with EjbRemote STATEFUL_SB !!!!!!!!!");
				try{
					dtoSBStateful.remove();
				}catch(Exception e) {
					sysLog.error("DtoConnect remove EjbRemote Exception .... ignore ... ");
					e.printStackTrace();
				}
				dtoSBStateful = null;
			}
			if(dtoSB != null) {
				sysLog.debug("******Connect******  DtoConnect.remove with EjbRemote STATELESS_SB !!!!!!!!!");
				try{
					dtoSB.remove();
				}catch(Exception e) {
					sysLog.error("DtoConnect remove EjbRemote Exception .... ignore ... ");
					e.printStackTrace();
				}
				dtoSB = null;
			}

		}
		sysLog.debug("Time-Check Breakpoint:  DtoConnect.remove in "+(System.currentTimeMillis()-stop));

		// remove SQLQuery !
		if(query != null) query.close();
		query = null;

	}


	/**
	 * Pattern shared by the write methods below. checkInit binds or verifies the group, then the
	 * call goes to DtoHandleUtil over the startTransaction connection (2), the local stateless
	 * bean (1) or the remote one (0). A connect value outside 0 to 2 matches no branch, so the
	 * method only logs its timing and returns.
	 */
	public void updateWithPk(DtoBase dto, Vector dtoDicts) throws Exception {
		long stop = System.currentTimeMillis();
		
		if(! checkInit(dto)) return;
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.updateWithPk with  DirectDto !");
			// A new DtoHandleUtil is built for each call around the same connect field, so
			// consecutive direct calls all run on the DBConnect opened by startTransaction.
			DtoHandleUtil util = new DtoHandleUtil(connect);
			util.updateWithPk(dto, dtoDicts);
		}else if(usedDsCfg.getEjbConnectValue()==1) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.updateWithPk with  EjbLocal !");
			dtoSBLocal.updateWithPk(dto, dtoDicts);
		}else if (usedDsCfg.getEjbConnectValue()==0){
			sysLog.debug("Time-Check Breakpoint: DtoConnect.updateWithPk with  EjbRemote !");
			dtoSB.updateWithPk(dto, dtoDicts);
		}
		sysLog.debug("Time-Check Breakpoint: DtoConnect.updateWithPk in "+(System.currentTimeMillis()-stop));
	}

	/**
	 * Same dispatch as updateWithPk; a null DTO returns without inserting.
	 */
	public void insert(DtoBase dto, Vector dtoDicts) throws Exception{
		long stop = System.currentTimeMillis();
		if(! checkInit(dto)) return;
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint:  DtoConnect.insert with  DirectDto !");
			DtoHandleUtil util = new DtoHandleUtil(connect);
			util.insert(dto, dtoDicts);
		}else if(usedDsCfg.getEjbConnectValue()==1) {
			sysLog.debug("Time-Check Breakpoint:  DtoConnect.insert with  EjbLocal !");
			dtoSBLocal.insert(dto, dtoDicts);
		}else if (usedDsCfg.getEjbConnectValue()==0){
			sysLog.debug("Time-Check Breakpoint:  DtoConnect.insert with  EjbRemote !");
			dtoSB.insert(dto, dtoDicts);
		}
		sysLog.debug("Time-Check Breakpoint:  DtoConnect.insert in "+(System.currentTimeMillis()-stop));
	}

	/**
	 * Same dispatch; the choice between insert and update is made by the back end, not here.
	 */
	public void insertOrUpdate(DtoBase dto, Vector dtoDicts) throws Exception{
		long stop = System.currentTimeMillis();
		if(! checkInit(dto)) return;
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint:  DtoConnect.insertOrUpdate with  DirectDto !");
			DtoHandleUtil util = new DtoHandleUtil(connect);
			util.insertOrUpdate(dto, dtoDicts);
		}else if(usedDsCfg.getEjbConnectValue()==1) {
			sysLog.debug("Time-Check Breakpoint:  DtoConnect.insertOrUpdate with  EjbLocal !");
			dtoSBLocal.insertOrUpdate(dto, dtoDicts);
		}else if (usedDsCfg.getEjbConnectValue()==0){
			sysLog.debug("Time-Check Breakpoint:  DtoConnect.insertOrUpdate with  EjbRemote !");
			dtoSB.insertOrUpdate(dto, dtoDicts);
		}
		sysLog.debug("Time-Check Breakpoint:  DtoConnect.insertOrUpdate in "+(System.currentTimeMillis()-stop));
	}

	/**
	 * On the EJB paths this returns the DTO the bean sends back, which replaces the argument. The
	 * direct path calls insert and returns the argument it was given. A null DTO returns null.
	 */
	public DtoBase insertAndReturn(DtoBase dto, Vector dtoDicts) throws Exception{
		long stop = System.currentTimeMillis();
		if(! checkInit(dto)) return null;
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.insertAndReturn with  DirectDto !");
			DtoHandleUtil util = new DtoHandleUtil(connect);
			util.insert(dto, dtoDicts);
		}else if(usedDsCfg.getEjbConnectValue()==1) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.insertAndReturn with  EjbLocal !");
			dto = dtoSBLocal.insertAndReturn(dto, dtoDicts);
		}else if (usedDsCfg.getEjbConnectValue()==0){
			sysLog.debug("Time-Check Breakpoint: DtoConnect.insertAndReturn with  EjbRemote !");
			dto = dtoSB.insertAndReturn(dto, dtoDicts);
		}
		sysLog.debug("Time-Check Breakpoint: DtoConnect.insertAndReturn in "+(System.currentTimeMillis()-stop));
		return dto;
	}

	/**
	 * Same dispatch; the group is read from the DTO before deleting.
	 */
	public void deleteWithPk(DtoBase dto, Vector dtoDicts) throws Exception {
		long stop = System.currentTimeMillis();
		if(! checkInit(dto)) return;
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.deleteWithPk with  DirectDto !");
			DtoHandleUtil util = new DtoHandleUtil(connect);
			util.deleteWithPk(dto, dtoDicts);
		}else if(usedDsCfg.getEjbConnectValue()==1) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.deleteWithPk with  EjbLocal !");
			dtoSBLocal.deleteWithPk(dto, dtoDicts);
		}else if (usedDsCfg.getEjbConnectValue()==0){
			sysLog.debug("Time-Check Breakpoint: DtoConnect.deleteWithPk with  EjbRemote !");
			dtoSB.deleteWithPk(dto, dtoDicts);
		}
		sysLog.debug("Time-Check Breakpoint: DtoConnect.deleteWithPk in "+(System.currentTimeMillis()-stop));
	}

	/**
	 * Only the DirectDto path supports tree deletion. With connect value 0 or 1 this throws, after
	 * checkInit has already bound the instance and created its beans.
	 */
	public void deleteTree(DtoBase dto, DeleteHandle deleteHandle) throws Exception{
		long stop = System.currentTimeMillis();
		if(! checkInit(dto)) return;
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.deleteTree with  DirectDto !");
			DtoHandleUtil util = new DtoHandleUtil(connect);
			util.deleteTree(dto, deleteHandle);
		}else{
			throw new Exception("deleteTree works only with EJBConnectProps.DirectDto !!!!!!!!");
		}
		sysLog.debug("Time-Check Breakpoint: DtoConnect.deleteTree in "+(System.currentTimeMillis()-stop));
	}

	/**
	 * List form of deleteTree with the same restriction and message. An empty or null list returns
	 * before the connect value is tested, so it never throws in that case.
	 */
	public void deleteTrees(ArrayList list, DeleteHandle deleteHandle) throws Exception{
		long stop = System.currentTimeMillis();
		if(! checkInit(list)) return;
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.deleteTrees with  DirectDto !");
			DtoHandleUtil util = new DtoHandleUtil(connect);
			util.deleteTrees(list, deleteHandle);
		}else{
			throw new Exception("deleteTree works only with EJBConnectProps.DirectDto !!!!!!!!");
		}
		sysLog.debug("Time-Check Breakpoint: DtoConnect.deleteTrees in "+(System.currentTimeMillis()-stop));
	}

	/**
	 * The group is taken from the first DTO in the list only.
	 */
	public void updateWithPks(ArrayList list, Vector dtoDicts) throws Exception {
		long stop = System.currentTimeMillis();
		if(! checkInit(list)) return;
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.updateWithPks with  DirectDto !");
			DtoHandleUtil util = new DtoHandleUtil(connect);
			util.updateWithPks(list, dtoDicts);
		}else if(usedDsCfg.getEjbConnectValue()==1) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.updateWithPks with  EjbLocal !");
			dtoSBLocal.updateWithPks(list, dtoDicts);
		}else if (usedDsCfg.getEjbConnectValue()==0){
			sysLog.debug("Time-Check Breakpoint: DtoConnect.updateWithPks with  EjbRemote !");
			dtoSB.updateWithPks(list, dtoDicts);
		}
		sysLog.debug("Time-Check Breakpoint: DtoConnect.updateWithPks in "+(System.currentTimeMillis()-stop));
	}

	/**
	 * Binds by the handle, not by the DTOs, so a null handle makes the call do nothing even when
	 * the list is filled.
	 */
	public void updateWithPkOrList(ArrayList<DtoBase> dtoOrList, DtoBase dtoChanged, DTOBaseHandle handle) throws Exception {
		long stop = System.currentTimeMillis();
		if(! checkInit(handle)) return;
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.updateWithPkOrList with  DirectDto !");
			DtoHandleUtil util = new DtoHandleUtil(connect);
			util.updateWithPkOrList(dtoOrList, dtoChanged, handle);
		}else if(usedDsCfg.getEjbConnectValue()==1) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.updateWithPkOrList with  EjbLocal !");
			dtoSBLocal.updateWithPkOrList(dtoOrList, dtoChanged, handle);
		}else if (usedDsCfg.getEjbConnectValue()==0){
			sysLog.debug("Time-Check Breakpoint: DtoConnect.updateWithPkOrList with  EjbRemote !");
			dtoSB.updateWithPkOrList(dtoOrList, dtoChanged, handle);
		}
		sysLog.debug("Time-Check Breakpoint: DtoConnect.updateWithPkOrList in "+(System.currentTimeMillis()-stop));
	}

	/**
	 * Same binding by handle as updateWithPkOrList.
	 */
	public void deleteWithPkOrList(ArrayList<DtoBase> dtoOrList, DTOBaseHandle handle) throws Exception {
		long stop = System.currentTimeMillis();
		if(! checkInit(handle)) return;
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.deleteWithPkOrList with  DirectDto !");
			DtoHandleUtil util = new DtoHandleUtil(connect);
			util.deleteWithPkOrList(dtoOrList, handle);
		}else if(usedDsCfg.getEjbConnectValue()==1) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.deleteWithPkOrList with  EjbLocal !");
			dtoSBLocal.deleteWithPkOrList(dtoOrList, handle);
		}else if (usedDsCfg.getEjbConnectValue()==0){
			sysLog.debug("Time-Check Breakpoint: DtoConnect.deleteWithPkOrList with  EjbRemote !");
			dtoSB.deleteWithPkOrList(dtoOrList, handle);
		}
		sysLog.debug("Time-Check Breakpoint: DtoConnect.deleteWithPkOrList in "+(System.currentTimeMillis()-stop));
	}

	/**
	 * The password is passed unchanged to the back end; nothing in this class checks it.
	 */
	public void deleteAll(DTOBaseHandle handle, String passwd) throws Exception {
		long stop = System.currentTimeMillis();
		if(! checkInit(handle)) return;
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.deleteAll with  DirectDto !");
			DtoHandleUtil util = new DtoHandleUtil(connect);
			util.deleteAll(handle, passwd);
		}else if(usedDsCfg.getEjbConnectValue()==1) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.deleteAll with  EjbLocal !");
			dtoSBLocal.deleteAll(handle, passwd);
		}else if (usedDsCfg.getEjbConnectValue()==0){
			sysLog.debug("Time-Check Breakpoint: DtoConnect.deleteAll with  EjbRemote !");
			dtoSB.deleteAll(handle, passwd);
		}
		sysLog.debug("Time-Check Breakpoint: DtoConnect.deleteAll in "+(System.currentTimeMillis()-stop));
	}


	/**
	 * Bulk insert; only the first element decides the group, and an empty list does nothing.
	 */
	public void inserts(ArrayList list, Vector dtoDicts) throws Exception{
		long stop = System.currentTimeMillis();
		if(! checkInit(list)) return;
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.inserts with  DirectDto !");
			DtoHandleUtil util = new DtoHandleUtil(connect);
			util.inserts(list, dtoDicts);
		}else if(usedDsCfg.getEjbConnectValue()==1) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.inserts with  EjbLocal !");
			dtoSBLocal.inserts(list, dtoDicts);
		}else if (usedDsCfg.getEjbConnectValue()==0){
			sysLog.debug("Time-Check Breakpoint: DtoConnect.inserts with  EjbRemote !");
			dtoSB.inserts(list, dtoDicts);
		}
		sysLog.debug("Time-Check Breakpoint: DtoConnect.inserts in "+(System.currentTimeMillis()-stop));
	}

	/**
	 * Same dispatch as inserts.
	 */
	public void insertsOrUpdates(ArrayList list, Vector dtoDicts) throws Exception{
		long stop = System.currentTimeMillis();
		if(! checkInit(list)) return;
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.insertsOrUpdates with  DirectDto !");
			DtoHandleUtil util = new DtoHandleUtil(connect);
			util.insertsOrUpdates(list, dtoDicts);
		}else if(usedDsCfg.getEjbConnectValue()==1) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.insertsOrUpdates with  EjbLocal !");
			dtoSBLocal.insertsOrUpdates(list, dtoDicts);
		}else if (usedDsCfg.getEjbConnectValue()==0){
			sysLog.debug("Time-Check Breakpoint: DtoConnect.insertsOrUpdates with  EjbRemote !");
			dtoSB.insertsOrUpdates(list, dtoDicts);
		}
		sysLog.debug("Time-Check Breakpoint: DtoConnect.insertsOrUpdates in "+(System.currentTimeMillis()-stop));
	}

	/**
	 * As with insertAndReturn: the EJB paths return the list from the bean, while the direct path
	 * inserts and returns the argument list. A null or empty list gives null.
	 */
	public ArrayList insertsAndReturn(ArrayList list, Vector dtoDicts) throws Exception{
		long stop = System.currentTimeMillis();
		if(! checkInit(list)) return null;
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.insertsAndReturn with  DirectDto !");
			DtoHandleUtil util = new DtoHandleUtil(connect);
			util.inserts(list, dtoDicts);
		}else if(usedDsCfg.getEjbConnectValue()==1) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.insertsAndReturn with  EjbLocal !");
			list = dtoSBLocal.insertsAndReturn(list, dtoDicts);
		}else if (usedDsCfg.getEjbConnectValue()==0){
			sysLog.debug("Time-Check Breakpoint: DtoConnect.insertsAndReturn with  EjbRemote !");
			list = dtoSB.insertsAndReturn(list, dtoDicts);
		}
		sysLog.debug("Time-Check Breakpoint: DtoConnect.insertsAndReturn in "+(System.currentTimeMillis()-stop));
		return list;
	}

	/**
	 * Bulk delete by primary key with the same first-element binding.
	 */
	public void deleteWithPks(ArrayList list, Vector dtoDicts) throws Exception {
		long stop = System.currentTimeMillis();
		if(! checkInit(list)) return;
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.deleteWithPks with  DirectDto !");
			DtoHandleUtil util = new DtoHandleUtil(connect);
			util.deleteWithPks(list, dtoDicts);
		}else if(usedDsCfg.getEjbConnectValue()==1) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.deleteWithPks with  EjbLocal !");
			dtoSBLocal.deleteWithPks(list, dtoDicts);
		}else if (usedDsCfg.getEjbConnectValue()==0){
			sysLog.debug("Time-Check Breakpoint: DtoConnect.deleteWithPks with  EjbRemote !");
			dtoSB.deleteWithPks(list, dtoDicts);
		}
		sysLog.debug("Time-Check Breakpoint: DtoConnect.deleteWithPks in "+(System.currentTimeMillis()-stop));
	}



	/**
	 * Starts a query whose results are then pulled with SQLMore or SQLMoreMoveable on this same
	 * instance. On the direct path an earlier open query is closed and replaced. On the EJB paths
	 * the stateful bean must exist, which needs create(USE_STATEFUL_SB) or
	 * create(USE_STATELESS_AND_STATEFUL_SB) before the first operation.
	 */
	public void SQLInit(Filter filter ) throws Exception {
		long stop = System.currentTimeMillis();
		checkInit(filter);
		// usedDsCfg is non-null here, because checkInit(filter) throws whenever it would stay
		// null.
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.SQLInit with DirectDto !");
			if(query != null) query.close();
			query = new DBQuery(filter, connect);
		}else if(usedDsCfg.getEjbConnectValue()==1) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.SQLInit with EjbLocal .. use STATEFUL_SB !");
			if(dtoSBStatefulLocal == null) throw new Exception("DtoConnect Exception SQLInit .. dtoSBStatefulLocal == null " +
					"you must call :\r\nDtoConnect.create(USE_STATEFUL_SB or " +
					"USE_STATELESS_AND_STATEFUL_SB) ....");
			dtoSBStatefulLocal.SQLInit(filter);
		}else if (usedDsCfg.getEjbConnectValue()==0){
			sysLog.debug("Time-Check Breakpoint: DtoConnect.SQLInit with EjbRemote .. use STATEFUL_SB !");
			if(dtoSBStateful == null) throw new Exception("DtoConnect Exception SQLInit .. dtoSBStateful == null " +
					"you must call :\r\nDtoConnect.create(USE_STATEFUL_SB or " +
					"USE_STATELESS_AND_STATEFUL_SB) ....");
			dtoSBStateful.SQLInit(filter);
		}
		sysLog.debug("Time-Check Breakpoint: DtoConnect.SQLInit in "+(System.currentTimeMillis()-stop));
	}

	/**
	 * Fetches the next result of the query started by SQLInit, and throws if the instance was
	 * never initialised. On the direct path the query is closed once a result reports isLastRow,
	 * so one more call afterwards throws "already closed". No such check is made here on the EJB
	 * paths.
	 */
	public SQLInfo SQLMore( ) throws Exception {
		long stop = System.currentTimeMillis();

		SQLInfo info = null;
		if(usedDsCfg == null) throw new Exception("SQLQuery not init !");
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.SQLMore with DirectDto !");
			if(query == null) throw new Exception("SQLQuery not init or already closed !");
			info = query.SQLMore();
			// Example: a query that yields three results. The third reports isLastRow, so the
			// query is closed and set to null, and a fourth call throws.
			if(info.isLastRow()) {
				query.close();
				query = null;
			}
		}else if(usedDsCfg.getEjbConnectValue()==1) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.SQLMore with EjbLocal .. use STATEFUL_SB !");
			info = dtoSBStatefulLocal.SQLMore();
		}else if (usedDsCfg.getEjbConnectValue()==0){
			sysLog.debug("Time-Check Breakpoint: DtoConnect.SQLMore with EjbRemote .. use STATEFUL_SB !");
			info = dtoSBStateful.SQLMore();
		}
		sysLog.debug("Time-Check Breakpoint: DtoConnect.SQLMore in "+(System.currentTimeMillis()-stop));
		return info;
	}

	/**
	 * Same flow as SQLMore, but maxFetchRows is passed through to the back end. The direct path
	 * closes the query after the last row in the same way.
	 */
	public SQLInfo SQLMoreMoveable(int maxFetchRows) throws Exception {
		long stop = System.currentTimeMillis();
		SQLInfo info = null;
		if(usedDsCfg == null) throw new Exception("SQLQuery not init !");
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.SQLMoreMoveable with DirectDto !");
			if(query == null) throw new Exception("SQLQuery not init or already closed !");
			info = query.SQLMoreMoveable(maxFetchRows);
			if(info.isLastRow()) {
				query.close();
				query = null;
			}
		}else if(usedDsCfg.getEjbConnectValue()==1) {
			sysLog.debug("Time-Check Breakpoint: DtoConnect.SQLMoreMoveable with EjbLocal .. use STATEFUL_SB !");
			info = dtoSBStatefulLocal.SQLMoreMoveable(maxFetchRows);
		}else if (usedDsCfg.getEjbConnectValue()==0){
			sysLog.debug("Time-Check Breakpoint: DtoConnect.SQLMoreMoveable with EjbRemote .. use STATEFUL_SB !");
			info = dtoSBStateful.SQLMoreMoveable(maxFetchRows);
		}
		sysLog.debug("Time-Check Breakpoint: DtoConnect.SQLMoreMoveable in "+(System.currentTimeMillis()-stop));
		return info;
	}



	/**
	 * Returns the count computed by the back end for the filter and handle. Before dispatching,
	 * the filter is checked against the handle's group with checkDsAndDtoGrCfg, and a null filter
	 * throws.
	 */
	public int count(Filter filter, DTOBaseHandle handle) throws Exception {
		long stop = System.currentTimeMillis();
		checkInit(handle);
		if(filter == null) throw new Exception("filter for countSql is NULL");
		filter.checkDsAndDtoGrCfg(handle.getDtoGroupIndex());

		// Stays -1 when the connect value is outside 0 to 2, since no branch then assigns it.
		int cnt = -1;
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint:  DtoConnect.count with DirectDto !");
			DtoHandleUtil util = new DtoHandleUtil(connect);
			cnt = util.count(filter, handle);
		}else if(usedDsCfg.getEjbConnectValue()==1) {
			sysLog.debug("Time-Check Breakpoint:  DtoConnect.count with EjbLocal !");
			cnt = dtoSBLocal.count(filter, handle);
		}else if (usedDsCfg.getEjbConnectValue()==0){
			sysLog.debug("Time-Check Breakpoint:  DtoConnect.count with EjbRemote !");
			cnt = dtoSB.count(filter, handle);
		}
		sysLog.debug("Time-Check Breakpoint:  DtoConnect.count in "+(System.currentTimeMillis()-stop));
		return cnt;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// table administration

	public void createTable(DTOBaseHandle handle) throws Exception{
		// Table administration uses the same three-way dispatch as the writes, keyed by the
		// handle's group; a null handle returns without action.
		long stop = System.currentTimeMillis();
		if(! checkInit(handle)) return;
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint:  DtoConnect.createTable with  DirectDto !");
			DtoHandleUtil util = new DtoHandleUtil(connect);
			util.createTable(handle);
		}else if(usedDsCfg.getEjbConnectValue()==1) {
			sysLog.debug("Time-Check Breakpoint:  DtoConnect.createTable with  EjbLocal !");
			dtoSBLocal.createTable(handle);
		}else if (usedDsCfg.getEjbConnectValue()==0){
			sysLog.debug("Time-Check Breakpoint:  DtoConnect.createTable with  EjbRemote !");
			dtoSB.createTable(handle);
		}
		sysLog.debug("Time-Check Breakpoint:  DtoConnect.createTable in "+(System.currentTimeMillis()-stop));
	}

	/**
	 * Only the first handle in the vector decides the group, and a null or empty vector returns
	 * without action.
	 */
	public void createTables(Vector handles) throws Exception{
		long stop = System.currentTimeMillis();
		if(! checkInit(handles)) return;
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint:  DtoConnect.createTable with  DirectDto !");
			DtoHandleUtil util = new DtoHandleUtil(connect);
			util.createTables(handles);
		}else if(usedDsCfg.getEjbConnectValue()==1) {
			sysLog.debug("Time-Check Breakpoint:  DtoConnect.createTable with  EjbLocal !");
			dtoSBLocal.createTables(handles);
		}else if (usedDsCfg.getEjbConnectValue()==0){
			sysLog.debug("Time-Check Breakpoint:  DtoConnect.createTable with  EjbRemote !");
			dtoSB.createTables(handles);
		}
		sysLog.debug("Time-Check Breakpoint:  DtoConnect.createTable in "+(System.currentTimeMillis()-stop));
	}

	/**
	 * Same dispatch as createTable.
	 */
	public void dropTable(DTOBaseHandle handle) throws Exception{
		long stop = System.currentTimeMillis();
		if(! checkInit(handle)) return;
		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint:  DtoConnect.dropTable with  DirectDto !");
			DtoHandleUtil util = new DtoHandleUtil(connect);
			util.dropTable(handle);
		}else if(usedDsCfg.getEjbConnectValue()==1) {
			sysLog.debug("Time-Check Breakpoint:  DtoConnect.dropTable with  EjbLocal !");
			dtoSBLocal.dropTable(handle);
		}else if (usedDsCfg.getEjbConnectValue()==0){
			sysLog.debug("Time-Check Breakpoint:  DtoConnect.dropTable with  EjbRemote !");
			dtoSB.dropTable(handle);
		}
		sysLog.debug("Time-Check Breakpoint:  DtoConnect.dropTable in "+(System.currentTimeMillis()-stop));
	}

	public void dropTables(Vector handles) throws Exception{
		long stop = System.currentTimeMillis();

		// As in createTables, the first handle binds the group, and an empty vector skips the
		// call.
		if(! checkInit(handles)) return;

		if(usedDsCfg.getEjbConnectValue()==2) {
			sysLog.debug("Time-Check Breakpoint:  DtoConnect.dropTables with  DirectDto !");
			DtoHandleUtil util = new DtoHandleUtil(connect);
			util.dropTables(handles);
		}else if(usedDsCfg.getEjbConnectValue()==1) {
			sysLog.debug("Time-Check Breakpoint:  DtoConnect.dropTables with  EjbLocal !");
			dtoSBLocal.dropTables(handles);
		}else if (usedDsCfg.getEjbConnectValue()==0){
			sysLog.debug("Time-Check Breakpoint:  DtoConnect.dropTables with  EjbRemote !");
			dtoSB.dropTables(handles);
		}
		sysLog.debug("Time-Check Breakpoint:  DtoConnect.dropTables in "+(System.currentTimeMillis()-stop));
	}

}
