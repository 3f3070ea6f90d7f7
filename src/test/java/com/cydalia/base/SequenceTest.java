package com.cydalia.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SequenceTest extends StandIn {

	/**
	 * Checks the pos output's value (0 to 100) and its step.
	 */
	static boolean pos(Out o, double value, int step) {
		return ((Number) o.main()).doubleValue() == value && ((Number) o.values.get("step")).intValue() == step;
	}

	@Test
	void playsStepsInTime() throws Exception {
		run("create Sequence s1 seq");
		// Step 1 has pauses of 500 and 1000, firing at 500 and 1500 as 1_500 and 1_1500. Step 2
		// fires 2_2000.
		run("set s1 data \"500,1000;2000\"");
		run("set s1 enabled true");
		assertEquals(true, last("s1", "enabled").main());

		int m = mark();
		long start = System.currentTimeMillis();
		run("input s1 next");
		await(m, "s1", "pos", o -> pos(o, 0, 1), 1000);
		Out first = await(m, "s1", "1_500", 3000);
		Out second = await(m, "s1", "1_1500", 4000);
		await(m, "s1", "pos", o -> pos(o, 100, 1), 2000);
		assertTrue(first.time - start >= 400, "1_500 too early");
		assertTrue(second.time - first.time >= 800, "1_1500 too early");
		List<Out> positions = outs("s1", "pos");
		// Within a step, the position never goes back.
		for (int i = 1; i < positions.size(); i++) {
			assertTrue(((Number) positions.get(i).main()).doubleValue() >= ((Number) positions.get(i - 1).main()).doubleValue());
		}

		// prev at step 1 does nothing; next and prev move between steps; reset goes to step 0
		run("input s1 prev");
		run("input s1 next");
		run("input s1 prev");
		run("input s1 reset");
		// Only the last three moves make outputs: to step 2, to step 1, then to step 0.
		List<Out> moves = outs("s1", "pos").subList(positions.size(), outs("s1", "pos").size());
		assertEquals(3, moves.size());
		assertTrue(pos(moves.get(0), 0, 2) && pos(moves.get(1), 0, 1) && pos(moves.get(2), 0, 0));

		// rst resets a finished step after its time
		run("set s1 rst 200");
		m = mark();
		run("input s1 next");
		Out done = await(m, "s1", "pos", o -> pos(o, 100, 1), 4000);
		Out reset = await(m, "s1", "pos", o -> pos(o, 0, 0), 2000);
		assertTrue(reset.time - done.time >= 150);

		// rollover resets after the last step
		run("set s1 rst 0");
		run("set s1 rollover true");
		run("input s1 next");
		m = mark();
		run("input s1 next");
		await(m, "s1", "2_2000", 4000);
		await(m, "s1", "pos", o -> pos(o, 0, 0), 2000);

		// disabled: no more steps
		run("input s1 enabled false");
		assertEquals(false, last("s1", "enabled").main());
		int before = outs("s1", "pos").size();
		run("input s1 next");
		Thread.sleep(600);
		assertEquals(before, outs("s1", "pos").size());
	}

	@Test
	void zeroPauseAndShorterData() throws Exception {
		// a pause of 0 repeats an offset: it fires once and the step goes on
		run("create Sequence s1 seq enabled=true data=500,0,500");
		int m = mark();
		run("input s1 next");
		await(m, "s1", "pos", o -> pos(o, 100, 1), 3000);
		// The offsets 500, 500 and 1000 give one 1_500 and one 1_1000.
		assertEquals(1, outs("s1", "1_500").size());
		assertEquals(1, outs("s1", "1_1000").size());

		// data with fewer steps than the current one starts over
		run("set s1 data \"500;500;500\"");
		run("input s1 next");
		run("input s1 next");
		// The two nexts reach step 3. The new data has one step, so the next move lands on step 1.
		run("set s1 data 500");
		m = mark();
		run("input s1 prev");
		run("input s1 next");
		await(m, "s1", "pos", o -> pos(o, 0, 1), 1000);
	}
}
