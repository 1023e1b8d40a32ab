/*
 * Stand-in for the game's site and the carrier's billing gateway (a game's server and a billing
 * service, not rebuilt), on the JDK's HTTP server. It keeps in memory, for each uid, whether the
 * user has paid and the best score registered for each level. A user is unpaid unless a test's own
 * call to markPaid says otherwise.
 * - POST /mcif/gw: paid, STATUS_CD 10 with LIMIT_DT today; unpaid, STATUS_CD 91 with the address of
 *   the registration page in INFO_1.
 * - GET /isapon.cgi: the kept scores, one a line.
 * - GET /score.cgi: OK for a paid user, keeping the score if it beats the level's best; else NG.
 */
package site;

import com.nttdocomo.ui.Launcher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SiteServer {
	private final HttpServer			server;
	private final Set<String>			paid	= ConcurrentHashMap.newKeySet();
	private final Map<String, int[]>	best	= new ConcurrentHashMap<>();

	public SiteServer(String host, int port) throws IOException {
		server	= HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the site on the host and port of the ADF's PackageURL, then the phone: java site.SiteServer [ADF] [scratchpad file] */
	public static void main(String[] args) throws Exception {
		URI	url	= URI.create(Launcher.readAdf(new File(args.length > 0 ? args[0] : "SG.jam")).getProperty("PackageURL"));
		new SiteServer(url.getHost(), url.getPort());
		Launcher.main(args);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** For a test's own call alone: marks the user paid. */
	public void markPaid(String uid) {
		paid.add(uid);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String>	query	= new HashMap<>();
		String				path	= exchange.getRequestURI().getPath();
		String				reply	= null;

		exchange.getRequestBody().readAllBytes();
		for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
			String[]	field	= pair.split("=", 2);
			query.put(field[0], field.length > 1 ? field[1] : "");
		}
		String				uid		= String.valueOf(query.get("uid"));
		int[]				scores	= best.computeIfAbsent(uid, key -> new int[3]);

		if (path.equals("/mcif/gw") && paid.contains(uid)) {
			reply	= "STATUS_CD\t10\nLIMIT_DT\t" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + "\n";
		} else if (path.equals("/mcif/gw")) {
			reply	= "STATUS_CD\t91\nSTATUS_MSG\tご利用には登録が必要です。登録しますか？\nINFO_1\thttp://" + exchange.getRequestHeaders().getFirst("Host") + "/register\n";
		} else if (path.equals("/isapon.cgi")) {
			reply	= scores[0] + "\n" + scores[1] + "\n" + scores[2] + "\n";
		} else if (path.equals("/score.cgi") && paid.contains(uid)) {
			String	ta		= query.get("ta");
			int		level	= Integer.parseInt(ta.substring(ta.indexOf('L') + 1));
			scores[level]	= Math.max(scores[level], Integer.parseInt(query.get("sc")));
			reply	= "OK\n";
		} else if (path.equals("/score.cgi")) {
			reply	= "NG\n";
		}
		if (reply == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[]				body	= reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(body);
		}
	}
}
