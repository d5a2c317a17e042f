/*
 * Turns the rows of a filtered SQL query into assembled root DTOs, one per call to next(), by
 * hooking each fetched child DTO into its parent. The constructor sorts the filter's result
 * elements into a handle array indexed by DTO dictionary index and starts the query with SQLInit;
 * each batch after that comes from SQLMore as an SQLInfo whose root data vector holds rows, each
 * row being a Vector of DtoBase objects. Rows are grouped by the root DTO's value 0: while it
 * stays the same, children accumulate in two PK-keyed maps, and when it changes the finished root
 * is returned while the row that changed it waits for the next call.
 */
package com.melvitro.dto.base.connect;

import com.melvitro.cfg.ConfigProps;
import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.ForeignHolder;
import com.melvitro.dto.base.Utilities;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;
import com.melvitro.dto.db.SQLInfo;
import com.melvitro.dto.filter.Filter;
import com.melvitro.dto.filter.FilterElement;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 * Holds per-fetch state (current batch, pending root key, maps, counters), so one instance serves
 * one query and its calls must not be interleaved.
 */
public class DtoSqlFetcher {

    /**
     * conn
     */
    private DtoConnect connect = null;
    /**
     * Current batch from SQLMore; null until the first _next call, and also the object allAndInfo
     * returns with the result list attached.
     */
    private SQLInfo sqlhandl = null;
    /**
     * Sized to the number of creators in the root's DTO group; slots for DTO types not in the
     * filter stay null.
     */
    private DTOBaseHandle[] allhandles = null;
    /**
     * Value 0 of the root DTO being assembled; null between roots, and a root row arriving while
     * it is null starts a new group.
     */
    private String lastChangeIndicatorPK = null;
    /**
     * used for fetch !!
     */
    private int rootDtoDictIndex = 0;
    /**
     * Non-master-data DTOs keyed only by their value-0 key, so DTO types share one key space here
     * and the dictionary index only picks the map.
     */
    private HashMap dataH = null;
    /**
     * stammdaten.....
     */
    private HashMap dataHStammDaten = null;
    /**
     * The filter whose first result element defines the root DTO.
     */
    private Filter f = null;
    /**
     * True when rows are assumed to arrive ordered by root PK, which lets clearDataH drop dataH at
     * each root boundary.
     */
    private boolean usePKOrderBy = false;
    /**
     * nur ein Dto im Filter
     */
    private boolean onlyOneHandleUsed = false;
    /**
     * Diagnostic counters for getInfoStr only: roots returned, rows processed, DTOs stored and
     * DTOs seen.
     */
    private int rootCnt = 0;
    private int rowCnt = 0;
    private int dtoCntAdded = 0;
    private int dtoCntReceived = 0;
    
    private static org.apache.log4j.Category sysLog = org.apache.log4j.Category.getInstance("spirit.dtos.db.query.SqlFetcher");

    /**
     * Throws if the filter has no result elements, before any SQL is started.
     */
    public DtoSqlFetcher(DtoConnect connect, Filter f) throws Exception {
	if (ConfigProps.getDbFetchLogLevel() >= 1) {
	    sysLog.debug("#### new DtoSqlFetcher #### usedLogLevel >" + ConfigProps.getDbFetchLogLevel());
	}
	_init(connect, f);
    }
    
    /**
     * Handles must be built before SQLInit so that the root element's automatic order-by is
     * already on the filter when the query is set up.
     */
    private void _init(DtoConnect connect, Filter f) throws Exception {
	if (ConfigProps.getDbFetchLogLevel() >= 4) {
	    logInfo("#### _init #### ");
	}
	this.connect = connect;
	this.f = f;
	allhandles = _createHandles();
	dataH = new java.util.HashMap();
	dataHStammDaten = new java.util.HashMap();
	connect.SQLInit(f);
    }

