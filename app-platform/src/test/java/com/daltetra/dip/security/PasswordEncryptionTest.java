/*
 * Tests the password encryption service and one of its consumers against the single test backend,
 * through the shared transaction service `ts`. The first test checks the service built on the
 * program's default key file: values carry an "e:AES:" prefix, differ on every call and decrypt
 * back. It then checks that InternalAPIKeysService decrypts stored keys on read and retries a
 * failed parse. The second test generates a 256-bit key under a separate file name and checks that
 * the program's service cannot decrypt its output. It also checks that a service with no key file
 * refuses both directions but passes plain values through.
 */
package com.daltetra.dip.security;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.TestBackend;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class PasswordEncryptionTest {
    /**
     * Set once in start; every transaction in both tests is opened from it.
     */
    static TransactionService ts;

    @BeforeAll
    public static void start() throws Exception {
        // Starts the backend, or reuses it and points DKUApp back at its data folder, before the
        // bean lookup and the dipHome paths used below.
        TestBackend.get();
        ts = SpringUtils.getBean(TransactionService.class);
    }

    /** What the start does not do: create configkey.json in the store once, then reload the service. */
    static RegularPasswordEncryptionService programServiceWithKey() throws Exception {
        // The key is generated only when the file is missing, so repeated calls from both tests
        // reuse one key; the wrong-key check in the second test relies on that key differing from
        // the 256-bit one.
        try (RWTransaction t = ts.beginWriteAsDSS()) {
            if (!t.isFile(ConfigFileSymmetricKeyBasedPasswordEncryptionProvider.DEFAULT_CONFIG_KEY_FILE)) {
                ConfigFileSymmetricKeyBasedPasswordEncryptionProvider.generateDefaultKey();
                t.commit("Generate the secrets encryption key");
            }
        }
        RegularPasswordEncryptionService pes = SpringUtils.getBean(RegularPasswordEncryptionService.class);
        // reinit makes the bean pick up the key file, which may have been written after the bean
        // was built.
        pes.reinit();
        return pes;
    }

    @Test
    public void secretsRoundTripThroughTheProgramsServiceAndAKeyFile() throws Exception {
        RegularPasswordEncryptionService pes = programServiceWithKey();
        // readKey extracts the base64 "key" field; a default key decodes to 16 bytes, that is 128
        // bits.
        assertEquals(16, Base64.getDecoder().decode(readKey("configkey.json")).length);
        String enc = pes.encrypt("s3cret");
        assertTrue(enc.startsWith("e:AES:"), enc);
        // Encrypting the same text twice gives different output, so callers must compare by
        // decrypting, never by ciphertext.
        assertNotEquals(enc, pes.encrypt("s3cret"));
        assertEquals("s3cret", pes.decryptIfEncrypted(enc));
        // An already prefixed value is returned unchanged rather than encrypted twice, and an
        // empty value becomes null.
        assertEquals(enc, pes.encryptIfNotEncryptedOrEmpty(enc));
        assertNull(pes.encryptIfNotEncryptedOrEmpty(""));
        assertEquals("plain", pes.decryptIfEncrypted("plain"));

        // A consumer of the service: internal API keys stored encrypted are decrypted on read
        try (RWTransaction t = ts.beginWriteAsDSS()) {
            // The file holds the ciphertext, so the lookup by "s3cret" below succeeds only because
            // keys are decrypted on read, and the lookup by the ciphertext finds nothing.
            t.writeStringUTF8(RelFile.global("internal-apikeys.json"), "{\"keys\": [{\"key\": \"" + enc + "\", \"associatedUser\": \"bob\"}]}");
            t.commit("internal keys");
        }
        try (Transaction t = ts.beginRead()) {
            InternalAPIKeysService keys = SpringUtils.getBean(InternalAPIKeysService.class);
            assertEquals("bob", keys.get("s3cret").associatedUser);
            assertNull(keys.get(enc));
        }
        // A read that fails (a file caught half written) is tried again at the next lookup, though the file's time is the same
        try (RWTransaction t = ts.beginWriteAsDSS()) {
            // The JSON stops before its closing brackets, so parsing throws JsonSyntaxException.
            t.writeStringUTF8(RelFile.global("internal-apikeys.json"), "{\"keys\": [{\"key\": \"s3cret\", \"associatedUser\": \"carol\"");
            t.commit("half written");
        }
        Path keysFile = TestBackend.dipHome.resolve("config/internal-apikeys.json");
        // Saved so the complete write below can be given the same modification time.
        FileTime time = Files.getLastModifiedTime(keysFile);
        try (Transaction t = ts.beginRead()) {
            assertThrows(JsonSyntaxException.class, () -> SpringUtils.getBean(InternalAPIKeysService.class).get("s3cret"));
        }
        try (RWTransaction t = ts.beginWriteAsDSS()) {
            t.writeStringUTF8(RelFile.global("internal-apikeys.json"), "{\"keys\": [{\"key\": \"s3cret\", \"associatedUser\": \"carol\"}]}");
            t.commit("whole");
        }
        // With the time restored, a cache keyed only on the file time would still hold the failed
        // read; finding "carol" shows a failed read is not kept.
        Files.setLastModifiedTime(keysFile, time);
        try (Transaction t = ts.beginRead()) {
            assertEquals("carol", SpringUtils.getBean(InternalAPIKeysService.class).get("s3cret").associatedUser);
        }
    }

    @Test
    public void keyLengthFromParamsAndAnotherOrAbsentKeyDecryptsNothing() throws Exception {
        Path props = TestBackend.dipHome.resolve("config/dip.properties");
        String before = Files.readString(props);
        RelFile keyFile = new RelFile("configkey-256.json");
        try (RWTransaction t = ts.beginWriteAsDSS()) {
            // The 256 setting is in dip.properties only while generateKey runs; touchProperties
            // makes DKUApp reread the file so the new length is seen.
            Files.writeString(props, before + "\ndku.security.passwordsEncryption.aesKeyLength=256\n");
            DKUApp.touchProperties();
            ConfigFileSymmetricKeyBasedPasswordEncryptionProvider.generateKey(keyFile);
            t.commit("256-bit key");
        } finally {
            // Runs even if generation fails, so later tests get the default key length back.
            Files.writeString(props, before);
            DKUApp.touchProperties();
        }
        // 256 bits is 32 bytes.
        assertEquals(32, Base64.getDecoder().decode(readKey("configkey-256.json")).length);
        PasswordEncryptionService other = RegularPasswordEncryptionService.withExplicitProvider(
                new ConfigFileSymmetricKeyBasedPasswordEncryptionProvider(ts, keyFile));
        String enc = other.encrypt("s3cret");
        assertEquals("s3cret", other.decryptIfEncrypted(enc));
        // programServiceWithKey decrypts with the 16-byte configkey.json, so a value made with the
        // 32-byte key fails with this message.
        IllegalArgumentException wrongKey = assertThrows(IllegalArgumentException.class, () -> programServiceWithKey().decryptIfEncrypted(enc));
        assertEquals("Failed to decrypt password", wrongKey.getMessage());

        // No key file: no key, so nothing is encrypted or decrypted, and plain values pass through
        PasswordEncryptionService none = RegularPasswordEncryptionService.withExplicitProvider(
                new ConfigFileSymmetricKeyBasedPasswordEncryptionProvider(ts, new RelFile("no-such-key.json")));
        // With no key file, encryption and decryption of a prefixed value both throw, while an
        // unprefixed value still passes through.
        assertThrows(IllegalArgumentException.class, () -> none.encrypt("s3cret"));
        assertThrows(IllegalArgumentException.class, () -> none.decryptIfEncrypted(enc));
        assertEquals("plain", none.decryptIfEncrypted("plain"));
    }

    private static String readKey(String file) throws Exception {
        String json = Files.readString(TestBackend.dipHome.resolve("config").resolve(file));
        // (?s) lets . cross newlines, so the whole text is replaced by the captured "key" value;
        // the greedy leading .* makes the last "key" field win, and with no match the text comes
        // back unchanged.
        return json.replaceAll("(?s).*\"key\"\\s*:\\s*\"([^\"]+)\".*", "$1");
    }
}
