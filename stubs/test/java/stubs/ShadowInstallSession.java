/*
 * Stand-in for the system installer's answers to a committed session, which Robolectric's host lacks
 * (its commit answers with an intent that carries no status): a shadow of PackageInstaller.Session
 * (registered in src/test/resources/robolectric.properties). A session keeps what the app writes into
 * it; its commit is answered as the system answers an app that may not install without asking: a
 * session holding no signed APK fails (STATUS_FAILURE_INVALID), otherwise STATUS_PENDING_USER_ACTION
 * comes with the confirmation screen's intent in EXTRA_INTENT. The run answers that screen with
 * answer(yes), once the app has opened it: STATUS_SUCCESS for yes, STATUS_FAILURE_ABORTED for no.
 * Until then nothing answers.
 */
package stubs;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class ShadowInstallSession extends ShadowPackageInstaller.ShadowSession {
	/** Committed sessions waiting for the user's answer: session id → where their status goes. */
	private static final Map<Integer, IntentSender> waiting = new ConcurrentHashMap<>();

	/** The file the app's writes go to, as the system stages a session's APK. */
	private File staged;
	private volatile boolean writing;

	@Implementation
	protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) throws IOException {
		staged = File.createTempFile("session", ".apk");
		staged.deleteOnExit();
		writing = true;
		return new FileOutputStream(staged) {
			@Override
			public void close() throws IOException {
				super.close();
				writing = false;
			}
		};
	}

	@Implementation
	protected void commit(IntentSender statusReceiver) {
		if (writing) throw new SecurityException("OutputStream still open");
		int id = ReflectionHelpers.getField(this, "sessionId");
		Intent status = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id);
		if (staged == null || ShadowUpdateArchive.signers(staged) == null) {
			send(statusReceiver, status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID)
					.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no signed APK in the session"));
			return;
		}
		waiting.put(id, statusReceiver);
		Intent confirm = new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL)
				.setPackage("com.android.packageinstaller")
				.putExtra(PackageInstaller.EXTRA_SESSION_ID, id);
		send(statusReceiver, status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
				.putExtra(Intent.EXTRA_INTENT, confirm));
	}

	/**
	 * The user answers the install confirmation on top of the screen: yes installs the session, no
	 * aborts it. Fails when the app has not opened a confirmation of a waiting session.
	 */
	public static void answer(boolean yes) {
		Intent shown = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		IntentSender receiver = shown == null || !PackageInstaller.ACTION_CONFIRM_INSTALL.equals(shown.getAction())
				? null : waiting.remove(shown.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1));
		if (receiver == null) throw new IllegalStateException("no install confirmation on screen");
		send(receiver, new Intent()
				.putExtra(PackageInstaller.EXTRA_SESSION_ID, shown.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1))
				.putExtra(PackageInstaller.EXTRA_STATUS,
						yes ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_ABORTED));
	}

	/** Delivers a status to the app's receiver, the extras filled into its intent. */
	private static void send(IntentSender receiver, Intent status) {
		try {
			receiver.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null);
		} catch (IntentSender.SendIntentException e) {
			throw new IllegalStateException(e);
		}
	}

	@Resetter
	public static void reset() {
		waiting.clear();
	}
}
