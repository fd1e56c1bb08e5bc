/*
 * Turns the torch on or off; with no id given, it picks a back camera with flash, then any camera
 * with flash. Any failure becomes Result.failure.
 */
package jp.dordenex.methings.device

suspend fun CameraController.setTorch(cameraId: String?, enabled: Boolean): Result<String> {
    return try {
        val id = cameraId ?: listCameras().firstOrNull { it.lens == "back" && it.hasFlash }?.id
            ?: listCameras().firstOrNull { it.hasFlash }?.id
            ?: throw IllegalStateException("No camera with flash/torch found")
        cameraManager.setTorchMode(id, enabled)
        Result.success(id)
    } catch (t: Throwable) {
        Result.failure(t)
    }
}
