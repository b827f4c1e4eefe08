/*
 * Grants the camera permission, starts the scanner and drives its private camera field through
 * Robolectric's ShadowCamera. A blank frame must leave the activity open, and the same frame with
 * a QR code drawn into its luminance must return the code's text.
 */
package garnolin.com.mdeportfolio

import android.Manifest
import android.app.Activity
import android.hardware.Camera
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ScanQRCodeActivityTest {

    @Test
    fun firstQrCodeInPreviewIsReturnedAsCode() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.setupActivity(ScanQRCodeActivity::class.java)
        val camera = ReflectionHelpers.getField<Camera>(activity, "camera")
        val size = camera.parameters.previewSize
        // The frame's luminance: black modules on white.
        val frame = ByteArray(size.width * size.height * 3 / 2) { -1 }
        shadowOf(camera).invokePreviewCallback(frame)
        assertFalse(activity.isFinishing)

        val url = "https://portal.example/clinic/case.php?id=5"
        val code = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size.width, size.height)
        // Luminance is row-major, so module (x, y) is byte y * width + x; set modules become 0,
        // which is black.
        for (y in 0 until size.height) for (x in 0 until size.width) if (code[x, y]) frame[y * size.width + x] = 0
        shadowOf(camera).invokePreviewCallback(frame)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(url, shadowOf(activity).resultIntent.getStringExtra("code"))
    }
}
