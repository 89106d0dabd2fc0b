/*
 * Stand-in for the CAN-bus analyzer device (NetUSB2CAN in the app's comments), which is hardware
 * and is not rebuilt: it serves the app's TCP protocol on one port, prints each command the app
 * sends, and sends the app the frames typed on its standard input, stamped from its own timer.
 *
 * Run: java stubs/AnalyzerDeviceStandIn.java [port]   (the port defaults to 1337)
 * Input lines: the id in hex (extended when above 7FF or ending in x), then the data bytes in hex
 * or R for a remote frame, e.g. "123 11 22", "18FEF100x 01 02", "7DF R".
 */

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class AnalyzerDeviceStandIn {

	// The app sends the position in this list after 'B'.
	private static final String[] BITRATES = { "1 MBit/sec", "800 kBit/sec", "500 kBit/sec", "250 kBit/sec",
			"125 kBit/sec", "100 kBit/sec", "50 kBit/sec", "20 kBit/sec", "10 kBit/sec", "5 kBit/sec" };

	// Frames typed on standard input (info, length, data), waiting for a client that takes them.
	private static final BlockingDeque<byte[]> frames = new LinkedBlockingDeque<byte[]>();

	// The device's timer: the value of the last 'T', counting on from when it arrived.
	private static volatile long timerValue = 0;
	private static volatile long timerSetAt = System.currentTimeMillis();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1337;
		Thread input = new Thread(AnalyzerDeviceStandIn::readFrames);
		input.setDaemon(true);
		input.start();
		try (ServerSocket server = new ServerSocket(port)) {
			System.out.println("listening on port " + port);
			while (true) {
				try (Socket client = server.accept()) {
					System.out.println("client connected from " + client.getRemoteSocketAddress());
					serve(client);
				}
				System.out.println("client left");
			}
		}
	}

	private static void readFrames() {
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().isEmpty())
					continue;
				try {
					frames.put(parseFrame(line.trim()));
				} catch (IllegalArgumentException e) {
					System.out.println("ignored \"" + line.trim() + "\": " + e.getMessage());
				}
			}
		} catch (IOException | InterruptedException e) {
			System.out.println("standard input closed: " + e);
		}
	}

	// "123 11 22" gives info 0x20000123 (bit 0x20000000 marks a standard id), length 2, 11 22.
	static byte[] parseFrame(String line) {
		String[] parts = line.split("\\s+");
		boolean extended = parts[0].toLowerCase().endsWith("x");
		long id = Long.parseLong(extended ? parts[0].substring(0, parts[0].length() - 1) : parts[0], 16);
		if (id < 0 || id > 0x1FFFFFFFL)
			throw new IllegalArgumentException("id above 1FFFFFFF");
		extended |= id > 0x7FF;
		boolean remote = parts.length == 2 && parts[1].equalsIgnoreCase("R");
		int length = remote ? 0 : parts.length - 1;
		if (length > 8)
			throw new IllegalArgumentException("more than 8 data bytes");
		byte[] frame = new byte[5 + length];
		long info = extended ? id : (id | 0x20000000L);
		for (int i = 0; i < 4; i++)
			frame[i] = (byte) (info >> (24 - 8 * i));
		frame[4] = (byte) (remote ? 255 : length);
		for (int i = 0; i < length; i++) {
			int value = Integer.parseInt(parts[i + 1], 16);
			if (value < 0 || value > 0xFF)
				throw new IllegalArgumentException("data byte above FF");
			frame[5 + i] = (byte) value;
		}
		return frame;
	}

	private static void serve(Socket client) throws IOException {
		DataInputStream in = new DataInputStream(client.getInputStream());
		OutputStream out = client.getOutputStream();
		// Frames are stamped from the timer, so sending starts once the app has set it with 'T'.
		Thread sender = new Thread(() -> sendFrames(out));
		try {
			int command;
			while ((command = in.read()) >= 0) {
				switch (command) {
					case 'T':
						timerValue = in.readInt() & 0xFFFFFFFFL;
						timerSetAt = System.currentTimeMillis();
						if (sender.getState() == Thread.State.NEW)
							sender.start();
						System.out.println("T " + String.format("%02d:%02d:%02d.%03d", timerValue / 3600000,
								timerValue / 60000 % 60, timerValue / 1000 % 60, timerValue % 1000));
						break;
					case 'B':
						int index = in.read() - '0';
						System.out.println("B " + index + (index >= 0 && index < BITRATES.length ? " (" + BITRATES[index] + ")" : " (unknown)"));
						break;
					case 'S':
						System.out.println("S " + describeFrame(in));
						break;
					case 'D':
						System.out.println("D");
						sender.interrupt();
						break;
					default:
						System.out.println("unknown command 0x" + Integer.toHexString(command));
				}
			}
		} catch (IOException e) {
			System.out.println("connection lost: " + e.getMessage());
		} finally {
			sender.interrupt();
		}
	}

	// Reads info, length and data of an 'S' command: "123h STD 2: 11 22" or "7DFh STD R".
	private static String describeFrame(DataInputStream in) throws IOException {
		long info = in.readInt() & 0xFFFFFFFFL;
		int length = in.readUnsignedByte();
		boolean standard = (info & 0x20000000L) != 0;
		StringBuilder text = new StringBuilder(Long.toHexString(info & (standard ? 0x7FFL : 0x1FFFFFFFL)).toUpperCase())
				.append(standard ? "h STD " : "h EXT ");
		if (length == 255)
			return text.append("R").toString();
		text.append(length).append(":");
		for (int i = 0; i < length; i++)
			text.append(String.format(" %02X", in.readUnsignedByte()));
		return text.toString();
	}

	// Sends queued frames, each after the 4-byte timer value, until interrupted or disconnected.
	private static void sendFrames(OutputStream out) {
		while (!Thread.currentThread().isInterrupted()) {
			byte[] frame;
			try {
				frame = frames.poll(100, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return;
			}
			if (frame == null)
				continue;
			long time = (timerValue + System.currentTimeMillis() - timerSetAt) & 0xFFFFFFFFL;
			byte[] message = new byte[4 + frame.length];
			for (int i = 0; i < 4; i++)
				message[i] = (byte) (time >> (24 - 8 * i));
			System.arraycopy(frame, 0, message, 4, frame.length);
			try {
				out.write(message);
				out.flush();
			} catch (IOException e) {
				// Kept for the next client.
				frames.offerFirst(frame);
				return;
			}
		}
	}
}
