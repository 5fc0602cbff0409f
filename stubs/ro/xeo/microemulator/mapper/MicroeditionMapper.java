/*
 * Stand-in for the resource mapper the canvas calls, which no registry serves. It reads the
 * resources of the suite through the class that asks for them.
 */
package ro.xeo.microemulator.mapper;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class MicroeditionMapper {

    /**
     * Returns null where there is no such resource; the callers test for it.
     */
    public static InputStream getResourceAsStream(Class owner, String name) {
        return owner.getResourceAsStream(name);
    }

    /**
     * Throws where the resource is missing or is no image; the caller catches.
     */
    public static Image createImage(String name) throws IOException {
        return Image.createImage(name);
    }
}
