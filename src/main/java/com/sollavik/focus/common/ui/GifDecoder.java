package com.sollavik.focus.common.ui;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * Reads the frames of a GIF, animated or not, with the JDK's GIF reader. Each frame is given as the
 * whole picture at that point of the animation (the frame drawn over what earlier frames left),
 * together with its delay.
 */
public class GifDecoder
{
    private static final int STATUS_OK = 0;
    private static final int STATUS_FORMAT_ERROR = 1;

    private static final String GIF_STREAM_METADATA = "javax_imageio_gif_stream_1.0";
    private static final String GIF_IMAGE_METADATA = "javax_imageio_gif_image_1.0";

    private final List<BufferedImage> frames = new ArrayList<BufferedImage>();
    private final List<Integer> delays = new ArrayList<Integer>();

    /**
     * Reads all frames from the stream.
     *
     * @return 0 if the GIF could be read, 1 if the data is not a readable GIF.
     */
    public int read(InputStream is)
    {
        frames.clear();
        delays.clear();
        try
        {
            ImageInputStream iis = ImageIO.createImageInputStream(is);
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(iis, false);
            // Passing true makes the reader go through the whole stream to count the frames.
            int count = reader.getNumImages(true);
            IIOMetadataNode stream = (IIOMetadataNode) reader.getStreamMetadata().getAsTree(GIF_STREAM_METADATA);
            IIOMetadataNode screen = (IIOMetadataNode) stream.getElementsByTagName("LogicalScreenDescriptor").item(0);
            // The canvas has the logical screen size; it is ARGB, so areas no frame covers stay
            // transparent.
            BufferedImage canvas = new BufferedImage(Integer.parseInt(screen.getAttribute("logicalScreenWidth")),
                    Integer.parseInt(screen.getAttribute("logicalScreenHeight")), BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < count; i++)
            {
                BufferedImage image = reader.read(i);
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree(GIF_IMAGE_METADATA);
                IIOMetadataNode descriptor = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                int x = Integer.parseInt(descriptor.getAttribute("imageLeftPosition"));
                int y = Integer.parseInt(descriptor.getAttribute("imageTopPosition"));
                // A frame without a graphic control extension has no disposal and a delay of 0.
                String disposal = (control == null) ? "none" : control.getAttribute("disposalMethod");
                // the GIF delay is in hundredths of a second
                int delay = (control == null) ? 0 : Integer.parseInt(control.getAttribute("delayTime")) * 10;

                // Taken before the frame is drawn, because restoreToPrevious goes back to the
                // picture before this frame.
                BufferedImage previous = disposal.equals("restoreToPrevious") ? copy(canvas) : null;
                Graphics2D g = canvas.createGraphics();
                g.drawImage(image, x, y, null);
                // A copy is stored, so later drawing on the canvas does not change frames already
                // stored.
                frames.add(copy(canvas));
                delays.add(delay);

                // What the frame leaves behind for the next one.
                if (disposal.equals("restoreToBackgroundColor"))
                {
                    // Clear makes the frame's area transparent instead of painting a background
                    // colour.
                    g.setComposite(AlphaComposite.Clear);
                    g.fillRect(x, y, image.getWidth(), image.getHeight());
                }
                else if (previous != null)
                {
                    // The next frame is drawn on the saved picture; g still belongs to the old
                    // canvas and is disposed below.
                    canvas = previous;
                }
                g.dispose();
            }
            reader.dispose();
            return STATUS_OK;
        }
        catch (Exception e)
        {
            // Anything that fails, from data that is not a GIF to missing metadata, gives 1;
            // frames read before the failure stay in the lists.
            return STATUS_FORMAT_ERROR;
        }
    }

    private static BufferedImage copy(BufferedImage image)
    {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }

    public int getFrameCount()
    {
        return frames.size();
    }

    /**
     * The first frame.
     */
    public BufferedImage getImage()
    {
        // Needs at least one frame; a failed read may leave none, and then this throws.
        return getFrame(0);
    }

    public BufferedImage getFrame(int n)
    {
        return frames.get(n);
    }

    /**
     * The delay after frame n, in milliseconds.
     */
    public int getDelay(int n)
    {
        return delays.get(n);
    }
}
