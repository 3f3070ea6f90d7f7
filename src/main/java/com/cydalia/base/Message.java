/*
 * Publishes messages through the core's message manager and copies each one to the msg output.
 * onTrigger picks a fixed text from msg1 or msg0 and uses the node's duration, severity, needack,
 * syslog and oid properties, while onMsg takes text and settings from its input and reads only
 * syslog from the properties.
 */
package com.cydalia.base;

import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxMessage;

import java.util.ArrayList;
import java.util.List;

public class Message extends AbstractMessage {

	List<Integer> myMsgIds = new ArrayList<>();

	@Override
	public void init() {

	}

	@Override
	public void cleanup() {
	}

	@Override
	public void onTrigger(boolean value) {
		
		String text;
		// True selects msg1 and false msg0; a null or empty text sends nothing.
		if (value) {
			text = getPropertyMsg1();
		} else {
			text = getPropertyMsg0();
		}

		if (text == null || text.isEmpty()) {
			return;
		}

		String oid = getPropertyOid();
		FoxMessage msg = FoxCoreService.getInstance().getMsgManager().createMessage(text, 
																				    getPropertyDuration(), 
																				    getPropertySeverity(), 
																				    getPropertyNeedack(), 
																				    getPropertySyslog(),
																				    oid);
		
		// Timestamp and id exist only on the created message, so the output is written after
		// createMessage.
		updateOutputMsg(text, 
					msg.getTimestamp(), 
					msg.getDuration(), 
					msg.getSeverity(), 
					msg.isNeedAck(), 
					msg.getId(),
					oid);
		
	}

	@Override
	public void onPropertySyslog(boolean syslog) {
	}

	@Override
	public void onPropertyMsg1(String msg1) {
	}

	@Override
	public void onPropertyMsg0(String msg0) {		
	}

	@Override
	public void onMsg(String value, long duration, int severityEnum, boolean needack, String oid) {
		
		// An empty oid from the input falls back to the oid property.
		if (oid == null || oid.isEmpty()) {
			oid = getPropertyOid();
		}
		FoxMessage msg = FoxCoreService.getInstance().getMsgManager().createMessage(value, 
																					duration, 
																					severityEnum, 
																					needack, 
																					getPropertySyslog(),
																					oid);
		
		// Unlike onTrigger, duration, severity and needack are passed through from the input
		// rather than read back from the message.
		updateOutputMsg(value, 
					msg.getTimestamp(), 
					duration, 
					severityEnum, 
					needack, 
					msg.getId(),
					oid);		
	}

	@Override
	public void onPropertyDuration(long duration) {
	}

	@Override
	public void onPropertySeverity(int severityEnum) {
	}

	@Override
	public void onPropertyNeedack(boolean needack) {
	}

	@Override
	public void onPropertyOid(String oid) {
	}
}