    /**
     * generiere das allhandles Array darin können alle unsere DTOHandler anhand
     * des indices gefunden werden.
     *
     * @return DTOBaseHandle[]
     */
    private DTOBaseHandle[] _createHandles() throws Exception {
	// Element 0 is the root; its group's creator count sizes the handle array.
	Vector filterel = f.getResultVector();
	if (filterel.size() == 0) {
	    throw new Exception("No DtoHandle found -> use 'filter.createFetchResult....'");
	}
	// With a single element, master-data handling is switched off and clearDataH empties both
	// maps.
	if (filterel.size() == 1) {
	    if (ConfigProps.getDbFetchLogLevel() >= 3) {
		logInfo("#### _createHandles #### filterel.size() == 1 !!!!!! onlyOneHandleUsed !!!!!!");
	    }
	    onlyOneHandleUsed = true;
	}
	DTOBaseHandle rootDtoHandle = ((FilterElement) filterel.elementAt(0)).getDTOBaseUtil();
	DTOBaseHandle allh[] = new DTOBaseHandle[DtoGroupCreatorFac.getCreatorFac(rootDtoHandle.getDtoGroupIndex()).getDtoCreators().length];
	for (int i = 0; i < filterel.size(); i++) {
	    FilterElement fe = (FilterElement) filterel.elementAt(i);
	    DTOBaseHandle dtoHandle = fe.getDTOBaseUtil();
	    dtoHandle.setOutPutListener(f.getOutPutListener());
	    // Placing by dictionary index lets rows look up their handle straight from
	    // dto.getDtoDictIndex().
	    allh[dtoHandle.getDtoDictIndex()] = dtoHandle;
	    if (ConfigProps.getDbFetchLogLevel() >= 3) {
		logInfo("#### _createHandles #### addDtoHandle ... " + dtoHandle.getClass().getName());
	    }
	    if (i == 0) {
		rootDtoDictIndex = dtoHandle.getDtoDictIndex();
		if (ConfigProps.getDbFetchLogLevel() >= 2) {
		    logInfo("#### rootDtoDictIndex ####  " + rootDtoDictIndex);
		}
		// PK ordering is given up only when there are several elements and the root asks for no
		// auto order-by, its own order-by or distinct; e.g. a single element with isOrderBy()
		// still sets usePKOrderBy but adds no order-by at 274.
		if (((fe.isAvoidAutoOrderBy()) || (fe.isOrderBy()) || (fe.isDistinct())) && (filterel.size() > 1)) {
		    if (ConfigProps.getDbFetchLogLevel() >= 2) {
			logInfo("####  !!! N O T !!!! autoCreateOrderBy PK ####  ");
		    }
		} else {
		    // Wir nutzen den order By PK
		    usePKOrderBy = true;
		    // The automatic order-by is logged as the PK order-by and keeps each root's rows
		    // consecutive, which the change-indicator grouping needs.
		    if ((!fe.isOrderBy()) && (!fe.isDistinct())) {
			if (ConfigProps.getDbFetchLogLevel() >= 2) {
			    logInfo("#### autoCreateOrderBy PK ####  ");
			}
			fe.createOrderBy(0, true);
		    }
		}
		if (ConfigProps.getDbFetchLogLevel() >= 2) {
		    logInfo("#### usePKOrderBy " + usePKOrderBy + " ####  ");
		}
	    }
	}
	return allh;
    }

    /**
     * Liefert alle Ergebnisse als SQLInfo Objekt
     *
     * @return SQLInfo
     * @throws Exception
     */
    public SQLInfo allAndInfo() throws Exception {
	// Drains next() until it returns null, so the whole result is held in memory.
	ArrayList list = new ArrayList();
	DtoBase dto = null;
	while (true) {
	    dto = next();
	    if (dto == null) {
		break;
	    }
	    list.add(dto);
	}
	if (ConfigProps.getDbFetchLogLevel() >= 5) {
	    logInfo("**** allAndInfo **** usedMemory ... " + Utilities.usedMemoryM() + " size :" + list.size());
	}
	// sqlhandl here is the last batch fetched, which now also carries the full list.
	sqlhandl.setResultList(list);
	return sqlhandl;
    }

