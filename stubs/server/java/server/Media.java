package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stands in for the backend's image and file storage: draws plain placeholder pictures (a solid
 * colour picked from the name, with a darker frame) and packs the placeholder installer.
 */
class Media {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    static byte[] png(String key, int width, int height) {
        float hue = (key.hashCode() & 0xffff) / 65535f;
        Color colour = Color.getHSBColor(hue, 0.35f, 0.85f);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour.darker());
        g.fillRect(0, 0, width, height);
        int frame = Math.max(2, Math.min(width, height) / 20);
        g.setColor(colour);
        g.fillRect(frame, frame, width - 2 * frame, height - 2 * frame);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A picture of the seed's /img/<name>.png: size by the kind of picture the name starts with. */
    static byte[] seedImage(String name) {
        if (name.startsWith("avatar") || name.startsWith("wx_") || name.startsWith("tag") || name.startsWith("hall")) {
            return png(name, 200, 200);
        }
        if (name.startsWith("pop") || name.startsWith("splash")) {
            return png(name, 540, 960);
        }
        return png(name, 750, 360);
    }

    /** The installer of a version: a zip (as an APK is) holding a note of what it stands for. */
    static byte[] installer(String version) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write(("古琴调音 " + version + " 安装包（后端替身生成的占位文件）\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
