/*
 * Loads small Lottie-format animation JSON through AEFragmentUtils.loadSync and checks the timing
 * it derives from frame numbers. Each test builds its JSON inline, with imageLayer supplying the
 * image layers. write puts the JSON in a temp file for the path or stream overloads. assertClip
 * then checks a clip's name, its asset and its single timeline in seconds. The Robolectric runner
 * is needed because the checks use android.graphics.RectF.
 */
package com.rd.anim;

import static org.junit.Assert.assertEquals;

import android.graphics.RectF;

import com.rd.vecore.models.AECustomTextInfo;
import com.rd.vecore.models.AEFragmentInfo;
import com.rd.vecore.models.effect.AEFragmentClip;
import com.rd.vecore.models.effect.AEFragmentConfig;
import com.rd.vecore.utils.AEFragmentUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AEFragmentUtilsTest {

    /** An image layer, visible from frame ip to op, with the given transform. */
    private static String imageLayer(String name, String refId, String ks, int ip, int op) {
        // In Lottie layer fields, ty 2 marks an image layer, ip and op are its first and end
        // frame, st is a zero start offset and sr a stretch of 1. ks is spliced between braces, so
        // an empty string gives an empty transform.
        return "{\"ty\":2,\"nm\":\"" + name + "\",\"refId\":\"" + refId + "\",\"ks\":{" + ks + "},\"ip\":" + ip + ",\"op\":" + op + ",\"st\":0,\"sr\":1}";
    }

    private static String write(String json) throws Exception {
        // The temp file is deleted when the JVM exits, so repeated runs leave nothing behind.
        File file = File.createTempFile("fragment", ".json");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write(json);
        writer.close();
        return file.getPath();
    }

    @Test
    public void loadSyncReportsSizeDurationAndImageLayers() throws Exception {
        // 640x360 at 25 fps for 100 frames: "photo" shows from 1 s to 3 s; a precomp shown from
        // 2 s holds "inner", which shows for its first second
        String json = "{\"v\":\"5.5.2\",\"fr\":25,\"ip\":0,\"op\":100,\"w\":640,\"h\":360,\"assets\":["
                + "{\"id\":\"image_0\",\"w\":320,\"h\":180,\"u\":\"images/\",\"p\":\"img_0.png\",\"e\":0},"
                + "{\"id\":\"image_1\",\"w\":200,\"h\":200,\"u\":\"images/\",\"p\":\"img_1.png\",\"e\":0},"
                + "{\"id\":\"comp_0\",\"layers\":[" + imageLayer("inner", "image_1", "", 0, 25) + "]}],"
                + "\"layers\":[" + imageLayer("photo", "image_0", "", 25, 75) + ","
                + "{\"ty\":0,\"nm\":\"pre\",\"refId\":\"comp_0\",\"ks\":{},\"w\":640,\"h\":360,\"ip\":50,\"op\":100,\"st\":0,\"sr\":1}]}";

        // Duration comes from op divided by fr, so 100 frames at 25 fps is 4 s; width and height
        // come from w and h.
        AEFragmentInfo info = AEFragmentUtils.loadSync(write(json));

        assertEquals(640, info.getWidth());
        assertEquals(360, info.getHeight());
        assertEquals(4f, info.getDuration(), 0.01f);
        AEFragmentConfig config = (AEFragmentConfig) info;
        List<AEFragmentClip> clips = config.getRawClips();
        // There are two clips: the top-level image layer, then the image inside the precomp. The
        // precomp layer itself yields no clip of its own.
        assertEquals(2, clips.size());
        assertClip(clips.get(0), "photo", "image_0", 1f, 3f);
        // The inner layer's frames 0..25 are offset by the precomp's ip of 50, so it runs over
        // frames 50..75, that is 2 s to 3 s.
        assertClip(clips.get(1), "inner", "image_1", 2f, 3f);
        // Each asset's size is a rect from the origin to its w and h.
        assertEquals(new RectF(0, 0, 320, 180), config.getLayerInfo("image_0").size);
        assertEquals(new RectF(0, 0, 200, 200), config.getLayerInfo("image_1").size);
    }

    @Test
    public void customTextEndTimeShiftsTheLaterLayers() throws Exception {
        // text 1 shows until frame 50, when text 2 shows; each moves once shown; text 1 is to end at 3 s
        String moving = "\"p\":{\"a\":1,\"k\":[{\"t\":%d,\"s\":[0,0],\"e\":[10,0]},{\"t\":%d}]}";
        String json = "{\"v\":\"5.5.2\",\"fr\":25,\"ip\":0,\"op\":100,\"w\":640,\"h\":360,\"assets\":["
                + "{\"id\":\"image_0\",\"w\":100,\"h\":50,\"p\":\"img_0.png\"},{\"id\":\"image_1\",\"w\":100,\"h\":50,\"p\":\"img_1.png\"}],"
                + "\"layers\":[" + imageLayer("ReplaceableText1", "image_0", String.format(moving, 0, 10), 0, 50) + ","
                + imageLayer("ReplaceableText2", "image_1", String.format(moving, 50, 60), 50, 100) + "]}";

        AEFragmentConfig config = (AEFragmentConfig) AEFragmentUtils.loadSync(new FileInputStream(write(json)),
                Arrays.asList(new AECustomTextInfo(3f)), 0f);

        // 75 - 50 + 1 = 26 frames later
        List<AEFragmentClip> clips = config.getRawClips();
        // Text 1 now ends at frame 50 + 26 = 76, that is 3.04 s. Text 2 moves from frames 50..100
        // to 76..126, that is 3.04 s to 5.04 s.
        assertClip(clips.get(0), "ReplaceableText1", "image_0", 0f, 76 / 25f);
        assertClip(clips.get(1), "ReplaceableText2", "image_1", 76 / 25f, 126 / 25f);
    }

    private static void assertClip(AEFragmentClip clip, String name, String refId, float start, float end) {
        assertEquals(name, clip.getName());
        assertEquals(refId, clip.getRefId());
        assertEquals(1, clip.getTimeLines().size());
        // A tolerance of 0.01 s is a quarter of one 25 fps frame (0.04 s), so an off-by-one-frame
        // time still fails.
        assertEquals(start, clip.getTimeLines().get(0).getStartTime(), 0.01f);
        assertEquals(end, clip.getTimeLines().get(0).getEndTime(), 0.01f);
    }
}
