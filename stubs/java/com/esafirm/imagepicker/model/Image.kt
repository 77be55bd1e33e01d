// Stand-in for the image picker library (com.github.esafirm:android-image-picker 3.x): a picked image.
package com.esafirm.imagepicker.model

import android.net.Uri

class Image(val uri: Uri)
