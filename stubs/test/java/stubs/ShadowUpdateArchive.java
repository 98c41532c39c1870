/*
 * Stand-in for the host's reading of an update file's signing certificates, which Robolectric's
 * package manager cannot do (it finds no signer in a v1-signed APK and fails inside its parser on a
 * v2-signed one): a shadow of PackageManager.getPackageArchiveInfo (registered in
 * src/test/resources/robolectric.properties). It checks the file's v1 (JAR) signature with the JDK
 * and hands the certificates of its signers back as signingInfo's apkContentsSigners. A file that is
 * no archive, has an entry that is unsigned or fails its digest, or entries signed by different
 * signers gives null, as Android gives for an archive it cannot collect certificates from.
 */
package stubs;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(PackageManager.class)
public class ShadowUpdateArchive extends ShadowPackageManager {

	/**
	 * The archive at {@code path}, with the certificates that sign it when GET_SIGNING_CERTIFICATES is
	 * asked for. Static, so it serves every package manager whatever its shadow (Robolectric drops
	 * the instance for a static shadow method); the rest of PackageManager keeps Robolectric's shadow.
	 */
	@Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
	protected static PackageInfo getPackageArchiveInfo(String path, PackageManager.PackageInfoFlags flags) {
		Set<Certificate> signers = signers(new File(path));
		if (signers == null) return null;
		PackageInfo info = new PackageInfo();
		if ((flags.getValue() & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
			Signature[] signatures = new Signature[signers.size()];
			int i = 0;
			try {
				for (Certificate cert : signers) signatures[i++] = new Signature(cert.getEncoded());
			} catch (CertificateEncodingException e) {
				return null;
			}
			info.signingInfo = new SigningInfo();
			// Robolectric's SigningInfo answers getApkContentsSigners from its shadow.
			((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(signatures);
		}
		return info;
	}

	/**
	 * The certificates of the signers of {@code file}'s v1 signature, or null when it has none that holds:
	 * every entry outside META-INF is read whole (which checks its digest against the signed
	 * manifest) and must be signed by the same signers.
	 */
	static Set<Certificate> signers(File file) {
		try (JarFile jar = new JarFile(file, true)) {
			Set<Certificate> signers = null;
			byte[] buffer = new byte[8192];
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
				JarEntry entry = entries.nextElement();
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
				try (InputStream in = jar.getInputStream(entry)) {
					while (in.read(buffer) >= 0) { }
				}
				// Known only once the entry has been read through.
				CodeSigner[] codeSigners = entry.getCodeSigners();
				if (codeSigners == null) return null;
				Set<Certificate> these = new LinkedHashSet<>();
				for (CodeSigner signer : codeSigners) these.add(signer.getSignerCertPath().getCertificates().get(0));
				if (signers != null && !signers.equals(these)) return null;
				signers = these;
			}
			return signers;
		} catch (IOException | SecurityException e) {
			return null;
		}
	}
}
