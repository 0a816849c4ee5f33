/*
 * Writes two and a half blocks of seeded random bytes to a temp file in setUp and passes that file
 * to MasterHelper's block-descriptor builders. It then works out every expected value on its own:
 * block(i) cuts the same BLOCKSIZE slices out of mData, and hex renders a MessageDigest result in
 * the form the JSON fields hold. The plain test also checks the whole-file SHA-1 from
 * genCreateParams. The encrypted test first passes an AES key through the handshake ciphers, then
 * hashes and decrypts each block with that key.
 */
package com.sybedor.android.kss.appmaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sybedor.android.kss.KssDef;
import com.sybedor.android.kss.utils.AESUtils;
import com.sybedor.android.kss.utils.Encode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The block descriptors that an upload sends: per block the SHA-1 (s) and MD5 (w) of its bytes,
 * its index (i) and size (z), and the SHA-1 of the whole file.
 */
@RunWith(RobolectricTestRunner.class)
public class MasterHelperTest {
    private byte[] mData;
    private File mFile;

    @Before
    public void setUp() throws Exception {
        // Two full blocks and half of one.
        mData = new byte[KssDef.BLOCKSIZE * 5 / 2];
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(mData);
        mFile = File.createTempFile("blocks", ".bin");
        FileOutputStream out = new FileOutputStream(mFile);
        out.write(mData);
        out.close();
    }

    private static String hex(String algorithm, byte[] data) throws Exception {
        return Encode.byteArrayToHexString(MessageDigest.getInstance(algorithm).digest(data));
    }

    /**
     * Slices block i out of mData, with Math.min clamping the end: for i = 2 the range runs from 2
     * * BLOCKSIZE to mData.length, which is the half block.
     */
    private byte[] block(int i) {
        return Arrays.copyOfRange(mData, i * KssDef.BLOCKSIZE,
                Math.min(mData.length, (i + 1) * KssDef.BLOCKSIZE));
    }

    @Test
    public void blocksCarryTheDigestsOfTheirBytes() throws Exception {
        InputStream in = new FileInputStream(mFile);
        JSONArray blocks = MasterHelper.genRequestUploadJson(in);
        in.close();

        // Two and a half blocks must give three descriptors, so the short last block gets its own
        // entry, with index 2.
        assertEquals(3, blocks.size());
        for (int i = 0; i < 3; i++) {
            JSONObject b = blocks.getJSONObject(i);
            assertEquals(i, b.getIntValue("i"));
            assertEquals(block(i).length, b.getIntValue("z"));
            assertEquals(hex("SHA-1", block(i)), b.getString("s"));
            assertEquals(hex("MD5", block(i)), b.getString("w"));
        }
        // The whole-file digest is read from the sha1 entry of what genCreateParams returns for
        // mFile, and it must equal the SHA-1 of all of mData.
        assertEquals(hex("SHA-1", mData),
                SybeDorMaster.genCreateParams(mFile, 1, "t").get("sha1"));
    }

    /**
     * With crypto on, the digests cover each block encrypted on its own, and the key that the
     * handshake hands over decrypts each downloaded block back.
     */
    @Test
    public void encryptedBlocksHashTheCipherTextAndDecryptBack() throws Exception {
        // The encrypting and decrypting handshake ciphers are built from the same arguments, so
        // "k3y", once encrypted and Base64-encoded without line breaks, must come back unchanged
        // through decryptKey.
        Cipher handshake = AESUtils.initAESCipher(Cipher.ENCRYPT_MODE, "c1", 5L, 9L, 2L, 3L);
        String sent = Base64.encodeToString(handshake.doFinal("k3y".getBytes("UTF-8")),
                Base64.NO_WRAP);
        String key = AESUtils.decryptKey(
                AESUtils.initAESCipher(Cipher.DECRYPT_MODE, "c1", 5L, 9L, 2L, 3L), sent);
        assertEquals("k3y", key);

        InputStream in = new FileInputStream(mFile);
        JSONArray blocks = MasterHelper.genEncryRequestUploadJson(
                AESUtils.initAESCipher(Cipher.ENCRYPT_MODE, key), in);
        in.close();

        assertEquals(3, blocks.size());
        for (int i = 0; i < 3; i++) {
            // A new cipher is made for each block, so each expected ciphertext is that block
            // encrypted on its own.
            byte[] encrypted = AESUtils.initAESCipher(Cipher.ENCRYPT_MODE, key).doFinal(block(i));
            JSONObject b = blocks.getJSONObject(i);
            // Here z is the length of the ciphertext, not block(i).length as in the plain test.
            assertEquals(encrypted.length, b.getIntValue("z"));
            assertEquals(hex("SHA-1", encrypted), b.getString("s"));
            assertEquals(hex("MD5", encrypted), b.getString("w"));

            File part = File.createTempFile("part", ".ok");
            FileOutputStream out = new FileOutputStream(part);
            out.write(encrypted);
            out.close();
            File plain = File.createTempFile("plain", ".bin");
            AESUtils.decryptFile(key, part, plain);
            byte[] read = new byte[(int) plain.length()];
            FileInputStream pin = new FileInputStream(plain);
            pin.read(read);
            pin.close();
            assertArrayEquals(block(i), read);
        }
    }
}
