package com.melvitro.dto.base;

import com.spirit.xds.codes.mapping.DtoCodeMapper;
import com.melvitro.cfg.DataSourceCfgs;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.creator.DtoCreatorFac;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Category;

/**
 *  Diese Util Klasse bietet methoden zur Verwaltung von DtoGroups an
 *
 */
public class DtoGroupUtil {


    /** logger */
    private static org.apache.log4j.Category sysLog =
	    org.apache.log4j.Category.getInstance("spirit.dtos.base.group.GroupUtil");

    /**
     * initialisiere das DtoSystem, reagiere auf neue Dto's (build Version)
     * und registriere die Group reagiere auf neue Build
     *
     * @param creatorFac {@link com.melvitro.dto.base.creator.DtoCreatorFac}
     * @throws Exception
     */
    public static void init(DtoCreatorFac creatorFac) throws Exception {
	// Defaults to checking tables and honoring the stored build version, so tables are only
	// checked when the version changed.
	init(creatorFac, false, true);
    }

    /**
     * ruft intern immer init(creatorFac, false, checkTables)
     *
     * @param creatorFac
     * @param checkTables
     * @throws Exception
     */
    public static void init(DtoCreatorFac creatorFac, boolean checkTables) throws Exception {
	init(creatorFac, false, checkTables);
    }

    /**
     * initialisiere das DtoSystem, registriere die Group und pruefe ggf die Tabellen
     *
     * @param creatorFac
     * @param ignoreVersion
     * @param checkTables
     * @throws Exception
     */
    public static void init(DtoCreatorFac creatorFac, boolean ignoreVersion, boolean checkTables) throws Exception {
	sysLog.info("###################### init start ( checkTables:" + checkTables + ", ignoreVersion:" + ignoreVersion + ", DtoCreaVersion:" + creatorFac.getDtoGroupVersion() + " )");
	long stop = System.currentTimeMillis();
	// The factory is registered before the table check, so it stays registered even if
	// createTables throws.
	DtoGroupCreatorFac.registerDtoGroupCreatorFac(creatorFac);
	if (checkTables) {
	    createTables(creatorFac, ignoreVersion);
	}
	sysLog.info("###################### init in :" + (System.currentTimeMillis() - stop));
    }

    /**
     * erzeuge die Tabellen,
     * diese Methode führt das creatTables auch nur aus wenn die aktuelle build version !!!!
     * sich geaendert hat.
     *
     * @param creatorFac
     * @param ignoreVersion
     * @throws Exception
     */
    private static void createTables(DtoCreatorFac creatorFac, boolean ignoreVersion) throws Exception {
	if (creatorFac == null) {
	    throw new Exception("DtoGroupUtil createTables  DtoCreatorFac  is null !");
	}
	Properties props = new Properties();
	File infoDir = DtoCodeMapper.instance().getPropFile("DtoInfoDir", "DtoInfo", "|DtoInfo");
	Vector vecHandles = creatorFac.getDtoHandlesAsVec();
	String groupInfo = "groupName :" + creatorFac.getDtoGourpName() + ", groupIndex :" + creatorFac.getDtoGroup() + ", groupSize :" + vecHandles.size() + ", groupVersion: " + creatorFac.getDtoGroupVersion();
	sysLog.info(" init " + groupInfo);
	//
	// ################### check db ..
	// ggf erzeuge die DB daten nur ex den Tabellen nicht die Verbindung
	sysLog.info(" check If create Tables ......");
	infoDir.mkdirs();
	File infoPath = new File((new File(infoDir, "Dtos-" + creatorFac.getDtoGourpName() + ".properties")).getAbsolutePath());
	// An empty file is created so the FileInputStream below never fails on a first start; empty
	// props mean no stored version, so the tables get checked.
	if (!infoPath.exists()) {
	    // create the dto Info props ...
	    sysLog.info(" infoFile not exists create it .." + infoPath.getAbsolutePath());
	    FileOutputStream fileOut = new FileOutputStream(infoPath);
	    fileOut.close();
	} else {
	    sysLog.info(" infoFile found in : " + infoPath.getAbsolutePath());
	}
	FileInputStream in = new FileInputStream(infoPath);
	try {
	    props.load(in);
	} finally {
	    in.close();
	}
	checkDbInit(creatorFac.getDtoGroup(), creatorFac.getDtoGroupVersion(), vecHandles, props, ignoreVersion);
	// Props are written back only if checkDbInit returned normally; after a failure the old
	// version stays, so the next start checks the tables again.
	FileOutputStream out = new FileOutputStream(infoPath);
	try {
	    props.store(out, "Acme-Suite-DtoInfo.. " + groupInfo);
	} finally {
	    out.close();
	}
    }

    /**
     * Intern, checkDatabase..
     *
     * @param dtoGroup
     * @param newVersion
     * @param vecHandles
     * @param props
     * @param ignoreVersion
     * @throws Exception
     */
    private static void checkDbInit(int dtoGroup, int newVersion, Vector vecHandles, Properties props, boolean ignoreVersion) throws Exception {
	String dtoVersion = props.getProperty("DtoBuildVersion");
	sysLog.info(" last started DtoBuildVersion >" + dtoVersion);
	sysLog.info(" DtoDict.DtoBuildVersion >" + newVersion);
	sysLog.info(" ignoreVersion >" + ignoreVersion);
	//
	if ((!ignoreVersion) && (dtoVersion != null) && (Integer.parseInt(dtoVersion) == newVersion)) {
	    // do not check tables DtoBuilderVersion vergleichen!!!
	    sysLog.info(" not check tables DtoBuilderVersion equals (" + newVersion + ")");
	} else {	// erzeuge die Tabellen
	    sysLog.info(" is checking tables (new DtoBuildVersion) !!!");
	    // hole aktuelle connectValue
	    int tmp = DataSourceCfgs.instance().getDsCfgForDtoGroup(dtoGroup).getEjbConnectValue();
	    sysLog.info(" checkDbInit.setDtoConnectValue to >2");
	    // setze connectValue auf 2
	    DataSourceCfgs.instance().getDsCfgForDtoGroup(dtoGroup).setEjbConnectValue(2);
	    // The outer catch only prints the trace and rethrows; the inner finally has already
	    // restored the connect value by then.
	    try {
		DtoConnect connect = new DtoConnect();
		try {
		    connect.create();
		    connect.createTables(vecHandles);
		} finally {
		    // The finally block restores the saved connect value even when create or createTables
		    // throws, so the group never keeps value 2.
		    connect.remove();
		    // setze wieder auf alter connectValue
		    sysLog.info(" checkDbInit.setDtoConnectValue back to >" + tmp);
		    DataSourceCfgs.instance().getDsCfgForDtoGroup(dtoGroup).setEjbConnectValue(tmp);
		}
	    } catch (Exception ex) {
		ex.printStackTrace();
		throw ex;
	    }
	}
	// The new version is recorded on both paths, including ignoreVersion, so an unchanged build
	// skips the check next time.
	props.setProperty("DtoBuildVersion", newVersion + "");
    }
}
