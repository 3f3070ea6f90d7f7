/*
 * Tests messages made by Message nodes and the message list a Visu node keeps. Each message output
 * carries the text under the main key, plus sub-values such as id, ts, severity and, for list
 * changes, resp. The resp codes seen here are 2 for acknowledged, 3 for removed and 4 for replayed
 * by reqmsg. When msgbuf is full, a new message pushes out an older one, and the tests pin which
 * entry goes.
 */
package com.cydalia.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxMessage;
import com.cydalia.foxcore.base.FoxMsgManager;

import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

class MessageTest extends StandIn {

	static final FoxMsgManager MSGS = FoxCoreService.getInstance().getMsgManager();

	static int num(Out o, String sub) {
		// Goes through Number so the check works whether the value is stored as Integer or Long.
		return ((Number) o.values.get(sub)).intValue();
	}

	@Test
	void triggerAndMsgCreateMessages() throws Exception {
		run("create Page p1 door");
		run("create Message m1 alarm");
		run("set m1 msg1 \"Door open\"");
		run("set m1 severity 3");
		run("set m1 duration 5000");
		run("set m1 needack true");
		run("set m1 oid p1");
		// The rising trigger sends msg1 with the node's settings, and the later false trigger adds
		// no output.
		run("input m1 trigger true");
		Out o = outs("m1", "msg").get(0);
		FoxMessage msg = MSGS.getMessage(num(o, "id"));
		assertEquals("Door open", msg.getMsg());
		assertEquals("Door open", o.main());
		assertEquals(msg.getTimestamp(), o.values.get("ts"));
		assertEquals(5000L, o.values.get("duration"));
		assertEquals(3, o.values.get("severity"));
		assertEquals(true, o.values.get("needack"));
		assertEquals("p1", o.values.get("oid"));

		run("input m1 trigger false");
		assertEquals(1, outs("m1", "msg").size());

		// An empty oid option keeps the node's own oid, p1, while duration and severity are
		// overridden for this message.
		run("input m1 msg Hello duration=100 severity=2 oid=");
		o = outs("m1", "msg").get(1);
		assertEquals("Hello", MSGS.getMessage(num(o, "id")).getMsg());
		assertEquals("p1", o.values.get("oid"));
		assertEquals(2, o.values.get("severity"));
	}

	@Test
	void visuKeepsItsMessageList() throws Exception {
		run("create User u1 alice");
		run("set u1 pwd secret");
		run("create Visu v1 visu");
		run("set v1 msgbuf 2");
		run("input v1 msg a severity=1");
		run("input v1 msg b severity=2");
		run("input v1 msg c severity=1");
		List<Out> msgs = outs("v1", "msg");
		// msgs holds a, b, the removal of a (resp 3) and then c. With room for two, the new c
		// pushes out a, the older severity-1 entry, while b with severity 2 stays.
		int a = num(msgs.get(0), "id");
		int b = num(msgs.get(1), "id");
		int c = num(msgs.get(3), "id");
		assertEquals(3, num(msgs.get(2), "resp"));
		assertEquals(a, num(msgs.get(2), "id"));
		assertEquals(2, last("v1", "nummsg").main());

		// Called directly because run fails only on answers starting with error, missing or
		// unknown.
		assertEquals("login refused", console.execute("login alice wrong"));
		run("login alice secret");
		run("input v1 ackmsg " + b);
		Out ack = outs("v1", "msg").get(4);
		assertEquals(2, num(ack, "resp"));
		assertEquals("alice", ack.values.get("cname"));
		// The confirming user is stored as the User node's id, u1, while cname carries the user
		// name.
		assertEquals("u1", MSGS.getMessage(b).getConfirmedUserId());

		run("input v1 delmsg " + c);
		assertEquals(3, num(outs("v1", "msg").get(5), "resp"));
		assertEquals(1, last("v1", "nummsg").main());

		run("input v1 reqmsg");
		// reqmsg replays what is left, which is just b, with resp 4 and its confirming name.
		Out req = outs("v1", "msg").get(6);
		assertEquals(4, num(req, "resp"));
		assertEquals("b", req.main());
		assertEquals("alice", req.values.get("cname"));
		assertEquals(7, outs("v1", "msg").size());

		// with msgbuf 0 each new message is dropped at once, even one made in the same millisecond
		run("set v1 msgbuf 0");
		// Fails after 5 s instead of hanging if dropping messages never terminates.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			for (int i = 0; i < 20; i++) {
				run("input v1 msg m" + i + " severity=1");
			}
		});
		assertEquals(0, last("v1", "nummsg").main());
	}

	@Test
	void systemMessagesReachTheVisu() throws Exception {
		run("create Visu v2 visu");
		run("set v2 sysmsgs true");
		run("set v2 msgbuf 2");
		// With sysmsgs true, messages from any Message node also reach v2.
		run("create Message m1 alarm");
		run("input m1 msg first severity=1");
		run("input m1 msg second severity=1");
		run("input m1 msg third severity=1");
		List<Out> msgs = outs("v2", "msg");
		// Only three outputs appear: dropping first for lack of room sends no removal output to
		// v2.
		assertEquals(3, msgs.size());
		assertEquals("third", msgs.get(2).main());

		run("input v2 reqmsg");
		msgs = outs("v2", "msg");
		assertEquals(5, msgs.size());
		assertEquals("second", msgs.get(3).main());
		assertEquals("third", msgs.get(4).main());
		assertTrue(num(msgs.get(4), "resp") == 4);
		assertEquals(2, last("v2", "nummsg").main());
	}

	@Test
	void visuListWithoutManagerEntryOrSeverity() throws Exception {
		run("create Visu v1 visu msgbuf=2");
		// Id 99 has no entry in the message manager.
		run("input v1 msg gone id=99 severity=1");
		run("input v1 msg a severity=1");
		int a = num(last("v1", "msg"), "id");
		run("input v1 reqmsg");
		// reqmsg's only output is a, so the list entry for id 99 is not replayed.
		assertEquals("a", last("v1", "msg").main());
		assertEquals(4, num(last("v1", "msg"), "resp"));

		// the id without a message goes first; messages whose severity was never set go too
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			run("input v1 msg b");
			run("input v1 msg c");
			run("input v1 msg d");
		});
		// Indices 3 to 8 alternate removal and new message: b pushes out 99, c pushes out a, and d
		// pushes out b, which has no severity.
		List<Out> msgs = outs("v1", "msg");
		assertEquals(3, num(msgs.get(3), "resp"));
		assertEquals(99, num(msgs.get(3), "id"));
		assertEquals(3, num(msgs.get(5), "resp"));
		assertEquals(a, num(msgs.get(5), "id"));
		assertEquals("b", msgs.get(4).main());
		assertEquals(num(msgs.get(4), "id"), num(msgs.get(7), "id"));
		assertEquals(2, last("v1", "nummsg").main());
	}

	@Test
	void visuRelays() throws Exception {
		run("create Visu v1 visu");
		run("input v1 dispme");
		run("input v1 disppage page2 refid=obj7");
		run("input v1 notify 2");
		assertEquals(1, outs("v1", "dispme").size());
		assertEquals("page2", outs("v1", "disppage").get(0).main());
		assertEquals("obj7", outs("v1", "disppage").get(0).values.get("refid"));
		assertEquals(2, outs("v1", "notify").get(0).main());
	}
}
