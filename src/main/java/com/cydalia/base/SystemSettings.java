/*
 * Manages system-level settings: the time zone, the core id, clock sync from an NTP host, periodic
 * config autosave, an optional NTP server and a UDP responder for discovery scans. Requests to
 * change the clock come from the "settime" event, from manual or timed NTP updates, and are put as
 * QEvent objects on a bounded queue. One executor thread running CmdQueueThread takes them in
 * order, queries the NTP host or applies a requested offset, and sets the OS clock through
 * external commands. init must run first, because it starts that consumer before any ticker can
 * queue work; cleanup stops the consumer, the NTP server and the UDP responder. Status and errors
 * are reported through updateOutputNtpmsg.
 */
package com.cydalia.base;

import ch.qos.logback.classic.Logger;

import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxEvent;
import com.cydalia.foxcore.base.FoxEventDesc;
import com.cydalia.foxcore.base.FoxValue;
import com.cydalia.foxcore.base.SeedGenerator;
import com.cydalia.foxcore.base.SystemUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpUtils;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;
import org.slf4j.LoggerFactory;

/**
 * CLASS - comment to create meta info in XML-file
 * 
 * doku/dgen: ## Einstellungen für das FoxCore-System
 * </br>
 * </br>Dieser Ordner enthält alle wichtigen Konfigurationseinstellungen für den FoxCore und das zu Grunde liegende Betriebssystem. 
 * </br>TIPP: Einstellungen können auch direkt, ohne Änderung in der Konfiguration, für ein System verstellt werden.</br>
 * </br>VORSICHT: Durch eine fehlerhafte Konfiguration, kann der FoxCore nicht ordnungsgemäß starten.
 * doku/dgen: ::info::doku
 */
public class SystemSettings extends AbstractSystemSettings {

  private static Logger logger = (Logger) LoggerFactory
      .getLogger(SystemSettings.class);

  /**
   * Load ids handed to tickFrequently; tick() uses them to tell which timer fired.
   */
  private static final int TICK_NTPUPDATE = 1;
  private static final int TICK_SAVECONFIG = 2;

  /**
   * Id used with sendSyncEvent by NtpServerThread; syncEvent treats the payload for this id as an
   * error string.
   */
  private static final int SYNC_ERR = 1;
  /**
   * Capacity of cmdQueue; addToCmdQueue drops events offered while three are already waiting.
   */
  private static final int CMD_QUEUE_SIZE = 3;
  /**
   * Clock changes are applied only when the offset's magnitude is strictly above this, so 1000 ms
   * is left alone and 1001 ms is applied; onPropertyNtpint also uses it as the smallest allowed
   * interval.
   */
  private static final long MIN_OFFSET_MS = 1000; // 1 Sec
  
  /**
   * Shared between the producers (incoming events, ticks, onNtpupdate) and the single consumer in
   * CmdQueueThread.
   */
  private BlockingQueue<QEvent> cmdQueue = new LinkedBlockingQueue<QEvent>(CMD_QUEUE_SIZE);
  private CmdQueueThread cmdQueueThread = null;
  /**
   * A single thread, so clock changes run one at a time in the order they were queued.
   */
  private ExecutorService executorCmdQueue = Executors.newSingleThreadExecutor();
  private NtpServerThread ntpServerThread = null;
  
  /**
   * Config and connection versions seen at the last autosave check; configHasChanged compares
   * against them and then overwrites them.
   */
  private long lastConfVer = 0;
  private long lastConnVer = 0;

  /**
   * A plain QEvent carries no command; close() queues one only to wake the consumer, which then
   * ignores it.
   */
  public class QEvent {
    long startTime;
  }
  
  public class NtpUpdateEvent extends QEvent {
    String ntpHost;
    public NtpUpdateEvent(String ntpHost) {
      super();
      this.ntpHost = ntpHost;
    }
  }
  
  public class SetTimeEvent extends QEvent {
    long offset;
    public SetTimeEvent(long offset) {
      super();
      this.offset = offset;
    }
  }
  
