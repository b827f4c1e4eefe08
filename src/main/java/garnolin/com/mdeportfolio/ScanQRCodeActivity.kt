/*
 * Runs the camera preview in a full-screen SurfaceView and decodes each preview frame as a QR code
 * until one succeeds. The camera opens in onResume or, after the permission prompt, in
 * onRequestPermissionsResult, and is released in onPause; the null check in openCamera stops a
 * second open. The camera and the surface arrive in either order, so openCamera and surfaceCreated
 * both call startPreview, which waits for surfaceReady.
 */
package garnolin.com.mdeportfolio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.SurfaceHolder
import android.view.SurfaceView

import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Shows the camera's preview and reads its frames as QR codes. The first code read goes back to
 * the caller as "code" with RESULT_OK.
 */
class ScanQRCodeActivity : AppCompatActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    private lateinit var surfaceView: SurfaceView
    private var camera: Camera? = null
    private var surfaceReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        surfaceView = SurfaceView(this)
        setContentView(surfaceView)
        surfaceView.holder.addCallback(this)
        if (!hasCameraPermission()) {
            // onRequestPermissionsResult checks neither this code nor the grant: openCamera
            // rechecks the permission, so a denial leaves camera null.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 40)
        }
    }

    override fun onResume() {
        super.onResume()
        openCamera()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        openCamera()
    }

    override fun onPause() {
        super.onPause()
        // The callback is cleared first so no frame reaches a released camera; setting camera to
        // null lets the next onResume open it again.
        camera?.setPreviewCallback(null)
        camera?.release()
        camera = null
    }

    private fun hasCameraPermission() =
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun openCamera() {
        if (camera != null || !hasCameraPermission()) return
        camera = Camera.open()
        // Rotates only the on-screen preview; the frame bytes keep the sensor's orientation, which
        // the QR reader accepts.
        camera?.setDisplayOrientation(90)
        camera?.setPreviewCallback(this)
        startPreview()
    }

    // The preview needs both the camera and the surface, whichever comes last.
    private fun startPreview() {
        if (surfaceReady) {
            camera?.setPreviewDisplay(surfaceView.holder)
            camera?.startPreview()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // Frames can still arrive between finish() and onPause; this stops a second code from
        // replacing the result.
        if (isFinishing) return
        // The frame's first width * height bytes are its luminance, which is all a QR code needs.
        val size = camera.parameters.previewSize
        // The crop is the whole frame, not mirrored: at 640x480 the reader uses bytes 0 to 307199.
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        try {
            val code = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
            setResult(Activity.RESULT_OK, Intent().putExtra("code", code))
            finish()
        } catch (e: ReaderException) {
            // No code in this frame: keep scanning.
        }
    }
}
