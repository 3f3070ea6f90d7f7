package com.cydalia.base;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.cydalia.foxcore.base.FoxCoreService;
import com.cydalia.foxcore.base.FoxNode;
import com.cydalia.foxcore.base.FoxProperty;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

public class Controllers extends AbstractControllers {
	private static Logger logger = (Logger) LoggerFactory.getLogger(Controllers.class);
	private static int PORT = 63462;
	/**
	 * System property naming the address the scan is sent to; the broadcast address by default.
	 */
	public static final String SCAN_ADDRESS = "cydalia.scan.address";
	private static int TIMEOUT = 1500; //msec

	private DatagramSocket socket; 
	private ReceiveListener recvListener = null;
	
	@Override
	public void init() {
	}

	
	@Override
	public void onScan() {
		startScan();		
	}

	// broadcast a scan request and collect the answers in a listener thread
	private void startScan() {
		
		try {
			// The all-zero address binds to every local interface and port 0 lets the system
			// choose a free port; the localhost text is only a label on that address.
			socket = new DatagramSocket(
			          new InetSocketAddress(Inet4Address.getByAddress("localhost", new byte[]{0,0,0,0}),0));

			recvListener = new ReceiveListener(socket);
			recvListener.start();
			
			// Broadcast has to be enabled on the socket before a packet can go to 255.255.255.255.
			socket.setBroadcast(true);
			
			byte[] toSend = "foxcorescan".getBytes();
			DatagramPacket p = new DatagramPacket(toSend, toSend.length);
			try {
				p.setAddress(Inet4Address.getByName(System.getProperty(SCAN_ADDRESS, "255.255.255.255")));
				p.setPort(PORT);
				/* Send to broadcast address and port */
				socket.send(p);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void cleanup() {
		// socket is null until the first scan; any exception from close, including that case, is
		// ignored.
		try {
			socket.close();
		} catch (Exception e) {
		}
	}
	
	@Override
	public void syncEvent(int id, Object load) {	
	   // Id 1 sets mcin and id 2 sets mcout, both from an int load; other ids are ignored.
	   if (id == 1) {
		   updateOutputMcin((int) load);   					
	   } else if (id == 2) {
		   updateOutputMcout((int)load);   					
	   } 
	}

	class CtrlInfo {
		String coreId;
		String host;
		String name;
		
		@Override
		public String toString() {
			return "coreId="+coreId+", host="+host+", name="+name;
		}
	}
	
	class ReceiveListener extends Thread {
		private DatagramSocket socket;
		/**
		 * A reply longer than 1024 bytes is cut to this size by receive.
		 */
		private byte[] buf = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		public ReceiveListener(DatagramSocket socket) {
			this.socket = socket;
		}
		
		@Override
		public void run() {
			
			List<CtrlInfo> controllers = new ArrayList<CtrlInfo>();
			boolean active = true;
			
			// Without this core's own coreid the receive loop is skipped, yet an empty array [] is
			// still written to the output.
			FoxNode systemNode = FoxCoreService.getInstance().getFoxConfiguration().getSystemNode();
			String myCoreId = null;
			if (systemNode != null) {
				FoxProperty p = systemNode.getProperty("coreid");
				myCoreId = p.asString();
			}
			
			if (myCoreId == null || myCoreId.isEmpty()) {
				logger.warn("Own coreId not found - please create a SytemSettings object");
			} else {
				while (active) {
					try {
						logger.debug("UDP Listener, waiting for Data...");
			
						// The timeout applies to each receive, so the scan goes on until 1500 ms
						// pass with no reply, however many replies arrive before that.
						socket.setSoTimeout(TIMEOUT);
						
						//Receiving
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						try {
							socket.receive(p);
						} catch (SocketTimeoutException e) {
							logger.debug("no more data..., so we are finished, numEntries="+controllers.size());
							active = false;
							break;
						}
						baos.write(p.getData(), p.getOffset(), p.getLength());
						baos.flush();
		
						String recv = new String(baos.toByteArray());
						logger.debug("received:"+recv);
										
						if (recv.startsWith("\\")) {
							recv = recv.substring(1);
						}
						
						String[] split = recv.split("\\\\");
						if (split.length >= 3) {

				 			String coreId = split[0];
							
							// check if coreId already exists in list
				 			boolean exists = false;
				 			for (CtrlInfo ci : controllers) {
				 				if (coreId.equals(ci.coreId)) {
				 					exists = true;
				 					break;
				 				}
				 			}
				 			
				 			if (!exists && !myCoreId.equals(coreId)) {
								CtrlInfo ctrlInfo = new CtrlInfo();
								ctrlInfo.coreId = coreId;
								ctrlInfo.host = split[1];
								ctrlInfo.name = split[2];
								logger.debug("found:"+ctrlInfo);
							
								controllers.add(ctrlInfo);
				 			}
						}
						// The buffer is cleared after every packet, parsed or not, so replies
						// never run together.
						baos.reset();
					} catch (IOException e) {
						logger.debug("UDP: Connection closed...");
						active = false;
						break;
					}
				}			
			}			
			// write result to pinOut
			writeControllers(controllers);
			// the scan is over, so its socket is released
			socket.close();
		}
	}
	
    private void writeControllers(List<CtrlInfo> controllers) {
        JsonFactory factory = new JsonFactory();
 
        try {
			StringWriter sw = new StringWriter();
			JsonGenerator jg = factory.createGenerator(sw);
			jg.writeStartArray();
			for (CtrlInfo c : controllers) {

				jg.writeStartObject();
				jg.writeStringField("id", c.coreId);
                jg.writeStringField("host", c.host);
                if (c.name != null && !c.name.equals("null")) {
    				jg.writeStringField("name", c.name);                	
                }
                jg.writeEndObject();
			}
			jg.writeEndArray();
			// Closing the generator flushes it into the StringWriter, so it has to come before
			// toString; on an exception nothing is written to the output.
			jg.close();

			updateOutputControllers(sw.toString());

		} catch (JsonGenerationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }


}
