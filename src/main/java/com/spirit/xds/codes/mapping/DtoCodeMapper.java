package com.spirit.xds.codes.mapping;

import com.melvitro.cfg.ConfigProps;

import java.io.File;

/**
 * Finds the folders of the dto info files.
 */
public class DtoCodeMapper {

	private static DtoCodeMapper instance = null;

	public static synchronized DtoCodeMapper instance() {
		if(instance == null) instance = new DtoCodeMapper();
		return instance;
	}

	/**
	 * the folder that the setting propKey names, else defaultDir under the
	 * working folder; searchPath ("|DtoInfo") is the caller's hint and not used here
	 */
	public File getPropFile(String propKey, String defaultDir, String searchPath) {
		String dir = ConfigProps.getProperty(propKey);
		return new File((dir == null || dir.length() == 0) ? defaultDir : dir).getAbsoluteFile();
	}
}