    /**
     * Liefert alle Ergebnisse als ArrayList
     *
     * @return ArrayList
     * @throws Exception
     */
    public java.util.ArrayList all() throws Exception {
	ArrayList list = new ArrayList();
	DtoBase dto = null;
	while (true) {
	    dto = next();
	    if (dto == null) {
		break;
	    }
	    list.add(dto);
	}
	if (ConfigProps.getDbFetchLogLevel() >= 5) {
	    logInfo("**** allAndInfo **** usedMemory ... " + Utilities.usedMemoryM() + " size :" + list.size());
	}
	return list;
    }

    /**
     * Liefert das naechste Root SQL Dto aus dem Ergebnis
     *
     * @return DtoBase
     * @throws Exception
     */
    public DtoBase next() throws Exception {
	// _next returns null either when a batch is used up without a root boundary or at the end;
	// only an empty batch flagged as last row ends the loop, otherwise _next fetches more.
	DtoBase dto = null;
	while (true) {
	    dto = _next();
	    if (dto != null) {
		break;
	    } else {
		if ((sqlhandl.getRootDataV().size() == 0) && (sqlhandl.isLastRow())) {
		    if (ConfigProps.getDbFetchLogLevel() >= 5) {
			logInfo("**** next() **** !!! L AS T - R O W !!! ");
		    }
		    break;
		} else {
		    if (ConfigProps.getDbFetchLogLevel() >= 6) {
			logInfo("**** next() **** N O T - L A S T - R O W ");
		    }
		}

	    }
	} // endLoop
	// The final root has no following row to trigger a key change, so it is taken from the map
	// here once the last batch is empty.
	if (sqlhandl.isLastRow()) { // das letzte Dto kuemmere dich um den RootDto
	    if ((sqlhandl.getRootDataV().size() == 0) && (lastChangeIndicatorPK != null)) {
		dto = getDtoFromDataH(rootDtoDictIndex, lastChangeIndicatorPK);
		lastChangeIndicatorPK = null;
		if (ConfigProps.getDbFetchLogLevel() >= 1) {
		    logInfo("next !!!!!!! L A S T R O W !!!!!!! ", dto, null);
		}
		if (f.getOutPutListener() != null) {
		    f.getOutPutListener().fine("SqlInfo: " + sqlhandl);
		} else {
		    if (ConfigProps.getDbFetchLogLevel() >= 1) {
			logInfo(" SqlInfo: " + sqlhandl);
		    }
		}
	    }
	}
	// A null result means the query is exhausted, so leftover maps are cleared.
	if (dto != null) {
	    rootCnt++;
	    if (ConfigProps.getDbFetchLogLevel() >= 4) {
		logInfo(getInfoStr());
	    }
	} else { // clear data only if the last DataInfo was send ...
	    clearDataH();
	}
	if (ConfigProps.getDbFetchLogLevel() >= 8) {
	    if (dto != null) {
		logInfo("nextDto: " + dto.toStringDto(true, true));
	    } else {
		logInfo("nextDto  == NULL ");
	    }
	}
	return dto;
    }

