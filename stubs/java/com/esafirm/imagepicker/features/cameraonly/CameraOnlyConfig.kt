// Stand-in for the image picker library (com.github.esafirm:android-image-picker 3.x): the
// configuration that asks for a photo from the camera only.
package com.esafirm.imagepicker.features.cameraonly

/**
 * Holds none of the library's settings.
 */
class CameraOnlyConfig
