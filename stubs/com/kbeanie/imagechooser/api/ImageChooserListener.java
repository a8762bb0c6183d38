// Stand-in for kbeanie image-chooser-library 1.5 (com.kbeanie.imagechooser.api), which no registry serves.
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {
    void onImageChosen(ChosenImage image);

    void onError(String reason);
}
