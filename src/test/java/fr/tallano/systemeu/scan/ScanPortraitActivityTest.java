package fr.tallano.systemeu.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import camera.CameraSource;

import fr.tallano.systemeu.AppTestBase;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScanPortraitActivityTest {

    @After
    public void forgetPicture() {
        System.clearProperty(CameraSource.PICTURE_PROPERTY);
    }

    @Test
    public void decodesThePictureIntoItsCodeWithResult2002() throws Exception {
        AppTestBase.cameraSees("3560070000012", BarcodeFormat.EAN_13);

        ScanPortraitActivity scanner = Robolectric.buildActivity(ScanPortraitActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(scanner.isFinishing());
        assertEquals(2002, shadowOf(scanner).getResultCode());
        assertEquals("3560070000012", shadowOf(scanner).getResultIntent().getStringExtra("SCAN_RESULT"));
    }
}
