/*
 * Computes short hashes of this app's signing certificates. For each signature of the current
 * package, it joins the package name and the signature's character form with a space and hashes
 * that with SHA-256. It keeps the first 9 bytes, Base64-encodes them with no padding or wrapping,
 * and keeps 11 characters. The constructor calls getAppSignatures but does not keep its result, so
 * callers call that method again to get the list.
 */
package app.device;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

public class AppSignatureHasher extends ContextWrapper {

    private static final int HASH_SIZE = 11;
    private static final String HASH_TYPE = "SHA-256";
    private static final int HASH_NUMBER_BYTES = 9;

    public AppSignatureHasher(Context contextBase) {
        super(contextBase);
        getAppSignatures();
    }

    private static String hashSignature(String packageName, String signature) {
        final String appInfo = packageName + " " + signature;
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance(HASH_TYPE);
            messageDigest.update(appInfo.getBytes(StandardCharsets.UTF_8));

            // truncated to HASH_NUMBER_BYTES
            final byte[] hashSignature = Arrays.copyOfRange(messageDigest.digest(), 0,
                    HASH_NUMBER_BYTES);

            // encode into Base64
            String base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING
                    | Base64.NO_WRAP);
            // Nine bytes are 72 bits, which Base64 encodes as exactly 12 characters with no
            // padding; this cut keeps the first 11 of them.
            base64Hash = base64Hash.substring(0, HASH_SIZE);
            return base64Hash;

        } catch (NoSuchAlgorithmException e) {
            // A null result tells getAppSignatures to skip this signature rather than add an
            // entry.
            return null;
        }
    }

    public ArrayList getAppSignatures() {
        final ArrayList appCodes = new ArrayList<>();

        try {
            // Get all package signatures for the current package
            final String packageName = getPackageName();
            final PackageManager packageManager = getPackageManager();
            final Signature[] signatures = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES).signatures;

            // For each signature create a compatible hash
            for (final Signature signature : signatures) {
                final String hash = hashSignature(packageName, signature.toCharsString());
                if (hash != null) {
                    // Formatting with "%s" yields the same text as the hash itself.
                    appCodes.add(String.format("%s", hash));
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
        }
        // If the package lookup fails, the catch above leaves the list empty, so callers get an
        // empty list rather than an exception.
        return appCodes;
    }
}
