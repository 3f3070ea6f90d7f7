/*
 * Tests the SystemSettings node: time zone, core id and public host at creation; NTP queries
 * against its own NtpServer; clock setting through logged system commands; autosave of the
 * configuration file; and the UDP scan used to find other cores. Many checks wait on ntpmsg
 * outputs whose text says what happened. Port 123 and the scan port are process-wide, so these
 * tests release or poll them explicitly.
 */
package com.cydalia.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydalia.foxcore.base.FoxCoreService;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class SystemSettingsTest extends StandIn {

	static final int SCAN_PORT = 63462;

	static boolean msg(Out o, String start) {
		// String.valueOf lets a missing main value compare as "null" instead of throwing.
		return String.valueOf(o.main()).startsWith(start);
	}

	@Test
	void initSetsZoneCoreIdAndPublicHost() throws Exception {
		TimeZone before = TimeZone.getDefault();
		try {
			run("create SystemSettings sys system timezone=Europe/Berlin phost=core.example");
			assertEquals("TimeZone set to: Europe/Berlin", outs("sys", "ntpmsg").get(0).main());
			assertEquals("Europe/Berlin", TimeZone.getDefault().getID());
			String made = node("sys").getProperty("coreid").asString();
			// When no coreid is given, a 10-character id is made, stored on the node and published
			// to the core service.
			assertEquals(10, made.length());
			assertEquals(made, FoxCoreService.getInstance().getCoreId());
			assertEquals("core.example", FoxCoreService.getInstance().getPublicHost());
			run("delete sys");

			run("create SystemSettings sys system coreid=fixed01");
			assertEquals("fixed01", node("sys").getProperty("coreid").asString());
			assertEquals("fixed01", FoxCoreService.getInstance().getCoreId());
		} finally {
			// The default zone is JVM-wide, so it is restored for the tests that follow.
			TimeZone.setDefault(before);
		}
	}

	@Test
	void ntpUpdateFromOwnServer() throws Exception {
		run("create SystemSettings sys system ntpserver=true ntphost=127.0.0.1");
		try {
			Out first = await(0, "sys", "ntpmsg", o -> msg(o, "Time offset="), 15000);
			assertTrue(String.valueOf(first.main()).endsWith("ms (no update necessary)"));
			int m = mark();
			await(m, "sys", "ntpmsg", o -> msg(o, "Time offset="), 5000); // the ntpint ticker asks again

			m = mark();
			// A leading bracket cannot be a valid host, so the lookup fails with an unknown-host
			// message.
			run("set sys ntphost [nohost");
			run("input sys ntpupdate");
			await(m, "sys", "ntpmsg", o -> "Error: Unknown host: [nohost".equals(o.main()), 5000);

			m = mark();
			run("set sys ntphost \"\"");
			run("input sys ntpupdate");
			await(m, "sys", "ntpmsg", o -> "NTP host is not set".equals(o.main()), 2000);
		} finally {
			// Switching the server off frees port 123 even when an assertion fails.
			run("set sys ntpserver false");
		}
	}

	@Test
	void deleteStopsTheNtpServer() throws Exception {
		run("create SystemSettings sys system ntpserver=true");
		run("delete sys");
		long end = System.currentTimeMillis() + 3000;
		while (true) {
			// Binding succeeds only once the deleted node's server has closed its socket; until
			// then the bind throws BindException, retried every 100 ms for up to 3 s.
			try (DatagramSocket s = new DatagramSocket(NtpServer.PORT)) {
				break;
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@Test
	void setTimeCallsTheClockOnlyWhenConfirmedAndFar() throws Exception {
		// The environment variable names the file where the clock commands are written, so they
		// can be checked without changing the real clock.
		Path log = Paths.get(System.getenv("FOX_CLOCK_LOG"));
		Files.deleteIfExists(log);
		run("create SystemSettings sys system");
		int m = mark();
		run("input sys settime " + (System.currentTimeMillis() + 60000) + " confirm=true");
		Out done = await(m, "sys", "ntpmsg", o -> msg(o, "Time updated, offset="), 5000);
		// Dropping every non-digit leaves the offset, so "Time updated, offset=59987ms" gives
		// 59987, which must lie between 59 and 60 seconds.
		long offset = Long.parseLong(String.valueOf(done.main()).replaceAll("\\D", ""));
		assertTrue(offset > 59000 && offset <= 60000);
		String calls = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
		assertTrue(calls.startsWith("date --utc ") && calls.contains("hwclock -w"), calls);

		m = mark();
		// An offset of 300 ms is reported but gives no update.
		run("input sys settime " + (System.currentTimeMillis() + 300) + " confirm=true");
		await(m, "sys", "ntpmsg", o -> msg(o, "Time offset=") && String.valueOf(o.main()).endsWith("(no update necessary)"), 5000);

		m = mark();
		run("input sys settime " + (System.currentTimeMillis() + 60000));
		Thread.sleep(500);
		// Without confirm nothing is output and the log is unchanged.
		assertEquals(m, mark());
		assertEquals(calls, new String(Files.readAllBytes(log), StandardCharsets.UTF_8));
	}

	@Test
	void autosaveWritesTheConfiguration() throws Exception {
		Path file = Paths.get(FoxCoreService.getConfigFile());
		run("create SystemSettings sys system autosave=1");
		// Waits out any save already triggered by the creation before deleting the file, so that
		// only the change below can recreate it.
		Thread.sleep(1500);
		Files.deleteIfExists(file);
		run("set sys corename kitchen-core");
		long end = System.currentTimeMillis() + 5000;
		while (!Files.exists(file) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).contains("kitchen-core"));
	}

	@Test
	void scanResponderAnswersWithCoreIdHostAndName() throws Exception {
		run("create SystemSettings sys system coreid=core42 corename=hall");
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(3000);
			byte[] ask = "foxcorescan".getBytes();
			s.send(new DatagramPacket(ask, ask.length, InetAddress.getLoopbackAddress(), SCAN_PORT));
			DatagramPacket p = new DatagramPacket(new byte[256], 256);
			s.receive(p);
			String answer = new String(p.getData(), 0, p.getLength());
			// The reply is the core id, an IPv4 address and the core name, each set off by
			// backslashes.
			assertTrue(answer.matches("\\\\core42\\\\[0-9.]+\\\\hall\\\\"), answer);
		}
	}

	@Test
	void controllersListOtherCores() throws Exception {
		// The other cores answer on the scan port before this core's SystemSettings can bind it.
		try (DatagramSocket others = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), SCAN_PORT))) {
			run("create SystemSettings sys system coreid=me");
			run("create Controllers ctl controllers");
			Thread responder = new Thread(() -> {
				try {
					DatagramPacket p = new DatagramPacket(new byte[64], 64);
					others.receive(p);
					// The replies include this core's own id, a duplicate c2 and a c3 whose name
					// is "null". The expected list drops the first two and leaves c3 without a
					// name.
					for (String reply : new String[] { "\\me\\127.0.0.1\\self\\", "\\c2\\127.0.0.2\\cellar\\", "\\c2\\127.0.0.2\\cellar\\",
							"\\c3\\127.0.0.3\\null\\" }) {
						others.send(new DatagramPacket(reply.getBytes(), reply.length(), p.getSocketAddress()));
					}
				} catch (Exception e) {
					// the test fails on the missing output
				}
			});
			responder.start();
			run("input ctl scan");
			Out list = await(0, "ctl", "controllers", 5000);
			assertEquals("[{\"id\":\"c2\",\"host\":\"127.0.0.2\",\"name\":\"cellar\"},{\"id\":\"c3\",\"host\":\"127.0.0.3\"}]", list.main());
		}
		run("delete sys");
		int m = mark();
		run("input ctl scan");
		// The scan socket was closed with the try block and sys is deleted, so the list comes back
		// empty.
		assertEquals("[]", await(m, "ctl", "controllers", 5000).main());
	}
}
