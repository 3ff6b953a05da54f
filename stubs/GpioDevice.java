/*
 * GpioDevice is a plain stand-in for the GPIO device that serves LvGpio, not the device itself.
 * It listens on port 93 of the loopback address (below 1024, so it needs root). A client that
 * sends the line "ADD GPI" gets input reports, "ADD GPO" output reports: first the latest one
 * held for each port of that kind, then each new one. Reports are the lines typed on standard
 * input that start with "GPI " or "GPO ", e.g. "GPI 1 HLHLH" or "GPO 3 HL"; other lines are
 * ignored.
 *
 * Start: java stubs/GpioDevice.java
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GpioDevice {
	// Latest report of each port, by its head ("GPI 1")
	static final Map<String, String> reports = new TreeMap<>();
	// Subscribed clients, by kind ("GPI" or "GPO")
	static final Map<String, List<OutputStream>> clients = Map.of("GPI", new ArrayList<>(), "GPO", new ArrayList<>());

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(93, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					new Thread(() -> serve(client)).start();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			if (line.startsWith("GPI ") || line.startsWith("GPO "))
				report(line);
		}
	}

	static synchronized void report(String line) {
		int end = line.indexOf(' ', 4);
		reports.put(end < 0 ? line : line.substring(0, end), line);
		for (OutputStream out : clients.get(line.substring(0, 3)))
			send(out, line);
	}

	static synchronized void subscribe(String kind, OutputStream out) {
		for (String line : reports.values()) {
			if (line.startsWith(kind))
				send(out, line);
		}
		clients.get(kind).add(out);
	}

	static void send(OutputStream out, String line) {
		try {
			out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
		} catch (IOException e) {
			// A client that is gone is dropped when its reader ends
		}
	}

	static void serve(Socket client) {
		OutputStream out = null;
		try (client) {
			out = client.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
			for (String line; (line = in.readLine()) != null; ) {
				if (line.equals("ADD GPI") || line.equals("ADD GPO"))
					subscribe(line.substring(4), out);
			}
		} catch (IOException e) {
			// The client is gone
		}
		synchronized (GpioDevice.class) {
			for (List<OutputStream> list : clients.values())
				list.remove(out);
		}
	}
}