    /**
     * Intern: einzelnern Elemente lesen Nutzt die Methode SQLMore() des
     * SQLStatements
     *
     * @return DtoBase
     * @throws Exception
     */
    private DtoBase _next() throws Exception {
	// A new batch is fetched only when the current one is used up and was not flagged as the last
	// row.
	if ((sqlhandl == null) || ((sqlhandl.getRootDataV().size() == 0) && (!sqlhandl.isLastRow()))) {
	    sqlhandl = _nextSql();
	    if (ConfigProps.getDbFetchLogLevel() >= 2) {
		logInfo("_next ###### NEXT SQL FETCH ######" + sqlhandl);
	    }
	}
	Vector rootDataV = sqlhandl.getRootDataV();
	// Example: rows (A,c1), (A,c2), (B,c3) with root key A then B; the first two rows attach c1
	// and c2 to A, and on the B row _checkRow reports a change, so A is returned while the B row
	// stays first in the vector.
	while (rootDataV.size() > 0) {
	    rowCnt++;
	    Vector rowV = (Vector) rootDataV.elementAt(0);
	    boolean foundNewKey = _checkRow(rowV);
	    // The row is deliberately not removed here; it is processed again on the next call, when
	    // the cleared indicator makes its root start a fresh group.
	    if (foundNewKey && (lastChangeIndicatorPK != null)) {
		DtoBase basedto = getDtoFromDataH(rootDtoDictIndex, lastChangeIndicatorPK);
		removeDtoFromDataH(rootDtoDictIndex, lastChangeIndicatorPK);
		if (ConfigProps.getDbFetchLogLevel() >= 1) {
		    logInfo("_next ###### R O O T D T O  -  F I N I S H E D ######", basedto, null);
		}
		lastChangeIndicatorPK = null;
		return basedto;
	    } else { // nein wir haben den roten Trhead noch nicht

		rootDataV.removeElementAt(0);
		for (int i = 0; i < rowV.size(); i++) {
		    DtoBase dto = (DtoBase) rowV.elementAt(i);
		    int index = dto.getDtoDictIndex();
		    DTOBaseHandle handle = allhandles[index];
		    if (rootDtoDictIndex == index) {
			// Each row carrying the root moves the indicator to that root's key.
			lastChangeIndicatorPK = (String) dto.getValue(0);
			if (ConfigProps.getDbFetchLogLevel() >= 3) {
			    logInfo("_next ******* S E T  -  C H A N G E  -  I N D E C A T O R " + lastChangeIndicatorPK, dto, null);
			}
		    }
		    Vector foreign = handle.getVecForeign();
		    for (int lw = 0; lw < foreign.size(); lw++) {
			ForeignHolder fholder = (ForeignHolder) foreign.get(lw);
			// getMyIndex names the field of this DTO that holds the parent's key; an empty or null
			// key means no parent in this row.
			int pindex = fholder.getMyIndex();
			String parentID = (String) dto.getValue(pindex);
			if ((parentID == null) || (parentID.length() < 1)) {
			    if (ConfigProps.getDbFetchLogLevel() >= 6) {
				logInfo("#### next ####  parentID == null || parentID.length() < 1 " + parentID + " for Dto >" + dto.getClass().getName());
			    }
			} else {
			    // parent ist in der Map
			    DtoBase parentDto = getDtoFromDataH(fholder.getDtoDictIndex(), parentID);
			    if (parentDto == null) {
				if (ConfigProps.getDbFetchLogLevel() >= 6) {
				    logInfo("#### next #### parentDto == null " + fholder.getDtoName() + " / " + parentID + " for Dto >" + dto.getClass().getName() + " ...... continue ..........");
				}
			    } else if (dto.getExtObj() != null) {  // if not already told to parent ...
				if (ConfigProps.getDbFetchLogLevel() >= 3) {
				    logInfo("_next  ++++++ A D D - O R - S E T - D T O ++++++  >", dto, parentDto);
				}
				parentDto.addOrSetDto(dto);
			    } else {
				if (ConfigProps.getDbFetchLogLevel() >= 3) {
				    logInfo("_next ------ !! NOT !!  A D D - O R - S E T - D T O (alreadyAdded) ------  >", dto, parentDto);
				}
			    }
			} // END Found Parent Dto
		    }
		    // Cleared only after every foreign holder is handled, so a DTO with several parents is
		    // attached to each one in this row.
		    dto.setExtObj(null); // erst nach dem printen !!!
		} // END all Dtos
	    }
	} // EndLoop
	return null;
    }

