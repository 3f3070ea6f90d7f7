/*
 * Registers this bundle's node descriptors with the framework by name when the activator runs
 * registerNodeDescs, and adds an IcsImporter to the importer service under the key "ics". On stop
 * the base activator shuts down first, and then the "ics" importer is unregistered again.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxActivator;
import com.cydalia.foxcore.services.FoxImporterService;

import org.osgi.framework.BundleContext;

/**
 * Activator class for this bundle.
 */
public class Activator extends FoxActivator {

	@Override
	protected void registerNodeDescs() {
		registerNodeDesc( "SystemSettings" );
		registerNodeDesc( "User" );
		registerNodeDesc( "Users" );
		registerNodeDesc( "Sequence" );
		registerNodeDesc( "Cloud" );
		registerNodeDesc( "Backup" );
		registerNodeDesc( "Controller" );
		registerNodeDesc( "Controllers" );
		registerNodeDesc( "Message" );
		registerNodeDesc( "Scheduler" );
		registerNodeDesc( "Calendar" );
		registerNodeDesc( "Calendars" );
		registerNodeDesc( "Visu" );
		registerNodeDesc( "RefContainer" );
		registerNodeDesc( "RefObject" );
		registerNodeDesc( "Style" );
		registerNodeDesc( "Page" );
		registerNodeDesc( "VisuCategory" );
		registerNodeDesc( "SystemEvents" );
		registerNodeDesc( "StartingComplete" );
		registerNodeDesc( "Shutdown" );
		FoxImporterService.getInstance().registerService("ics", new IcsImporter());
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		super.stop(bundleContext);
		FoxImporterService.getInstance().unregisterService("ics");
	}

}
