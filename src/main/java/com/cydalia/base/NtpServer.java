/*
 * Runs a small NTP responder. start blocks the calling thread in a receive loop on UDP 123 and
 * answers each client-mode request with a server-mode reply stamped from this machine's clock,
 * sent back to the sender. stop is meant for another thread: it clears the loop flag and closes
 * the shared socket, so the blocked receive ends.
 */
package com.cydalia.base;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

/**
 * NTP server on UDP port 123: answers each client request with this machine's time until stopped.
 */
public class NtpServer {

	public static final int PORT = 123;

	private volatile DatagramSocket socket;
	/**
	 * Starts true and only stop clears it, so a stop before start makes start bind the port and
	 * return null at once.
	 */
	private volatile boolean running = true;

	/**
	 * Serves on the calling thread; returns null when stopped, otherwise the error text.
	 */
	public String start() {
		try (DatagramSocket s = new DatagramSocket(PORT)) {
			socket = s;
			// Forty-eight bytes is the bare NTP header, and the buffer is reused for every
			// request.
			byte[] buf = new byte[48];
			while (running) {
				DatagramPacket request = new DatagramPacket(buf, buf.length);
				s.receive(request);
				// Read right after receive and before parsing, so the receive stamp lies as close
				// as possible to the packet's arrival.
				TimeStamp received = TimeStamp.getCurrentTime();
				NtpV3Impl req = new NtpV3Impl();
				req.setDatagramPacket(request);
				// A datagram in any mode other than client gets no reply.
				if (req.getMode() != NtpV3Packet.MODE_CLIENT) {
					continue;
				}
				NtpV3Impl reply = new NtpV3Impl();
				reply.setMode(NtpV3Packet.MODE_SERVER);
				reply.setVersion(req.getVersion());
				reply.setStratum(1);
				reply.setPoll(req.getPoll());
				reply.setPrecision(-20);
				reply.setReferenceId(0x4C4F434C); // "LOCL": the local clock
				reply.setReferenceTime(received);
				// Echoing the client's transmit stamp as originate lets the client match this
				// reply and work out round-trip delay and offset.
				reply.setOriginateTimeStamp(req.getTransmitTimeStamp());
				reply.setReceiveTimeStamp(received);
				// Set last, just before the packet is built and sent, to keep the transmit stamp
				// near the real send time.
				reply.setTransmitTime(TimeStamp.getCurrentTime());
				DatagramPacket answer = reply.getDatagramPacket();
				answer.setAddress(request.getAddress());
				answer.setPort(request.getPort());
				s.send(answer);
			}
			return null;
		} catch (IOException e) {
			// stop closes the socket, which makes the pending receive throw; running is already
			// false by then, so a deliberate stop returns null instead of error text.
			return running ? "NTP server error: " + e.getMessage() : null;
		}
	}

	public void stop() {
		running = false;
		if (socket != null) {
			socket.close();
		}
	}
}
