// Stand-in for the part of the Android platform that Robolectric lacks: android.graphics.Movie
// decodes a GIF in native code on a watch. This Robolectric shadow decodes it with javax.imageio.
package ch.norrilin.shadows;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Movie.class)
public class ShadowMovie {
    private static final String GIF_IMAGE = "javax_imageio_gif_image_1.0";
    private final List<Bitmap> mFrames = new ArrayList<>();
    private final List<Integer> mFrameEnds = new ArrayList<>();
    private int mWidth;
    private int mHeight;
    private int mDuration;
    private int mTime;

    @Implementation
    protected static Movie decodeStream(InputStream is) throws IOException {
        ImageInputStream in = ImageIO.createImageInputStream(is);
        // On data no image reader recognises, next() throws NoSuchElementException in this shadow,
        // where the platform's Movie.decodeStream returns null.
        ImageReader reader = ImageIO.getImageReaders(in).next();
        reader.setInput(in);
        IIOMetadataNode screen = node(reader.getStreamMetadata(), "javax_imageio_gif_stream_1.0",
                "LogicalScreenDescriptor");
        Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
        ShadowMovie shadow = Shadow.extract(movie);
        shadow.mWidth = Integer.parseInt(screen.getAttribute("logicalScreenWidth"));
        shadow.mHeight = Integer.parseInt(screen.getAttribute("logicalScreenHeight"));
        BufferedImage composed = new BufferedImage(shadow.mWidth, shadow.mHeight, BufferedImage.TYPE_INT_ARGB);
        int frames = reader.getNumImages(true);
        for (int i = 0; i < frames; i++) {
            IIOMetadata meta = reader.getImageMetadata(i);
            IIOMetadataNode descriptor = node(meta, GIF_IMAGE, "ImageDescriptor");
            // Each frame is painted over the ones before it, without the GIF disposal method that
            // the platform decoder applies, so frames that clear or restore their area come out
            // differently.
            composed.getGraphics().drawImage(reader.read(i),
                    Integer.parseInt(descriptor.getAttribute("imageLeftPosition")),
                    Integer.parseInt(descriptor.getAttribute("imageTopPosition")), null);
            IIOMetadataNode control = node(meta, GIF_IMAGE, "GraphicControlExtension");
            shadow.mDuration += control == null ? 0 : 10 * Integer.parseInt(control.getAttribute("delayTime"));
            int[] pixels = composed.getRGB(0, 0, shadow.mWidth, shadow.mHeight, null, 0, shadow.mWidth);
            Bitmap frame = Bitmap.createBitmap(pixels, shadow.mWidth, shadow.mHeight, Bitmap.Config.ARGB_8888);
            shadowOf(frame).setDescription("GIF frame " + i);
            shadow.mFrames.add(frame);
            shadow.mFrameEnds.add(shadow.mDuration);
        }
        in.close();
        return movie;
    }

    private static IIOMetadataNode node(IIOMetadata metadata, String format, String name) {
        return (IIOMetadataNode) ((IIOMetadataNode) metadata.getAsTree(format)).getElementsByTagName(name).item(0);
    }

    @Implementation
    protected int width() {
        return mWidth;
    }

    @Implementation
    protected int height() {
        return mHeight;
    }

    @Implementation
    protected int duration() {
        return mDuration;
    }

    @Implementation
    protected boolean setTime(int relativeMilliseconds) {
        mTime = relativeMilliseconds;
        return true;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y) {
        draw(canvas, x, y, null);
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y, Paint paint) {
        int frame = 0;
        while (frame < mFrames.size() - 1 && mTime >= mFrameEnds.get(frame)) {
            frame++;
        }
        canvas.drawBitmap(mFrames.get(frame), x, y, paint);
    }
}
