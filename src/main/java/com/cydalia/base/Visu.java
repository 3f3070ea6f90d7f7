package com.cydalia.base;

import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxEvent;
import com.cydalia.foxcore.base.FoxEventDesc;
import com.cydalia.foxcore.base.FoxMessage;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxValue;
import com.cydalia.foxcore.base.LoginData;
import com.cydalia.foxcore.listeners.FoxChangesFactory;
import com.cydalia.foxcore.listeners.IFoxCalendarListener;
import com.cydalia.foxcore.listeners.IFoxMessageListener;
import com.cydalia.foxcore.visu.IVisuMsg;
import com.cydalia.foxcore.visu.VisuLoginData;
import com.cydalia.foxcore.visu.VisuSessionManager;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Keeps the ids of messages shown on this visu and trims them to the msgbuf limit. When sysmsgs is
 * set, the message manager's list is used instead and messageIds only gates nothing.
 */
public class Visu extends AbstractVisu implements IFoxMessageListener, IFoxCalendarListener, IVisuMsg {
    private List<Integer> messageIds = new LinkedList<Integer>();
    private int msgBuf;
    private boolean useSystemMsgs = false;

    public void init() {
        // msgBuf is read before any message arrives so removeLastMsgs trims against the configured
        // limit from the start.
        msgBuf = getPropertyMsgbuf();
        // apply the configured sysmsgs setting
        onPropertySysmsgs(getPropertySysmsgs());

        // listen to messages
        FoxCoreService.getInstance().getMsgManager().addMessageListener(this);
        // listen to calendars
        FoxCoreService.getInstance().getCalManager().addCalendarListener(this);

        // send the calendars that are already available
        String cals = FoxCoreService.getInstance().getCalManager().getCalendars();
        // Calendars created before the listener was registered raise no calendar event, so they
        // are sent once here.
        updateOutputCals(cals);

        // check to update the number of messages on startup
        updateNumMsgs();
    }

    public void cleanup() {
        // stop listening to messages
        FoxCoreService.getInstance().getMsgManager().removeMessageListener(this);
        // stop listening to calendars
        FoxCoreService.getInstance().getCalManager().removeCalendarListener(this);
    }

    @Override
    public void onPropertyInclude(String include) {
        // not needed
    }

    @Override
    public void onPropertyExclude(String exclude) {
        // not needed
    }

    @Override
    public void onDispme() {
        updateOutputDispme();
    }

    @Override
    public void onDisppage(String value, String refid) {
        updateOutputDisppage(value, refid);
    }

    @Override
    public void onMsg(String value, long ts, long duration, int id, boolean needack, int severity, String oId) {
        // create the message if it has no id yet
        if (id == 0) {
            // An id of 0 means the message is not yet registered, so the manager creates it and
            // its real id is used from here on.
            FoxMessage msg = FoxCoreService.getInstance().getMsgManager().createMessage(
                    value, duration, severity, needack, false, oId);
            id = msg.getId();
        }
        // The id is stored only once; a repeated onMsg with the same id resends the text without
        // growing the buffer.
        if (!messageIds.contains(id)) {
            messageIds.add(id);
            removeLastMsgs();
        }
        String oName = null;
        if (oId != null && !oId.isEmpty()) {
            FoxNode fn = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(oId);
            if (fn != null) {
                oName = fn.getName();
            }
        }
        // In sysmsgs mode the message arrives again through messageAdded, so it is not sent here
        // as well.
        if (!useSystemMsgs) {
            updateOutputMsg(value, ts, duration, id, needack, severity, ENUM_RESP_NEW, 0, null, oId, oName);
        }
    }

