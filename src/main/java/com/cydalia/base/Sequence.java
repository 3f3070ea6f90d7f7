/*
 * Plays back a configured sequence of timed trigger events step by step, driven by the onNext and
 * onPrev events. The data property "p1,p2;p3,..." is parsed into cumulative millisecond offsets
 * per step, and one output event "step_offset" is declared for each offset. Entering a step
 * schedules one-shot ticks: position ticks every updateTime ms report percentage progress through
 * the step, and a trigger tick at each offset sends its event and schedules the next. After a
 * step's last offset the sequence either rolls over, schedules a delayed reset or waits, and
 * onReset cancels all ticks and returns to step 0.
 */
package com.cydalia.base;

import ch.qos.logback.classic.Logger;

import com.cydalia.foxcore.base.FoxEventDesc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.LoggerFactory;

/**
 * Skeleton class which is used to create classes which realize a serial playback of datapoints in a defined
 * interval. 
 */
public class Sequence extends AbstractSequence {

    private Logger logger = (Logger) LoggerFactory.getLogger(this.getClass());

    /**
     * Load ids handed to tickOneTime and dispatched by tick: a progress update, the firing of the
     * next offset, or a reset.
     */
    final static int TICK_POSUPDATER = 0;
    final static int TICK_TRIGGER = 1;
    final static int TICK_RESET = 2;

    /**
     * Maps each step number, counted from 1, to that step's cumulative offsets in milliseconds,
     * e.g. "0,500,300" becomes [0, 500, 800].
     */
    private Map<Integer, List<Integer>> seqData = new HashMap<Integer, List<Integer>>();
    /**
     * Current step, 1-based; 0 means no step has started, and tick then does nothing.
     */
    private int curStep = 0;
    /**
     * Offset last fired in the current step, or -1 before the first one, which makes getNextOffset
     * return the step's first offset.
     */
    private int curOffset = 0;
    /**
     * Offset the pending trigger will fire, or -1 when the step has none left.
     */
    private int nextOffset = 0;
    /**
     * Largest offset of each step, read at index curStep - 1 and used as the 100% mark for
     * position updates.
     */
    private List<Integer> totalOffsets;
    /**
     * Milliseconds between position updates while waiting for the next trigger.
     */
    private int updateTime = 400;
    private int spaceTime; // time to space (for next snap)

    /**
     * Wall-clock time in ms at which the pending trigger is due; the final trigger delay is taken
     * from it, so time spent in position ticks does not push the trigger later.
     */
    private long supposedEnd = 0;
    private boolean enabled;


    /**
     * Builds the step data and outputs first, then makes the enabled output match the enabled
     * property.
     */
    public void init() {
        createSeqData();
        enabled = getPropertyEnabled();
        updateOutputEnabled(enabled);
    }

    // ============================================
    // EVENT OVERRIDES
    // ============================================

    @Override
    public void onNext() {
        if (!enabled) {
            return;
        }
        // Beyond the last step nothing happens; only onReset or a rollover brings curStep back to
        // 0.
        if (curStep < seqData.size()) {
            logger.trace("curStep:{}", curStep);
            removeAllTickers();

            curStep++;
            // Setting -1 makes getNextOffset return the first offset of the new step.
            curOffset = -1;

            updatePos(0, curStep);

            final int total = totalOffsets.get(curStep - 1);
            nextOffset = getNextOffset(curStep);

            logger.trace("next offset:{}/{}", nextOffset, total);

            // An offset of 0 fires at once rather than through a tick, e.g. for [0, 500, 800]
            // event "1_0" is sent here.
            if (nextOffset == 0) {
                curOffset = 0;
                sendOutputEvent(curStep + "_" + 0);

                if (total == 0) { // ONLY ONE PAUSE: (Begin and end at the same time!)
                    updatePos(100, curStep);
                    // If this zero-length step is the last one and rollover is set, the sequence
                    // restarts at step 0 straight away.
                    if (curStep == seqData.size() && getPropertyRollover()) {
                        onReset();
                    }
                }
            }

            final long resetTime = getPropertyRst();

            if (total != 0) {
                // With curOffset now 0 this returns the offset after the zeros (500 in the
                // example); otherwise it still returns the first offset, and since the wait starts
                // now, spaceTime equals that offset.
                nextOffset = getNextOffset(curStep);
                logger.trace("next offset (2):{}/{}", nextOffset, total);
                spaceTime = nextOffset;
                supposedEnd = System.currentTimeMillis() + nextOffset;
                handleNextTick();
            } else if (resetTime > 0) {
                // A step without duration ends immediately, so only the optional reset delay is
                // scheduled.
                logger.trace("TICK next resetTime {}ms", resetTime);
                tickOneTime(resetTime, TICK_RESET, true);
            }
        } else {
            logger.trace("curStep:{}, datasize={}", curStep, seqData.size());
        }
    }

