/*
 * Sends configuration backups of the core to an HTTP backup server. onStart(true) starts one
 * worker that takes commands from a two-slot blocking queue, and it queues a login check. It also
 * starts a 10-second ticker that compares the configuration and connection versions with those of
 * the last backup. A change schedules a backup after minwait seconds, and each backup schedules
 * the next one after interval seconds. The worker logs in for each command, uploads exported data
 * for backups, logs out, and reports through the state, msg and lastbackup outputs.
 */
package com.cydalia.base;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.SystemUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.LoggerFactory;

public class Backup extends AbstractBackup {
	private static Logger logger =  (Logger)LoggerFactory.getLogger(Backup.class);
	
	/**
	 * Capacity of cmdQueue; when two commands are already waiting, offer fails and addToCmdQueue
	 * logs and drops the new one.
	 */
	private static final int CMD_MAX_SIZE = 2;

	private static final int TICK_CHECK_CONFIG_CHANGE = 1;
	private static final int TICK_CREATE_BACKUP = 2;
	private static final int CHECK_CONFIG_CHANGE_INTERVAL = 10000;
	 
	private BlockingQueue<QEvent> cmdQueue = new LinkedBlockingQueue<>(CMD_MAX_SIZE);

	private SendQueueThread sendQueueThread = null;
	private ExecutorService executorSendThread =  null;

	/**
	 * Set by the SendQueueThread constructor and cleared by its stop; it is volatile so the worker
	 * loop sees a stop made from another thread.
	 */
	private volatile boolean running = false;
	
	public class QEvent {
		long startTime;
	}
	
	public class QLogin extends QEvent {
	    String user;
	    String pwd;
	    long versionConf;
	    long versionConns;
	    long coreStartTs;
	    String coreId;
	    String coreSerial;
	}
	
	public class QCreateBackup extends QEvent {
		QLogin loginData;
		/**
		 * Takes a fresh snapshot of credentials and core versions when the command is created, so
		 * a queued backup uses the values from queue time, not from the time the worker runs it.
		 */
		public QCreateBackup() {
			loginData = getLoginData();
		}
	}
	
	public void cleanup() {
		onStart(false);
	}
	
	@Override
	public void onStart(boolean value) {
		// A second start is ignored while an executor exists. Without a server property nothing
		// starts and the state stays unchanged.
		if(value) {
			if(executorSendThread != null) {
				return;
			}
			
			String url = getPropertyServer();
			if(url == null) {
				return;
			}
			
			updateState(ENUM_STATE_STARTING);
					
			// the login sends user and password, so a server given without a scheme is reached over https
			if(!url.startsWith("http://") && !url.startsWith("https://")) {
				url = "https://"+url;
			}
			
			sendQueueThread = new SendQueueThread(url);
			executorSendThread = Executors.newSingleThreadExecutor();
			executorSendThread.execute(sendQueueThread);
			
			// The first command only checks the credentials. The config-change ticker starts right
			// away and compares against lastConfVers and lastConnVers, which hold 0 until a backup
			// has been queued.
			QLogin login = getLoginData();
			addToCmdQueue(login);
			tickFrequently(CHECK_CONFIG_CHANGE_INTERVAL, TICK_CHECK_CONFIG_CHANGE, false);
		}
		else {
			removeAllTickers();
			
			if(sendQueueThread != null) {
				sendQueueThread.stop();
				sendQueueThread = null;
			}
			
			if(executorSendThread != null) {
				// shutdownNow interrupts the worker if it is blocked in cmdQueue.take; with
				// running already false, run then leaves its loop.
				executorSendThread.shutdownNow();
				executorSendThread = null;
			}
			updateState(ENUM_STATE_STOPPED);
			
			if(!getOutputMsg().isEmpty()) {
				updateOutputMsg("");
			}
		}
	}

	private long lastConfVers = 0;
	private long lastConnVers = 0;
	
