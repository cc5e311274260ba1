// Stand-in for the image chooser library (com.kbeanie.imagechooser.api), which no registry
// reachable here serves.
package com.kbeanie.imagechooser.api

interface FileChooserListener {
    fun onFileChosen(chosenFile: ChosenFile?)
    fun onError(reason: String?)
}
