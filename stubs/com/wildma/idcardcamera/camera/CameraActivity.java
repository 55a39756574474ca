package com.wildma.idcardcamera.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the ID-card camera (a device): it "shoots" the picture file named by the system
 * property idcardcamera.picture, saves it in the app's files as the front (take_type 1) or back
 * photo and finishes with result code 18 and extra image_path. Pointed at nothing, it is backed
 * out of.
 */
public class CameraActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String picture = System.getProperty("idcardcamera.picture");
        setResult(RESULT_CANCELED);
        if (picture != null) {
            String side = getIntent().getIntExtra("take_type", 0) == 1 ? "front" : "back";
            File photo = new File(getFilesDir(), "idCard_" + side + ".jpg");
            try {
                Files.copy(new File(picture).toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
                setResult(18, new Intent().putExtra("image_path", photo.getAbsolutePath()));
            } catch (IOException e) {
                // the camera fails: backed out of
            }
        }
        finish();
    }
}
