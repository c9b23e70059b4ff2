// A plain stand-in for the Ethernet device, not the device itself: on TCP port 4001 it answers
// each 8-byte command with the next load given as an argument, the last one repeating.
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class EtherDevice {
	public static void main(String[] loads) throws IOException {
		try (ServerSocket server = new ServerSocket(4001)) {
			for (int poll = 0;; poll++) {
				try (Socket socket = server.accept()) {
					byte[] command = socket.getInputStream().readNBytes(8);
					int load = Integer.parseInt(loads[Math.min(poll, loads.length - 1)]);
					System.out.println("command " + Arrays.toString(command) + ", load " + load);
					// result byte, status byte 0, two bytes, then 40 bytes whose first four are the load
					socket.getOutputStream().write(ByteBuffer.allocate(44).putInt(4, load).array());
				}
			}
		}
	}
}