  @Override
  protected synchronized void incomingEventMethod(FoxEvent event,
      FoxEventDesc ed, FoxValue value, String sessionId) {
    // The requested time becomes an offset from the event's own timestamp, so queue delay doesn't
    // shift the result: timestamp 10000 and value 13000 give offset 3000, which the consumer later
    // adds to its current time. It needs a positive value and the confirm flag.
    if ("settime".equals(event.getKey())) {
      long orig = event.getTimestamp();
      long timeToSet = value.asLong();
      boolean confirm = value.asBoolean("confirm");
      if (timeToSet > 0 && confirm) {
        long offset = timeToSet - orig;
        SetTimeEvent e = new SetTimeEvent(offset);
        addToCmdQueue(e);
      } else {
        logger.trace("Can not set time, timeToSet={}, confirm={}", timeToSet, confirm);
      }
    } else {
      // Every other event key is handled by the base class.
      super.incomingEventMethod(event, ed, value, sessionId);
    }
  }

  /**
   * Order matters: the time zone is set first and the consumer is started before onPropertyNtphost
   * can install the NTP ticker that feeds it. A missing core id is replaced by a generated
   * 10-character seed and stored before it is given to FoxCoreService.
   */
  public void init() {
    String timeZone = getPropertyTimezone();
    setTimeZone(timeZone);
    
    cmdQueueThread = new CmdQueueThread();
    executorCmdQueue.execute(cmdQueueThread);
    
    onPropertyNtphost(getPropertyNtphost());
    onPropertyAutosave(getPropertyAutosave());
    String myCoreId = getPropertyCoreid();
    if (myCoreId == null || myCoreId.isEmpty()) {
      myCoreId = new SeedGenerator().getSeed(10, false);
      updatePropertyCoreid(myCoreId);
    }
    FoxCoreService.getInstance().setCoreId(myCoreId);
    onPropertyPhost(getPropertyPhost());
    onPropertyNtpserver(getPropertyNtpserver());
    startSocketServer();
  }
  

  /**
   * TimeZone.getTimeZone falls back to GMT for an unknown id, so such input sets GMT and reports
   * it; only null or empty input gets the "can not be changed" message.
   */
  private void setTimeZone(String timeZone) {
    if (timeZone != null && !timeZone.isEmpty()) {
      TimeZone tz = TimeZone.getTimeZone(timeZone);
      if (tz != null) {
        TimeZone.setDefault(tz);
        updateOutputNtpmsg("TimeZone set to: " + tz.getID());
        return;
      }
    }
    updateOutputNtpmsg("TimeZone can not be changed on this system");
  }
  
  /**
   * close() first wakes and stops the consumer; then the executor, the NTP server and the UDP
   * responder are shut down.
   */
  public void cleanup() {
    if (cmdQueueThread != null) {
      cmdQueueThread.close();
    }
    executorCmdQueue.shutdown();
    onPropertyNtpserver(false);
    stopSocketServer();
  }
  
  @Override
  public void onNtpupdate() {
    String ntpHost = getPropertyNtphost();
    if (ntpHost != null && !ntpHost.isEmpty()) {
      addToCmdQueue(new NtpUpdateEvent(ntpHost));
    } else {
      updateOutputNtpmsg("NTP host is not set");
    }
  }

  @Override
  public void onPropertyNtphost(String ntphost) {
    // The ticker depends on both the host and the interval, so a host change reruns the interval
    // logic, which adds or removes the ticker.
    onPropertyNtpint(getPropertyNtpint());
  }

  @Override
  public void onPropertyMcmode(int mcmodeEnum) {
  }

  @Override
  public void onPropertyCoreid(String coreid) {
    FoxCoreService.getInstance().setCoreId(coreid);
  }
  
  @Override
  public void onPropertyTimezone(String timezone) {
    setTimeZone(timezone);    
  }

  @Override
  public void onSettime(long value, boolean confirm) {
  }
  