    /**
     * Legt die Dtos der Row ab und prueft ob ein neuer Root-PK beginnt
     *
     * @param rowV
     * @return found
     * @throws Exception
     */
    private boolean _checkRow(Vector rowV) throws Exception {
	// Every DTO of the row is stored, even when a key change is found, since the root may need
	// parents or children already in the maps.
	boolean found = false;
	Enumeration en = rowV.elements();
	while (en.hasMoreElements()) {
	    DtoBase dto = (DtoBase) en.nextElement();
	    // A root with no pending key marks the start of a group, so the per-root map is reset
	    // first.
	    if ((dto.getDtoDictIndex() == rootDtoDictIndex) && (lastChangeIndicatorPK == null)) { // ROOT !!
		if (ConfigProps.getDbFetchLogLevel() >= 1) {
		    logInfo("_checkRow  ****** C L E A R - D A T A H ******  >", dto, null);
		}
		clearDataH();
	    } else {
		if (ConfigProps.getDbFetchLogLevel() >= 4) {
		    logInfo("_checkRow  -----  !!! N O T !!!  C L E A R - D A T A H ----  >", dto, null);
		}
	    }
	    // Key change: this row's root has a different value 0 than the root being assembled.
	    if ((rootDtoDictIndex == dto.getDtoDictIndex()) && (lastChangeIndicatorPK != null) && (!lastChangeIndicatorPK.equals(dto.getValue(0)))) {
		if (ConfigProps.getDbFetchLogLevel() >= 1) {
		    logInfo(".\n_checkRow  ****** NEW - CHANGE - INDICATOR - PK ******  >", dto, null);
		}
		found = true;
	    }
	    addToDataH(dto);
	}
	return found;
    }

    /**
     * Saves a dto, addorset is therefor in dto context
     *
     * @param dto
     * @return boolean, returns true if is added to our dataH(otherwise it can returned into our mapping structure !)
     */
    private boolean addToDataH(DtoBase dto) {
	// Returns true when the DTO was stored; stored DTOs get the "a" marker that _next checks
	// before attaching to a parent.
	boolean added = false;
	dtoCntReceived++;
	// Master-data DTOs always overwrite their key in dataHStammDaten; when only one handle is used
	// they go to dataH like any other DTO.
	if ((!onlyOneHandleUsed) && (allhandles[dto.getDtoDictIndex()].isStammDatenDto())) {
	    dtoCntAdded++;
	    dataHStammDaten.put(dto.getDtoValue(0), dto);
	    dto.setExtObj("a");
	    added = true;
	    if (ConfigProps.getDbFetchLogLevel() >= 5) {
		logInfo("------- newDto dataHStammDaten  ------ ", dto, null);
	    }
	} else if (!dataH.containsKey(dto.getDtoValue(0))) {
	    if (ConfigProps.getDbFetchLogLevel() >= 5) {
		logInfo("------- newDto addToDataH ------ ", dto, null);
	    }
	    dtoCntAdded++;
	    dataH.put(dto.getDtoValue(0), dto);
	    dto.setExtObj("a");
	    added = true;
	} else {
	    if (ConfigProps.getDbFetchLogLevel() >= 5) {
		logInfo("######## OldDto N O T addToDataH ######## ", dto, (DtoBase) dataH.get(dto.getValue(0)));
	    }
	}
	return added;
    }

    /**
     * finde dto
     *
     * @param dtoDicIndex
     * @param pk
     * @return DtoBase
     */
    private DtoBase getDtoFromDataH(int dtoDicIndex, String pk) {
	// Returns null for DTO types not in the filter, so foreign keys to them are skipped.
	if (allhandles[dtoDicIndex] == null) {
	    return null;
	} else if ((!onlyOneHandleUsed) && (allhandles[dtoDicIndex].isStammDatenDto())) {
	    return (DtoBase) dataHStammDaten.get(pk);
	} else {
	    return (DtoBase) dataH.get(pk);
	}
    }

