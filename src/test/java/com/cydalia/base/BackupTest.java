/*
 * Exercises Backup nodes against a BackupServer writing into a temporary directory, and Controller
 * nodes that register a multi-core link with FoxCoreService. Each step drives nodes through
 * console commands, then waits on recorded outputs. The state values it checks are 2 after start,
 * 3 once connected, 5 on failure and 1 after stop. An output mark taken before each step keeps
 * earlier outputs from satisfying a later wait.
 */
package com.cydalia.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydalia.backupserver.BackupServer;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxNode;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupTest extends StandIn {

	static int files(Path dir) {
		File[] all = dir.toFile().listFiles();
		// listFiles gives null when the path is not a readable directory, and that counts as zero
		// files.
		return all == null ? 0 : all.length;
	}

	@Test
	void backsUpToTheServer(@TempDir Path dir) throws Exception {
		// Port 0 lets the system pick a free port, which getPort then reports.
		BackupServer server = new BackupServer(0, "admin", "s3cret", dir);
		server.start();
		try {
			String where = "server=http://localhost:" + server.getPort() + " user=admin retrytostart=60000 minwait=1 interval=3600";
			run("create Backup b1 backup " + where + " pwd=s3cret");
			run("input b1 start true");
			assertEquals(2, outs("b1", "state").get(0).main());
			await(0, "b1", "msg", o -> "OK - connected to BackupServer".equals(o.main()), 10000);
			await(0, "b1", "state", o -> Integer.valueOf(3).equals(o.main()), 5000);

			int m = mark();
			run("input b1 bnow");
			await(m, "b1", "msg", o -> "Backup created".equals(o.main()), 10000);
			// The expected shape is three word characters, two digits, four digits, an underscore
			// and four digits, each part separated by a dash except the last.
			assertTrue(String.valueOf(outs("b1", "lastbackup").get(0).main()).matches("\\w{3}-\\d\\d-\\d{4}_\\d{4}"));
			assertEquals(1, files(dir));
			String stored = new String(Files.readAllBytes(dir.toFile().listFiles()[0].toPath()), StandardCharsets.UTF_8);
			// The stored file holds the node's JSON, including its id and the password.
			assertTrue(stored.contains("\"id\" : \"b1\"") && stored.contains("s3cret"));

			// the periodic check (every 10 s) sees the change and backs up again after minwait
			run("set b1 interval 3600");
			// The loop allows 20 s because the periodic check that notices the change runs only
			// every 10 s.
			long end = System.currentTimeMillis() + 20000;
			while (files(dir) < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			assertEquals(2, files(dir));
			Thread.sleep(1000); // the logout that follows the upload

			m = mark();
			run("create Backup b2 backup " + where + " pwd=wrong");
			run("input b2 start true");
			await(m, "b2", "msg", o -> "Login failed: wrong user or password".equals(o.main()), 10000);
			await(m, "b2", "state", o -> Integer.valueOf(5).equals(o.main()), 5000);

			// without a scheme the server is reached over https, which this plain HTTP stand-in refuses
			m = mark();
			run("create Backup b3 backup server=localhost:" + server.getPort() + " user=admin pwd=s3cret retrytostart=60000");
			run("input b3 start true");
			await(m, "b3", "state", o -> Integer.valueOf(5).equals(o.main()), 10000);

			m = mark();
			run("input b1 start false");
			assertEquals(1, await(m, "b1", "state", 1000).main());
			assertEquals("", await(m, "b1", "msg", 1000).main());
		} finally {
			server.stop();
		}
	}

	@Test
	void controllerRegistersWithTheOtherCore() throws Exception {
		int closed;
		// This port is closed before use, so nothing listens there and k2's connection attempt
		// fails.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		// This socket never calls accept, but the system still completes the TCP connection, which
		// is enough for k1 to reach state 3.
		try (ServerSocket open = new ServerSocket(0)) {
			run("create Controller k1 link localid=L1 coreid=C2 host=127.0.0.1 port=" + open.getLocalPort() + " retrytostart=5");
			run("input k1 start true");
			FoxCoreService.MultiCore mc = FoxCoreService.getInstance().getMultiCore(node("k1"));
			assertEquals("L1 C2 127.0.0.1 " + open.getLocalPort() + " 5", mc.localId + " " + mc.coreId + " " + mc.host + " " + mc.port + " " + mc.retryInterval);
			assertEquals(2, outs("k1", "state").get(0).main());
			await(0, "k1", "state", o -> Integer.valueOf(3).equals(o.main()), 5000);
			assertTrue(await(0, "k1", "msg", 2000).main().toString().contains(String.valueOf(open.getLocalPort())));

			run("create Controller k2 link host=127.0.0.1 port=" + closed);
			run("input k2 start true");
			await(0, "k2", "state", o -> Integer.valueOf(5).equals(o.main()), 5000);
			assertTrue(await(0, "k2", "msg", 2000).main().toString().startsWith("Error"));

			run("create Controller k3 link host=127.0.0.1");
			run("input k3 start true");
			// Without a port option the link entry gets 8080.
			assertEquals(8080, FoxCoreService.getInstance().getMultiCore(node("k3")).port);

			int m = mark();
			run("input k1 start false");
			assertEquals(1, await(m, "k1", "state", 1000).main());
			assertNull(FoxCoreService.getInstance().getMultiCore(node("k1")));

			// The node is fetched before the delete because node() cannot find it afterwards, and
			// the multi-core entry is looked up by that node.
			FoxNode k2 = node("k2");
			m = mark();
			run("delete k2");
			assertEquals(1, await(m, "k2", "state", 1000).main());
			assertNull(FoxCoreService.getInstance().getMultiCore(k2));
		}
	}
}
