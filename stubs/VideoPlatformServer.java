/*
 * Stand-in for the video platform's server, which can't be had here. It speaks the package
 * protocol of socket/ConnectCtrlClass and socket/ClientNetThread (0xFF, a type byte, then the
 * total length including this 6-byte header as a little-endian int; at most 2000 bytes) on
 * 127.0.0.1: the control server on port 22616 (key, login, heartbeat, node XML, password change,
 * online states, transfer address, alarm defence, pan/tilt) and the transfer server on port 22615
 * (video and sound of stubs/clip.h264 and a generated tone, talk packages written to a file).
 * Users come from stubs/users.txt, devices and cameras from the node file.
 *
 * Start it from the project's root: java stubs/VideoPlatformServer.java [node file] [talk file]
 * (node file defaults to stubs/nodes.xml; talk data is appended to the talk file when given).
 * Each request it gets is printed on standard output.
 */
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads the users, the device states (node elements with NodeType 2, online when IsStart is 1) and
 * the clip's start-code-split units into static state shared by every connection, then serves each
 * accepted socket on its own thread. Connection.serve reads the 6-byte header, drops the
 * connection on a bad mark or length, hands each whole package to handle and calls closed when the
 * stream ends. A ControlConnection keeps its client id, key and logged-in user: login answers 13
 * only when the key matches the one sent in that connection's 0xD0 answer and the MD5 over name,
 * key and password matches. It answers 6 when the name is held by another connection in loggedIn,
 * which that connection's closed frees, and 5 otherwise. A TransferConnection starts at most one
 * video and one sound thread on its first 0x8F request (sound only when asked). Both threads run
 * until closed or a failed send clears open, and sends from all threads are serialized on the
 * socket.
 */
public class VideoPlatformServer {
	static final int CONTROL_PORT = 22616;
	static final int TRANSFER_PORT = 22615;
	static final int MAX_PACKAGE = 2000;
	static final int HEAD = 6;
	static final int XML_PIECE = 1500;
	static final int FRAME_CODE_TYPE = 2; // 352x288
	static final int FRAME_MILLIS = 40;   // the clip's 25 frames a second
	static final int SOUND_FRAME = 160;   // 20 ms of 8 kHz u-law
	static final int TONE_HZ = 1000;
	static final int TONE_AMPLITUDE = 8000;

	static final Map<String, String> passwords = new ConcurrentHashMap<>();
	static final Set<String> loggedIn = ConcurrentHashMap.newKeySet();
	static final Map<Integer, Boolean> devices = new ConcurrentHashMap<>();
	static final Map<Integer, byte[]> alarms = new ConcurrentHashMap<>();
	static final AtomicInteger nextClientId = new AtomicInteger(1000);
	static final SecureRandom random = new SecureRandom();
	static byte[] nodeXml;
	static List<byte[]> clipNals;
	static Path talkFile;

	public static void main(String[] args) throws Exception {
		Path nodes = Path.of(args.length > 0 ? args[0] : "stubs/nodes.xml");
		talkFile = args.length > 1 ? Path.of(args[1]) : null;
		for (String line : Files.readAllLines(Path.of("stubs/users.txt"))) {
			String[] user = line.trim().split("\\s+");
			if (user.length == 2)
				passwords.put(field(user[0], 8), user[1]);
		}
		nodeXml = Files.readAllBytes(nodes);
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(nodes.toFile()).getElementsByTagName("Node");
		for (int i = 0; i < list.getLength(); i++) {
			Element node = (Element) list.item(i);
			if ("2".equals(node.getAttribute("NodeType")))
				devices.put(Integer.parseInt(node.getAttribute("InforID")), "1".equals(node.getAttribute("IsStart")));
		}
		clipNals = splitNals(Files.readAllBytes(Path.of("stubs/clip.h264")));

		InetAddress local = InetAddress.getByName("127.0.0.1");
		ServerSocket control = new ServerSocket(CONTROL_PORT, 50, local);
		ServerSocket transfer = new ServerSocket(TRANSFER_PORT, 50, local);
		accept(transfer, socket -> new TransferConnection(socket).serve());
		log("listening on 127.0.0.1, control port " + CONTROL_PORT + ", transfer port " + TRANSFER_PORT);
		acceptLoop(control, socket -> new ControlConnection(socket).serve());
	}

	static void accept(ServerSocket server, Consumer<Socket> handler) {
		new Thread(() -> acceptLoop(server, handler)).start();
	}

