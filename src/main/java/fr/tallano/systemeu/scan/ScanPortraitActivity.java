/*
 * A scanner screen that polls the camera on the main thread: onResume opens the camera and posts
 * nextFrame, which grabs a frame, tries to decode it and posts itself again after 300 ms until a
 * code is read, and onPause removes the pending run. A successful read sets result 2002 with the
 * text and finishes, which also ends the loop. Optional intent extras move and resize the
 * scanFrame view before scanning starts.
 */
package fr.tallano.systemeu.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

import camera.CameraSource;
import fr.magasinsu.app.R;

/**
 * Scanner screen: decodes the camera's preview frames (bar codes and QR codes) until one reads,
 * then finishes with result 2002 and the code as "SCAN_RESULT". The callers may place the
 * viewfinder with the pixel extras width_scanner, height_scanner, left_offset_scanner and
 * top_offset_scanner. Cancel closes it with no result.
 */
public class ScanPortraitActivity extends Activity {

    /**
     * Callers check for this code rather than RESULT_OK; cancelling leaves the default canceled
     * result.
     */
    private static final int RESULT_SCANNED = 2002;
    /**
     * At most about three decode attempts per second, each one running on the main thread.
     */
    private static final long FRAME_INTERVAL_MS = 300;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One reader serves every frame; decode resets it after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private CameraSource camera;

    /**
     * It reschedules itself only while no code has been read, so a successful read ends the
     * polling.
     */
    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            // camera is assigned in onResume before the first post, so it is set whenever this
            // runs.
            if (!decode(camera.grabFrame())) {
                handler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_scan);
        Intent intent = getIntent();
        if (intent.hasExtra("width_scanner")) {
            // Width and height are in pixels; a missing height gives 0. None of this is applied
            // unless width_scanner is present.
            FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(
                    intent.getIntExtra("width_scanner", 0), intent.getIntExtra("height_scanner", 0));
            frame.leftMargin = intent.getIntExtra("left_offset_scanner", 0);
            frame.topMargin = intent.getIntExtra("top_offset_scanner", 0);
            findViewById(R.id.scanFrame).setLayoutParams(frame);
        }
        findViewById(R.id.scanCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // TRY_HARDER spends more time per frame for better reads; with no format hint the reader
        // tries every format it supports.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new camera source is opened on every resume, before polling starts.
        camera = CameraSource.open();
        handler.post(nextFrame);
    }

    @Override
    protected void onPause() {
        // Removing the pending run stops frame grabbing while the screen is hidden; onResume
        // starts it again.
        handler.removeCallbacks(nextFrame);
        super.onPause();
    }

    /** True once the frame gave a code (the screen is then finishing). */
    private boolean decode(CameraSource.Frame frame) {
        // A null frame counts as no code, so polling simply carries on.
        if (frame == null) {
            return false;
        }
        try {
            // The crop covers the whole frame from 0,0, not only the viewfinder, with no
            // horizontal mirroring.
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    frame.luminance, frame.width, frame.height, 0, 0, frame.width, frame.height, false))));
            setResult(RESULT_SCANNED, new Intent().putExtra("SCAN_RESULT", result.getText()));
            finish();
            return true;
        } catch (NotFoundException e) {
            // NotFoundException is the ordinary no-code case and keeps polling.
            return false;
        } finally {
            // Reset runs on every outcome, so state from this frame does not carry into the next
            // attempt.
            reader.reset();
        }
    }
}
