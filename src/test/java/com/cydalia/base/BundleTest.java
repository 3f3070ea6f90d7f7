/*
 * Checks the bundle Activator and some small node types through the shared console. It covers how
 * many node descriptions and which importer start registers and stop removes. It also checks the
 * User name default, Page and StartingComplete outputs, Shutdown outputs on shutdown and reboot,
 * and the next fire time printed by Tester in its own JVM.
 */
package com.cydalia.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydalia.foxcore.services.FoxImporterService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class BundleTest extends StandIn {

	@Test
	void startRegistersDescsAndImporterStopRemovesThem() throws Exception {
		Activator bundle = new Activator();
		// A null context is passed to both start and stop, and the test relies only on their
		// effects on the shared configuration and importer service.
		bundle.start(null);
		assertEquals(21, CONFIG.getNodeDescs().size());
		assertEquals(CalObject.class, CONFIG.getNodeDescs().get("Calendar"));
		assertEquals(com.cydalia.visu.Category.class, CONFIG.getNodeDescs().get("VisuCategory"));
		assertEquals(BeforeShutdown.class, CONFIG.getNodeDescs().get("Shutdown"));
		assertTrue(FoxImporterService.getInstance().getService("ics") instanceof IcsImporter);

		bundle.stop(null);
		assertNull(FoxImporterService.getInstance().getService("ics"));
		assertTrue(CONFIG.getNodeDescs().isEmpty());
		// Restarting matters because the host is shared by every test class in this JVM, and later
		// tests need the descriptions registered again.
		bundle.start(null);
	}

	@Test
	void userTakesNodeNameUnlessSet() {
		run("create User u1 alice");
		assertEquals("alice", node("u1").getProperty("user").asString());
		run("create User u2 carol user=bob");
		assertEquals("bob", node("u2").getProperty("user").asString());
	}

	@Test
	void pageRelaysDispme() throws Exception {
		run("create Page p1 home");
		run("input p1 dispme");
		await(0, "p1", "dispme", 2000);
	}

	@Test
	void startedAndBeforeShutdown() throws Exception {
		run("create StartingComplete sc started");
		run("create Shutdown bs bs");
		await(0, "sc", "started", 2000);
		run("shutdown");
		run("reboot");
		// shutdown and reboot each emit one bs output, giving two, while started fires only once.
		assertEquals(2, outs("bs", "bs").size());
		assertEquals(1, outs("sc", "started").size());
	}

	@Test
	void testerPrintsNextFireTime() throws Exception {
		// Tester runs as a separate JVM with the same classpath, and its stderr is merged into
		// stdout so that a single reader sees every line.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Tester.class.getName()).redirectErrorStream(true).start();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			String line;
			String next = null;
			// Reading stops at the first "next firetime:" line or at end of output.
			while (next == null && (line = in.readLine()) != null) {
				if (line.startsWith("next firetime:")) {
					next = line.substring("next firetime:".length());
				}
			}
			assertNotNull(next);
			assertFalse(next.equals("null"));
			// The pattern matches Date.toString in a US locale, and the parsed time must lie in
			// the future.
			assertTrue(new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(next).after(new Date()));
		} finally {
			// The process is killed in every case, in case Tester keeps running after printing.
			p.destroy();
		}
	}
}
