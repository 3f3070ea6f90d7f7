/*
 * Stand-in for the host's FoxActivator (host server API, not published): the base of a bundle's
 * activator. start registers the bundle's node descs; stop removes them again. A desc name maps to
 * its node class through the bundle's resource nodedescs.properties.
 */
package com.cydalia.foxcore.base;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public abstract class FoxActivator implements BundleActivator {

	public static final String NODE_DESCS = "nodedescs.properties";

	private Properties nodeDescs;

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		registerNodeDescs();
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		FoxCoreService.getInstance().getFoxConfiguration().unregisterNodeDescs(this);
	}

	protected abstract void registerNodeDescs();

	protected void registerNodeDesc(String name) {
		String className = nodeDescs().getProperty(name);
		if (className == null) {
			throw new IllegalStateException("node desc " + name + " is not in " + NODE_DESCS);
		}
		try {
			Class<? extends FoxNode> cls = Class.forName(className, true, getClass().getClassLoader()).asSubclass(FoxNode.class);
			FoxCoreService.getInstance().getFoxConfiguration().registerNodeDesc(name, cls, this);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("node class not found: " + className, e);
		}
	}

	private Properties nodeDescs() {
		if (nodeDescs == null) {
			nodeDescs = new Properties();
			try (InputStream in = getClass().getClassLoader().getResourceAsStream(NODE_DESCS)) {
				if (in == null) {
					throw new IllegalStateException(NODE_DESCS + " is missing");
				}
				nodeDescs.load(in);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return nodeDescs;
	}
}
