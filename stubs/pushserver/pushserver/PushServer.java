/*
 * Stand-in for the app's push server, which can't be had: a small HTTP server on the JDK's own
 * com.sun.net.httpserver that speaks the protocol of com.alvatec.pocketpush.Server. It binds to
 * loopback only and keeps everything in its data folder:
 *   account.properties          username, password (the app's account) and testpassword
 *   messages/<id>/message.xml   one <messageinfo> element per message, read on each request, so a
 *                               message can be added, changed or retracted (<retract>1</retract>)
 *                               while it runs; fileurl and filename are filled in when missing
 *   messages/<id>/*             the message's content (index.html, terms.html), served as the zip
 *                               GET /content/<id>.zip with entries <id>/<file>
 *   devices.txt, testdevices.txt  registered devices and test devices, one device id a line
 *   log.txt                     one line per updatedevice and logged request: type, device,
 *                               message, total (a messagedownloaded line: the message's version), date
 * A device gets a message in getmessages until it logs that version downloaded; a test message
 * (<test>1</test>) goes to test devices only; a retracted message goes to the devices that
 * downloaded it until they log it retracted.
 *
 * Start: java stubs/pushserver/pushserver/PushServer.java <port> <data folder>
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PushServer {

	private final File mData;
	private final HttpServer mServer;

	private PushServer(int port, File data) throws IOException {
		mData = data;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
	}

	/** Starts a server on 127.0.0.1:port (0 picks a free port) serving the given data folder. */
	public static PushServer start(int port, File data) throws IOException {
		PushServer server = new PushServer(port, data);
		server.mServer.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		PushServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("push server at " + server.getUrl() + " serving " + args[1]);
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/** The address the app posts to. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/api/service_api.php";
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The lines of log.txt: "<requesttype> <deviceid> <messageid> <total> <logdate>", "-" for none. */
	public synchronized List<String> log() {
		return lines("log.txt");
	}

	public synchronized boolean isRegistered(String deviceId) {
		return lines("devices.txt").contains(deviceId);
	}

	public synchronized boolean isTestDevice(String deviceId) {
		return lines("testdevices.txt").contains(deviceId);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (ex.getRequestMethod().equals("GET") && path.startsWith("/content/") && path.endsWith(".zip")) {
				byte[] zip = zip(path.substring("/content/".length(), path.length() - 4));
				reply(ex, zip == null ? 404 : 200, zip == null ? new byte[0] : zip, "application/zip");
			}
			else if (ex.getRequestMethod().equals("POST")) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String xml = null;
				for (String pair : body.split("&")) {
					if (pair.startsWith("devicerequestxml=")) {
						xml = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8");
					}
				}
				String host = ex.getRequestHeaders().getFirst("Host");
				String answer = answer(parse(xml), "http://" + host + "/content/");
				reply(ex, 200, ("<?xml version=\"1.0\"?>\n<alvatec><response>" + answer + "</response></alvatec>\n")
						.getBytes(StandardCharsets.UTF_8), "text/xml");
			}
			else {
				reply(ex, 404, new byte[0], "text/plain");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, new byte[0], "text/plain");
		}
	}

	private static void reply(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized String answer(Element request, String contentUrl) throws Exception {
		Properties account = new Properties();
		try (InputStream in = new FileInputStream(new File(mData, "account.properties"))) {
			account.load(in);
		}
		String device = text(request, "deviceid");
		if (!account.getProperty("username").equals(text(request, "username"))
				|| !account.getProperty("password").equals(text(request, "password")) || device.isEmpty()) {
			return "<success>0</success><error>bad account</error>";
		}
		String type = text(request, "requesttype");
		switch (type) {
		case "updatedevice":
			if (!isRegistered(device)) {
				append("devices.txt", device);
			}
			append("log.txt", type + " " + device + " - - -");
			return "<success>1</success>";
		case "getmessages":
			if (!isRegistered(device)) {
				return "<success>0</success><error>unknown device</error>";
			}
			return "<success>1</success>" + messages(device, contentUrl);
		case "istest":
			return "<success>1</success><istest>" + (isTestDevice(device) ? 1 : 0) + "</istest>";
		case "testdevice":
			if (!account.getProperty("testpassword").equals(text(request, "testpassword"))) {
				return "<success>0</success><error>bad test password</error>";
			}
			List<String> tests = lines("testdevices.txt");
			tests.remove(device);
			if (text(request, "istest").equals("1")) {
				tests.add(device);
			}
			write("testdevices.txt", tests);
			return "<success>1</success>";
		case "messagedownloaded":
		case "messageopened":
		case "messageretracted":
		case "messagepunched":
		case "messageredeemed":
			String id = text(request, "messageid");
			String total = text(request, "grandtotal");
			if (type.equals("messagedownloaded")) {
				// the version logged is the one the device now holds
				total = version(id);
			}
			append("log.txt", type + " " + device + " " + id + " " + (total.isEmpty() ? "-" : total) + " "
					+ text(request, "logdate"));
			return "<success>1</success>";
		default:
			return "<success>0</success><error>unknown request</error>";
		}
	}

	// messageinfo elements of the messages this device doesn't hold in their current version
	private String messages(String device, String contentUrl) throws Exception {
		StringBuilder sb = new StringBuilder();
		File[] dirs = new File(mData, "messages").listFiles();
		Arrays.sort(dirs);
		List<String> log = log();
		for (File dir : dirs) {
			File file = new File(dir, "message.xml");
			if (!file.isFile()) {
				continue;
			}
			String id = dir.getName();
			String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
			Element info = parse(xml);
			boolean send;
			if (text(info, "retract").equals("1")) {
				send = logged(log, "messagedownloaded " + device + " " + id + " ")
						&& !logged(log, "messageretracted " + device + " " + id + " ");
			}
			else {
				// a test message goes to test devices only
				send = !logged(log, "messagedownloaded " + device + " " + id + " " + version(id) + " ")
						&& (!text(info, "test").equals("1") || isTestDevice(device));
			}
			if (send) {
				int end = xml.lastIndexOf("</messageinfo>");
				String extra = "";
				if (info.getElementsByTagName("fileurl").getLength() == 0) {
					extra += "<fileurl>" + contentUrl + "</fileurl>";
				}
				if (info.getElementsByTagName("filename").getLength() == 0) {
					extra += "<filename>" + id + ".zip</filename>";
				}
				sb.append(xml, 0, end).append(extra).append("</messageinfo>");
			}
		}
		return sb.toString();
	}

	private static boolean logged(List<String> log, String prefix) {
		for (String line : log) {
			if (line.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	// a message's version: a hash of its message.xml, so a change sends it again
	private String version(String id) throws IOException {
		File file = new File(mData, "messages/" + id + "/message.xml");
		return file.isFile() ? Integer.toHexString(Arrays.hashCode(Files.readAllBytes(file.toPath()))) : "-";
	}

	private synchronized byte[] zip(String id) throws IOException {
		File dir = new File(mData, "messages/" + id);
		if (id.contains("/") || id.contains("..") || !dir.isDirectory()) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			File[] files = dir.listFiles();
			Arrays.sort(files);
			for (File f : files) {
				if (f.isFile() && !f.getName().equals("message.xml")) {
					zip.putNextEntry(new ZipEntry(id + "/" + f.getName()));
					zip.write(Files.readAllBytes(f.toPath()));
					zip.closeEntry();
				}
			}
		}
		return bytes.toByteArray();
	}

	private static Element parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		Element root = doc.getDocumentElement();
		NodeList requests = root.getElementsByTagName("request");
		return requests.getLength() > 0 ? (Element) requests.item(0) : root;
	}

	// the trimmed text of the first element of that name, "" when there is none
	private static String text(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
	}

	private List<String> lines(String name) {
		try {
			List<String> lines = new ArrayList<String>();
			for (String line : Files.readAllLines(new File(mData, name).toPath(), StandardCharsets.UTF_8)) {
				if (!line.isEmpty()) {
					lines.add(line);
				}
			}
			return lines;
		}
		catch (IOException e) {
			return new ArrayList<String>();
		}
	}

	private void append(String name, String line) throws IOException {
		Files.write(new File(mData, name).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private void write(String name, List<String> lines) throws IOException {
		Files.write(new File(mData, name).toPath(), lines, StandardCharsets.UTF_8);
	}
}
