/*
 * Tests the S3_dim_uploader program end to end. Each test starts it in its own JVM, pointed at an
 * S3Proxy endpoint and at a checkpoint H2 database inside the test's temporary folder. Each test
 * then checks the stored objects, the printed output or the checkpoint status through
 * CheckPointUtils.
 */
import static org.junit.Assert.*;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.gaul.s3proxy.junit.S3ProxyRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import utils.CheckPointUtils;

public class S3_dim_uploaderTest {

	@Rule
	public S3ProxyRule s3Proxy = S3ProxyRule.builder().withCredentials("local-identity", "local-credential").build();
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	// Run the uploader as the user does, in its own JVM, and return its output
	private String run(String... args) throws Exception {
		// Setting this property in the test JVM too makes CheckPointUtils.getStatus read the same
		// database file the child process wrote.
		System.setProperty("checkpoint.url", "jdbc:h2:" + dir.getRoot() + "/checkpoint");
		List<String> cmd = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"), "-Ds3.endpoint=" + s3Proxy.getUri(), "-Dcheckpoint.url=" + System.getProperty("checkpoint.url"), "S3_dim_uploader"));
		cmd.addAll(List.of(args));
		Process process = new ProcessBuilder(cmd).directory(dir.getRoot()).redirectErrorStream(true).start();
		// readAllBytes blocks until the child closes its merged output stream, so the assertions
		// run only after the run has finished.
		return new String(process.getInputStream().readAllBytes());
	}

	@Test
	public void uploadsFolder() throws Exception {
		AmazonS3Client s3Client = new AmazonS3Client(new BasicAWSCredentials("local-identity", "local-credential"));
		s3Client.setEndpoint(s3Proxy.getUri().toString());
		s3Client.createBucket("sample-dw");
		dir.newFolder("incoming", "sub");
		Files.writeString(dir.newFile("incoming/a.csv").toPath(), "1,a");
		Files.writeString(dir.newFile("incoming/sub/b.csv").toPath(), "2,b");
		run("incoming/");
		// Object keys keep the relative source path, subfolder included, while the checkpoint rows
		// are keyed by the bare file name.
		assertEquals("1,a", s3Client.getObjectAsString("sample-dw", "incoming/a.csv"));
		assertEquals("2,b", s3Client.getObjectAsString("sample-dw", "incoming/sub/b.csv"));
		assertEquals("SU", CheckPointUtils.getStatus("a.csv"));
		assertEquals("SU", CheckPointUtils.getStatus("b.csv"));
	}

	@Test
	public void failedUploadIsTE() throws Exception {
		// Unlike uploadsFolder, no bucket is created here; the run is expected to print the abort
		// message and leave status TE.
		Files.writeString(dir.newFile("a.csv").toPath(), "1,a");
		assertTrue(run("a.csv").contains("Unable to upload file, upload was aborted."));
		assertEquals("TE", CheckPointUtils.getStatus("a.csv"));
	}

	@Test
	public void printsUsage() throws Exception {
		assertTrue(run().contains("Usage: S3_dim_uploader [source-folder]\nUsage: S3_dim_uploader incoming/"));
	}
}
