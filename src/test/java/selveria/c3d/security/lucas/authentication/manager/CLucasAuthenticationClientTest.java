/*
 * Runs the authentication client against a local test server, which one class-level setup fills
 * with two users, a shared project folder and an avatar. Each test signs in with a fresh client
 * through signIn. The tests check the user data and avatar, the exact wrong-password message,
 * listing and downloading a shared file, commit statuses and cause messages, and how a token
 * response is parsed.
 */
package selveria.c3d.security.lucas.authentication.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import cct.lucas.client.LucasTestRunner;
import cct.lucas.client.model.AccessToken;
import cct.lucas.client.util.LucasClientUtil;
import cct.lucas.client.v1.model.LucasUserModelV1;
import selveria.c3d.cloud.common.client.api.CCloudBaseService;
import selveria.c3d.cloud.common.client.api.projectcontent.base.ICloudProjectContentService;
import selveria.c3d.cloud.common.client.model.CCloudSharedFile;
import server.CStubData;
import server.CStubServer;

/**
 * Sign-in and cloud file jobs as the app runs them: configured from the host and port preferences,
 * trusting the server's certificate on first use, against the stand-in server.
 */
@RunWith(LucasTestRunner.class)
// the stand-in server runs in this JVM on the JDK's own TLS
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CLucasAuthenticationClientTest {

	/**
	 * Written as the shared model file's content; the download must return exactly these bytes.
	 */
	private static final byte[] MODEL = { 'P', 'K', 3, 4, 42 };
	private static final byte[] AVATAR = { (byte) 0x89, 'P', 'N', 'G' };
	/**
	 * Shared by all tests: started once before them and stopped after them.
	 */
	private static CStubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		File dir = Files.createTempDirectory("stub").toFile();
		new File(dir, "Office").mkdirs();
		Files.write(new File(dir, "Office/Office.c3dm").toPath(), MODEL);
		// A second file in the project folder that the *.c3dm filter must leave out of the
		// listing.
		Files.write(new File(dir, "Office/notes.txt").toPath(), new byte[] { 1 });
		Files.write(new File(dir, "ann.png").toPath(), AVATAR);
		Properties p = new Properties();
		// Pipe-separated user fields: email, password and names, then an optional avatar file
		// name; u2 has none, so bob's avatar comes back null.
		p.setProperty("user.u1", "ann@mail.example|pw1|Ann|Lee|ann.png");
		p.setProperty("user.u2", "bob@mail.example|pw2|Bob|Ray");
		// Ann may edit the Office project and Bob may only view it, which decides the 200 and the
		// 403 in the commit test.
		p.setProperty("share.Office", "u1:EDITOR,u2:VIEWER");
		p.setProperty("files.dir", dir.getPath());
		server = new CStubServer(new CStubData(p, dir));
		// Port 0 leaves the choice to the system; signIn reads the bound port back from ports().
		server.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static CLucasAuthenticationClient signIn(String user, String password) throws Exception {
		CLucasAuthenticationClient client = new CLucasAuthenticationClient();
		// The app's files directory is where the trusted certificate store appears, as the first
		// test checks.
		client.applyConfiguration("127.0.0.1", String.valueOf(server.ports()[0]), true,
				RuntimeEnvironment.getApplication().getFilesDir().getPath(), "c3dserver");
		// Throws on rejected credentials, which the wrong-password test relies on.
		client.authenticateUser(user, password);
		return client;
	}

	@Test
	public void signInTrustsTheServerAndReturnsTheUserAndAvatar() throws Exception {
		CLucasAuthenticationClient client = signIn("ann@mail.example", "pw1");
		LucasUserModelV1 user = client.getAuthenticatedUser();
		assertEquals("Ann", user.getFirstName());
		assertEquals("ann@mail.example", user.getPrimaryEmail());
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "trustedStore.jks").isFile());
		assertArrayEquals(AVATAR, IOUtils.toByteArray(client.getUserAvatar(user.getUserId())));
		// no picture: no stream, and the main screen keeps its sign-in button image
		assertNull(signIn("bob@mail.example", "pw2").getUserAvatar("u2"));
	}

	@Test
	public void wrongPasswordGivesTheMessageTheSignInScreenMatches() throws Exception {
		try {
			signIn("ann@mail.example", "wrong");
			// The AssertionError from fail is an Error, so catch (Exception) does not swallow it.
			fail();
		} catch (Exception e) {
			// Status code and text must match in full.
			assertEquals("Status: 400 Error: Invalid credentials", e.getMessage());
		}
	}

	@Test
	public void listsAndDownloadsASharedFile() throws Exception {
		ICloudProjectContentService service = signIn("ann@mail.example", "pw1").getCloudService(ICloudProjectContentService.class);
		CCloudSharedFile[] files = service.listAllSharedFiles(0, "*.c3dm", null);
		assertEquals(1, files.length);
		assertEquals("Office.c3dm", files[0].getName());
		assertEquals("EDITOR", files[0].getProjectRole());
		// The download takes the shared file id from the listing.
		assertArrayEquals(MODEL, CCloudBaseService.convertResponseToByteArray(service.downloadSharedFile(files[0].getSharedFileId())));
	}

	@Test
	public void commitsReachTheUploadScreenAsItExpects() throws Exception {
		ICloudProjectContentService editor = signIn("ann@mail.example", "pw1").getCloudService(ICloudProjectContentService.class);
		String fileId = editor.listAllSharedFiles(0, "*.c3dm", null)[0].getSharedFileId();
		assertEquals(200, editor.commitTransaction(fileId, "<transaction/>", "pin").getStatus());
		// CUploadDataActivity matches the cause's message: "530 " drops the queued file, "403 Forbidden" keeps it
		assertEquals("530 ", commitError(editor, "no-such-file"));
		ICloudProjectContentService viewer = signIn("bob@mail.example", "pw2").getCloudService(ICloudProjectContentService.class);
		assertEquals("403 Forbidden", commitError(viewer, fileId));
	}

	@Test
	public void tokenResponseWithoutExpiresInStillGivesTheToken() {
		// expires_in is optional in an OAuth token response
		AccessToken token = LucasClientUtil.getAccessToken("access_token=t1&refresh_token=r1", "c3d", "secret", null);
		assertEquals("t1", token.getToken());
		assertEquals("r1", token.getRefreshToken());
		assertNull(token.getExpirationTime());
	}

	@Test
	public void tokenOfThirtyDaysExpiresInThirtyDays() {
		long now = System.currentTimeMillis();
		AccessToken token = LucasClientUtil.getAccessToken("access_token=t1&expires_in=2592000", "c3d", "secret", null);
		// 2592000 s is 30 days (30 * 86400), or 2592000000 ms; now is taken before the call, so
		// the expiry must be at least now plus that.
		assertTrue(token.getExpirationTime().getTime() >= now + 2592000000L);
	}

	private static String commitError(ICloudProjectContentService service, String fileId) {
		try {
			service.commitTransaction(fileId, "<transaction/>", "pin");
			// As above, fail's AssertionError passes through catch (Exception); the return null
			// only satisfies the compiler.
			fail();
			return null;
		} catch (Exception e) {
			// The cause's message is returned, not the outer exception's, because that is the
			// message the upload screen reads.
			return e.getCause().getMessage();
		}
	}
}