	static void acceptLoop(ServerSocket server, Consumer<Socket> handler) {
		while (true) {
			try {
				Socket socket = server.accept();
				new Thread(() -> handler.accept(socket)).start();
			} catch (IOException e) {
				log("accept failed: " + e.getMessage());
				return;
			}
		}
	}

	static synchronized void log(String line) {
		System.out.println(line);
		System.out.flush();
	}

	/** A text as the client sends it: at most size bytes, zero-padded. */
	static String field(String text, int size) {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		return new String(bytes, 0, Math.min(size, bytes.length), StandardCharsets.ISO_8859_1);
	}

	/** The zero-terminated text in buf[offset, offset + size). */
	static String text(byte[] buf, int offset, int size) {
		int end = offset;
		while (end < offset + size && buf[end] != 0)
			end++;
		return new String(buf, offset, end - offset, StandardCharsets.ISO_8859_1);
	}

	static int getInt(byte[] buf, int offset) {
		return (buf[offset] & 0xFF) | (buf[offset + 1] & 0xFF) << 8 | (buf[offset + 2] & 0xFF) << 16 | (buf[offset + 3] & 0xFF) << 24;
	}

	static int getWord(byte[] buf, int offset) {
		return (buf[offset] & 0xFF) | (buf[offset + 1] & 0xFF) << 8;
	}

	static void putInt(byte[] buf, int offset, int value) {
		for (int i = 0; i < 4; i++)
			buf[offset + i] = (byte) (value >> (8 * i));
	}

	static void putWord(byte[] buf, int offset, int value) {
		buf[offset] = (byte) value;
		buf[offset + 1] = (byte) (value >> 8);
	}

	static byte[] newPackage(int type, int length) {
		byte[] pkg = new byte[length];
		pkg[0] = (byte) 0xFF;
		pkg[1] = (byte) type;
		putInt(pkg, 2, length);
		return pkg;
	}

	static List<byte[]> splitNals(byte[] clip) {
		List<byte[]> nals = new ArrayList<>();
		int start = 0;
		for (int i = 4; i + 4 <= clip.length; i++) {
			if (clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 0 && clip[i + 3] == 1) {
				nals.add(Arrays.copyOfRange(clip, start, i));
				start = i;
			}
		}
		nals.add(Arrays.copyOfRange(clip, start, clip.length));
		return nals;
	}

	/** G.711 u-law of a 16-bit sample. */
	static byte linearToUlaw(int sample) {
		int mask = sample < 0 ? 0x7F : 0xFF;
		int magnitude = Math.min(Math.abs(sample), 32635) + 0x84;
		int segment = 31 - Integer.numberOfLeadingZeros(magnitude) - 7;
		int mantissa = (magnitude >> (segment + 3)) & 0x0F;
		return (byte) (((segment << 4) | mantissa) ^ mask);
	}

	/** One client connection: reads packages and hands each to handle. */
	abstract static class Connection {
		final Socket socket;

		Connection(Socket socket) {
			this.socket = socket;
		}

		void serve() {
			try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
				byte[] buf = new byte[MAX_PACKAGE];
				while (true) {
					in.readFully(buf, 0, HEAD);
					int length = getInt(buf, 2);
					if (buf[0] != (byte) 0xFF || length < HEAD || length > MAX_PACKAGE) {
						log("bad package header, closing");
						break;
					}
					in.readFully(buf, HEAD, length - HEAD);
					handle(buf, length);
				}
			} catch (IOException e) {
				// the client closed the connection
			}
			closed();
			try {
				socket.close();
			} catch (IOException e) {
				log("close failed: " + e.getMessage());
			}
		}

		void send(byte[] pkg) throws IOException {
			synchronized (socket) {
				socket.getOutputStream().write(pkg);
			}
		}

		abstract void handle(byte[] buf, int length) throws IOException;