    @Override
    protected void incomingEventMethod(FoxEvent event, FoxEventDesc ed, FoxValue value, String sessionId) {
        // ackmsg and delmsg are handled here, not in onAckmsg and onDelmsg, because only this
        // method has the session id needed to find the user.
        if ("ackmsg".equalsIgnoreCase(event.getKey())) {
            FoxNode userNode = null;
            // The login data is looked up in FoxChangesFactory first and then in
            // VisuSessionManager. If neither knows the session, the user id is passed as null.
            LoginData lData = FoxChangesFactory.getInstance().getLoginData(sessionId);
            if (lData != null) {
                userNode = lData.getUserNode();
            } else {
                VisuLoginData vlData = VisuSessionManager.getInstance().getLoginData(sessionId);
                if (vlData != null) {
                    userNode = vlData.getUserNode();
                }
            }
            String userId = userNode != null ? userNode.getId() : null;
            FoxCoreService.getInstance().getMsgManager().confirmMessage(value.asInt(), userId);
        } else if ("delmsg".equalsIgnoreCase(event.getKey())) {
            FoxNode userNode = null;
            LoginData lData = FoxChangesFactory.getInstance().getLoginData(sessionId);
            if (lData != null) {
                userNode = lData.getUserNode();
            } else {
                VisuLoginData vlData = VisuSessionManager.getInstance().getLoginData(sessionId);
                if (vlData != null) {
                    userNode = vlData.getUserNode();
                }
            }
            String userId = userNode != null ? userNode.getId() : null;
            FoxCoreService.getInstance().getMsgManager().deleteMessage(value.asInt(), userId);
        } else {
            super.incomingEventMethod(event, ed, value, sessionId);
        }
    }

    @Override
    public void onReqmsg() {
        // send the current messages again
        if (!useSystemMsgs) {
            for (int id : messageIds) {
                FoxMessage msg = FoxCoreService.getInstance().getMsgManager().getMessage(id);
                // an id the manager no longer holds has nothing to resend
                if (msg == null) {
                    continue;
                }
                String oName = null;
                String uName = null;
                if (msg.getNodeId() != null && !msg.getNodeId().isEmpty()) {
                    FoxNode fn = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(msg.getNodeId());
                    if (fn != null) {
                        oName = fn.getName();
                    }
                }
                if (msg.getConfirmedUserId() != null && !msg.getConfirmedUserId().isEmpty()) {
                    FoxNode fn = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(msg.getConfirmedUserId());
                    if (fn != null) {
                        uName = fn.getName();
                    }
                }
                // A requested message is a resent one; it carries the confirm time and the
                // confirming user's name.
                updateOutputMsg(msg.getMsg(), msg.getTimestamp(), msg.getDuration(), msg.getId(), msg.isNeedAck(), msg.getSeverity(),
                        ENUM_RESP_REQUESTED, msg.getConfirmedTs(), uName, msg.getNodeId(), oName);
            }
        } else {
            // Only the last msgbuf messages are fetched. They are walked from the end of the list,
            // so they are sent in the opposite order to the one the manager returns.
            List<FoxMessage> messages = FoxCoreService.getInstance().getMsgManager().getLastMessages(getPropertyMsgbuf());
            ListIterator<FoxMessage> it = messages.listIterator(messages.size());
            while (it.hasPrevious()) {
                FoxMessage msg = it.previous();
                String oName = null;
                String uName = null;
                if (msg.getNodeId() != null && !msg.getNodeId().isEmpty()) {
                    FoxNode fn = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(msg.getNodeId());
                    if (fn != null) {
                        oName = fn.getName();
                    }
                }
                if (msg.getConfirmedUserId() != null && !msg.getConfirmedUserId().isEmpty()) {
                    FoxNode fn = FoxCoreService.getInstance().getFoxConfiguration().getFoxNode(msg.getConfirmedUserId());
                    if (fn != null) {
                        uName = fn.getName();
                    }
                }
                updateOutputMsg(msg.getMsg(), msg.getTimestamp(), msg.getDuration(), msg.getId(), msg.isNeedAck(), msg.getSeverity(),
                        ENUM_RESP_REQUESTED, msg.getConfirmedTs(), uName, msg.getNodeId(), oName);
            }
        }
    }

    @Override
    public void onAckmsg(int value) {
        // not needed, only used by incoming event method
    }

    @Override
    public void onDelmsg(int value) {
        // not needed, only used by incoming event method
    }

    @Override
    public void onPropertyMsgbuf(int msgbuf) {
        msgBuf = msgbuf;
        // check to remove last messages, if messageIds size exceeds the new msgbuf value
        if (messageIds.size() > msgbuf) {
            removeLastMsgs();
        }
    }