  @Override
  public void onPropertyNtpint(long ntpint) {
    String ntpHost = getPropertyNtphost();
    removeTicker(TICK_NTPUPDATE);
    if (ntpint < MIN_OFFSET_MS) {
      ntpint = MIN_OFFSET_MS;
      updatePropertyNtpint(ntpint);
    }
    if (ntpHost != null && !ntpHost.isEmpty()) {
      // do not tick persistent, so onPropertyNtpint must be called always on
      // startup and property changes
      tickFrequently(10, ntpint, TICK_NTPUPDATE, false);
    }
  }

  public void syncEvent(int id, Object load) {
    // Runs for sync events sent with sendSyncEvent, such as NtpServerThread's start error, and
    // shows the error text as the NTP message.
    if (id == SYNC_ERR) {
      String err = (String) load;
      updateOutputNtpmsg(err);
    }
  }

  public void tick(int loadId) {
    // The host is read again on each tick, so a host cleared after the ticker was set queues
    // nothing.
    if (loadId == TICK_NTPUPDATE) {
      String ntpHost = getPropertyNtphost();
      if (ntpHost != null && !ntpHost.isEmpty()) {
        addToCmdQueue(new NtpUpdateEvent(ntpHost));
      }
    } else if (loadId == TICK_SAVECONFIG) {
      // Saving needs both a version change and a completed core startup; passing null to
      // saveConfigToFile is how this class asks for a save.
      if (configHasChanged() && FoxCoreService.getInstance().isStartedComplete()) {
        FoxCoreService.getInstance().saveConfigToFile(null);
      }
    }
  }

  /**
   * Both versions are checked and stored even when the first already differs, so one save covers
   * changes in both. It returns true if either changed.
   */
  private boolean configHasChanged() {
    boolean hasChanged = false;
    long curVersion = FoxCoreService.getInstance().getFoxConfiguration().getVersion();
    if (lastConfVer != curVersion) {
      lastConfVer = curVersion;
      hasChanged = true;
    }
    curVersion = FoxCoreService.getInstance().getConnManager().getVersion(); 
    if (lastConnVer != curVersion) {
      lastConnVer = curVersion;
      hasChanged = true;
    }
    return hasChanged;
  }
  
  @Override
  public void onPropertyAutosave(long autosave) {
    // The value is in seconds and 0 turns autosave off; 60 becomes a 60000 ms tick period.
    if (autosave == 0) {
      removeTicker(TICK_SAVECONFIG);
    } else {
      tickFrequently(1000, autosave * 1000, TICK_SAVECONFIG, false);
    }
  }

  @Override
  public void onPropertyCorepwd(String corepwd) {
  }

  /**
   * ntp server
   * @param ntpserver
   */
  @Override
  public void onPropertyNtpserver(boolean ntpserver) {
    // True restarts the server: any running instance is cancelled before a fresh thread starts.
    // False cancels it and drops the reference.
    if (ntpserver) {
      if (ntpServerThread != null) {
        ntpServerThread.cancel();
      }
      ntpServerThread = new NtpServerThread();
      new Thread(ntpServerThread).start();
    } else {
      if (ntpServerThread != null) {
        ntpServerThread.cancel();
        ntpServerThread = null;
      }
    }
  }
  
  /**
   * start() returns an error string or null; on an error the string is passed to syncEvent as
   * SYNC_ERR.
   */
  public class NtpServerThread implements Runnable {
    // made with the thread, so a cancel before run stops the server that run starts
    private final NtpServer ntpServer = new NtpServer();
    
    @Override
    public void run() {
      String err = ntpServer.start();
      if (err != null) {
        sendSyncEvent(SYNC_ERR, err);
      }
    }
    
    public void cancel() {
      ntpServer.stop();
    }
    
  }
  
  /**
   * offer never blocks the caller. A full queue drops the event with an error log, and a queue
   * back at capacity after adding logs a warning.
   */
  public void addToCmdQueue(QEvent qEvent) {
    logger.trace("addToCmdQueue:{}, cmdQueue size:{}", qEvent, cmdQueue.size());
    if (!cmdQueue.offer(qEvent)) {
      logger.error("cmdQueue is full!, this cmd will be ignored!");
    }
    if (cmdQueue.size() >= CMD_QUEUE_SIZE) {
      logger.warn("cmdQueue reached critical size: {}", cmdQueue.size());
    }
  }
  