    @Override
    public void onPrev() {
        if (!enabled) {
            return;
        }
        // Stepping back stops at step 1; the chosen step restarts from its beginning the same way
        // onNext starts a step, except that rollover is not checked.
        if (curStep > 1) {
            removeAllTickers();
            curStep--;
            curOffset = -1;
            updatePos(0, curStep);

            final int total = totalOffsets.get(curStep - 1);
            nextOffset = getNextOffset(curStep);

            if (nextOffset == 0) {
                curOffset = 0;
                sendOutputEvent(curStep + "_" + 0);

                if (total == 0) { // ONLY ONE PAUSE: (Begin and end at the same time!)
                    updatePos(100, curStep);
                }
            }

            final long resetTime = getPropertyRst();

            if (total != 0) {
                nextOffset = getNextOffset(curStep);
                spaceTime = nextOffset;
                supposedEnd = System.currentTimeMillis() + nextOffset;
                handleNextTick();
            } else if (resetTime > 0) {
                logger.trace("TICK prev resetTime {}ms", resetTime);
                tickOneTime(resetTime, TICK_RESET, true);
            }
        }
    }


    /**
     * Pushes position and step to the outputs only when one of them differs from the current
     * output.
     */
    private void updatePos(double pos, int step) {
        final double curPos = getOutputPos();
        final int curStep = getOutputPos_step();

        if (pos != curPos || step != curStep) {
            updateOutputPos(pos, step);
        }
    }


    // schedules either a position update or, when the remaining time is short enough, the trigger itself
    private void handleNextTick() {
        // Example: with 500 ms to wait and updateTime 400, a position tick runs after 400 ms
        // leaving spaceTime 100, and the next call schedules the trigger.
        if (spaceTime > updateTime) {
            spaceTime -= updateTime;
            logger.trace("TICK_in {}ms", updateTime);
            tickOneTime(updateTime, TICK_POSUPDATER, true);
        } else {
            // The trigger delay is recomputed from the clock and clamped to 0 if the due time has
            // already passed.
            long rest = (supposedEnd - System.currentTimeMillis());
            rest = rest > 0 ? rest : 0;
            logger.trace("TICK in {}ms (rest)", rest);
            tickOneTime(rest, TICK_TRIGGER, true);
        }
    }

    public void tick(int loadId) {
        if (!enabled) {
            return;
        }
        // Ticks arriving with no valid step, for instance after a reset, are ignored.
        final int index = curStep - 1;
        if (index < 0 || index >= totalOffsets.size()) {
            return;
        }
        final int total = totalOffsets.get(index);

        logger.trace("onTICK_START:{}, total:{}, curStep:{}", loadId, total, curStep);
        switch (loadId) {
            case TICK_POSUPDATER: {
                // diff is the time still to wait, so nextOffset - diff is the time elapsed in the
                // step; e.g. nextOffset 500, total 800 and 100 ms left give 400 and position 50.
                final long diff = (supposedEnd - System.currentTimeMillis());
                long remain = (nextOffset - diff);

                logger.trace(
                        "LOAD_POSUPDATER diff:{}, remain:{}, total:{}, curOffset:{}, supposedEnd:{}, now:{}, nextOffs:{}",
                        diff, remain, total, curOffset, supposedEnd, System.currentTimeMillis(), nextOffset);

                if (remain > total) {
                    remain = total;
                }
                // The percentage is computed in long arithmetic, so it is truncated to a whole
                // number before becoming a double.
                final double pos = total > 0 ? (remain * 100) / total : 0;
                updatePos(pos, curStep);

                handleNextTick();
                break;
            }
            case TICK_TRIGGER: {
                logger.trace("sendUpdate, {}_{}", curStep, nextOffset);
                // Fires the pending offset, then looks up the following one from it.
                sendOutputEvent(curStep + "_" + nextOffset);
                curOffset = nextOffset;
                nextOffset = getNextOffset(curStep);

                logger.trace("TRIGGER curOffset:{}, nextOffset:{}, curStep:{}", curOffset, nextOffset, curStep);

                // -1 means the step's last offset has fired, so the step is complete.
                if (nextOffset == -1) {
                    updatePos(100, curStep);
                    // Rollover applies only after the last step; earlier steps wait for onNext or
                    // the reset delay.
                    if (curStep == seqData.size() && getPropertyRollover()) {
                        onReset();
                    } else {
                        logger.trace("tick: NO ROLLOVER, curStep:{}, dataSize:{}", curStep, seqData.size());
                        final long resetTime = getPropertyRst();

                        if (resetTime > 0) {
                            logger.trace("TICK resetTime {}ms", resetTime);
                            tickOneTime(resetTime, TICK_RESET, true);

                        }
                    }
                } else {
                    final long diff = (supposedEnd - System.currentTimeMillis());
                    // diff is near 0, or negative when the trigger ran late, so remain is the
                    // fired offset plus any lateness.
                    long remain = (curOffset - diff);

                    logger.trace(
                            "handle next TICK... diff:{}, remain:{}, total:{}, curOffset:{}, supposedEnd:{}, now:{}, nextOffs:{}",
                            diff, remain, total, curOffset, supposedEnd, System.currentTimeMillis(), nextOffset);

                    if (remain > total) {
                        remain = total;
                    }
                    final double pos = total > 0 ? (remain * 100) / total : 0;
                    updatePos(pos, curStep);
                    // The next wait is the gap between two cumulative offsets, e.g. 800 - 500 =
                    // 300 ms.
                    spaceTime = nextOffset - curOffset;
                    supposedEnd = System.currentTimeMillis() + spaceTime;

                    handleNextTick();
                }
                break;
            }
            case TICK_RESET: {
                onReset();
                break;
            }
            default:
                break;
        }
        logger.trace("onTICK_END");
    }


