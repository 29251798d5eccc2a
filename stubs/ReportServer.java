// Stand-in for the crash-report server that the form URI points at, which can't be had here.
// java stubs/ReportServer.java PORT DIR: listens on 127.0.0.1:PORT, splits each POST's
// multipart/form-data body into its parts, saves each in DIR (a file part under its file name, a
// parameter as NAME.txt), prints a line for each part and answers with those lines.
// It takes HttpSenderEx's framing as it is: the file part follows the boundary line that the last
// parameter wrote.
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportServer {
	private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

	public static void main(String[] args) throws IOException {
		Path dir = Files.createDirectories(Paths.get(args[1]));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			byte[] body = exchange.getRequestBody().readAllBytes();
			StringBuilder lines = new StringBuilder();
			int status = 200;
			if (!"POST".equals(exchange.getRequestMethod()) || type == null || !type.contains("boundary=")) {
				status = 400;
				lines.append("expected a multipart/form-data POST\n");
			} else {
				byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
				int at = indexOf(body, delimiter, 0, body.length);
				// Each part lies between a delimiter line and the line break before the next delimiter.
				while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
					int start = at + delimiter.length + 2;
					at = indexOf(body, delimiter, start, body.length);
					int end = at < 0 ? body.length : at - 2;
					int split = indexOf(body, "\r\n\r\n".getBytes(), start, end);
					if (split < 0) {
						continue;
					}
					String headers = new String(body, start, split - start, StandardCharsets.ISO_8859_1);
					byte[] content = Arrays.copyOfRange(body, split + 4, end);
					Matcher name = NAME.matcher(headers);
					Matcher fileName = FILE_NAME.matcher(headers);
					String partName = name.find() ? name.group(1) : "part";
					String line = partName;
					Path target = dir.resolve(Paths.get(partName).getFileName() + ".txt");
					if (fileName.find()) {
						line += " " + fileName.group(1);
						target = dir.resolve(Paths.get(fileName.group(1)).getFileName());
					}
					Files.write(target, content);
					line += " " + content.length + " bytes";
					System.out.println(line);
					lines.append(line).append('\n');
				}
			}
			byte[] reply = lines.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		System.out.println("Taking reports on http://127.0.0.1:" + args[0] + "/, saving parts in " + dir);
	}

	private static int indexOf(byte[] data, byte[] part, int from, int to) {
		for (int i = from; i + part.length <= to; i++) {
			if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
				return i;
			}
		}
		return -1;
	}
}
