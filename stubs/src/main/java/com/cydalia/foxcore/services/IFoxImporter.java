/*
 * Stand-in for the host's importer API (host server API, not published): imports a file's bytes.
 */
package com.cydalia.foxcore.services;

import com.cydalia.foxcore.base.Status;

import java.util.Map;

public interface IFoxImporter {

	Status processData(Map<String, String> keys, byte[] data);
}
