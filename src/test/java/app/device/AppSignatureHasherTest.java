/*
 * Checks AppSignatureHasher against a hash computed independently, after giving the package a
 * single known signing certificate through the Robolectric package-manager shadow.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** The SMS app hash is computed from the signing certificate that the package reports. */
@RunWith(RobolectricTestRunner.class)
public class AppSignatureHasherTest {

    @Test
    public void hashIsTakenFromThePackagesSigningCertificate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Signature certificate = new Signature("308201a53082010ea00302010202045c0f7e4d300d06092a864886f70d0101050500");
        // Replacing the package's signatures makes the hasher see only this one certificate, so
        // the expected list has one entry.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{certificate};
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((app.getPackageName() + " " + certificate.toCharsString()).getBytes(StandardCharsets.UTF_8));
        // The expected hash is SHA-256 of the package name, a space and the certificate's hex
        // chars; its first 9 bytes encode to exactly 12 unpadded Base64 chars, cut to 11.
        String expected = Base64.getEncoder().withoutPadding().encodeToString(Arrays.copyOf(digest, 9)).substring(0, 11);
        assertEquals(List.of(expected), new AppSignatureHasher(app).getAppSignatures());
    }
}
