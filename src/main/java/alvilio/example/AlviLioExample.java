/*
 * Runs a demonstration of a two-type dto group, PATIENT and VISIT, where column 1 of VISIT holds a
 * patient's primary key. For each name from the third argument on, it builds a patient with one
 * attached visit, writes them all, counts both tables, fetches them, deletes the first patient
 * with its visits and prints each step. Finally it draws the fill level of the given folder into
 * the given JPEG file and prints the figures EvbeFenImg returns. A datasource must be set up for
 * dto group 1.
 */
package alvilio.example;

import com.melvitro.dto.base.DTOBaseHandle;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.base.DtoGroupUtil;
import com.melvitro.dto.base.ForeignHolder;
import com.melvitro.dto.base.connect.DtoConnect;
import com.melvitro.dto.base.connect.DtoSqlFetcher;
import com.melvitro.dto.base.creator.DtoCreatorFac;
import com.melvitro.dto.base.delete.DeleteHandle;
import com.melvitro.dto.filter.Filter;

import evbefen.EvbeFenImg;
import evbefen.EvbeFenImgInfo;

import java.io.File;
import java.util.ArrayList;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Example of a caller of the DTO library and of EvbeFenImg: writes a patient
 * with a visit for each name, counts, fetches and deletes them on the database
 * of melvitro.properties, then draws the fill level of a folder into a JPEG.
 */
public class AlviLioExample {

	public static void main(String[] args) throws Exception {
		// At least one name is required, because patients.get(0) further down expects a first
		// patient.
		if(args.length < 3) {
			System.out.println("usage: AlviLioExample <folder> <jpeg file> <patient name>...");
			return;
		}
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);
		// Dict indexes 0 and 1 must be distinct and start at 0, since DtoCreatorFac stores each
		// handle at its own dict index.
		DTOBaseHandle patient = new DTOBaseHandle(1, 0, "PATIENT", new String[] { "ID", "NAME" }, new String[] { "VARCHAR(40)", "VARCHAR(80)" });
		DTOBaseHandle visit = new DTOBaseHandle(1, 1, "VISIT", new String[] { "ID", "PATIENT_ID", "NOTE" }, new String[] { "VARCHAR(40)", "VARCHAR(40)", "VARCHAR(80)" });
		// Column 1 (PATIENT_ID) of VISIT holds the primary key of a dto of dict type 0, PATIENT.
		visit.getVecForeign().add(new ForeignHolder(1, 0, "PATIENT"));
		DtoGroupUtil.init(new DtoCreatorFac(1, "Example", 1, new DTOBaseHandle[] { patient, visit }));

		DtoConnect connect = new DtoConnect();
		connect.create();
		ArrayList patients = new ArrayList();
		for(int i = 2; i < args.length; i++) {
			DtoBase p = patient.createDto();
			// For the name Ann, the primary key becomes "P-Ann" and the visit gets "V-Ann". Its
			// column 1 repeats "P-Ann" so that it points at this patient.
			p.setValue(0, "P-" + args[i]);
			p.setValue(1, args[i]);
			DtoBase v = visit.createDto();
			v.setValue(0, "V-" + args[i]);
			v.setValue(1, "P-" + args[i]);
			v.setValue(2, "first visit of " + args[i]);
			// Attaches the visit as a child of the patient, so it travels with the patient in the
			// list written below.
			p.addOrSetDto(v);
			patients.add(p);
			System.out.println("written: " + p.toStringDto(true, true));
		}
		connect.insertsOrUpdates(patients, null);
		Filter filter = new Filter(1);
		System.out.println("counted: " + connect.count(filter, patient) + " patients, " + connect.count(filter, visit) + " visits");
		filter.createFetchResult(patient);
		filter.createFetchResult(visit);
		ArrayList fetched = new DtoSqlFetcher(connect, filter).all();
		for(int i = 0; i < fetched.size(); i++) System.out.println("fetched: " + ((DtoBase) fetched.get(i)).toStringDto(true, true));
		DtoBase first = (DtoBase) patients.get(0);
		// A DeleteHandle naming VISIT makes the visits that point at this patient go along with
		// it.
		connect.deleteTree(first, new DeleteHandle(visit));
		// Counts with a new Filter(1) that has no fetch results, not with the filter used for
		// fetching above.
		System.out.println("deleted: " + first.getValue(1) + " with its visits, " + connect.count(new Filter(1), patient) + " patients left");
		connect.remove();

		EvbeFenImgInfo info = new EvbeFenImg().saveEvbeFenImg(new File(args[1]), args[0], "Example", 1024f, 4096f, 400, 300, 0f);
		System.out.println("image " + args[1] + " of " + args[0] + ": size " + info.getDiskSize() + " MB, free " + info.getDiskFree()
				+ " MB, used " + info.getDiskUsed() + " MB, " + info.getImg().length + " bytes");
	}
}
