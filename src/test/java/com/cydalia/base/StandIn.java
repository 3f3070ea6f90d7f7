/*
 * Provides a base for every test class. It holds a single console and core shared by the whole
 * JVM, records each node output through a configuration watcher, clears the record before each
 * test and removes all nodes after it. Helpers run console lines, read outputs by node and key,
 * and wait under the recorder's lock for a matching output. mark and await work together: a test
 * takes a mark before acting, so only outputs produced afterwards can satisfy its wait.
 */
package com.cydalia.base;

import static org.junit.jupiter.api.Assertions.fail;

import com.cydalia.foxcore.base.FoxConfiguration;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.console.FoxConsole;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Base of the tests: the host stand-in's console with this bundle started and startup complete,
 * and a record of every output; each test's nodes are deleted after it.
 */
abstract class StandIn {

	static final FoxConfiguration CONFIG = FoxCoreService.getInstance().getFoxConfiguration();
	static final Recorder REC = new Recorder();
	static FoxConsole console;

	static class Out {
		final String node;
		final String key;
		final Map<String, Object> values;
		/**
		 * Set when the output is recorded, which is what the tests' timing checks measure.
		 */
		final long time = System.currentTimeMillis();

		Out(String node, String key, Map<String, Object> values) {
			this.node = node;
			this.key = key;
			this.values = values;
		}

		/**
		 * The value under "#" is the output's main value, and the other keys hold its sub-values.
		 */
		Object main() {
			return values.get("#");
		}
	}

	static class Recorder implements FoxConfiguration.Watcher {
		final List<Out> outs = new ArrayList<Out>();

		@Override
		public synchronized void output(FoxNode node, String key, Map<String, Object> values) {
			outs.add(new Out(node.getId(), key, values));
			notifyAll();
		}

		@Override
		public void property(FoxNode node, String key, Object value) {
		}
	}

	@BeforeAll
	static void startHost() throws Exception {
		// @BeforeAll runs once per test class, but the console is static, so the host and bundle
		// start only once per JVM.
		if (console == null) {
			console = new FoxConsole(System.out);
			console.startBundle("com.cydalia.base.Activator");
			CONFIG.addWatcher(REC);
			// Marked complete here so nodes behave as they would after startup has finished.
			FoxCoreService.getInstance().setStartedComplete();
		}
	}

	@BeforeEach
	void clearOutputs() {
		synchronized (REC) {
			REC.outs.clear();
		}
	}

	@AfterEach
	void deleteNodes() {
		CONFIG.removeAllNodes();
	}

	static String run(String line) {
		String answer = console.execute(line);
		// Any answer starting with one of these prefixes fails the test with the command and the
		// answer, and every other answer is returned.
		if (answer.startsWith("error") || answer.startsWith("missing") || answer.startsWith("unknown")) {
			fail(line + " -> " + answer);
		}
		return answer;
	}

	/** The outputs so far of a node's key, in order. */
	static List<Out> outs(String node, String key) {
		List<Out> list = new ArrayList<Out>();
		synchronized (REC) {
			for (Out o : REC.outs) {
				if (o.node.equals(node) && o.key.equals(key)) {
					list.add(o);
				}
			}
		}
		return list;
	}

	/** The latest output of a node's key. */
	static Out last(String node, String key) {
		List<Out> list = outs(node, key);
		return list.get(list.size() - 1);
	}

	/**
	 * The current count of outputs, to pass to await as its starting position.
	 */
	static int mark() {
		synchronized (REC) {
			return REC.outs.size();
		}
	}

	/** Waits for an output of a node's key from position `from` on that the test accepts. */
	static Out await(int from, String node, String key, Predicate<Out> test, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (REC) {
			while (true) {
				for (int i = from; i < REC.outs.size(); i++) {
					Out o = REC.outs.get(i);
					if (o.node.equals(node) && o.key.equals(key) && test.test(o)) {
						return o;
					}
				}
				// The remaining time is recomputed after each wake, so notifications for other
				// keys, and spurious wakeups, do not extend the timeout.
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					fail("no output " + node + "." + key + " within " + timeoutMs + "ms");
				}
				// wait releases the recorder's lock, which is what lets output append while this
				// thread waits.
				REC.wait(left);
			}
		}
	}

	static Out await(int from, String node, String key, long timeoutMs) throws InterruptedException {
		return await(from, node, key, o -> true, timeoutMs);
	}

	static FoxNode node(String id) {
		return CONFIG.getFoxNode(id);
	}
}
