package com.exidcard;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native ID-card recognizer, which no registry serves: the card's text is read
 * with ZXing from a QR code on the photo, one field=value line each (cardnum, name, sex, nation,
 * address, office, validdate).
 */
public class ExIDCardReco {
    public byte[] bResultBuf = new byte[4096];
    public int nResultLen;
    public boolean ok;
    public CardCode cardcode = new CardCode();

    /** Returns 0 when dir (NUL-terminated) holds the dictionary zocr0.lib, else -1. */
    public static int nativeInit(byte[] dir) {
        int end = 0;
        while (dir[end] != 0) {
            end++;
        }
        return new File(new String(dir, 0, end, StandardCharsets.ISO_8859_1), "zocr0.lib").isFile() ? 0 : -1;
    }

    /** Copies the card's text into buf and returns its byte count; 0 when the photo has no code. */
    public static int nativeRecoBitmap(Bitmap bitmap, byte[] buf, int len) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            int n = Math.min(bytes.length, len);
            System.arraycopy(bytes, 0, buf, 0, n);
            return n;
        } catch (ReaderException e) {
            return 0;
        }
    }

    /** Parses the field=value lines of buf into cardcode; ok when any field was read. */
    public void DecodeResult(byte[] buf, int len) {
        for (String line : new String(buf, 0, len, StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                cardcode.fields.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                ok = true;
            }
        }
    }

    public static class CardCode {
        private final Map<String, String> fields = new HashMap<>();

        public String getCardnum() { return fields.get("cardnum"); }
        public String getName() { return fields.get("name"); }
        public String getSex() { return fields.get("sex"); }
        public String getNation() { return fields.get("nation"); }
        public String getAddress() { return fields.get("address"); }
        public String getOffice() { return fields.get("office"); }
        public String getValiddate() { return fields.get("validdate"); }
    }
}
