// Stand-in for ML Kit face detection (com.google.mlkit.vision.face), which is not served: the
// options change nothing, since the stand-in detector only reports the faces placed before it.
package com.google.mlkit.vision.face

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int) = this
        fun setClassificationMode(mode: Int) = this
        fun setLandmarkMode(mode: Int) = this
        fun enableTracking() = this
        fun setMinFaceSize(size: Float) = this
        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val CLASSIFICATION_MODE_ALL = 2
        const val LANDMARK_MODE_ALL = 3
    }
}
