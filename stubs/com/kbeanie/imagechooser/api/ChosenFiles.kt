// Stand-in for the image chooser library (com.kbeanie.imagechooser.api), which no registry
// reachable here serves: what a choice delivers.
package com.kbeanie.imagechooser.api

class ChosenFile(val filePath: String)

class ChosenImage(val filePathOriginal: String, val fileThumbnail: String, val fileThumbnailSmall: String)

class ChosenImages