	/**
	 * Ticker callback: TICK_CHECK_CONFIG_CHANGE repeats every 10 s, and TICK_CREATE_BACKUP is a
	 * one-time ticker armed again after each backup. Ticks are ignored while the worker is not
	 * running.
	 */
	public void tick(int loadId) {
		if(!running)
			return;
		
		if(loadId == TICK_CHECK_CONFIG_CHANGE) {
			long confVers = FoxCoreService.getInstance().getFoxConfiguration().getVersion();
			long connVers = FoxCoreService.getInstance().getConnManager().getVersion();
			// On a change both tickers are cancelled and one backup is armed after minwait seconds
			// (minwait 60 gives 60000 ms). Checks pause until that backup runs, so further edits
			// during the wait do not push it back.
			if(confVers != lastConfVers || connVers != lastConnVers) { 
				removeTicker(TICK_CREATE_BACKUP); //remove possible previously armed TICK_CREATE_BACKUP ticker
				removeTicker(TICK_CHECK_CONFIG_CHANGE);
				tickOneTime(getPropertyMinwait() * 1000, TICK_CREATE_BACKUP, false); //arm TICK_CREATE_BACKUP when minwait property has expired
			}
		}
		else if(loadId == TICK_CREATE_BACKUP) {
			QCreateBackup c = new QCreateBackup();
			lastConfVers = c.loginData.versionConf;
			lastConnVers = c.loginData.versionConns;
			addToCmdQueue(c);
			
			tickFrequently(CHECK_CONFIG_CHANGE_INTERVAL, TICK_CHECK_CONFIG_CHANGE, false); //re-arm TICK_CHECK_CONFIG_CHANGE 
			
			// The next periodic backup follows after interval seconds (interval 3600 gives 3600000
			// ms). A change detected earlier replaces it, because the change path removes this
			// ticker.
			tickOneTime(getPropertyInterval() * 1000, TICK_CREATE_BACKUP, false);
		}
	}
	
	private QLogin getLoginData() {
		QLogin login = new QLogin();
		login.user = getPropertyUser();
	    login.pwd = getPropertyPwd();
	    login.coreStartTs = FoxCoreService.getInstance().getStartedTimeStamp();
	    login.versionConf = FoxCoreService.getInstance().getFoxConfiguration().getVersion();
	    login.versionConns = FoxCoreService.getInstance().getConnManager().getVersion();
	    login.coreId = FoxCoreService.getInstance().getCoreId();
	    login.coreSerial = FoxCoreService.getInstance().getCoreSerial();
		return login;
	}
	
	@Override
	public void onPropertyAutostart(boolean autostart) {
	}

	@Override
	public void onPropertyRetrytostart(int retrytostart) {
	}

	@Override
	public void onBnow() {
		// Manual backup, accepted only while the worker runs; it goes through the same queue and
		// is dropped if the queue is full.
		if(running) {
			addToCmdQueue(new QCreateBackup());
		}
	}

	@Override
	public void onPropertyServer(String server) {
	}

	@Override
	public void onPropertyUser(String user) {
	}

	@Override
	public void onPropertyPwd(String pwd) {
	}

	@Override
	public void onPropertyInterval(long interval) {
	}

	@Override
	public void onPropertyMinwait(long minwait) {
	}
	
	private void updateState(int state){
		if(getOutputState() != state){
			updateOutputState(state);
		}
	}

	/**
	 * Worker run on the single-thread executor. It holds the HTTP client and the session id of the
	 * current command, and only this thread consumes cmdQueue.
	 */
	class SendQueueThread implements Runnable {
		private volatile HttpClient client = null;
		private String url;
		private String sesId = null;

		SendQueueThread(String url) {
			this.url = url;
			running = true;
		}

