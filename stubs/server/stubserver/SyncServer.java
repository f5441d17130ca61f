/*
 * Stand-in for the fleet-tracking sync server, which cannot be had. A small working replacement on
 * this machine (loopback only) that answers from its data folder and from what it is sent, never
 * with canned replies. Plain JDK code: it runs in-process under tests and as `java stubserver.SyncServer
 * <dataDir> <httpPort> <udpPort>`.
 *
 * Serves: POST /MobileSync/<Action> (form body, reply {"data":..,"code":1|0,"message":..}),
 * POST /MobileSync.asmx (SOAP 1.1 UploadData), POST /Sync/UploadFile (multipart, reply
 * {"Code":..,"Message":..}), GET /Resources/<ENTITY>/<ENTITYID>, S3 path-style PUT/GET/HEAD
 * /[s3/]<bucket>/<key>, and UDP datagrams (stored, answered "ACK:<first field or length>").
 *
 * Data folder: accounts.txt (header line of column names, then one account a line, '|' between
 * fields: login|pwd|token|tagUID|userID|name|unitID|unitName|strUnitID|loadNumber|vin|odometer),
 * rows.txt (entityname|isdeleted|xmlrow, queued for each device on its first GetNewData),
 * server.properties (pageSize, app.VersionCode/VersionName/VersionInstaller, module.<key>=data),
 * resources/<ENTITY>/<ENTITYID> (files to download). Lines starting with '#' are skipped.
 *
 * API for tests:
 *   static SyncServer Start(File dataDir, int httpPort, int udpPort) throws IOException;  void Stop();
 *   List<Map<String,String>> Calls(String action)  form parameters of each call (also "UploadData_SOAP",
 *                                                  "UploadFile", "Resources", "S3" for the other paths)
 *   List<String> Uploads(String deviceID)          xmlData received by UploadData and the SOAP UploadData
 *   List<String> Datagrams();  byte[] StoredFile(String key)  (UploadFile: RemoteFolder+name; S3: bucket/key)
 *   List<Integer> AckedIDs();  Map<String,String> Device(String deviceID)  (userID, pnToken, appVersion...)
 *   int QueueRow(String deviceID, String entityName, boolean isDeleted, String xmlRow) (returns the row id)
 *   int Pending(String deviceID)                   rows queued for the device and not acknowledged yet
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

public class SyncServer {

	private static final Charset UTF8 = StandardCharsets.UTF_8;

	private static class Row {
		final int ID;
		final String EntityName, XMLRow;
		final boolean IsDeleted;

		Row(int id, String entityName, boolean isDeleted, String xmlRow) {
			ID = id; EntityName = entityName; IsDeleted = isDeleted; XMLRow = xmlRow;
		}
	}

	private static class Reply {
		int Status;
		byte[] Body = new byte[0];
		Map<String, String> Headers = new LinkedHashMap<String, String>();

		Reply(int status, String contentType, byte[] body) {
			Status = status;
			if (body != null)
				Body = body;
			if (contentType != null)
				Headers.put("Content-Type", contentType);
		}
	}

	private final File dataDir;
	private final Properties props = new Properties();
	private final List<Map<String, String>> accounts = new ArrayList<Map<String, String>>();
	private final List<Row> rows = new ArrayList<Row>();

	private final Map<String, List<Map<String, String>>> calls = new HashMap<String, List<Map<String, String>>>();
	private final Map<String, List<String>> uploads = new HashMap<String, List<String>>();
	private final Map<String, Map<String, String>> devices = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, List<Row>> queues = new HashMap<String, List<Row>>();
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	private final List<String> datagrams = new ArrayList<String>();
	private final List<Integer> acked = new ArrayList<Integer>();
	private int nextRowID = 1;
	private int nextDeviceID = 1001;

	private HttpServer http;
	private DatagramSocket udp;
	private ExecutorService pool;

	private SyncServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		File fProps = new File(dataDir, "server.properties");
		if (fProps.isFile())
			try (InputStreamReader reader = new InputStreamReader(new FileInputStream(fProps), UTF8)) {
				props.load(reader);
			}
		String[] header = null;
		for (String line : Lines("accounts.txt")) {
			String[] fields = line.split("\\|", -1);
			if (header == null) {
				header = fields;
				continue;
			}
			Map<String, String> account = new HashMap<String, String>();
			for (int i = 0; i < header.length; i++)
				account.put(header[i].trim(), i < fields.length ? fields[i].trim() : "");
			accounts.add(account);
		}
		for (String line : Lines("rows.txt")) {
			String[] fields = line.split("\\|", 3);
			rows.add(new Row(0, fields[0].trim(), Boolean.parseBoolean(fields[1].trim()), fields[2].trim()));
		}
	}

	public static SyncServer Start(File dataDir, int httpPort, int udpPort) throws IOException {
		final SyncServer server = new SyncServer(dataDir);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		server.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "SyncServer");
			t.setDaemon(true);
			return t;
		});
		server.udp = new DatagramSocket(new InetSocketAddress(loopback, udpPort));
		try {
			server.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		} catch (IOException ex) {
			server.udp.close();
			throw ex;
		}
		server.http.createContext("/", server::Handle);
		server.http.setExecutor(server.pool);
		server.http.start();
		server.pool.execute(server::ReceiveDatagrams);
		return server;
	}

	public void Stop() {
		http.stop(0);
		udp.close();
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: java stubserver.SyncServer <dataDir> <httpPort> <udpPort>");
			System.exit(2);
		}
		Start(new File(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		System.out.println("SyncServer on 127.0.0.1: http " + args[1] + ", udp " + args[2] + ", data " + args[0]);
		// The HTTP dispatcher thread keeps the process alive until it is killed.
	}

	// region Accessors for tests

	public synchronized List<Map<String, String>> Calls(String action) {
		return new ArrayList<Map<String, String>>(Listed(calls, action));
	}

	public synchronized List<String> Uploads(String deviceID) {
		return new ArrayList<String>(Listed(uploads, deviceID));
	}

	public synchronized List<String> Datagrams() {
		return new ArrayList<String>(datagrams);
	}

	public synchronized byte[] StoredFile(String key) {
		return files.get(key);
	}

	public synchronized List<Integer> AckedIDs() {
		return new ArrayList<Integer>(acked);
	}

	public synchronized Map<String, String> Device(String deviceID) {
		return devices.containsKey(deviceID) ? new HashMap<String, String>(devices.get(deviceID)) : null;
	}

	public synchronized int QueueRow(String deviceID, String entityName, boolean isDeleted, String xmlRow) {
		Row row = NewRow(entityName, isDeleted, xmlRow);
		Queue(deviceID).add(row);
		return row.ID;
	}

	public synchronized int Pending(String deviceID) {
		return Queue(deviceID).size();
	}

	// endregion

	// region HTTP

	private void Handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			synchronized (this) {
				reply = Route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
						exchange.getRequestHeaders(), body);
			}
		} catch (Exception ex) {
			reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(ex).getBytes(UTF8));
		}
		try {
			Headers headers = exchange.getResponseHeaders();
			reply.Headers.forEach(headers::set);
			headers.set("Connection", "close");
			boolean head = exchange.getRequestMethod().equals("HEAD");
			exchange.sendResponseHeaders(reply.Status, head || reply.Body.length == 0 ? -1 : reply.Body.length);
			if (!head && reply.Body.length > 0)
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(reply.Body);
				}
		} finally {
			exchange.close();
		}
	}

	private Reply Route(String method, String path, Headers headers, byte[] body) throws Exception {
		if (method.equals("POST") && path.startsWith("/MobileSync/"))
			return Rest(path.substring("/MobileSync/".length()), Form(new String(body, UTF8)));
		if (method.equals("POST") && path.equals("/MobileSync.asmx"))
			return Soap(headers, body);
		if (method.equals("POST") && path.equals("/Sync/UploadFile"))
			return UploadFile(headers, body);
		if (method.equals("GET") && path.startsWith("/Resources/"))
			return Resource(path, headers);
		// Every other PUT, GET or HEAD is taken as an S3 object request, and query strings are
		// never read; DELETE falls through to 404, whereas S3 deletes the object.
		if (method.equals("PUT") || method.equals("GET") || method.equals("HEAD"))
			return S3(method, path, headers, body);
		return new Reply(404, null, null);
	}

	private Reply Rest(String action, Map<String, String> p) throws Exception {
		Listed(calls, action).add(p);
		Map<String, String> account;
		String deviceID;
		switch (action) {
		case "Authenticate":
			String mode = p.getOrDefault("mode", "0");
			String column = mode.equals("1") ? "token" : mode.equals("2") ? "tagUID" : "login";
			account = Account(column, p.get(column));
			if (account == null)
				return new Reply(401, null, null);
			if (column.equals("login") && !account.get("pwd").equals(p.get("pwd")))
				return Json("", 0, "Invalid password for " + p.get("login"));
			deviceID = AssignDevice(p, account);
			return Json(LoginData(account, deviceID), 1, "");
		case "AuthenticateCoUser":
		case "AuthenticateForProvisioning":
			account = Account("login", p.get("login"));
			if (account == null)
				return new Reply(401, null, null);
			if (!account.get("pwd").equals(p.get("pwd")))
				return Json("", 0, "Invalid password for " + p.get("login"));
			if (action.equals("AuthenticateCoUser"))
				return Json(LoginData(account, p.getOrDefault("deviceID", "")), 1, "");
			deviceID = AssignDevice(p, account);
			return Json("<Data><DeviceID>" + Xml(deviceID) + "</DeviceID><UserID>" + Xml(account.get("userID"))
					+ "</UserID><UserName>" + Xml(account.get("name")) + "</UserName></Data>", 1, "");
		case "CalculateHOS":
			account = Account("token", p.get("token"));
			if (account == null)
				return new Reply(401, null, null);
			return Json(HOSSummary(account, p.getOrDefault("deviceID", "")), 1, "");
		case "RegisterToPushNotification":
			deviceID = AssignDevice(p, null);
			devices.get(deviceID).put("pnToken", p.getOrDefault("pnToken", ""));
			return Json(deviceID, 1, "");
		case "GetAppInfo":
			return Json(AppInfo(), 1, "");
		case "GetNewData":
			return Json(NewDataPage(Queue(p.getOrDefault("deviceID", ""))), 1, "");
		case "SendTxACK":
			return Json(String.valueOf(Ack(Integer.parseInt(p.get("msgID")))), 1, "");
		case "SendTxACKs":
			int count = 0;
			Matcher m = Pattern.compile("\"ID\"\\s*:\\s*(\\d+)").matcher(p.getOrDefault("ACKs", ""));
			while (m.find())
				count += Ack(Integer.parseInt(m.group(1)));
			return Json(String.valueOf(count), 1, "");
		case "UploadData":
			try {
				int tables = StoreUpload(p.getOrDefault("deviceID", ""), p.get("xmlData"));
				return Json(String.valueOf(tables), 1, "");
			} catch (Exception ex) {
				return Json("", 0, "Invalid xmlData: " + ex.getMessage());
			}
		case "UpdateDeviceVersion":
			Known(p.getOrDefault("deviceID", "")).put("appVersion", p.getOrDefault("appVersion", ""));
			return Json(p.getOrDefault("appVersion", ""), 1, "");
		case "ProcessRawDataRequest":
			return Json(String.valueOf(Requeue(Queue(p.getOrDefault("deviceID", "")), p.get("entityName"))), 1, "");
		case "GetModuleInfo":
			String module = props.getProperty("module." + p.get("key"));
			if (module == null)
				return Json("SVREXCEPTION:Unknown module " + p.get("key"), 0, "Unknown module " + p.get("key"));
			return Json(module, 1, "");
		case "SubmitEmail":
			return Json(String.valueOf(Listed(calls, action).size()), 1, ""); // the stored email's id
		default:
			Listed(calls, action).remove(p);
			return new Reply(404, null, null);
		}
	}

	/** The device id sent when this server knows it, else a new one; remembered with the login facts. */
	private String AssignDevice(Map<String, String> p, Map<String, String> account) {
		String deviceID = p.getOrDefault("deviceID", "");
		if (deviceID.equals("") || !devices.containsKey(deviceID))
			deviceID = String.valueOf(nextDeviceID++);
		Map<String, String> device = Known(deviceID);
		device.put("uniqueDID", p.getOrDefault("uniqueDID", ""));
		if (account != null)
			device.put("userID", account.get("userID"));
		return deviceID;
	}

	private String LoginData(Map<String, String> a, String deviceID) {
		String userRow = "<Users UserID=\"" + Xml(a.get("userID")) + "\"><Login>" + Xml(a.get("login"))
				+ "</Login><Name>" + Xml(a.get("name")) + "</Name></Users>";
		return "<Data><DeviceID>" + Xml(deviceID) + "</DeviceID><UnitID>" + Xml(a.get("unitID"))
				+ "</UnitID><UnitName>" + Xml(a.get("unitName")) + "</UnitName><StrUnitID>" + Xml(a.get("strUnitID"))
				+ "</StrUnitID><LoadNumber>" + Xml(a.get("loadNumber")) + "</LoadNumber><VINNumber>" + Xml(a.get("vin"))
				+ "</VINNumber><UnitOdometer>" + Xml(a.get("odometer")) + "</UnitOdometer><EntityName>Users</EntityName><XMLRow>"
				+ Xml(userRow) + "</XMLRow><IsDeleted>false</IsDeleted></Data>";
	}

	/** Counts, for the token's user, what the device uploaded: uploads and rows per table. */
	private String HOSSummary(Map<String, String> account, String deviceID) throws Exception {
		Map<String, Integer> tables = new LinkedHashMap<String, Integer>();
		for (String xml : Listed(uploads, deviceID)) {
			NodeList nodes = ParseXml(xml, false).getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++)
				if (nodes.item(i) instanceof Element)
					tables.merge(nodes.item(i).getNodeName(), 1, Integer::sum);
		}
		StringBuilder sb = new StringBuilder("{\"UserID\":" + account.get("userID") + ",\"DeviceID\":" + Q(deviceID)
				+ ",\"Uploads\":" + Listed(uploads, deviceID).size() + ",\"Rows\":{");
		tables.forEach((k, v) -> sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ",").append(Q(k)).append(':').append(v));
		return sb.append("}}").toString();
	}

	private String AppInfo() {
		StringBuilder sb = new StringBuilder("[{\"ServerDate\":" + (System.currentTimeMillis() / 1000));
		for (String key : new String[] { "VersionCode", "VersionName", "VersionInstaller" }) {
			String value = props.getProperty("app." + key);
			if (value != null)
				sb.append(",\"").append(key).append("\":").append(value.matches("-?\\d+") ? value : Q(value));
		}
		return sb.append("}]").toString();
	}

	/** The first page-size rows still unacknowledged; remaining is how many are unacknowledged now. */
	private String NewDataPage(List<Row> queue) {
		if (queue.isEmpty())
			return "";
		int size = Math.min(Integer.parseInt(props.getProperty("pageSize", "2").trim()), queue.size());
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < size; i++) {
			Row row = queue.get(i);
			sb.append(i == 0 ? "" : ",").append("{\"id\":").append(row.ID).append(",\"entityname\":").append(Q(row.EntityName))
					.append(",\"remaining\":").append(queue.size()).append(",\"sequence\":").append(i + 1)
					.append(",\"isdeleted\":").append(row.IsDeleted).append(",\"xmlrow\":").append(Q(row.XMLRow)).append('}');
		}
		return sb.append(']').toString();
	}

	private int Ack(int id) {
		acked.add(id);
		int removed = 0;
		for (List<Row> queue : queues.values())
			removed += queue.removeIf(r -> r.ID == id) ? 1 : 0;
		return removed;
	}

	/** Queues again the data folder's rows of one entity that are not pending; returns how many it has. */
	private int Requeue(List<Row> queue, String entityName) {
		int count = 0;
		for (Row row : rows) {
			if (!row.EntityName.equals(entityName))
				continue;
			count++;
			if (queue.stream().noneMatch(r -> r.EntityName.equals(entityName) && r.XMLRow.equals(row.XMLRow)))
				queue.add(NewRow(row.EntityName, row.IsDeleted, row.XMLRow));
		}
		return count;
	}

	private int StoreUpload(String deviceID, String xml) throws Exception {
		Element root = ParseXml(xml, false);
		Listed(uploads, deviceID).add(xml);
		int tables = 0;
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			tables += n instanceof Element ? 1 : 0;
		return tables;
	}

	private Reply Soap(Headers headers, byte[] body) throws Exception {
		String action = String.valueOf(headers.getFirst("SOAPAction")).replace("\"", "");
		if (!action.equals("MobileSync/SendData"))
			return SoapFault("Server did not recognize the value of HTTP Header SOAPAction: " + action + ".");
		NodeList found;
		try {
			found = ParseXml(new String(body, UTF8), true).getElementsByTagNameNS("*", "UploadData");
		} catch (Exception ex) {
			return SoapFault("Invalid request: " + ex.getMessage());
		}
		if (found.getLength() == 0)
			return SoapFault("No UploadData element in the request body.");
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (Node n = found.item(0).getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				p.put(n.getLocalName(), n.getTextContent());
		Listed(calls, "UploadData_SOAP").add(p);
		boolean result;
		try {
			StoreUpload(p.getOrDefault("deviceID", ""), p.get("xmlData"));
			result = true;
		} catch (Exception ex) {
			result = false;
		}
		return new Reply(200, "text/xml; charset=utf-8", (SoapOpen() + "<UploadDataResponse xmlns=\"MobileSync\"><UploadDataResult>"
				+ Xml("{\"result\":" + result + "}") + "</UploadDataResult></UploadDataResponse>" + SoapClose()).getBytes(UTF8));
	}

	private static Reply SoapFault(String message) {
		return new Reply(500, "text/xml; charset=utf-8", (SoapOpen() + "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
				+ Xml(message) + "</faultstring></soap:Fault>" + SoapClose()).getBytes(UTF8));
	}

	private static String SoapOpen() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
	}

	private static String SoapClose() {
		return "</soap:Body></soap:Envelope>";
	}

	private Reply UploadFile(Headers headers, byte[] body) {
		String type = String.valueOf(headers.getFirst("Content-Type"));
		int at = type.indexOf("boundary=");
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String name : new String[] { "uploaded_file", "DeviceID", "RemoteFolder" })
			p.put(name, headers.getFirst(name) == null ? "" : headers.getFirst(name));
		Listed(calls, "UploadFile").add(p);
		byte[] delimiter = ("--" + (at < 0 ? "" : type.substring(at + 9).replace("\"", "").trim())).getBytes(UTF8);
		int start = at < 0 ? -1 : IndexOf(body, delimiter, 0);
		int dataStart = start < 0 ? -1 : IndexOf(body, "\r\n\r\n".getBytes(UTF8), start);
		int dataEnd = dataStart < 0 ? -1 : IndexOf(body, ("\r\n" + new String(delimiter, UTF8)).getBytes(UTF8), dataStart + 4);
		if (dataEnd < 0)
			return UploadReply(0, "Malformed multipart body");
		Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(new String(body, start, dataStart - start, UTF8));
		String name = m.find() ? m.group(1) : p.get("uploaded_file");
		int size = dataEnd - (dataStart + 4);
		if (size <= 0)
			return UploadReply(0, "Empty file " + name);
		String key = p.get("RemoteFolder") + name;
		files.put(key, Arrays.copyOfRange(body, dataStart + 4, dataEnd));
		p.put("key", key);
		return UploadReply(1, size + " bytes");
	}

	private static Reply UploadReply(int code, String message) {
		return new Reply(200, "application/json; charset=utf-8", ("{\"Code\":" + code + ",\"Message\":" + Q(message) + "}").getBytes(UTF8));
	}

	/** data/resources/ENTITY/ENTITYID, else a stored file or object whose name (with or without extension) is ENTITYID. */
	private Reply Resource(String path, Headers headers) throws IOException {
		String[] parts = path.split("/");
		if (parts.length != 4 || parts[2].contains("..") || parts[3].contains(".."))
			return new Reply(404, null, null);
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("entity", parts[2]);
		p.put("id", parts[3]);
		p.put("DeviceID", headers.getFirst("DeviceID") == null ? "" : headers.getFirst("DeviceID"));
		Listed(calls, "Resources").add(p);
		File file = new File(dataDir, "resources/" + parts[2] + "/" + parts[3]);
		if (file.isFile())
			return new Reply(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		for (Map.Entry<String, byte[]> entry : files.entrySet()) {
			String name = entry.getKey().substring(entry.getKey().lastIndexOf('/') + 1);
			if (name.equals(parts[3]) || (name.contains(".") && name.substring(0, name.lastIndexOf('.')).equals(parts[3])))
				return new Reply(200, "application/octet-stream", entry.getValue());
		}
		return new Reply(404, null, null);
	}

	/** Path-style S3 objects, "/<bucket>/<key>" (an "/s3" endpoint path in front is dropped). */
	private Reply S3(String method, String path, Headers headers, byte[] body) throws Exception {
		// A path with only a bucket gets 404 here, whereas S3 creates the bucket on PUT and lists
		// it on GET; any bucket name is accepted without existing, where S3 answers NoSuchBucket.
		String key = path.startsWith("/s3/") ? path.substring(4) : path.substring(1);
		if (key.indexOf('/') <= 0)
			return new Reply(404, null, null);
		Map<String, String> p = new LinkedHashMap<String, String>();
		p.put("method", method);
		p.put("key", key);
		Listed(calls, "S3").add(p);
		if (method.equals("PUT")) {
			// No Authorization signature, x-amz-content-sha256 hash or Content-MD5 is checked
			// before storing, whereas S3 rejects a request whose signature or payload hash does
			// not match.
			String encoding = String.valueOf(headers.getFirst("Content-Encoding"));
			String sha = String.valueOf(headers.getFirst("x-amz-content-sha256"));
			files.put(key, encoding.contains("aws-chunked") || sha.startsWith("STREAMING-") ? DecodeAwsChunked(body) : body);
		}
		byte[] data = files.get(key);
		if (data == null)
			return new Reply(404, "application/xml", ("<Error><Code>NoSuchKey</Code><Key>" + Xml(key) + "</Key></Error>").getBytes(UTF8));
		p.put("size", String.valueOf(data.length));
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data))
			md5.append(String.format("%02x", b));
		// A Range header is not read, so GET always gives the whole object with 200, where S3
		// answers 206 with the bytes asked for.
		Reply reply = new Reply(200, method.equals("PUT") ? null : "application/octet-stream", method.equals("GET") ? data : null);
		reply.Headers.put("ETag", "\"" + md5 + "\"");
		if (method.equals("HEAD"))
			reply.Headers.put("Content-Length", String.valueOf(data.length));
		return reply;
	}

	/** aws-chunked body: "<hex size>;chunk-signature=...\r\n<data>\r\n" chunks ending with a 0-size chunk. */
	private static byte[] DecodeAwsChunked(byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		while (pos < body.length) {
			int eol = IndexOf(body, new byte[] { '\r', '\n' }, pos);
			// The chunk-signature after ';' is dropped unchecked, whereas S3 verifies each chunk's
			// signature.
			int size = Integer.parseInt(new String(body, pos, eol - pos, UTF8).split(";")[0].trim(), 16);
			if (size == 0)
				break;
			out.write(body, eol + 2, size);
			pos = eol + 2 + size + 2;
		}
		return out.toByteArray();
	}

	// endregion

	// region UDP

	private void ReceiveDatagrams() {
		byte[] buffer = new byte[65535];
		while (!udp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				String text = new String(packet.getData(), 0, packet.getLength(), UTF8);
				synchronized (this) {
					datagrams.add(text);
				}
				String answer = "ACK:" + (text.contains(",") ? text.substring(0, text.indexOf(',')).trim() : String.valueOf(packet.getLength()));
				byte[] reply = answer.getBytes(UTF8);
				udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			} catch (IOException ex) {
				// Closed by Stop, or a reply that could not be sent
			}
		}
	}

	// endregion

	// region Helpers

	private List<String> Lines(String name) throws IOException {
		List<String> lines = new ArrayList<String>();
		File file = new File(dataDir, name);
		if (file.isFile())
			for (String line : Files.readAllLines(file.toPath(), UTF8))
				if (!line.trim().isEmpty() && !line.startsWith("#"))
					lines.add(line);
		return lines;
	}

	private Row NewRow(String entityName, boolean isDeleted, String xmlRow) {
		return new Row(nextRowID++, entityName, isDeleted, xmlRow);
	}

	/** The device's queue, seeded with the data folder's rows the first time. */
	private List<Row> Queue(String deviceID) {
		List<Row> queue = queues.get(deviceID);
		if (queue == null) {
			queues.put(deviceID, queue = new ArrayList<Row>());
			for (Row row : rows)
				queue.add(NewRow(row.EntityName, row.IsDeleted, row.XMLRow));
		}
		return queue;
	}

	private Map<String, String> Known(String deviceID) {
		return devices.computeIfAbsent(deviceID, k -> new HashMap<String, String>());
	}

	private Map<String, String> Account(String column, String value) {
		for (Map<String, String> account : accounts)
			if (value != null && !value.equals("") && value.equals(account.get(column)))
				return account;
		return null;
	}

	private static <T> List<T> Listed(Map<String, List<T>> map, String key) {
		return map.computeIfAbsent(key, k -> new ArrayList<T>());
	}

	private static Map<String, String> Form(String body) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return p;
	}

	private static Element ParseXml(String xml, boolean namespaces) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaces);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler()); // throws without printing
		return builder.parse(new ByteArrayInputStream(String.valueOf(xml).getBytes(UTF8))).getDocumentElement();
	}

	private static Reply Json(String data, int code, String message) {
		return new Reply(200, "application/json; charset=utf-8",
				("{\"data\":" + Q(data) + ",\"code\":" + code + ",\"message\":" + Q(message) + "}").getBytes(UTF8));
	}

	/** JSON string literal. */
	private static String Q(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : String.valueOf(s).toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return sb.append('"').toString();
	}

	private static String Xml(String s) {
		return String.valueOf(s == null ? "" : s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static int IndexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	// endregion
}
