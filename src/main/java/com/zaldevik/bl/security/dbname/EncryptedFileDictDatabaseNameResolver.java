/*
 * Looks up an email in the bundled names.bin resource, a hashed table of encrypted database names,
 * and returns the decrypted name or null. resolve hashes the salted email with SHA-512 and reads
 * the bucket count and that bucket's offset from the header. It then reopens the stream and scans
 * that bucket's entries for an equal hash. On a match, decrypt derives the AES key from the email
 * itself and decrypts the stored bytes.
 */
package com.zaldevik.bl.security.dbname;

import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedFileDictDatabaseNameResolver implements DatabaseNameResolver {
    private static final byte[] SALT = "acmetill-names".getBytes(StandardCharsets.UTF_8);

    @Override
    public String resolve(String email) {
        byte[] hashedEmail = Hashing.sha512()
                .newHasher()
                .putBytes(SALT)
                .putString(email, StandardCharsets.UTF_8)
                .hash()
                .asBytes();

        // One four-byte buffer is reused for every length and offset; getInt(0) reads at an
        // absolute index, so the position never needs resetting.
        ByteBuffer intBuffer = ByteBuffer.allocate(4);
        intBuffer.order(ByteOrder.BIG_ENDIAN);

        int pos = 0;

        // The file starts with the bucket count followed by a table of entry offsets, one per bucket
        try (InputStream in = getClass().getResourceAsStream("/names.bin")) {
            ByteStreams.readFully(in, intBuffer.array());

            // BigInteger reads the hash bytes as a signed number, and mod by a positive bucket
            // count yields a value from zero to count minus one. With 8 buckets and a remainder of
            // 3, twelve bytes are skipped past the header, so the offset read next sits at bytes
            // 16 to 19.
            int buckets = new BigInteger(hashedEmail).mod(new BigInteger(String.valueOf(intBuffer.getInt(0)))).intValue();
            in.skipNBytes(buckets * 4);

            ByteStreams.readFully(in, intBuffer.array());
            // The offset is counted from the start of the file, which is why a fresh stream is
            // opened and skipped forward by it.
            pos = intBuffer.getInt(0);
        } catch (IOException e) {
            throw new RuntimeException("no names.bin file", e);
        }

        try (InputStream in = getClass().getResourceAsStream("/names.bin")) {
            in.skipNBytes(pos);

            // Each entry is a length-prefixed hash, IV and encrypted name; a zero length ends the bucket
            while(true) {
                ByteStreams.readFully(in, intBuffer.array());
                int readCount = intBuffer.getInt(0);

                if(readCount == 0) {
                    return null;
                }

                byte[] hashedEmailTmp = new byte[readCount];
                ByteStreams.readFully(in, hashedEmailTmp);

                if(Arrays.equals(hashedEmail, hashedEmailTmp)) {
                    ByteStreams.readFully(in, intBuffer.array());
                    int keySize = intBuffer.getInt(0);

                    byte[] key = new byte[keySize];
                    ByteStreams.readFully(in, key);

                    ByteStreams.readFully(in, intBuffer.array());
                    int cryptoMsgSize = intBuffer.getInt(0);

                    byte[] cryptoMsg = new byte[cryptoMsgSize];
                    ByteStreams.readFully(in, cryptoMsg);

                    // The second field of a matching entry is handed to decrypt as its IV.
                    return decrypt(email.toCharArray(), key, cryptoMsg);
                } else {
                    // On a mismatch, the two length-prefixed fields after the hash are skipped to
                    // reach the next entry.
                    ByteStreams.readFully(in, intBuffer.array());
                    in.skipNBytes(intBuffer.getInt(0));

                    ByteStreams.readFully(in, intBuffer.array());
                    in.skipNBytes(intBuffer.getInt(0));
                }
            }
        } catch (IOException | IllegalBlockSizeException | InvalidKeySpecException | BadPaddingException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | NoSuchAlgorithmException e) {
            // Read and decryption failures here are printed and end in a null result, whereas a
            // failed header read throws.
            e.printStackTrace();
        }

        return null;
    }

    public String decrypt(char[] email, byte[] iv, byte[] msg) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException {
        char[] key = new char[16];
        // Only the first 16 characters of the email form the password; a 10-character address
        // gives 10 characters followed by 6 zero characters.
        System.arraycopy(email, 0, key, 0, Math.min(email.length, key.length));

        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        // PBKDF2 with the shared salt and 65536 iterations yields 128 bits, which are rewrapped as
        // an AES key for CBC decryption.
        KeySpec spec = new PBEKeySpec(key, SALT, 65536, 128);
        SecretKey tmp = factory.generateSecret(spec);
        SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");
        Cipher decryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        decryptionCipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(iv));
        byte[] decryptedMsg = decryptionCipher.doFinal(msg);

        return new String(decryptedMsg, StandardCharsets.UTF_8);
    }
}