  /**
   * The consumer loop; it owns the NTP client and the date formats, so none of them is used from
   * other threads.
   */
  class CmdQueueThread implements Runnable {    
    private NumberFormat numberFormat = new DecimalFormat("0.00");
    private NTPUDPClient client;
    /**
     * Used only to stamp the debug line before each NTP query.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("  d.M.yyyy HH:mm:ss.S");
    /**
     * Cleared by close(); the loops check it after each take.
     */
    private boolean running = true;
    
    public CmdQueueThread() {
      client = new NTPUDPClient();
      // We want to time out if a response takes longer than 10 seconds
      client.setDefaultTimeout(10000);
      
    }
    
    @Override
    public void run() {
      // take() blocks while the queue is empty. After close(), the dummy event wakes it, the
      // running check fails and both loops end; an interrupt is printed and the outer loop waits
      // again.
      while (running) {
        try {
          logger.trace("CmdQueueThread...");
          QEvent qEvent;
          while((qEvent = cmdQueue.take()) != null && running) {
            if (qEvent instanceof NtpUpdateEvent) {

              try {
                // The UDP client is opened for each request and closed after it, whether the
                // lookup or the query failed.
                client.open();
                String ntpServer = ((NtpUpdateEvent)qEvent).ntpHost;
                logger.debug("get NTP time from " + ntpServer +
                    sdf.format(new Date(System.currentTimeMillis())));
                InetAddress hostAddr;
                try {
                  hostAddr = InetAddress.getByName(ntpServer);
                  logger.debug("> " + hostAddr.getHostName() + "/" + hostAddr.getHostAddress());
                  TimeInfo info = client.getTime(hostAddr);
                  processNtpResponse(info);
                } catch (IOException ioe) {
                  // UnknownHostException is a subclass of IOException, so it is singled out here
                  // to name the host that failed.
                  if (ioe instanceof UnknownHostException) {
                    updateOutputNtpmsg("Error: Unknown host: " + ntpServer);
                  } else {
                    updateOutputNtpmsg("Error: " + ioe.getMessage());
                  }
                }
              } catch (SocketException e) {
                // Thrown by open(), before any host lookup.
                updateOutputNtpmsg("Error: " + e.getMessage());
              }
              
              client.close();
              
            } else if (qEvent instanceof SetTimeEvent) {
              long offset = ((SetTimeEvent)qEvent).offset;
              // Same threshold as for NTP offsets: -1500 is applied, 800 only reports that no
              // update is needed.
              if ((offset > 0 && offset > MIN_OFFSET_MS)
                      || (offset < 0 && -offset > MIN_OFFSET_MS)) {
                long now = System.currentTimeMillis();
                long timeToSet = now + offset;
                logger.debug("TIME_TO_SET:" + timeToSet + ", now=" + now);
                setTime(timeToSet, offset);
              } else {
                updateOutputNtpmsg("Time offset=" + offset + "ms (no update necessary)");
              }
            }
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }      
    }
    
    /**
     * Sets the OS clock by running external commands chosen by SystemUtils.getOS(); each outcome,
     * including failure, is reported through updateOutputNtpmsg.
     */
    private void setTime(long timeToSetUTC, long offset) {
      String dateCommand;
       
      int os = SystemUtils.getOS();
      switch (os) {
      case 1: // Windows
        SimpleDateFormat winDateFormat
         = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         try {
          Date date = new Date(timeToSetUTC);
          // Formatted in the JVM default time zone, then split at the last space: the part before
          // it goes to the date command and the part after it to the time command.
          String value = winDateFormat.format(date);
          Process dateProcess = Runtime.getRuntime().exec("cmd /c date " + value.substring(0, value.lastIndexOf(' ')));
          dateProcess.waitFor();
          dateProcess.exitValue();
          Process timeProcess = Runtime.getRuntime().exec("cmd /c time " + value.substring(value.lastIndexOf(' ') + 1));
          timeProcess.waitFor();
          timeProcess.exitValue();
          updateOutputNtpmsg("Time updated, offset=" + offset + "ms");
         } catch (Exception ex) {
           updateOutputNtpmsg("Error: Time update failed: " + ex.getMessage() + ", offset=" + offset + "ms");
         }
        break;
      case 2: // Linux
        dateCommand = "date --utc";
        try {
          SimpleDateFormat lixDateFormat
           = new SimpleDateFormat("MMddHHmmyy.ss");
          // Formatted in UTC to match "date --utc". Only exit code 1 counts as failure, and a
          // break inside the try leaves the switch without running the following step.
          lixDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
          Date date = new Date(timeToSetUTC);
          String value = lixDateFormat.format(date);
          String[] args = {"date", "--utc", value};
          logger.info("set date:\n" + dateCommand + " " + value);
          Process prc=Runtime.getRuntime().exec(args);
          prc.waitFor();
          int v=prc.exitValue();
          if (v == 1) {
            updateOutputNtpmsg("Error: date cmd could not be executed");
            break;
          }
          // hwclock -w copies the new system time to the hardware clock; it runs only after the
          // date command did not return 1.
          String clock = "hwclock -w";
          args = clock.split(" ");
          prc=Runtime.getRuntime().exec(args);
          prc.waitFor();
          v=prc.exitValue();
          if (v == 1) {
            updateOutputNtpmsg("Error: hwclock cmd could not be executed"); 
            break;          
          }
          updateOutputNtpmsg("Time updated, offset=" + offset + "ms");
        } catch (Exception ex) {
          updateOutputNtpmsg("Error: Time update failed: " + ex.getMessage() + ", offset=" + offset + "ms");
        }
        break;
      case 3: // Mac OS X
        updateOutputNtpmsg("Time update is not supported on MACOSX" + ", offset=" + offset + "ms");
        break;
      // Any other OS value changes nothing and reports nothing.
      default:
        break;
      }
    }
    
    public void close() {
      // The dummy event wakes a consumer blocked in take(), so it can see running is false and
      // stop.
      running = false;
      cmdQueue.offer(new QEvent());
    }
    
    /**
     * Logs the details of an NTP response and corrects the system clock
     * if the offset is too large.
     * @param info
     */
    private void processNtpResponse(TimeInfo info) {
      // Mostly debug logging of the reply; the only action is the clock correction at the end,
      // driven by the computed offset.
      NtpV3Packet message = info.getMessage();

      // calculate various time offsets
      int stratum = message.getStratum();
      String refType;
      // Stratum 0 or less is shown as unspecified, 1 as a primary reference, anything higher as
      // secondary.
      if (stratum <= 0) {
        refType = "(Unspecified or Unavailable)";
      } else if (stratum == 1) {
        refType = "(Primary Reference; e.g., GPS)"; // GPS, radio clock, etc.
      } else {
        refType = "(Secondary Reference; e.g. via NTP or SNTP)";
      }
      // stratum should be 0..15...
      logger.debug(" Stratum: " + stratum + " " + refType);
      int version = message.getVersion();
      int li = message.getLeapIndicator();
      logger.debug(" leap=" + li + ", version=" + version + ", precision="
          + message.getPrecision());

      logger.debug(" mode: " + message.getModeName() + " (" + message.getMode()
          + ")");
      int poll = message.getPoll();
      // poll value typically btwn MINPOLL (4) and MAXPOLL (14)
      logger.debug(" poll: " + (poll <= 0 ? 1 : (int) Math.pow(2, poll))
          + " seconds" + " (2 ** " + poll + ")");
      double disp = message.getRootDispersionInMillisDouble();
      logger.debug(" rootdelay=" + numberFormat.format(message.getRootDelayInMillisDouble())
          + ", rootdispersion(ms): " + numberFormat.format(disp));

      int refId = message.getReferenceId();
      String refAddr = NtpUtils.getHostAddress(refId);
      String refName = null;
      if (refId == 0) {
        // no reference identifier
      } else if (refAddr.equals("127.127.1.0")) {
        refName = "LOCAL"; // This is the ref address for the Local Clock
      } else if (stratum >= 2) {
        // If reference id has 127.127 prefix then it uses its own reference
        // clock
        // defined in the form 127.127.clock-type.unit-num (e.g.
        // 127.127.8.0 mode 5
        // for GENERIC DCF77 AM; see refclock.htm from the NTP software
        // distribution.
        if (!refAddr.startsWith("127.127")) {
          try {
            InetAddress addr = InetAddress.getByName(refAddr);
            String name = addr.getHostName();
            if (name != null && !name.equals(refAddr))
              refName = name;
          } catch (UnknownHostException e) {
            // some stratum-2 servers sync to ref clock device but fudge
            // stratum level higher... (e.g. 2)
            // ref not valid host maybe it's a reference clock name?
            // otherwise just show the ref IP address.
            refName = NtpUtils.getReferenceClock(message);
          }
        }
      } else if (version >= 3 && (stratum == 0 || stratum == 1)) {
        refName = NtpUtils.getReferenceClock(message);
        // refname usually have at least 3 characters (e.g. GPS, WWV, LCL,
        // etc.)
      }
      // otherwise give up on naming the beast...

      if (refName != null && refName.length() > 1)
        refAddr += " (" + refName + ")";
      logger.debug(" Reference Identifier:\t" + refAddr);

      TimeStamp refNtpTime = message.getReferenceTimeStamp();
      logger.debug(" Reference Timestamp:\t" + refNtpTime + "  "
          + refNtpTime.toDateString());

      // Originate Time is time request sent by client (t1)
      TimeStamp origNtpTime = message.getOriginateTimeStamp();
      logger.debug(" Originate Timestamp:\t" + origNtpTime + "  "
          + origNtpTime.toDateString());

      // Time the reply arrived, in Java milliseconds; it is converted to an NTP timestamp only for
      // the log line.
      long destTime = info.getReturnTime();
      // Receive Time is time request received by server (t2)
      TimeStamp rcvNtpTime = message.getReceiveTimeStamp();
      logger.debug(" Receive Timestamp:\t" + rcvNtpTime + "  "
          + rcvNtpTime.toDateString());

      // Transmit time is time reply sent by server (t3)
      TimeStamp xmitNtpTime = message.getTransmitTimeStamp();
      logger.debug(" Transmit Timestamp:\t" + xmitNtpTime + "  "
          + xmitNtpTime.toDateString());

      // Destination time is time reply received by client (t4)
      TimeStamp destNtpTime = TimeStamp.getNtpTime(destTime);
      logger.debug(" Destination Timestamp:\t" + destNtpTime + "  "
          + destNtpTime.toDateString());

      info.computeDetails(); // compute offset/delay if not already done
      // Offset and delay may be null when they can't be computed, so the log shows N/A and no
      // correction is tried.
      Long offsetValue = info.getOffset();
      Long delayValue = info.getDelay();
      String delay = (delayValue == null) ? "N/A" : delayValue.toString();
      String offset = (offsetValue == null) ? "N/A" : offsetValue.toString();

      logger.debug(" Roundtrip delay(ms)=" + delay
          + ", clock offset(ms)=" + offset); // offset in ms

      // NOTE: offset (and delay) values are typically x.5 ms since
      // the 4 time stamps have a 1 ms resolution (at best).
      // Values may be negative; getOffset() rounds towards the smallest
      // integer value (where delay does not).
      if (offsetValue != null) {
        // An offset of 2300 ms gives setTime(now + 2300); anything within ±1000 ms only reports
        // the offset.
        if ((offsetValue > 0 && offsetValue > MIN_OFFSET_MS)
                || (offsetValue < 0 && -offsetValue > MIN_OFFSET_MS)) {
          long now = System.currentTimeMillis();
          long timeToSet = now + offsetValue;
          logger.debug("TIME_TO_SET:" + timeToSet + ", now=" + now);
          setTime(timeToSet, offsetValue);
        } else {
          updateOutputNtpmsg("Time offset=" + offsetValue + "ms (no update necessary)");
        }
      }
    }
    
  }
  
  /**
   * UDP port the discovery responder listens on.
   */
  private static int SCAN_PORT = 63462;
  private MySocketServer server = null;

  private void startSocketServer() {
    // At most one responder runs; its constructor opens the socket and start() runs the receive
    // loop.
    if (server == null) {
      logger.debug("Starting CoreId UDP server on port: " + SCAN_PORT);
      server = new MySocketServer();
      server.start();
    }
  }

  private void stopSocketServer() {
    if (server != null) {
      // Closing the socket makes the blocked receive throw, which ends the run loop.
      server.interrupt();
      server.stopServer();
      server = null;
    }
  }

  /**
   * Answers discovery datagrams that contain "foxcorescan" with "\coreid\local IP\core name\",
   * sent back to the sender's address and port. The 1024-byte buffer and packet are reused for
   * every receive.
   */
  class MySocketServer extends Thread {
    DatagramSocket serverSocket;
    byte[] receiveData = new byte[1024];
    DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
    boolean active = false;

    public MySocketServer() {
      try {
        serverSocket = new DatagramSocket(new InetSocketAddress(
            Inet4Address.getByAddress("localhost", new byte[] { 0, 0, 0, 0 }),
            SCAN_PORT));
        // Broadcast is enabled on the socket; if opening fails, the error is logged and active
        // stays false.
        serverSocket.setBroadcast(true);
        logger.debug("CoreId UDP scan server started.");
        active = true;
      } catch (IOException e) {
        logger.error("Could not start CoreId UDP scan server, msg={}",
            e.getMessage());
      }
    }

    public void run() {
      while (true) {
        try {
          logger.debug("waiting for data...");
          serverSocket.receive(receivePacket);
          byte[] data = receivePacket.getData();
          InetAddress ipAddress = receivePacket.getAddress();
          int recvPort = receivePacket.getPort();
          RecvData recv = new RecvData();
          // Only the received length is copied, because the reused buffer still holds bytes from
          // earlier, longer packets.
          recv.data = new byte[receivePacket.getLength()];
          recv.port = receivePacket.getPort();
          recv.from = ipAddress.toString();
          logger.debug("Received data from: {}, port:{}, len={}",
              ipAddress, recvPort, receivePacket.getLength());
          System.arraycopy(data, 0, recv.data, 0, receivePacket.getLength());
          String strRecv = new String(recv.data);
          logger.debug("Data:{}", strRecv);
          String localHost = "unknown";
          // Stays "unknown" in the reply when no local address is found.
          InetAddress locAdr = SystemUtils.getLocalIPaddress();
          if (locAdr != null) {
            localHost = locAdr.getHostAddress();
          }
          if (strRecv != null && strRecv.contains("foxcorescan")) {
            String strResp = "\\" +
                getPropertyCoreid() + "\\" +
                localHost + "\\" +
                getPropertyCorename() + "\\";
            byte[] respData = strResp.getBytes();
            DatagramPacket p = new DatagramPacket(respData, respData.length, ipAddress, recvPort);
            serverSocket.send(p);
          }
        } catch (IOException e) {
          // Any IOException, including the one caused by stopServer closing the socket, ends the
          // thread.
          break;
        }
      }
    }

    public void stopServer() {
      logger.debug("stopServer...");
      if (serverSocket != null && !serverSocket.isClosed()) {
        serverSocket.close();
      }
    }

    public boolean isActive() {
      return this.active;
    }
  }

  class RecvData {
    byte[] data;
    String from;
    int port;
  }

  @Override
  public void onPropertyCorename(String corename) {
  }

  @Override
  public void onPropertyPhost(String phost) {
    // Passes the public host straight to FoxCoreService; nothing else here reads it.
    FoxCoreService.getInstance().setPublicHost(phost);
  }
  
}
