/*
 * Applies style changes requested through syncRequest to a JSON style map held in the data
 * property. The command's object ids select listed pages, objects within one page, or all pages or
 * objects; the map is parsed from the property, changed, written back as JSON, and a status text
 * is returned.
 */
package com.cydalia.base;

import com.cydalia.foxcore.visu.JsonWriterVisuInterface;
import com.cydalia.foxcore.visu.StyleChangeCmd;
import com.cydalia.foxcore.visu.StyleMap;
import com.cydalia.foxcore.visu.VisuObject;

import java.util.Map;

public class Style extends AbstractStyle {
	
	public void init() {
	}

	public void cleanup() {
	}
	

//  ============================================
//  EVENT OVERRIDES
//  ============================================


	@Override
	public void onPropertyKey(String key) {
	}

	@Override
	public void onPropertyData(String data) {
	}

	
	// type 1 adds a style property, type 2 removes one
	@Override
	public Object syncRequest(int type, Object load) {
		System.out.println ("SANC:" + type + ", load?" + load);
		if (type == 1 || type == 2) {
			// Types 1 and 2 expect a StyleChangeCmd as load.
			StyleChangeCmd sc = (StyleChangeCmd) load;
			String statusText = "there was nothing to do";
			
			// The ids "pages" and "objects" select every page or every object instead of listed
			// ids.
			boolean allPages = "pages".equals(sc.objIds);
			boolean allObjects = "objects".equals(sc.objIds);
			
			// Otherwise objIds is a ";"-separated list of ids.
			String[] pIds = sc.objIds.split(";");
			
			String jsonStyle = getPropertyData();
			StyleMap modifieldMap = StyleMap.createStyleMapFromJson(jsonStyle);
			
			if (type == 1) {
				if (!allObjects && !allPages) {
					// Without keyPageId the ids name pages; with it they name objects on that
					// page.
					if (sc.keyPageId == null) {
						for (String pid : pIds) {
							modifieldMap.setProperty(pid, sc.propKey, sc.propVal);
						}
						statusText = "Style property added to one or more page(s)";
					} else {
						for (String pid : pIds) {
							modifieldMap.setProperty(sc.keyPageId, pid, sc.propKey, sc.propVal);
						}
						statusText = "Style property added to one or more object(s)";
					}	
				} else {
					// Adding to all pages or objects needs a flat page map built from the
					// command's visu node, while removal works on the style map alone.
					JsonWriterVisuInterface jw = new JsonWriterVisuInterface(sc.visuNode, null, null);
					final VisuObject vo = jw.getVisuObjects();
					Map<String, VisuObject> pages = jw.createFlatPageMap(vo);

									
					if (allPages) {
						modifieldMap.setPropertyOnAllPages(pages, sc.propKey, sc.propVal);
						statusText = "Style property added to all Pages";
					} else if (allObjects) {
						modifieldMap.setPropertyOnAllObjects(pages, sc.propKey, sc.propVal);
						statusText = "Style property added to all Objects";
					}
				}
			} else if (type == 2) {
				if (!allObjects && !allPages) {
					if (sc.keyPageId == null) {
						for (String pid : pIds) {
							modifieldMap.removeProperty(pid, sc.propKey);
						}
						statusText = "Style property removed from one or more page(s)";
					} else {
						for (String pid : pIds) {
							modifieldMap.removeProperty(sc.keyPageId, pid, sc.propKey);
						}
						statusText = "Style property removed from one or more object(s)";
					}	
				} else {
					if (allPages) {
						modifieldMap.removePropertyOnAllPages(sc.propKey);
						statusText = "Style property removed from all pages";
					} else if (allObjects) {
						modifieldMap.removePropertyOnAllObjects(sc.propKey);
						statusText = "Style property removed from all objects";
					}
				}
			}
			
			System.out.println ("modifieldMap:" + modifieldMap);
			
			// The changed map replaces the whole data property.
			updatePropertyData(modifieldMap.toJson());
			
			
			return statusText;
			
		}
		// Other request types go to the inherited handler.
		return super.syncRequest(type, load);
	}

}
