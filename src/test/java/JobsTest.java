import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nttdocomo.ui.Launcher;

import java.io.File;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of ../shared/JOBS.md, each from SG.start() as the launcher starts it, headless. */
class JobsTest {
	@TempDir
	File		dir;
	Launcher	phone;

	Launcher launch(int port) throws Exception {
		Properties	adf	= Launcher.readAdf(new File("SG.jam"));
		adf.setProperty("PackageURL", "http://localhost:" + port + "/app/SG.jar");
		return phone = Launcher.start(adf, new File(dir, "SG.sp"));
	}

	@Test
	void subscriptionCheckWithNoAnswerEndsTheApp() throws Exception {
		int	port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port	= closed.getLocalPort();
		}
		launch(port);
		assertTrue(phone.awaitEnd(10000));
		assertTrue(phone.shown.contains(": 通信に失敗しました。ｱﾌﾟﾘを終了します。"), phone.shown.toString());
	}
}