    /**
     * Same map choice as getDtoFromDataH, so a key is removed from the map it was stored in.
     */
    private void removeDtoFromDataH(int dtoDicIndex, String pk) {
	if ((!onlyOneHandleUsed) && (allhandles[dtoDicIndex].isStammDatenDto())) {
	    if (ConfigProps.getDbFetchLogLevel() >= 5) {
		logInfo("------- removeFromDataHStammDaten ------  " + (allhandles[dtoDicIndex]).getClass().getName() + " " + pk);
	    }
	    dataHStammDaten.remove(pk);
	} else {
	    if (ConfigProps.getDbFetchLogLevel() >= 5) {
		logInfo("------- removeFromDataH ------  " + (allhandles[dtoDicIndex]).getClass().getName() + " " + pk);
	    }
	    dataH.remove(pk);
	}
	if (ConfigProps.getDbFetchLogLevel() >= 5) {
	    logInfo("------ after removeDtoFromDataH ------  dataH.size >" + dataH.size() + ", dataHNotClearable.size >" + dataHStammDaten.size());
	}

    }

    /**
     * clear data
     */
    private void clearDataH() {
	// Without PK ordering and with several handles nothing is cleared, so DTOs from earlier rows
	// stay available as parents until the fetcher is dropped.
	if (onlyOneHandleUsed) {
	    if (ConfigProps.getDbFetchLogLevel() >= 5) {
		logInfo("------- clearDataH (dataH & dataHStammDaten)------  ");
	    }
	    dataH.clear();
	    dataHStammDaten.clear();
	} else if (usePKOrderBy) {
	    if (ConfigProps.getDbFetchLogLevel() >= 5) {
		logInfo("------- clearDataH (dataH)------  ");
	    }
	    dataH.clear();
	}
    }

    /**
     * logger
     *
     * @param what
     * @param dto
     * @param parentDto
     */
    private void logInfo(String what, DtoBase dto, DtoBase parentDto) {
	if ((dto != null) && (parentDto != null)) {
	    sysLog.info(what + " Dto >" + dto.getClass().getName() + " (" + dto.getDtoDictIndex() + ") / " + dto.hashCode() + " / " + dto.getValue(0) + " /  Parent " + parentDto.getClass().getName() + " (" + parentDto.getDtoDictIndex() + ") / " + parentDto.hashCode() + " / " + parentDto.getValue(0) + " / Info " + getInfoStr());
	} else if (dto != null) {
	    sysLog.info(what + " Dto >" + dto.getClass().getName() + " (" + dto.getDtoDictIndex() + ") / " + dto.hashCode() + " / " + dto.getValue(0) + " / Info " + getInfoStr());
	} else if (parentDto != null) {
	    sysLog.info(what + " Parent >" + parentDto.getClass().getName() + " (" + parentDto.getDtoDictIndex() + ") / " + parentDto.hashCode() + " / " + parentDto.getValue(0) + " / Info " + getInfoStr());
	}
    }

    /**
     * logger
     *
     * @return String
     */
    private String getInfoStr() {
	String usedMem = "";
	if (ConfigProps.isDbFetchMemLog()) {
	    usedMem = " / usedMem " + Utilities.usedMemoryM();
	}
	return " dataH.size > " + dataH.size() + " / dataHStammDaten.size >" + dataHStammDaten.size() + " / lastChangeIndicatorPK >" + lastChangeIndicatorPK + " / rootDtoDictIndex >" + rootDtoDictIndex + " / rootCnt >" + rootCnt + " / rowCnt " + rowCnt + " / dtosAdded " + dtoCntAdded + " / dtosReceived " + dtoCntReceived + " " + usedMem;
    }

    /**
     * logger
     *
     * @param ss
     */
    private void logInfo(String ss) {
	String usedMem = "";
	if (ConfigProps.isDbFetchMemLog()) {
	    usedMem = " / usedMem " + Utilities.usedMemoryM();
	}
	sysLog.info(ss + usedMem);
    }

    /**
     * Fetch the next sql rows
     * @return SQLInfo
     * @throws Exception
     */
    private SQLInfo _nextSql() throws Exception {
	// Each call returns the next batch from the same DtoConnect that was initialised with SQLInit.
	return connect.SQLMore();
    }
}
