/*
 * Stand-in for the host server's console (the host is not published). It starts this bundle as an
 * OSGi framework would (its Activator), marks startup complete, then reads commands from standard
 * input and prints every output event and every property a node sets.
 */
package com.cydalia.foxcore.console;

import com.cydalia.foxcore.base.FoxConfiguration;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxValue;
import com.cydalia.foxcore.services.IFoxImporter;
import com.cydalia.foxcore.services.FoxImporterService;
import com.cydalia.foxcore.visu.StyleChangeCmd;
import com.cydalia.foxcore.visu.VisuSessionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleActivator;

public class FoxConsole implements FoxConfiguration.Watcher {

	static final String HELP = String.join("\n",
			"create <desc> <id> <name> [parentId] [key=value]…  create a node with stored properties",
			"set <id> <key> <value>                 set a property",
			"input <id> <key> [value] [sub=value]…  send an input",
			"rename <id> <name> | delete <id>",
			"import <type> <file> [key=value]…      hand a file to an importer",
			"login <user> <pwd>                     open a visu session for the inputs that follow",
			"sync <id> <type> [objIds=…] [keyPageId=…] [propKey=…] [propVal=…] [visu=<id>]",
			"descs | shutdown | reboot | quit");

	private final PrintStream out;
	private final FoxConfiguration config = FoxCoreService.getInstance().getFoxConfiguration();
	private BundleActivator bundle;
	private String sessionId;

	public FoxConsole(PrintStream out) {
		this.out = out;
		config.addWatcher(this);
	}

	public static void main(String[] args) throws Exception {
		FoxConsole console = new FoxConsole(System.out);
		console.startBundle(args.length > 0 ? args[0] : "com.cydalia.base.Activator");
		FoxCoreService.getInstance().setStartedComplete();
		System.out.println("started, " + console.config.getNodeDescs().size() + " node descs; type help");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().equals("quit")) {
				break;
			}
			System.out.println(console.execute(line));
		}
		console.quit();
		System.exit(0);
	}

	public void startBundle(String activatorClass) throws Exception {
		bundle = (BundleActivator) Class.forName(activatorClass).getDeclaredConstructor().newInstance();
		// start gets null here, and so does stop below, where an OSGi framework always passes the
		// bundle's BundleContext, so an activator that uses its context fails under this console.
		bundle.start(null);
	}

	public void stopBundle() throws Exception {
		bundle.stop(null);
	}

	/** Cleans up every node, then stops the bundle. */
	public void quit() throws Exception {
		config.removeAllNodes();
		stopBundle();
	}

	/** Runs one command line and gives what it answers. */
	public String execute(String line) {
		List<String> t = tokens(line);
		if (t.isEmpty()) {
			return "";
		}
		try {
			switch (t.get(0)) {
			case "create":
				String name = t.get(3);
				Map<String, Object> props = values(t.subList(4, t.size()));
				FoxNode n = config.createNode(t.get(1), t.get(2), name, (String) props.remove(FoxValue.MAIN), props);
				return "created " + n;
			case "set":
				config.setPropertyValue(t.get(1), t.get(2), t.size() > 3 ? t.get(3) : "", sessionId);
				return "ok";
			case "input":
				config.sendInput(t.get(1), t.get(2), values(t.subList(3, t.size())), sessionId);
				return "ok";
			case "rename":
				config.renameNode(t.get(1), t.get(2));
				return "ok";
			case "delete":
				config.removeNode(t.get(1));
				return "deleted " + t.get(1);
			case "import":
				IFoxImporter importer = FoxImporterService.getInstance().getService(t.get(1));
				if (importer == null) {
					return "no importer for " + t.get(1);
				}
				Map<String, String> keys = new HashMap<String, String>();
				for (Map.Entry<String, Object> e : values(t.subList(3, t.size())).entrySet()) {
					keys.put(e.getKey(), String.valueOf(e.getValue()));
				}
				return String.valueOf(importer.processData(keys, Files.readAllBytes(Paths.get(t.get(2)))));
			case "login":
				String sid = VisuSessionManager.getInstance().login(t.get(1), t.get(2));
				if (sid == null) {
					return "login refused";
				}
				sessionId = sid;
				return "logged in, session " + sid;
			case "sync":
				Map<String, Object> v = values(t.subList(3, t.size()));
				StyleChangeCmd sc = new StyleChangeCmd();
				sc.objIds = (String) v.get("objIds");
				sc.keyPageId = (String) v.get("keyPageId");
				sc.propKey = (String) v.get("propKey");
				sc.propVal = (String) v.get("propVal");
				sc.visuNode = config.getFoxNode((String) v.get("visu"));
				return String.valueOf(config.sendSyncRequest(t.get(1), Integer.parseInt(t.get(2)), sc));
			case "descs":
				return String.join(" ", config.getNodeDescs().keySet());
			case "shutdown":
			case "reboot":
				FoxCoreService.getInstance().shutdown("reboot".equals(t.get(0)));
				return "ok";
			case "help":
				return HELP;
			default:
				return "unknown command, type help";
			}
		} catch (IndexOutOfBoundsException e) {
			return "missing arguments, type help";
		} catch (IOException | ReflectiveOperationException | RuntimeException e) {
			return "error: " + e;
		}
	}

	/** Words split at blanks; double or single quotes keep blanks (and the other quote) in a word and are dropped. */
	static List<String> tokens(String line) {
		List<String> words = new ArrayList<String>();
		StringBuilder cur = null;
		char quote = 0;
		for (char c : line.toCharArray()) {
			if ((c == '"' || c == '\'') && (quote == 0 || quote == c)) {
				quote = quote == 0 ? c : 0;
				cur = cur == null ? new StringBuilder() : cur;
			} else if (Character.isWhitespace(c) && quote == 0) {
				if (cur != null) {
					words.add(cur.toString());
					cur = null;
				}
			} else {
				cur = cur == null ? new StringBuilder() : cur;
				cur.append(c);
			}
		}
		if (cur != null) {
			words.add(cur.toString());
		}
		return words;
	}

	/** name=value words are sub-values; the first other word is the main value "#". */
	static Map<String, Object> values(List<String> words) {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		for (String w : words) {
			int eq = w.indexOf('=');
			if (eq > 0 && w.substring(0, eq).matches("\\w+")) {
				values.put(w.substring(0, eq), w.substring(eq + 1));
			} else if (!values.containsKey(FoxValue.MAIN)) {
				values.put(FoxValue.MAIN, w);
			}
		}
		return values;
	}

	@Override
	public void output(FoxNode node, String key, Map<String, Object> values) {
		out.println("out  " + node.getId() + "." + key + " = " + new FoxValue(values));
	}

	@Override
	public void property(FoxNode node, String key, Object value) {
		out.println("prop " + node.getId() + "." + key + " = " + value);
	}
}