		public void run() {
			logger.info("BackupClient started with URL={}", url);
			
			while(running) {
				try {
					QEvent qEvent;
					while((qEvent = cmdQueue.take()) != null && running) {
						if(qEvent instanceof QLogin) {
							QLogin l = (QLogin) qEvent;
							// A login command only proves the credentials. On success it logs out
							// at once and marks the node running; on failure it schedules a backup
							// retry.
							sesId = sendLogin(l);
							if(sesId != null) {
								updateOutputMsg("OK - connected to BackupServer");
								sendLogout(sesId);
								updateState(ENUM_STATE_RUNNING);
							}
							else {
								onFailed();
							}
						}
						else if(qEvent instanceof QCreateBackup) {
							QCreateBackup b = (QCreateBackup) qEvent;
							// Backup commands log in with the snapshot taken at queue time,
							// upload, and log out whether or not the upload succeeded; a failed
							// login skips the logout.
							sesId = sendLogin(b.loginData);
							if(sesId != null) {
								String errMsg = sendBackup();
								if(errMsg == null) {
									// lastbackup shows local time as abbreviated month, day, year
									// and HHmm, joined by dashes and an underscore.
									SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd-yyyy_HHmm");
									Date date = new Date(System.currentTimeMillis());
									updateOutputLastbackup(sdf.format(date));
									updateOutputMsg("Backup created");
									updateState(ENUM_STATE_RUNNING);
								}
								else {
									updateOutputMsg(errMsg);
									onFailed();
								}
								sendLogout(sesId);
							}
							else {
								onFailed();
							}
						}
					}
				} catch (InterruptedException e) {
					logger.debug("SendQueueThread interrupted");
				}
			}
		}
		/**
		 * Any failure stops the change checks and arms a one-time backup after
		 * getPropertyRetrytostart(); when that tick fires, tick re-arms the checks as usual.
		 */
		private void onFailed(){
			removeTicker(TICK_CHECK_CONFIG_CHANGE);
			updateState(ENUM_STATE_FAILED);
			tickOneTime(getPropertyRetrytostart(), TICK_CREATE_BACKUP, false);
		}
		private void stop() {
			try {
				running = false;
				if(client != null) {
					client.stop();
					client = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		private void sendLogout(String sessionId) {
			Map<String, String> params = new HashMap<>();
			// The action is named by a parameter key with a null value, and the session id
			// returned by login identifies the session.
			params.put("logout", null);
			params.put("sessionId", sessionId);
			sendRequest(url, null, params);
			logger.debug("logged out");
		}
		
		/**
		 * Returns the session id or null. A body that createJsonResponseFromBytes reads as an ok
		 * or error reply counts as failure, and its text goes to msg. Otherwise the top-level
		 * sessionId field is taken from the body.
		 */
		private String sendLogin(QLogin login) {
			Map<String, String> params = new HashMap<>();
			params.put("login", null);
			params.put("user", ""+login.user);
			params.put("pwd", ""+login.pwd);
			params.put("coreId", ""+login.coreId);
			params.put("coreSerial", ""+login.coreSerial);
			params.put("verconf", ""+login.versionConf);
			params.put("verconns", ""+login.versionConns);
			params.put("startts", ""+login.coreStartTs);
			ContentResponse resp = sendRequest(url, null, params);
			if(resp != null) {
				byte[] recvBytes = resp.getContent();
				String response = new String(recvBytes);
				logger.debug("LOGIN_RESPONSE:{}", response);
				JsonResponse jr = createJsonResponseFromBytes(recvBytes);
				if(jr == null) {
					String sessionId = null;
					if(response != null) {
						JsonFactory factory = new JsonFactory();
						try {
							JsonParser jp = factory.createParser(response);
							jp.nextToken(); // will return JsonToken.START_OBJECT

							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String field = jp.getCurrentName();
								jp.nextToken(); // move to value, or JsonToken.START_OBJECT/ START_ARRAY
								if(("sessionId".equals(field))) {
									sessionId = jp.getValueAsString();
									logger.debug("found sessionId={}", sessionId);
								}
							}
							jp.close();

						} catch (JsonParseException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					return sessionId;
				}
				else {
					updateOutputMsg(jr.message);
				}
			}
			else {
				updateOutputMsg("Error sending login");
			}
			return null;
		}
		
		
		/**
		 * Uploads the exported configuration as the POST body. Returns null on success and the
		 * server's text for an error reply. It returns a fixed message when no reply came or the
		 * reply had neither ok nor error.
		 */
		private String sendBackup() {
			byte[] configData = FoxCoreService.getInstance().getExportData(new HashMap<String, Object>());
			Map<String, String> params = new HashMap<>();
			params.put("upload", null);
			params.put("sessionId", sesId);
			params.put("coreId", ""+FoxCoreService.getInstance().getCoreId());
			params.put("coreSerial", ""+FoxCoreService.getInstance().getCoreSerial());
			FoxNode systemNode = FoxCoreService.getInstance().getFoxConfiguration().getSystemNode();
			if(systemNode != null)
				params.put("coreName", systemNode.getProperty("corename").asString());
			params.put("coreHost", SystemUtils.getLocalIPaddress().getHostAddress());
			params.put("verconf", ""+FoxCoreService.getInstance().getFoxConfiguration().getVersion());
			params.put("verconns", ""+FoxCoreService.getInstance().getConnManager().getVersion());
			params.put("startts", "" + FoxCoreService.getInstance().getStartedTimeStamp());
			logger.debug("sendBackup, sessionId={}", sesId);
			ContentResponse resp = sendRequest(url, configData, params);
			if(resp != null) {
				byte[] recvBytes = resp.getContent();
				String response = new String(recvBytes);
				logger.debug("BACKUP response:{}", response);
				
				JsonResponse jr = createJsonResponseFromBytes(recvBytes);
				if(jr != null) {
					if(jr.isOk()) {
						return null;
					}
					else {
						return jr.getMessage();
					}
				}
			}
			return "Error connecting to BackupServer!";
		}

		/**
		 * Sends GET when there is no body and POST with a JSON body otherwise, with all params
		 * added as request parameters. Returns null if there is no client or the send throws one
		 * of the three caught exceptions, whose text is also written to msg.
		 */
		private ContentResponse sendRequest(String url, byte[] postData, Map<String, String> params) {
			ContentResponse resp = null;
			client = getClient();
			if(client == null)
				return null;
			try {
				Request req = client.newRequest(url);
				if(params != null) {
					for(String key : params.keySet()) {
						req.param(key, params.get(key));	
					}
				}
				// log only the base url, the query parameters carry credentials
				if(postData != null) {
					req.method(HttpMethod.POST);
					req.content(new BytesContentProvider(postData), "application/json");
					logger.debug("SEND POST, url={}", url);
				}
				else {
					req.method(HttpMethod.GET);
					req.header("Content-Type", "application/json");
					logger.debug("SEND GET, url={}", url);
				}
				resp = req.send();
			} catch (InterruptedException e) {
				logger.warn("InterruptedException:{}", e.getMessage());
				updateOutputMsg(e.getMessage());
			} catch (TimeoutException e) {
				logger.warn("TimeoutException:{}", e.getMessage());
				updateOutputMsg(e.getMessage());
			} catch (ExecutionException e) {
				logger.warn("ExecutionException:{}", e.getMessage());
				updateOutputMsg(e.getMessage());
			}

			return resp;
		}

		/**
		 * Creates the client lazily with a 6 s connect timeout and a 30 s idle timeout; a failed
		 * start is only printed, and the client is still returned.
		 */
		private HttpClient getClient() {
			if(client == null) {
				SslContextFactory sslContextFactory = new SslContextFactory();
				client = new HttpClient(sslContextFactory);
				client.setConnectTimeout(6000);
				client.setIdleTimeout(30000);
				try {
					client.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return client;
		}
	}

	/**
	 * Does not block: offer returns false when the queue is full, and the command is then logged
	 * and dropped, so callers never wait.
	 */
	public void addToCmdQueue(QEvent qEvent) {
		logger.trace("addToCmdQueue:{}, cmdQueue size:{}", qEvent, cmdQueue.size());
		int qSize = cmdQueue.size();
		if(qSize > CMD_MAX_SIZE) {
			logger.error("MAX_SIZE of {} reached. Event will be ignored!");
			return;
		}
		if(!cmdQueue.offer(qEvent)) {
			logger.error("qEvent could not be added to cmdQueue");
		}
	}

	public class JsonResponse {
		private boolean ok;
		private String message;
		private Object data;

		public JsonResponse() {
		}

		public boolean isOk() {
			return ok;
		}

		public void setOk(boolean ok) {
			this.ok = ok;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public Object getData() {
			return data;
		}

		public void setData(Object data) {
			this.data = data;
		}
	}

	/**
	 * Parses only bodies that start with '{'. Each loop step moves to a field, then to its value,
	 * and reads the name from there. Every ok or error key replaces jr, so the last one wins.
	 * Returns null when neither key appears or parsing throws.
	 */
	private JsonResponse createJsonResponseFromBytes(byte [] bytes) {
		if(bytes != null && bytes.length > 0 && (bytes[0] == '{')) {
			JsonFactory factory = new JsonFactory();
			try {
				JsonResponse jr = null;
				JsonParser jp = factory.createParser(bytes);
				jp.nextToken(); // will return JsonToken.START_OBJECT

				while (jp.nextToken() != JsonToken.END_OBJECT) {
					jp.nextToken(); // move to value, or JsonToken.START_OBJECT/ START_ARRAY
					String currentName = jp.getCurrentName();
					if (currentName.equals("ok")) {
						jr = new JsonResponse();
						jr.setOk(true);
						jr.setMessage(jp.getValueAsString());
					} else if (currentName.equals("error")) {
						jr = new JsonResponse();
						jr.setOk(false);
						jr.setMessage(jp.getValueAsString());
					}
				}
				return jr;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