		abstract void closed();
	}

	static class ControlConnection extends Connection {
		int clientId;
		final byte[] key = new byte[8];
		String user;

		ControlConnection(Socket socket) {
			super(socket);
		}

		@Override
		void handle(byte[] buf, int length) throws IOException {
			switch (buf[1] & 0xFF) {
			case 0xD0:
				clientId = nextClientId.incrementAndGet();
				random.nextBytes(key);
				byte[] keyAnswer = newPackage(0xD0, 18);
				putInt(keyAnswer, 6, clientId);
				System.arraycopy(key, 0, keyAnswer, 10, 8);
				log("key for client " + clientId);
				send(keyAnswer);
				break;
			case 0x80:
				login(buf);
				break;
			case 0x82:
				log("heartbeat from client " + getInt(buf, 6));
				break;
			case 0x81:
				if (getWord(buf, 14) == 32)
					sendXmlPiece(getWord(buf, 20));
				else if (getWord(buf, 14) == 2)
					changePassword(buf);
				break;
			case 0x8B:
				online(buf, length);
				break;
			case 0x83:
				transferAddress(buf);
				break;
			case 0x20:
				int vid = getInt(buf, 6);
				alarms.put(vid, Arrays.copyOfRange(buf, 14, 18));
				log("alarm defence for device " + vid + ": " + buf[14] + " " + buf[15] + " " + buf[16] + " " + buf[17]);
				byte[] alarmAnswer = newPackage(0x20, 18);
				System.arraycopy(buf, 6, alarmAnswer, 6, 12);
				send(alarmAnswer);
				break;
			case 0x85:
				int device = getInt(buf, 6);
				log("pan/tilt device " + device + " channel " + buf[14] + " command " + buf[15]);
				byte[] ptzAnswer = newPackage(0x85, 15);
				putInt(ptzAnswer, 6, device);
				putInt(ptzAnswer, 10, clientId);
				ptzAnswer[14] = (byte) (devices.containsKey(device) ? 1 : 0);
				send(ptzAnswer);
				break;
			default:
				log("unknown control package type " + (buf[1] & 0xFF));
			}
		}

		void login(byte[] buf) throws IOException {
			String name = text(buf, 14, 8);
			String password = passwords.get(name);
			int result = 5;
			if (password != null && Arrays.equals(key, Arrays.copyOfRange(buf, 22, 30))) {
				byte[] keyBuf = new byte[24];
				System.arraycopy(name.getBytes(StandardCharsets.ISO_8859_1), 0, keyBuf, 0, name.length());
				System.arraycopy(key, 0, keyBuf, 8, 8);
				String sent = field(password, 8);
				System.arraycopy(sent.getBytes(StandardCharsets.ISO_8859_1), 0, keyBuf, 16, sent.length());
				try {
					byte[] digest = MessageDigest.getInstance("MD5").digest(keyBuf);
					if (Arrays.equals(digest, Arrays.copyOfRange(buf, 30, 46)))
						result = name.equals(user) || loggedIn.add(name) ? 13 : 6;
				} catch (Exception e) {
					log("no MD5: " + e.getMessage());
				}
			}
			if (result == 13)
				user = name;
			log("login " + name + " client " + clientId + ": " + result);
			byte[] answer = newPackage(0x80, 15);
			putInt(answer, 6, clientId);
			putInt(answer, 10, 1);
			answer[14] = (byte) result;
			send(answer);
		}

		void sendXmlPiece(int index) throws IOException {
			int count = (nodeXml.length + XML_PIECE - 1) / XML_PIECE;
			int from = Math.min(index * XML_PIECE, nodeXml.length);
			int size = Math.min(XML_PIECE, nodeXml.length - from);
			log("xml package " + index + " of " + count);
			byte[] answer = newPackage(0x81, 20 + size);
			putInt(answer, 6, clientId);
			putWord(answer, 14, 32);
			putWord(answer, 16, index);
			putWord(answer, 18, count);
			System.arraycopy(nodeXml, from, answer, 20, size);
			send(answer);
		}

		void changePassword(byte[] buf) throws IOException {
			String oldPassword = text(buf, 20, 9);
			String newPassword = text(buf, 29, 9);
			if (user == null || !oldPassword.equals(field(passwords.get(user), 9))) {
				log("password change refused");
				return;
			}
			passwords.put(user, newPassword);
			log("password changed for " + user);
			byte[] answer = newPackage(0x81, 16);
			putInt(answer, 6, clientId);
			putWord(answer, 14, 2);
			send(answer);
		}

		void online(byte[] buf, int length) throws IOException {
			int count = (length - 10) / 2;
			byte[] answer = newPackage(0x8B, 10 + count * 3);
			putInt(answer, 6, clientId);
			for (int i = 0; i < count; i++) {
				int vid = getWord(buf, 10 + i * 2);
				putWord(answer, 10 + i * 3, vid);
				answer[12 + i * 3] = (byte) (Boolean.TRUE.equals(devices.get(vid)) ? 1 : 0);
				log("online " + vid + ": " + answer[12 + i * 3]);
			}
			send(answer);
		}

		void transferAddress(byte[] buf) throws IOException {
			int vid = getInt(buf, 6);
			if (!Boolean.TRUE.equals(devices.get(vid))) {
				log("transfer address for device " + vid + ": no such online device");
				return;
			}
			log("transfer address for device " + vid + " channel " + buf[14]);
			byte[] answer = newPackage(0x83, 19);
			putInt(answer, 6, vid);
			putInt(answer, 10, clientId);
			answer[14] = 0;
			System.arraycopy(InetAddress.getLoopbackAddress().getAddress(), 0, answer, 15, 4);
			send(answer);
		}

		@Override
		void closed() {
			if (user != null)
				loggedIn.remove(user);
			log("control connection closed, client " + clientId);
		}
	}

	static class TransferConnection extends Connection {
		volatile boolean open = true;
		Thread video;
		Thread sound;

		TransferConnection(Socket socket) {
			super(socket);
		}

		@Override
		void handle(byte[] buf, int length) throws IOException {
			if (buf[1] == (byte) 0x8F) {
				int vid = getInt(buf, 10);
				byte channel = buf[14];
				log("video request device " + vid + " channel " + channel + " type " + buf[15]
						+ " audio " + buf[16] + " talk " + buf[17]);
				byte[] answer = newPackage(0x8F, 19);
				System.arraycopy(buf, 6, answer, 6, 13);
				send(answer);
				if (video == null)
					video = stream(() -> streamVideo(vid, channel));
				if (buf[16] == 1 && sound == null)
					sound = stream(() -> streamSound(vid));
			} else if (buf[1] == 56) {
				int size = Math.min(getWord(buf, 21), length - 23);
				log("talk " + size + " bytes from device " + getInt(buf, 6));
				if (talkFile != null) {
					synchronized (TransferConnection.class) {
						try (FileOutputStream file = new FileOutputStream(talkFile.toFile(), true)) {
							file.write(buf, 23, size);
						}
					}
				}
			} else {
				log("unknown transfer package type " + (buf[1] & 0xFF));
			}
		}

		interface Streaming {
			void run() throws IOException, InterruptedException;
		}

		Thread stream(Streaming body) {
			Thread thread = new Thread(() -> {
				try {
					body.run();
				} catch (IOException | InterruptedException e) {
					open = false;
				}
			});
			thread.start();
			return thread;
		}

		/** The clip from its first byte, in order and looped, each frame's pieces then a frame's pause. */
		void streamVideo(int vid, byte channel) throws IOException, InterruptedException {
			int capacity = MAX_PACKAGE - 23;
			while (open) {
				for (byte[] nal : clipNals) {
					for (int from = 0; from < nal.length && open; from += capacity) {
						int size = Math.min(capacity, nal.length - from);
						byte[] pkg = newPackage(57, 23 + size);
						putInt(pkg, 6, vid);
						pkg[10] = channel;
						pkg[20] = FRAME_CODE_TYPE;
						putWord(pkg, 21, size);
						System.arraycopy(nal, from, pkg, 23, size);
						send(pkg);
					}
					int type = nal[4] & 0x1F;
					if (type == 1 || type == 5)
						Thread.sleep(FRAME_MILLIS);
				}
			}
		}

		/** A tone in u-law, 20 ms a package, in real time. */
		void streamSound(int vid) throws IOException, InterruptedException {
			long start = System.currentTimeMillis();
			long sample = 0;
			for (int frame = 0; open; frame++) {
				byte[] pkg = newPackage(56, 27 + SOUND_FRAME);
				putInt(pkg, 6, vid);
				pkg[20] = 0x50;
				putWord(pkg, 21, 4 + SOUND_FRAME);
				for (int i = 0; i < SOUND_FRAME; i++, sample++)
					pkg[27 + i] = linearToUlaw((int) Math.round(TONE_AMPLITUDE * Math.sin(2 * Math.PI * TONE_HZ * sample / 8000.0)));
				send(pkg);
				long wait = start + (frame + 1) * 20L - System.currentTimeMillis();
				if (wait > 0)
					Thread.sleep(wait);
			}
		}

		@Override
		void closed() {
			open = false;
			log("transfer connection closed");
		}
	}
}
