/*
 * Stand-in for JOGL's Ubuntu font set (stubs/, see README). The jar's loader first starts gluegen's Platform, whose
 * native library a host JVM that poses as Android (Robolectric) can't load, and the jogl jar holds no font files.
 * This one, found first on the class path, reads its one font from beside it on the class path,
 * jogamp/graph/font/fonts/ubuntu/Ubuntu-R.ttf (a copy of DejaVu Sans under that name), through a file of its own,
 * since FontFactory's stream path asks Android for a world-readable folder. Every family and style gets that font.
 */
package jogamp.graph.font;

import com.jogamp.graph.font.Font;
import com.jogamp.graph.font.FontFactory;
import com.jogamp.graph.font.FontSet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UbuntuFontLoader implements FontSet {

    private static final FontSet fontLoader = new UbuntuFontLoader();
    private Font font;

    public static final FontSet get() {
        return fontLoader;
    }

    @Override
    public Font getDefault() throws IOException {
        return get(FAMILY_REGULAR, STYLE_NONE);
    }

    @Override
    public synchronized Font get(int family, int style) throws IOException {
        if (font == null) {
            File file = File.createTempFile("Ubuntu-R", ".ttf");
            file.deleteOnExit();
            try (InputStream in = UbuntuFontLoader.class.getResourceAsStream("fonts/ubuntu/Ubuntu-R.ttf")) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            font = FontFactory.get(file);
        }
        return font;
    }
}
