/*
 * Checks the CardCamera module end to end through Example.play. It covers the camera activity it
 * starts, the recognition callback after a photo is taken, cancelling, and the dialogs shown when
 * the recognizer dictionary cannot be copied or loaded. The camera copies each picture into the
 * app's files directory. The recognizer reads field=value lines from a QR code in that picture.
 */
package com.fenvotra.orcidcard;

import static com.g316522678.jnh.Example.play;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardCameraTest {
    /**
     * The app's files directory, where the camera saves idCard_front.jpg or idCard_back.jpg and
     * where the dictionary zocr0.lib must end up.
     */
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    /**
     * Builds the expected success callback line from name, value pairs, so
     * success("idCard_back.jpg", "office", "X") gives status true and data {imagePath:
     * <files>/idCard_back.jpg, office: X}.
     */
    private String success(String photo, String... fields) throws Exception {
        JSONObject data = new JSONObject().put("imagePath", new File(files, photo).getAbsolutePath());
        for (int i = 0; i < fields.length; i += 2) {
            data.put(fields[i], fields[i + 1]);
        }
        return "callback ret=" + new JSONObject().put("data", data).put("status", true).put("msg", "成功！") + " err=null";
    }

    @Test
    public void startCopiesDictionaryAndInitsWithoutDialog() throws Exception {
        // The back of the card is requested with take_type 2, and the copied dictionary must hold
        // exactly this text.
        assertEquals(List.of("started com.wildma.idcardcamera.camera.CameraActivity {\"take_type\":2}"),
                play("CardCamera.backIdCard {}"));
        assertEquals("Placeholder for the ID-card recognizer dictionary.\n",
                Files.readString(new File(files, "zocr0.lib").toPath()));
    }

    @Test
    public void frontIdCardRecognisesTheFront() throws Exception {
        assertEquals(List.of("started com.wildma.idcardcamera.camera.CameraActivity {\"take_type\":1}",
                success("idCard_front.jpg", "cardnum", "110101199001011234",
                        "address", "北京市东城区某街1号", "name", "张三", "nation", "汉", "sex", "男")),
                play("CardCamera.frontIdCard {}", "camera src/test/resources/front.png"));
    }

    @Test
    public void backIdCardRecognisesTheBack() throws Exception {
        assertEquals(List.of("started com.wildma.idcardcamera.camera.CameraActivity {\"take_type\":2}",
                success("idCard_back.jpg", "office", "北京市公安局东城分局",
                        "validdate", "2020.01.01-2040.01.01")),
                play("CardCamera.backIdCard {}", "camera src/test/resources/back.png"));
    }

    @Test
    public void photoWithoutCodeGivesImagePathOnly() throws Exception {
        // A picture without a readable code makes the recognizer return 0 bytes, so data holds
        // imagePath and no card fields.
        assertEquals(success("idCard_front.jpg"),
                play("CardCamera.frontIdCard {}", "camera src/test/resources/blank.png").get(1));
    }

    @Test
    public void cancelGivesError() throws Exception {
        String failed = "{\"status\":false,\"msg\":\"失败\"}";
        // Cancelling leaves the picture property unset, so the camera finishes with
        // RESULT_CANCELED and the same failure object arrives as both ret and err.
        assertEquals("callback ret=" + failed + " err=" + failed,
                play("CardCamera.frontIdCard {}", "camera cancel").get(1));
    }

    @Test
    public void dictionaryThatCannotBeCopiedShowsDialog() throws Exception {
        // Replacing the files directory with a plain file of the same name makes the dictionary
        // copy fail.
        files.delete();
        files.createNewFile();
        assertEquals("dialog EXTrans dict Copy ERROR! " + files + " can not be found!",
                play("CardCamera.frontIdCard {}").get(1));
    }

    @Test
    public void dictionaryThatRecognizerRefusesShowsDialog() throws Exception {
        // A directory named zocr0.lib fails the isFile check in nativeInit, which then returns -1.
        new File(files, "zocr0.lib").mkdir();
        assertEquals("dialog EXTrans dict Init ERROR! " + files + " can not be found!",
                play("CardCamera.frontIdCard {}").get(1));
    }
}
