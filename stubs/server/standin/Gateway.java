/*
 * Stand-in for the gateway device, for tests: a socket client that connects to the app's update
 * server (UpdateThread, 127.0.0.1:SERVER_PORT) and answers what UpdateFacilityActivity sends, as
 * the gateway would. It keeps what it received (firmware, cards) so a test can read it.
 */
package standin;

import com.obtatra.spdkeyb.update.UpdateThread;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Gateway extends Thread {

	private static final Pattern TRANSFER = Pattern.compile("send (upapp|upbacklist) hash:(\\w+);length:(\\d+);");

	private final int version;
	/** The firmware and the card list received whole, with a matching MD5. */
	public volatile byte[] firmware;
	public volatile String cards;
	public volatile boolean closed;

	public Gateway(int version) {
		this.version = version;
		setDaemon(true);
	}

	@Override
	public void run() {
		try (Socket socket = connect()) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			StringBuilder command = new StringBuilder();
			int b;
			while ((b = in.read()) != -1) {
				command.append((char) b);
				if (b != ';') {
					continue;
				}
				String text = command.toString();
				Matcher transfer = TRANSFER.matcher(text);
				if (transfer.matches()) {
					receive(in, out, transfer.group(1), transfer.group(2), Integer.parseInt(transfer.group(3)));
				} else if (text.equals("send getver;")) {
					reply(out, "reply ver:" + version);
				} else if (text.equals("send close;")) {
					closed = true;
					return;
				} else if (text.contains("hash:") && !text.contains("length:")) {
					continue; // the first half of a transfer command
				}
				command.setLength(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void receive(InputStream in, OutputStream out, String kind, String hash, int length) throws Exception {
		reply(out, "reply " + kind + ":ok;");
		byte[] data = in.readNBytes(length);
		if (!md5(data).equalsIgnoreCase(hash)) {
			reply(out, "reply " + kind + ":fail;");
			return;
		}
		if (kind.equals("upapp")) {
			firmware = data;
		} else {
			cards = new String(data, "UTF-8");
		}
		reply(out, "reply " + kind + ":over;");
	}

	/** Connects to the app's update server, waiting up to ten seconds for it to listen. */
	public static Socket connect() throws InterruptedException {
		for (int i = 0; ; i++) {
			try {
				return new Socket("127.0.0.1", UpdateThread.SERVER_PORT);
			} catch (IOException e) {
				if (i == 100) {
					throw new IllegalStateException("no update server", e);
				}
				Thread.sleep(100);
			}
		}
	}

	private static void reply(OutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
		out.flush();
	}

	private static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}
