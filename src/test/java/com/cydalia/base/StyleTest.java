/*
 * Tests the sync command on a Style node. Action 1 adds and action 2 removes a style property,
 * either for listed pages or objects, or for all pages or objects of a Visu. Node data is compared
 * as normalized JSON text, so key order still counts.
 */
package com.cydalia.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class StyleTest extends StandIn {

	static String data() throws Exception {
		// Re-serializing through Jackson removes formatting differences, while keeping key order.
		return new ObjectMapper().readTree(node("st").getProperty("data").asString()).toString();
	}

	static String json(String relaxed) throws Exception {
		// Turns single quotes into double quotes so the expected JSON can be written inside Java
		// strings.
		return new ObjectMapper().readTree(relaxed.replace('\'', '"')).toString();
	}

	@Test
	void addsAndRemovesStyleProperties() throws Exception {
		run("create Visu v1 visu");
		run("create Page pa home v1");
		run("create Page pb cellar v1");
		run("create RefObject o1 lamp pa");
		run("create RefObject o2 door pa");
		run("create RefObject o3 pump pb");
		run("create Style st style");

		// objIds takes a semicolon list. For objects, keyPageId names the page the entries are
		// stored under.
		assertEquals("Style property added to one or more page(s)", run("sync st 1 objIds=pa;pb propKey=color propVal=red"));
		assertEquals("Style property added to one or more object(s)", run("sync st 1 objIds=o1 keyPageId=pa propKey=font propVal=bold"));
		assertEquals(json("{'pages':{'pa':{'color':'red'},'pb':{'color':'red'}},'objects':{'pa':{'o1':{'font':'bold'}}}}"), data());

		// The pages and objects keywords with visu= cover every page or object of that Visu. bg is
		// appended after color, and font thin replaces bold on o1.
		assertEquals("Style property added to all Pages", run("sync st 1 objIds=pages propKey=bg propVal=blue visu=v1"));
		assertEquals("Style property added to all Objects", run("sync st 1 objIds=objects propKey=font propVal=thin visu=v1"));
		assertEquals(json("{'pages':{'pa':{'color':'red','bg':'blue'},'pb':{'color':'red','bg':'blue'}},"
				+ "'objects':{'pa':{'o1':{'font':'thin'},'o2':{'font':'thin'}},'pb':{'o3':{'font':'thin'}}}}"), data());

		assertEquals("Style property removed from one or more page(s)", run("sync st 2 objIds=pa propKey=color"));
		assertEquals("Style property removed from one or more object(s)", run("sync st 2 objIds=o1;o2 keyPageId=pa propKey=font"));
		// Removing a property leaves empty maps rather than dropping the entries.
		assertEquals(json("{'pages':{'pa':{'bg':'blue'},'pb':{'color':'red','bg':'blue'}},"
				+ "'objects':{'pa':{'o1':{},'o2':{}},'pb':{'o3':{'font':'thin'}}}}"), data());
		assertEquals("Style property removed from all pages", run("sync st 2 objIds=pages propKey=bg"));
		assertEquals("Style property removed from all objects", run("sync st 2 objIds=objects propKey=font"));
		assertEquals(json("{'pages':{'pa':{},'pb':{'color':'red'}},'objects':{'pa':{'o1':{},'o2':{}},'pb':{'o3':{}}}}"), data());

		// Action 3 answers with the text "null".
		assertEquals("null", run("sync st 3 objIds=pa"));
	}
}
