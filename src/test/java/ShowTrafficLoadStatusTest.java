/*
 * Exercises the applet as AppletViewer hosts it, reading its display by calling paint with
 * graphics that collect every drawn string. The first test plays the device itself on SEND_PORT,
 * while later ones start EtherDevice once on a background thread, answering load 42 for the rest
 * of the run. Each test stops its applet afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import javax.swing.DebugGraphics;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// In name order: the first two tests need port 4001 free of the device stand-in, which then stays up.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShowTrafficLoadStatusTest {
	static boolean deviceStarted;
	ShowTrafficLoadStatus applet;

	static void startDevice() {
		if (!deviceStarted) {
			deviceStarted = true;
			new Thread(() -> {
				try {
					EtherDevice.main(new String[] {"42"});
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}).start();
		}
	}

	void host() throws Exception {
		applet = AppletViewer.host("http://127.0.0.1/", "Utilization: ");
	}

	String shown() {
		StringBuilder text = new StringBuilder();
		// Strings are appended in draw order, so label and value join into one string such as
		// Utilization: 42%.
		applet.paint(new DebugGraphics(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics()) {
			public void drawString(String s, int x, int y) {
				text.append(s);
			}
		});
		return text.toString();
	}

	void awaitShown(String text) throws InterruptedException {
		// At most 80 tries of 100 ms, about 8 seconds, before the final assertion reports what is
		// shown.
		for (int i = 0; i < 80 && !shown().equals(text); i++) Thread.sleep(100);
		assertEquals(text, shown());
	}

	static void reply(ServerSocket device, int status, int load) throws IOException {
		try (Socket socket = device.accept()) {
			socket.getInputStream().readNBytes(8);
			// The zeroed 44-byte buffer gets the status at byte 1 and the load as a big-endian int
			// at bytes 4 to 7; status 1 with load 57 gives 0,1,0,0,0,0,0,57 in its first eight
			// bytes.
			socket.getOutputStream().write(ByteBuffer.allocate(44).put(1, (byte) status).putInt(4, load).array());
			socket.getInputStream().read(); // until the applet closes the connection
		}
	}

	@After
	public void stopApplet() {
		applet.stop();
	}

	@Test
	public void a_statusNotZeroKeepsLastLoad() throws Exception {
		try (ServerSocket device = new ServerSocket(ShowTrafficLoadStatus.SEND_PORT)) {
			// accept gives up after 8 seconds, failing the test instead of hanging.
			device.setSoTimeout(8000);
			host();
			reply(device, 0, 42);
			awaitShown("Utilization: 42%");
			reply(device, 1, 57);
			awaitShown("Utilization: 42%");
		}
	}

	@Test
	public void b_keepsPollingUntilDeviceAnswers() throws Exception {
		host();
		Thread.sleep(1000);
		startDevice();
		awaitShown("Utilization: 42%");
	}

	@Test
	public void c_showsLabelLoadAndPercent() throws Exception {
		startDevice();
		host();
		awaitShown("Utilization: 42%");
	}

	@Test
	public void d_stopEndsPollingAndStartResumesIt() throws Exception {
		startDevice();
		PrintStream console = System.out;
		ByteArrayOutputStream polls = new ByteArrayOutputStream();
		System.setOut(new PrintStream(polls, true));
		try {
			host();
			awaitShown("Utilization: 42%");
			applet.stop();
			String before = polls.toString();
			// Six quiet seconds after stop show that no command reached the device.
			Thread.sleep(6000);
			assertEquals(before, polls.toString());
			applet.start();
			for (int i = 0; i < 80 && polls.toString().equals(before); i++) Thread.sleep(100);
			assertNotEquals(before, polls.toString());
		} finally {
			System.setOut(console);
		}
	}

	@Test
	public void e_codeBaseWithPort() throws Exception {
		startDevice();
		applet = AppletViewer.host("http://127.0.0.1:8080/", "Utilization: ");
		awaitShown("Utilization: 42%");
	}
}
