// Stand-in for ML Kit face detection (com.google.mlkit.vision.face), which is not served: no model
// runs here. A run or a test places the faces in [faces] (none by default); every detector reports
// them for each frame as a completed Task.
package com.google.mlkit.vision.face

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

object FaceDetection {
    @Volatile
    var faces: List<Face> = emptyList()

    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector()
}

class FaceDetector internal constructor() {
    fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(FaceDetection.faces)

    fun close() = Unit
}