    /**
     * Evicts until the list fits msgBuf. It removes the oldest message of the lowest severity
     * first and moves to the next severity only when none of the current one is left. For example,
     * with limit 2 and ids of severity 1, 1 and 2, the older severity 1 message goes. The first id
     * whose message no longer exists goes before any other.
     */
    private void removeLastMsgs() {
        int severity = 1;
        int oldestId = 0;
        long ts = Long.MAX_VALUE;
        while (messageIds.size() > msgBuf) {
            for (int id : messageIds) {
                // find the oldest messageId using severity from 1 to highest severity
                FoxMessage msg = FoxCoreService.getInstance().getMsgManager().getMessage(id);
                if (msg != null) {
                    // Any time stamp beats the start value, so a message made this very
                    // millisecond is found too.
                    // A severity below the current one (0 or less) counts as the current one, so
                    // every message is found once severity reaches its own.
                    if (msg.getSeverity() <= severity && msg.getTimestamp() < ts) {
                        ts = msg.getTimestamp();
                        oldestId = msg.getId();
                    }
                } else {
                    System.out.println("Visu, Msg:" + id + " does not exist...");
                    oldestId = id;
                    break;
                }
            }
            if (oldestId > 0) {
                // A deleted response tells the display to drop this message.
                updateOutputMsg(null, 0, 0, oldestId, false, 0, ENUM_RESP_DELETED, 0, null, null, null);
                // remove oldest message from id list
                messageIds.remove((Integer) oldestId);
                // Both the candidate and the time bound are reset, so the next pass searches the
                // whole list again at the same severity.
                oldestId = 0;
                ts = Long.MAX_VALUE;
            } else {
                // oldest message not found check the next severity
                severity++;
            }
        }
        updateNumMsgs();
    }

    private void updateNumMsgs() {
        // prevent sending nummsg multiple times with same value
        int size = getOutputNummsg();
        int curSize;
        if (!useSystemMsgs) {
            curSize = messageIds.size();
        } else {
            curSize = FoxCoreService.getInstance().getMsgManager().getNumMessages();
            int msgBufSize = getPropertyMsgbuf();
            // In sysmsgs mode the count is capped at msgbuf, the same number onReqmsg would list.
            if (curSize > msgBufSize) {
                curSize = msgBufSize;
            }
        }
        if (size != curSize) {
            updateOutputNummsg(curSize);
        }
    }

    private void updateCalendars() {
        // send the current calendars
        String cals = FoxCoreService.getInstance().getCalManager().getCalendars();
        updateOutputCals(cals);
    }

    public void messageDeleted(int id, long ts, String userId, String userName) {
        // Without sysmsgs, deletions of messages that are not in this visu's list are ignored and
        // the count is left unchanged.
        if (useSystemMsgs || messageIds.contains(id)) {
            // remove from id list
            messageIds.remove((Integer) id);
            updateOutputMsg(null, 0, 0, id, false, 0, ENUM_RESP_DELETED, ts, null, null, null);
        } else {
            return;
        }
        updateNumMsgs();
    }

    public void messageConfirmed(int id, long ts, String userId, String userName) {
        if (useSystemMsgs || messageIds.contains(id)) {
            // A confirmed response carries the time and the confirming user's name.
            updateOutputMsg(null, 0, 0, id, false, 0, ENUM_RESP_CONFIRMED, ts, userName, null, null);
        }
    }

    public void messageAdded(int id, long creationDate, int severity, String msg, boolean isNeedAck,
                             long duration, String nodeId, String nodeName) {
        // Without sysmsgs, new messages reach the display only through onMsg.
        if (useSystemMsgs) {
            // simply send the message with severity etc.
            updateOutputMsg(msg, creationDate, duration, id, isNeedAck, severity,
                    ENUM_RESP_NEW, 0, null, nodeId, nodeName);
            updateNumMsgs();
        }
    }

    /**
     * Adding, removing and renaming a calendar each resend the list.
     */
    public void calendarAdded(String calId, String calName) {
        updateCalendars();
    }

    public void calendarRemoved(String calId) {
        updateCalendars();
    }

    public void calendarNameChanged(String calId, String calName) {
        updateCalendars();
    }

    public void calendarDataChanged(String calId) {
    }

    @Override
    public void onNotify(int valueEnum) {
        // relay the notification
        updateOutputNotify(valueEnum);
    }

    @Override
    public void onPropertySysmsgs(boolean sysmsgs) {
        useSystemMsgs = sysmsgs;
    }

    public Integer[] getMessageIds() {
        // messageIds is set at construction and never reassigned, so the null branch is not
        // reached.
        if (messageIds != null) {
            return messageIds.toArray(new Integer[messageIds.size()]);
        }
        return null;
    }
}
