/*
 * Keeps a login session and a pending registration as encrypted JSON records in the app's
 * no-backup storage. Each record is sealed with AES-GCM under a 256-bit Android keystore key whose
 * alias is derived from the package name and origin. seal and unseal wrap text in a versioned
 * envelope, and write and read move that envelope through AtomicFile with a size cap and an fsync.
 * prepareRegistration saves a registration request before it is used, so a retry gets the same
 * identifier, and finishRegistration removes it once that identifier completes.
 */
package app.garnotro.nativeclient;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class NativeSessionStore {
    /**
     * Byte cap on a sealed record file, checked both when reading it and before writing it.
     */
    private static final int MAX_RECORD_BYTES = 64 * 1024;
    /**
     * Character cap on an envelope, checked in unseal before any JSON parsing.
     */
    private static final int MAX_SEALED_RECORD_CHARS = 1_500_000;
    /**
     * Static lock shared by every instance, so two stores in one process cannot both find the
     * alias missing and generate competing keys; the instance lock alone would not serialize them.
     */
    private static final Object KEY_LOCK = new Object();
    private final String alias;
    private final String binding;
    private final AtomicFile sessionFile;
    private final AtomicFile registrationFile;

    public NativeSessionStore(Context context, String origin) {
        try {
            // The binding feeds both the key alias and the associated data of every record, so
            // changing the package, the origin or the suffix selects another key and leaves
            // existing records unreadable.
            binding = context.getPackageName() + "|" + NativeApiClient.checkedOrigin(origin) + "|native-v1";
            String encodedAlias = hex(MessageDigest.getInstance("SHA-256").digest(
                    binding.getBytes(StandardCharsets.UTF_8)));
            alias = "dual.native.v1." + encodedAlias;
            // The SHA-256 hex is 64 characters, and its first 24 name the directory.
            File root = new File(context.getNoBackupFilesDir(), "native-" + encodedAlias.substring(0, 24));
            // isDirectory is checked first because mkdirs returns false when the directory already
            // exists.
            if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Private storage unavailable");
            sessionFile = new AtomicFile(new File(root, "session.enc"));
            registrationFile = new AtomicFile(new File(root, "registration.enc"));
        } catch (Exception e) { throw new IllegalStateException("Private native storage unavailable", e); }
    }

    private synchronized SecretKey key() throws Exception {
        synchronized (KEY_LOCK) {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // A keystore must be loaded before use; null means no stream or password.
            keyStore.load(null);
            if (keyStore.containsAlias(alias)) return (SecretKey) keyStore.getKey(alias, null);
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true).setKeySize(256).build());
            return generator.generateKey();
        }
    }

    /**
     * Rejects names over 1024 characters and plaintext over 1 MiB of UTF-8; the limit error is
     * caught below and rewrapped like any other failure. Returns {"v":1,"iv":...,"data":...} with
     * both values base64 without line breaks.
     */
    public synchronized String seal(String name, String plainText) throws IOException {
        try {
            if (name == null || name.length() > 1024 || plainText == null
                    || plainText.getBytes(StandardCharsets.UTF_8).length > 1048576) {
                throw new IOException("Private record limit");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // Binding the record name means a session envelope fails authentication if it is
            // presented as a registration.
            cipher.updateAAD((binding + "|" + name).getBytes(StandardCharsets.UTF_8));
            return new JSONObject().put("v", 1).put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .put("data", Base64.encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP))
                    .toString();
        } catch (Exception e) { throw new IOException("Private record encryption unavailable", e); }
    }

    public synchronized String unseal(String name, String sealed) throws IOException {
        try {
            if (name == null || name.length() > 1024 || sealed == null || sealed.length() > MAX_SEALED_RECORD_CHARS) {
                throw new IOException("Private record limit");
            }
            JSONObject envelope = new JSONObject(sealed);
            if (envelope.getInt("v") != 1) throw new IOException("Private record version");
            // Base64 or JSON errors throw and become the generic recovery error.
            byte[] iv = Base64.decode(envelope.getString("iv"), Base64.NO_WRAP);
            byte[] data = Base64.decode(envelope.getString("data"), Base64.NO_WRAP);
            // Ciphertext carries a 16-byte GCM tag on top of the plaintext limit.
            if (iv.length != 12 || data.length < 16 || data.length > 1048576 + 16) {
                throw new IOException("Private record bounds");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag matches the 16-byte minimum above; doFinal throws if the tag, key,
            // name or binding differ.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            cipher.updateAAD((binding + "|" + name).getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) { throw new IOException("Private record cannot be recovered", e); }
    }

    /**
     * Returns null only when no record exists; a record that is present but unreadable raises an
     * IOException, so corruption is never mistaken for absence.
     */
    private JSONObject read(AtomicFile file, String name) throws IOException {
        // AtomicFile may hold only its backup copy after an interrupted write.
        if (!file.getBaseFile().exists() && !new File(file.getBaseFile().getPath() + ".bak").exists()) return null;
        try (InputStream input = file.openRead(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            for (int count; (count = input.read(chunk)) != -1;) {
                // Checked before appending, so the buffer never exceeds the cap; a 65,536-byte
                // file passes, and one more byte fails.
                if (output.size() + count > MAX_RECORD_BYTES) throw new IOException("Private record limit");
                output.write(chunk, 0, count);
            }
            return new JSONObject(unseal(name, new String(output.toByteArray(), StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IOException("Private record unavailable; login or original operation recovery required", e); }
    }

    private void write(AtomicFile file, String name, JSONObject value) throws IOException {
        byte[] encoded = seal(name, value.toString()).getBytes(StandardCharsets.UTF_8);
        // Same cap that read enforces, so anything saved can be read back.
        if (encoded.length > MAX_RECORD_BYTES) throw new IOException("Private record limit");
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(encoded);
            // Syncing before finishWrite puts the bytes on disk before the file replaces the old
            // record; on failure failWrite rolls back to the previous record.
            output.getFD().sync();
            file.finishWrite(output);
        } catch (Exception e) {
            if (output != null) file.failWrite(output);
            throw new IOException("Private record was not durably saved", e);
        }
    }

    /**
     * Null when no session has been saved.
     */
    synchronized JSONObject session() throws IOException { return read(sessionFile, "session"); }

    /**
     * expiresAt is stored as given and is not checked here.
     */
    synchronized void session(String cookie, String csrf, JSONObject user, long expiresAt) throws IOException {
        try {
            write(sessionFile, "session", new JSONObject().put("cookie", cookie).put("csrf", csrf)
                    .put("user", user).put("expiresAt", expiresAt));
        } catch (Exception e) { throw new IOException("Session was not durably saved", e); }
    }

    /**
     * Removes the record without reading it, so it also clears one that can no longer be
     * decrypted.
     */
    synchronized void clearSession() { sessionFile.delete(); }

    public synchronized JSONObject pendingRegistration() throws IOException { return read(registrationFile, "registration"); }

    synchronized JSONObject prepareRegistration(JSONObject requested) throws IOException {
        // IOExceptions pass through unchanged so the REGISTRATION_PENDING message reaches the
        // caller; other errors, such as a missing username, are wrapped.
        try {
            String username = requested.getString("username").trim();
            // The display name defaults to the username and must be 1 to 48 code points after
            // trimming.
            String displayName = requested.optString("displayName", username).trim();
            String inviteCode = requested.optString("inviteCode", "");
            String requestedId = requested.optString("registrationRequestId", "");
            if (!NativeAccountInput.username(username) || displayName.codePointCount(0, displayName.length()) < 1
                    || displayName.codePointCount(0, displayName.length()) > 48 || inviteCode.length() > 80) {
                throw new IOException("Registration input invalid");
            }
            JSONObject pending = pendingRegistration();
            if (pending != null) {
                // An existing pending request wins. The username matches ignoring case, the
                // display name and invite code must match exactly, and the identifier is compared
                // only when the caller sends one.
                if (!pending.getString("username").equalsIgnoreCase(username)
                        || !pending.getString("displayName").equals(displayName)
                        || !pending.getString("inviteCode").equals(inviteCode)
                        || (!requestedId.isEmpty() && !requestedId.equals(pending.getString("registrationRequestId")))) {
                    throw new IOException("REGISTRATION_PENDING: recover the original registration before changing its identity");
                }
                return pending;
            }
            String id = requestedId.isEmpty() ? UUID.randomUUID().toString() : requestedId;
            // A random UUID is 36 characters of hex and hyphens, so it passes; a caller-supplied
            // "abc" fails as too short.
            if (!id.matches("[A-Za-z0-9_-]{8,100}")) throw new IOException("Registration identifier invalid");
            JSONObject pendingValue = new JSONObject().put("username", username).put("displayName", displayName)
                    .put("inviteCode", inviteCode).put("registrationRequestId", id);
            // Saved before returning, so the identifier survives a crash that happens after the
            // request is sent.
            write(registrationFile, "registration", pendingValue);
            return pendingValue;
        } catch (IOException e) { throw e; }
        catch (Exception e) { throw new IOException("Registration recovery metadata unavailable", e); }
    }

    synchronized void finishRegistration(String id) throws IOException {
        JSONObject pending = pendingRegistration();
        // Deletes only when the stored identifier matches, so a late completion for another
        // identifier leaves the current request in place.
        if (pending != null && pending.optString("registrationRequestId").equals(id)) registrationFile.delete();
    }

    static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        // Masking turns a negative byte such as -1 into 255, giving "ff"; Locale.ROOT keeps the
        // digits ASCII.
        for (byte item : bytes) output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return output.toString();
    }
}
