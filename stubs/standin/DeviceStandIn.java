// Shared part of the device stand-ins (standin.ecu.EcuDevice, standin.storage.StorageDevice): the
// TCP server on 127.0.0.1 that answers each request line with one APS frame ("APS11" + 4 decimal
// digits giving the byte count before the "\n", the JSON, "\n"), the device clock kept as an
// offset from this machine's clock, and the small helpers both use.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public abstract class DeviceStandIn {
    protected static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    protected static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    protected ServerSocket server;
    protected Duration clockOffset = Duration.ZERO;

    /** The reply (JSON) to one request line. */
    protected abstract String answer(String line);

    /** A line outside the device's protocol that takes over the connection; true when it did. */
    protected boolean serveOther(String line, BufferedReader in, OutputStream out) throws IOException {
        return false;
    }

    /** Listens on the port (0: any free one) of 127.0.0.1; each connection on a thread of its own. */
    protected void listenTcp(int port, String threadName) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread connection = new Thread(() -> serve(socket));
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, threadName);
        accept.setDaemon(true);
        accept.start();
    }

    /** Answers each request line of the connection with one frame, until the app closes it. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                if (serveOther(line, in, out)) {
                    return;
                }
                if (!line.trim().isEmpty()) {
                    out.write(frame(answer(line)));
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    protected static byte[] frame(String json) {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        byte[] head = String.format(Locale.US, "APS11%04d", body.length + 9).getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[head.length + body.length + 1];
        System.arraycopy(head, 0, frame, 0, head.length);
        System.arraycopy(body, 0, frame, head.length, body.length);
        frame[frame.length - 1] = '\n';
        return frame;
    }

    protected LocalDateTime now() {
        return LocalDateTime.now().plus(clockOffset);
    }

    /** The device clock, "yyyyMMddHHmmss". */
    public synchronized String getTime() {
        return now().format(TIME);
    }

    public synchronized void setTime(String time) {
        clockOffset = Duration.between(LocalDateTime.now(), LocalDateTime.parse(time, TIME));
    }

    protected static boolean isIpv4(String text) {
        if (text == null || !text.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
            return false;
        }
        for (String part : text.split("\\.")) {
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    protected static String watts(double w) {
        return String.valueOf(Math.round(w));
    }

    protected static String kwh(double kwh) {
        return String.format(Locale.US, "%.2f", kwh);
    }
}
