import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/**
	* Runs LvGpio in LvGpioFrame, the test playing the device on loopback port 93,
	* and reads the LEDs off the screen.
	*/
public class LvGpioTest {
	// Middle pixel rows of the LEDs: top band inputs and outputs, bottom band inputs and outputs
	static final int[] LED_ROWS = { 30, 44, 72, 86 };
	static final String L5 = "LLLLL";
	static final String L20 = L5 + L5 + L5 + L5;
	
	private ServerSocket device;
	private Socket lwr;
	private LvGpioFrame frame;
	
	@After
	public void close() throws IOException {
		closeFrame();
		if (lwr != null)
			lwr.close();
		if (device != null)
			device.close();
	}
	
	private void listen() throws IOException {
		device = new ServerSocket(93, 50, InetAddress.getLoopbackAddress());
		device.setSoTimeout(10000);
	}
	
	private void open() throws IOException {
		frame = new LvGpioFrame(new URL("http://localhost/"));
	}
	
	/** Closes the window as a user does: the frame stops and destroys the applet. */
	private void closeFrame() {
		if (frame != null)
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		frame = null;
	}
	
	/** Accepts the applet's connection and checks that it asks for both reports. */
	private void accept() throws IOException {
		lwr = device.accept();
		lwr.setSoTimeout(10000);
		byte[] cmd = new byte[16];
		new DataInputStream(lwr.getInputStream()).readFully(cmd);
		assertEquals("ADD GPI\nADD GPO\n", new String(cmd, StandardCharsets.US_ASCII));
	}
	
	private void send(String text) throws IOException {
		OutputStream os = lwr.getOutputStream();
		os.write(text.getBytes(StandardCharsets.US_ASCII));
		os.flush();
	}
	
	private BufferedImage screen() throws Exception {
		return new Robot().createScreenCapture(new Rectangle(frame.applet.getLocationOnScreen(), frame.applet.getSize()));
	}
	
	/** Each LED row as H (dark red) and L (green), LEDs found by their colour from left to right. */
	private String[] leds() throws Exception {
		BufferedImage img = screen();
		String[] rows = new String[LED_ROWS.length];
		for (int r = 0; r < LED_ROWS.length; r++) {
			StringBuilder row = new StringBuilder();
			char last = 0;
			for (int x = 0; x < img.getWidth(); x++) {
				int rgb = img.getRGB(x, LED_ROWS[r]) & 0xffffff;
				char led = (rgb == 0x3c1414) ? 'H' : (rgb == 0x14dc14) ? 'L' : 0;
				if (led != 0 && last == 0)
					row.append(led);
				last = led;
			}
			rows[r] = row.toString();
		}
		return rows;
	}
	
	/** The topmost pixel row of the applet that holds a black pixel, or its height if none does. */
	private int topBlack() throws Exception {
		BufferedImage img = screen();
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				if ((img.getRGB(x, y) & 0xffffff) == 0)
					return y;
			}
		}
		return img.getHeight();
	}
	
	/** Waits up to 10 s for the condition to hold, and tells whether it does. */
	private static boolean await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call() && System.currentTimeMillis() < end)
			Thread.sleep(200);
		return condition.call();
	}
	
	/** Waits up to 10 s for the LED rows: ports 1, 3, 5, 7 in the top band, 2, 4, 6, 8 below. */
	private void assertLeds(String... rows) throws Exception {
		await(() -> Arrays.equals(rows, leds()));
		assertArrayEquals(rows, leds());
	}
	
	@Test
	public void showsReports() throws Exception {
		listen();
		open();
		accept();
		send("GPI 1 HLHLH\nGPO 3 HL\nGPI 8 hhhhh\n");
		assertLeds("HLHLH" + L5 + L5 + L5, L5 + "HLLLL" + L5 + L5, L5 + L5 + L5 + "HHHHH", L20);
	}
	
	@Test
	public void reportRules() throws Exception {
		listen();
		open();
		accept();
		// Other forms are ignored; GPI 9 would land on the outputs of port 1
		send("GPX 1 HHHHH\nGPI 9 HHHHH\nGPI 0 HHHHH\n");
		// Lower case counts
		send("GPO 2 hlhlh\n");
		// Only five circuits are kept: the rest would spill into port 4
		send("GPI 3 HHHHHHHHHH\n");
		// Any other character ends the scan and leaves the later circuits as they were
		send("GPI 5 HHHHH\nGPI 5 LLxLL\n");
		// A report split across two reads
		send("GPI 7 HL");
		Thread.sleep(500);
		send("HLH\n");
		assertLeds(L5 + "HHHHH" + "LLHHH" + "HLHLH", L20, L20, "HLHLH" + L5 + L5 + L5);
	}
	
	@Test
	public void reconnectsAfterStopAndStart() throws Exception {
		listen();
		open();
		accept();
		frame.applet.stop();
		assertEquals(-1, lwr.getInputStream().read());
		lwr.close();
		
		frame.applet.start();
		accept();
		send("GPI 1 HLHLH\n");
		assertLeds("HLHLH" + L5 + L5 + L5, L20, L20, L20);
		
		// After stop() and destroy() no new connection comes within two retry periods
		closeFrame();
		device.setSoTimeout(5000);
		try {
			device.accept().close();
			fail("connected after destroy()");
		} catch (SocketTimeoutException e) {
		}
	}
	
	@Test
	public void reconnectsAfterDeviceDrops() throws Exception {
		listen();
		open();
		accept();
		// The device closes the connection: the read sees the end of the stream
		lwr.close();
		accept();
		send("GPI 1 HLHLH\n");
		assertLeds("HLHLH" + L5 + L5 + L5, L20, L20, L20);
		
		// The connection breaks: the read fails on the reset
		lwr.setSoLinger(true, 0);
		lwr.close();
		accept();
		send("GPI 1 LLLLL\n");
		assertLeds(L20, L20, L20, L20);
	}
	
	@Test
	public void showsStatusWhileDeviceAway() throws Exception {
		open();
		// "Connecting to: ..." shows above the first row of LEDs after the first retry
		assertTrue("no status shown", await(() -> topBlack() < 24));
		
		listen();
		accept();
		assertLeds(L20, L20, L20, L20);
		assertTrue("status left above the ports", topBlack() >= 10);
	}
}
