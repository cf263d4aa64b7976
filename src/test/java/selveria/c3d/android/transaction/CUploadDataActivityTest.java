/*
 * Drives the main screen's transactions button end to end against the stub cloud. Each test writes
 * one queued transaction file into the main screen's transaction folder, checks that the badge
 * counts it, and clicks the button. It then runs the upload activity that the click started until
 * it finishes, and hands that activity's result back to the main screen. The stub server is
 * started once for the class and stopped after it. The two tests differ only in the account signed
 * in: an accepted upload deletes the queued file and stores its body, and a refused one keeps the
 * file and shows the refusal message.
 */
package selveria.c3d.android.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selveria.c3d.android.browser.CStubCloud.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import cct.lucas.client.LucasTestRunner;
import selveria.c3d.android.C3dMainActivity;
import selveria.c3d.android.R;
import selveria.c3d.android.browser.CStubCloud;
import server.CStubData;

/** The transactions button uploads the queued transaction files of the main screen's badge. */
@RunWith(LucasTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CUploadDataActivityTest {

	/**
	 * The cloud id of file Office.c3dm in project Office in the stub data; it is written as
	 * file.id into the queued file and used to look up what the server stored.
	 */
	private static final String FILE_ID = CStubData.fileId("Office", "Office.c3dm");

	@BeforeClass
	public static void startServer() throws Exception {
		CStubCloud.start();
	}

	@AfterClass
	public static void stopServer() {
		CStubCloud.server.stop();
	}

	/** Queues a transaction file, presses the transactions button and hands the upload's result back. */
	private static File upload(String user, String password, int resultCode) throws Exception {
		// The account chosen here decides the server's answer, so each test picks the account
		// whose outcome it expects.
		CStubCloud.signedIn(user, password);
		// the main screen's folder, fixed when its class loads (a test's external storage is new each time)
		java.lang.reflect.Field folder = C3dMainActivity.class.getDeclaredField("transactionPath");
		folder.setAccessible(true);
		// The field is private and static, so it is read by reflection; a missing field fails the
		// test with NoSuchFieldException.
		File queued = new File((String) folder.get(null), "t1.txt");
		queued.getParentFile().mkdirs();
		for (File left : queued.getParentFile().listFiles()) // what other tests queued in the same folder
			left.delete();
		// Two key=value lines come before the body; the accepted test expects the server to hold
		// only the body line.
		Files.write(queued.toPath(), ("file.id=" + FILE_ID + "\ndescription.id=pin moved\n<transaction/>\n").getBytes());
		C3dMainActivity main = Robolectric.buildActivity(C3dMainActivity.class).setup().get();
		// The activity is built only after the file is written, so its badge shows this one file,
		// with a leading space.
		assertEquals(" 1", ((TextView) main.findViewById(R.id.transactionscounter)).getText().toString());

		main.findViewById(R.id.transactions).performClick();
		// Robolectric records the started intent but does not launch it, so the upload activity is
		// built from that intent by hand.
		Intent toUpload = shadowOf(main).getNextStartedActivity();
		ActivityController<CUploadDataActivity> upload = Robolectric.buildActivity(CUploadDataActivity.class, toUpload).setup();
		waitFor(() -> upload.get().isFinishing());
		ShadowActivity result = shadowOf(upload.get());
		assertEquals(resultCode, result.getResultCode());
		// Passes the upload's result code and intent to the main screen as a returning activity
		// would, before the tests check the file and the latest dialog.
		shadowOf(main).receiveResult(toUpload, result.getResultCode(), result.getResultIntent());
		return queued;
	}

	@Test
	public void acceptedFileIsUploadedAndDeleted() throws Exception {
		File queued = upload("ann@mail.example", "pw1", Activity.RESULT_OK);
		assertFalse(queued.exists());
		// get(0) is the first transaction stored under FILE_ID.
		assertEquals("<transaction/>\n", CStubCloud.data.transactions(FILE_ID).get(0).content);
		assertEquals("Transactions Successfully Uploaded!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void forbiddenFileStaysWithItsMessage() throws Exception {
		File queued = upload("bob@mail.example", "pw2", Activity.RESULT_CANCELED);
		assertTrue(queued.exists());
		assertEquals("Forbidden Access To This Project File! Uploading Transactions Not Completed!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
