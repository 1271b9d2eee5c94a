/*
 * Checks model-layer rules under Robolectric: how a media item's display aspect ratio is chosen,
 * how the output video size is clamped, which calls reject their arguments, how a caption moves in
 * and out of on-screen editing, and how a mosaic becomes a masked picture blended into a built
 * project. setUp initializes RdVECore and lays out the VirtualVideoView's word layout at 1000 by
 * 500 before each test, so caption tests have a measured parent. png writes blank images into the
 * temporary folder for tests that need a real picture file.
 */
package com.rd.vecore.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.View;

import com.rd.vecore.RdVECore;
import com.rd.vecore.VirtualVideo;
import com.rd.vecore.VirtualVideoView;
import com.rd.vecore.caption.CaptionView;
import com.rd.vecore.exception.InvalidArgumentException;
import com.rd.vecore.models.caption.CaptionLiteObject;
import com.rd.vecore.models.caption.CaptionObject;
import com.rd.vecore.models.caption.FrameInfo;
import com.rd.vecore.models.effect.ExtMosaic;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ModelRulesTest {
    /**
     * TemporaryFolder is recreated for each test and deleted afterwards, so files made by png or
     * by the text-file test never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private VirtualVideoView view;

    /**
     * RdVECore is initialized before the view is built. The word layout is measured and laid out
     * with exact specs because a view not attached to a window is never measured on its own, and
     * captionEditModeWorksThroughCaptionView expects getParentSize to report these 1000 by 500
     * bounds.
     */
    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        RdVECore.initialize(context, new File(context.getCacheDir(), "rd").getPath(), "key", "secret", false);
        view = new VirtualVideoView(context, null);
        View words = view.getWordLayout();
        words.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        words.layout(0, 0, 1000, 500);
    }

    /**
     * The file name is built from the size, so a second call with the same size in one test would
     * fail, because TemporaryFolder.newFile refuses an existing name.
     */
    private String png(int w, int h) throws Exception {
        File file = tmp.newFile("img" + w + "x" + h + ".png");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    /**
     * The ratio is chosen in priority order, show rect, then clip rect, then rotated size, and
     * rounded to two decimals. Worked through: 64/48 gives 1.33. At 90 degrees it is 48/64 = 0.75.
     * A 30 by 10 clip gives 3, which is not swapped by the rotation. A 0.5 by 1 show rect gives
     * 0.5, which overrides the clip.
     */
    @Test
    public void aspectRatioComesFromShowRectThenClipThenRotatedSize() throws Exception {
        MediaObject media = new MediaObject(context, png(64, 48));
        assertEquals(1.33f, media.getDisAspectRatio(1f), 0f);
        media.setAngle(90);
        assertEquals(0.75f, media.getDisAspectRatio(1f), 0f);
        media.setClipRectF(new RectF(0, 0, 30, 10));
        assertEquals(3f, media.getDisAspectRatio(1f), 0f);
        media.setShowRectF(new RectF(0, 0, 0.5f, 1f));
        assertEquals(0.5f, media.getDisAspectRatio(1f), 0f);

        // Expanding fit crops the centre of the media to the target ratio.
        Rect clip = new Rect();
        // For a 64 by 48 source and ratio 1, the crop is 48 wide at full height, centred: (64 -
        // 48) / 2 = 8, so it spans 8 to 56.
        MediaObject.getClipSrcRect(64, 48, 1f, clip);
        assertEquals(new Rect(8, 0, 56, 48), clip);
    }

    /**
     * Sizes are clamped per side: width 100 rises to 176 and height 5000 falls to 3840. The ratio
     * is taken from the clamped pair. Setting 4/3 makes the width 640. A negative ratio is ignored
     * and 4/3 stays.
     */
    @Test
    public void videoConfigClampsSizeAndKeepsRatio() {
        VideoConfig config = new VideoConfig();
        config.setVideoSize(100, 5000);
        assertEquals(176, config.getVideoWidth());
        assertEquals(3840, config.getVideoHeight());
        assertEquals(176 / 3840f, config.getAspectRatio(), 1e-6f);
        config.setAspectRatio(4 / 3f);
        assertEquals(640, config.getVideoWidth());
        assertEquals(4 / 3f, config.getAspectRatio(), 1e-6f);
        config.setAspectRatio(-1f);
        assertEquals(4 / 3f, config.getAspectRatio(), 1e-6f);
    }

    /**
     * Each entry must throw InvalidArgumentException: a text file opened as media, a null frame
     * array, an empty rect, the sixth argument set to true, editing or applying before a virtual
     * video or area is set, a null view, and an empty mosaic rect.
     */
    @Test
    public void invalidArgumentsAreRejected() throws Exception {
        File text = tmp.newFile("note.txt");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("not a picture");
        }
        CaptionObject caption = new CaptionObject();
        DewatermarkObject dewatermark = new DewatermarkObject();
        SparseArray<FrameInfo> frames = new SparseArray<>();
        frames.put(0, new FrameInfo(0, png(10, 10)));
        RectF unit = new RectF(0, 0, 1, 1);
        // The entries share caption and dewatermark, so the editCaptionMode and apply entries run
        // on objects that were never given a virtual video or an area.
        Call[] calls = {
                () -> new MediaObject(context, text.getPath()),
                () -> caption.setFrameArray(0, unit, unit, null, null, false, null, false, 1f),
                () -> caption.setFrameArray(0, unit, new RectF(), frames, null, false, null, false, 1f),
                () -> caption.setFrameArray(0, unit, unit, frames, null, true, null, false, 1f),
                caption::editCaptionMode,
                () -> caption.setVirtualVideo(new VirtualVideo(), null),
                () -> dewatermark.setMORectF(DewatermarkObject.Type.mosaic, new RectF()),
                dewatermark::apply,
        };
        // A call that returns normally reaches fail, whose AssertionError is not caught, so the
        // loop stops at the first accepted index and names it. Any other exception type also
        // escapes and fails the test.
        for (int i = 0; i < calls.length; i++) {
            try {
                calls[i].run();
                fail("call " + i + " accepted");
            } catch (InvalidArgumentException expected) {
                // rejected as documented
            }
        }
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so constructors and methods that declare
     * them fit in the array as lambdas or method references.
     */
    private interface Call {
        void run() throws Exception;
    }


    @Test
    public void captionEditModeWorksThroughCaptionView() throws Exception {
        CaptionObject caption = new CaptionObject();
        caption.setText("Hello");
        caption.setVirtualVideo(new VirtualVideo(), view);
        // The parent size comes from the word layout measured in setUp.
        assertEquals(new android.graphics.Point(1000, 500), caption.getParentSize());

        // Entering edit mode adds exactly one CaptionView to the word layout, tagged with the
        // caption itself, and the caption reports four list points.
        caption.editCaptionMode();
        assertTrue(caption.isEditing());
        assertEquals(1, view.getWordLayout().getChildCount());
        CaptionView edit = (CaptionView) view.getWordLayout().getChildAt(0);
        assertSame(caption, edit.getTag());
        assertEquals(4, caption.getListPoint().size());

        // Text set while editing reaches the open edit view at once.
        caption.setText("Changed");
        assertEquals("Changed", edit.getText().toString());
        // The rect taken while editing is the reference for where apply must later place the
        // rendered picture.
        RectF edited = caption.getCaptionDisplayRectF();
        // Quitting with false removes the edit view but keeps the edited text.
        caption.quitEditCaptionMode(false);
        assertFalse(caption.isEditing());
        assertEquals(0, view.getWordLayout().getChildCount());
        assertEquals("Changed", caption.getText());
        // plain text set after an edit is the text shown next
        caption.setText("Again");
        caption.editCaptionMode();
        assertEquals("Again", ((CaptionView) view.getWordLayout().getChildAt(0)).getText().toString());
        caption.quitEditCaptionMode(false);

        // Applying renders the text through a CaptionView into a picture where the edit left it.
        caption.apply(false);
        assertEquals(1, caption.getList().size());
        CaptionLiteObject text = caption.getList().get(0);
        assertTrue(new File(text.getPath()).length() > 0);
        RectF shown = caption.getCaptionDisplayRectF();
        assertEquals(edited.centerX(), shown.centerX(), 0.01f);
        assertEquals(edited.centerY(), shown.centerY(), 0.01f);
    }

    /**
     * The mosaic area is given as fractions of the frame and its range in seconds. Applying yields
     * a masked CaptionLiteObject carrying the same range and the filter id this test pins, and no
     * effect object. After build the bound ExtMosaic holds the range in milliseconds: 1 s and 3 s
     * become 1000 and 3000.
     */
    @Test
    public void mosaicIsAMaskedSubtitleBlendedIntoTheProject() throws Exception {
        VirtualVideo video = new VirtualVideo();
        Scene scene = VirtualVideo.createScene();
        scene.addMedia(png(64, 48));
        video.addScene(scene);
        DewatermarkObject mosaic = new DewatermarkObject();
        mosaic.setMORectF(DewatermarkObject.Type.mosaic, new RectF(0.1f, 0.2f, 0.5f, 0.6f));
        mosaic.setTimelineRange(1f, 3f);
        mosaic.setVirtualVideo(video, view);
        mosaic.apply(false);

        CaptionLiteObject mask = mosaic.getLiteObject();
        assertNotNull(mask);
        assertTrue(new File(mask.getPath()).length() > 0);
        assertEquals(1f, mask.getTimelineStart(), 0f);
        assertEquals(3f, mask.getTimelineEnd(), 0f);
        assertEquals(65554, mask.getFilterList().get(0).getId());
        assertTrue(mask.isAppliedByMask());
        assertEquals(null, mosaic.getEffect());

        video.addDewatermark(mosaic);
        video.build(view);
        ExtMosaic blend = (ExtMosaic) mosaic.getBindInternalObject();
        assertEquals(1000, blend.getBlendVisual().getTimelineFrom());
        assertEquals(3000, blend.getBlendVisual().getTimelineTo());
    }
}