    // determine the time when the next event has to be sent
    private int getNextOffset(int step) {
        // Returns the first offset when curOffset is -1, otherwise the offset following curOffset,
        // or -1 when curOffset is the last one or is not in the list.
        final List<Integer> offsets = seqData.get(step);
        if ((curOffset == -1) && offsets.size() > 0) {
            return offsets.get(0);
        } else {
            // Searched from the end, so equal offsets (a pause of 0) resolve to the last of them
            // and the step moves on instead of firing the same offset again.
            for (int i = offsets.size() - 1; i >= 0; i--) {
                if (offsets.get(i) == curOffset) {
                    if (offsets.size() > i + 1) {
                        return offsets.get(i + 1);
                    } else {
                        // reached end
                        return -1;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Cancels pending ticks and returns to step 0 with position 0, so the next onNext starts step
     * 1 again.
     */
    @Override
    public void onReset() {
        logger.trace("RESET - removeAllTickers()");
        removeAllTickers();
        curOffset = -1;
        curStep = 0;
        updatePos(0, 0);
    }

    /**
     * The reset delay is read from getPropertyRst each time a reset is scheduled, so a change
     * needs no handling here.
     */
    @Override
    public void onPropertyRst(long resettime) {
    }

    @Override
    public void onPropertyData(String sequencedata) {
        createSeqData();
        // A current step that the new data no longer holds starts over from step 0.
        if (curStep > seqData.size()) {
            onReset();
        }
    }


    // parses "p1,p2,...;p1,p2,..." into cumulative offsets per step (steps numbered from 1)
    private void createSeqData() {
        seqData.clear();
        final String seqProp = getPropertyData();
        if (seqProp != null) {
            int iStep = 1;
            final String[] steps = seqProp.split(";");
            if (steps != null && steps.length > 0) {

                for (final String step : steps) {
                    final List<Integer> data = new ArrayList<Integer>();
                    final String[] pauses = step.split(",");
                    if (pauses != null && pauses.length > 0) {
                        int iTotal = 0;

                        // Pauses are summed into cumulative offsets, e.g. "200,300" gives [200,
                        // 500]; an unparseable pause is skipped with a warning and adds nothing to
                        // the total.
                        for (final String pause : pauses) {
                            try {
                                final int iPause = Integer.parseInt(pause);
                                iTotal += iPause;
                                data.add(iTotal);
                            } catch (final NumberFormatException e) {
                                logger.warn("Pause could not be parsed: {}", pause);
                            }
                        }
                    }
                    // Each ";"-separated part becomes a step even if none of its pauses parsed,
                    // leaving an empty list.
                    seqData.put(iStep, data);
                    iStep++;
                }
            }
        }
        updateSeqOutputs();
    }


    /**
     * Declares one trigger output per offset, named "step_offset" to match the events sent by
     * sendOutputEvent and grouped by step, and records each step's largest offset in totalOffsets.
     */
    private void updateSeqOutputs() {
        final List<FoxEventDesc> descs = new ArrayList<FoxEventDesc>();
        totalOffsets = new ArrayList<Integer>();
        if (seqData != null) {
            final Set<Integer> s = seqData.keySet();
            for (final Integer step : s) {
                int total = 0;
                final List<Integer> offsets = seqData.get(step);
                for (final Integer offset : offsets) {
                    // create the outputs
                    if (offset > total) {
                        total = offset;
                    }
                    final FoxEventDesc ed = new FoxEventDesc("Trigger " + step + "_" + offset, step + "_" + offset);
                    ed.setVisib((short) 127);
                    ed.setPrio((short) 127);
                    ed.setCategory("Step " + step);
                    descs.add(ed);
                }
                totalOffsets.add(total);
            }
        }
        // Replaces the declared outputs with the new list.
        setOwnDescs(null, descs, null);
    }

    @Override
    public void onPropertyRollover(boolean rollover) {
        // Switching rollover on resets the sequence to step 0.
        if (rollover) {
            onReset();
        }
    }

    /**
     * Unlike onPropertyEnabled this also writes the value back to the enabled property; both reset
     * the sequence when disabled, and step events are ignored while disabled.
     */
    @Override
    public void onEnabled(boolean value) {
        enabled = value;
        updateOutputEnabled(enabled);
        updatePropertyEnabled(enabled);
        if (!enabled) {
            onReset();
        }
    }

    @Override
    public void onPropertyEnabled(boolean enabled) {
        this.enabled = enabled;
        updateOutputEnabled(enabled);
        if (!enabled) {
            onReset();
        }
    }

}
