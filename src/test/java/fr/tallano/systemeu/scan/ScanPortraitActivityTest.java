package fr.tallano.systemeu.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import camera.CameraSource;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanPortraitActivityTest {

    @After
    public void forgetPicture() {
        System.clearProperty(CameraSource.PICTURE_PROPERTY);
    }

    @Test
    public void decodesThePictureIntoItsCodeWithResult2002() throws Exception {
        BitMatrix code = new MultiFormatWriter().encode("3560070000012", BarcodeFormat.EAN_13, 380, 120);
        File picture = File.createTempFile("barcode", ".pgm");
        picture.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(("P5\n" + code.getWidth() + " " + code.getHeight() + "\n255\n").getBytes("US-ASCII"));
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    out.write(code.get(x, y) ? 0 : 255);
                }
            }
        }
        System.setProperty(CameraSource.PICTURE_PROPERTY, picture.getPath());

        ScanPortraitActivity scanner = Robolectric.buildActivity(ScanPortraitActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(scanner.isFinishing());
        assertEquals(2002, shadowOf(scanner).getResultCode());
        assertEquals("3560070000012", shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT"));
    }
}
