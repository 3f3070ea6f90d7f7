/*
 * Stand-in for the host's FoxImporterService (host server API, not published): the importers the
 * bundles register, by type.
 */
package com.cydalia.foxcore.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FoxImporterService {

	private static final FoxImporterService INSTANCE = new FoxImporterService();

	private final Map<String, IFoxImporter> importers = new ConcurrentHashMap<String, IFoxImporter>();

	public static FoxImporterService getInstance() {
		return INSTANCE;
	}

	public void registerService(String type, IFoxImporter importer) {
		importers.put(type, importer);
	}

	public void unregisterService(String type) {
		importers.remove(type);
	}

	public IFoxImporter getService(String type) {
		return importers.get(type);
	}
}
