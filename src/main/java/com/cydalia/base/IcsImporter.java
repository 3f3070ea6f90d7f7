/*
 * Imports iCalendar data into a calendar node. processData looks up the node named by the
 * calnodeid key, turns the bytes into the comma-separated date:name text that CalObject parses,
 * and stores it as that node's data property. It returns status 1 when the node is missing and 0
 * otherwise, including when data is null or no entry is found.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.Status;
import com.cydalia.foxcore.services.IFoxImporter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class IcsImporter implements IFoxImporter {

	
	@Override
	public Status processData(Map<String, String> keys, byte[] data) {
		
		String calNodeId = keys.get("calnodeid");
		if (data != null) {
		
			// A node of a type other than CalObject makes this cast throw ClassCastException.
			CalObject calNode = (CalObject) FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(calNodeId);			
			if (calNode == null) {
				return new Status(1, "Calendar node not found:"+calNodeId);
			} else {

				String prop = parseIcsFile(data);
				if (prop != null) {
					FoxCoreService.getInstance().getFoxConfiguration().setPropertyValue(calNode.getId(), "data", prop, null);
				}
			}
		}
		return new Status(0);
	}

	
	private String parseIcsFile(byte[] data) {
		
		StringBuffer sb = null;
		String name = null;
		String date = null;
		try {
			InputStream is = new ByteArrayInputStream(data);
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String str;			 
			while ((str = in.readLine()) != null) {
				if (str != null) {
					if (str.startsWith("SUMMARY")) {
						// Both values are taken after the first colon, so
						// DTSTART;VALUE=DATE:20200101 gives 20200101 and SUMMARY:New Year gives
						// New Year.
						int i = str.indexOf(":");
						if (i > 0) {
							name = str.substring(i+1);
						}
					} else if (str.startsWith("DTSTART")) {
						int i = str.indexOf(":");
						if (i > 0) {
							date = str.substring(i+1);
						}
					} 
				}
				// An entry is written when its event ends, so its SUMMARY is used whether it comes
				// before or after DTSTART.
				if (str.startsWith("END:VEVENT") && date != null) {					
					// Entries are joined by commas; an event without a SUMMARY still yields its
					// date followed by a bare colon, as in 20200101:.
					if (sb == null) {
						sb = new StringBuffer();
					} else {
						sb.append(",");
					}
					sb.append(date);
					sb.append(":");
					if (name != null) {
						sb.append(name);				
						name = null;
					}
					
					date = null;
				}
			}
			
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// null when no event had a DTSTART, in which case processData leaves the data property
		// unchanged.
		return (sb != null ? sb.toString() : null);	
		
	}
	
}
