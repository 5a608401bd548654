package camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Stand-in for the device camera, which runs and tests do not have: every preview frame is the
 * picture file named by the system property "camera.picture", handed over as its luminance plane
 * (one byte a pixel, row by row), the way a camera preview gives its Y plane. Binary PGM (P5)
 * is read directly, other pictures (PNG, JPEG) through BitmapFactory.
 */
public class CameraSource {

    public static final String PICTURE_PROPERTY = "camera.picture";

    /** One preview frame. */
    public static class Frame {
        public final byte[] luminance;
        public final int width;
        public final int height;

        Frame(byte[] luminance, int width, int height) {
            this.luminance = luminance;
            this.width = width;
            this.height = height;
        }
    }

    public static CameraSource open() {
        return new CameraSource();
    }

    /** The current frame, or null while no readable picture is named. */
    public Frame grabFrame() {
        String path = System.getProperty(PICTURE_PROPERTY);
        if (path == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            byte[] data = bytes.toByteArray();
            return data.length > 2 && data[0] == 'P' && data[1] == '5' ? readPgm(data) : readBitmap(data);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** "P5 width height maxval" (blanks, # comments), one blank, then width × height bytes. */
    private static Frame readPgm(byte[] data) {
        int[] fields = new int[3];
        int pos = 2;
        for (int f = 0; f < 3; f++) {
            while (Character.isWhitespace(data[pos]) || data[pos] == '#') {
                if (data[pos] == '#') {
                    while (data[pos] != '\n') {
                        pos++;
                    }
                }
                pos++;
            }
            while (!Character.isWhitespace(data[pos])) {
                fields[f] = fields[f] * 10 + (data[pos++] - '0');
            }
        }
        pos++;
        return new Frame(Arrays.copyOfRange(data, pos, pos + fields[0] * fields[1]), fields[0], fields[1]);
    }

    private static Frame readBitmap(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] luminance = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            luminance[i] = (byte) ((((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000);
        }
        return new Frame(luminance, width, height);
    }
}
