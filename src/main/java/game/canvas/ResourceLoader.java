/*
 * Loads resources from the root of the application's JAR, as raw bytes or as decoded images,
 * through one shared loader created on first use. A missing or unreadable resource raises
 * IllegalArgumentException carrying its name instead of returning null.
 */
package game.canvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private static ResourceLoader loader;

    public static ResourceLoader instance() {
        if (loader == null) {
            loader = new ResourceLoader();
        }
        return loader;
    }

    public byte[] readBytes(String name) {
        // The leading slash makes the name absolute, so it is looked up from the JAR root rather
        // than beside this class's package.
        InputStream in = getClass().getResourceAsStream("/" + name);
        if (in == null) {
            throw new IllegalArgumentException(name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException(name);
        }
    }

    public Image readImage(String name) {
        byte[] data = readBytes(name);
        return Image.createImage(data, 0, data.length);
    }
}
