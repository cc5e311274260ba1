// Stand-in for the image chooser library (com.kbeanie.imagechooser.api), which no registry
// reachable here serves.
package com.kbeanie.imagechooser.api

interface ImageChooserListener {
    fun onImageChosen(chosenImage: ChosenImage?)
    fun onImagesChosen(images: ChosenImages?)
    fun onError(reason: String?)
}
