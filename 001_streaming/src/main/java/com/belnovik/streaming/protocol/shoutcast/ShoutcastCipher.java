/*
 * Encrypts and decrypts strings with XTEA through BouncyCastle's BufferedBlockCipher, with
 * ciphertext carried as hex text. The direction is fixed at construction, and the single cipher
 * instance is reused by every process call.
 */
package com.belnovik.streaming.protocol.shoutcast;

import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.XTEAEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

public class ShoutcastCipher {
    private final BufferedBlockCipher cipher = new BufferedBlockCipher(new XTEAEngine());
    private final boolean encrypt;

    public ShoutcastCipher(boolean encrypt, String key) {
        // The key bytes, taken in the platform default charset, are copied into exactly 16 bytes:
        // shorter keys are zero-padded and longer ones truncated.
        cipher.init(encrypt, new KeyParameter(Arrays.copyOf(key.getBytes(), 16)));
        this.encrypt = encrypt;
    }

    public String process(String input) {
        byte[] in;
        if (encrypt) {
            in = input.getBytes();
            // The length & 7 gives the remainder modulo the 8-byte XTEA block. Example: 13 bytes
            // give mod 5 and are zero-padded to 16.
            int mod = in.length & 7;
            if (mod != 0) {
                in = Arrays.copyOf(in, in.length + 8 - mod);
            }
        } else {
            // Each 8-byte block is 16 hex digits, but this assert only runs when assertions are
            // enabled.
            assert (input.length() & 15) == 0 : input.length();
            in = Hex.decode(input);
        }
        byte[] out = new byte[in.length];
        int len = cipher.processBytes(in, 0, in.length, out, 0);

        try {
            // doFinal also resets the cipher so the next process call starts fresh; input that is
            // not whole blocks makes it throw, and that error is rethrown as RuntimeException.
            cipher.doFinal(out, len);
        } catch (Exception e) {
            throw new RuntimeException("Cipher error.", e);
        }

        if (encrypt) {
            return Hex.toHexString(out);
        }

        // Strip the zero padding.
        int i = out.length - 1;
        // Every trailing zero byte is removed, including any that were part of the plaintext
        // itself.
        while (i >= 0 && out[i] == 0) {
            --i;
        }

        return new String(out, 0, i + 1);
    }
}
