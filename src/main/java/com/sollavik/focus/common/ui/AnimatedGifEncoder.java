package com.sollavik.focus.common.ui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes an animated GIF with the JDK's GIF writer: start on a stream, set the delay, repeat count
 * and disposal, add the frames, then finish. Delay and disposal apply to the frames added after
 * they are set.
 */
public class AnimatedGifEncoder
{
    private static final String GIF_IMAGE_METADATA = "javax_imageio_gif_image_1.0";
    // GIF disposal codes 0 to 3
    private static final String[] DISPOSAL_METHODS = { "none", "doNotDispose", "restoreToBackgroundColor",
            "restoreToPrevious" };

    private ImageWriter writer;
    private ImageOutputStream out;
    private boolean firstFrame;
    private int delay = 0;
    /**
     * At -1 no NETSCAPE extension is written at all.
     */
    private int repeat = -1;
    private int dispose = 0;

    /**
     * @param ms delay between frames, in milliseconds
     */
    public void setDelay(int ms)
    {
        // GIF delays are in hundredths of a second: 75 ms rounds to 8 (80 ms), and anything under
        // 5 ms becomes 0.
        delay = Math.round(ms / 10.0f);
    }

    /**
     * @param iter times the animation is played again; 0 repeats it forever, -1 (the default)
     *            plays it once
     */
    public void setRepeat(int iter)
    {
        repeat = iter;
    }

    /**
     * @param code GIF disposal code: 0 none, 1 leave in place, 2 restore to background, 3 restore to
     *            previous
     */
    public void setDispose(int code)
    {
        dispose = code;
    }

    /**
     * Begins a GIF on the stream, which the caller closes.
     *
     * @return false if the writer could not be set up
     */
    public boolean start(OutputStream os)
    {
        try
        {
            writer = ImageIO.getImageWritersByFormatName("gif").next();
            out = ImageIO.createImageOutputStream(os);
            writer.setOutput(out);
            // No stream metadata is given, so the writer uses its defaults.
            writer.prepareWriteSequence(null);
            firstFrame = true;
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * @return false if the frame could not be written
     */
    public boolean addFrame(BufferedImage image)
    {
        try
        {
            IIOMetadata metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
            IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(GIF_IMAGE_METADATA);

            IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
            // dispose must be 0 to 3; any other value throws out of addFrame.
            control.setAttribute("disposalMethod", DISPOSAL_METHODS[dispose]);
            control.setAttribute("userInputFlag", "FALSE");
            control.setAttribute("transparentColorFlag", "FALSE");
            control.setAttribute("delayTime", Integer.toString(delay));
            // With transparentColorFlag FALSE, this index is not used.
            control.setAttribute("transparentColorIndex", "0");
            root.appendChild(control);

            // The repeat count goes into the NETSCAPE2.0 extension of the first frame.
            if (firstFrame && (repeat >= 0))
            {
                IIOMetadataNode extensions = new IIOMetadataNode("ApplicationExtensions");
                IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                loop.setAttribute("applicationID", "NETSCAPE");
                loop.setAttribute("authenticationCode", "2.0");
                // Sub-block 1, then the count low byte first: a repeat of 300 gives 1, 44, 1.
                // Counts above 65535 lose their high bits.
                loop.setUserObject(new byte[] { 1, (byte) (repeat & 0xff), (byte) ((repeat >> 8) & 0xff) });
                extensions.appendChild(loop);
                root.appendChild(extensions);
            }
            metadata.setFromTree(GIF_IMAGE_METADATA, root);

            writer.writeToSequence(new IIOImage(image, null, metadata), null);
            // Cleared only after a successful write, so a failed first frame still carries the
            // loop extension when it is tried again.
            firstFrame = false;
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Ends the GIF and flushes it to the stream.
     *
     * @return false if the end could not be written
     */
    public boolean finish()
    {
        try
        {
            writer.endWriteSequence();
            // Closing the image stream writes out what it holds; the caller's own stream stays
            // open.
            out.close();
            writer.dispose();
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
