package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A full-screen picture loaded from the jar.
 */
public class Picture {
    public Image image;

    /**
     * path names a resource in the jar. A missing or unreadable image throws IOException.
     */
    public static Picture load(String path) throws IOException {
        Picture picture = new Picture();
        picture.image = Image.createImage(path);
        return picture;
    }
}
