/*
 * Renders a challenge string as a square grid image. createImage places the characters row by row
 * in a gridSize × gridSize grid drawn with Java 2D. getBase64Image encodes the result as a PNG
 * data URI, which createBase64Image returns. The font comes from a bundled TrueType file when it
 * loads, with a sans-serif fallback.
 */
package com.drametix.keycloak.agent.commons.utils;

import com.drametix.keycloak.agent.commons.common.Constants;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.jboss.logging.Logger;

public final class GridUtils {
    private GridUtils() {
        throw new IllegalAccessError("Utility class");
    }

    private static final Logger LOGGER = Logger.getLogger(GridUtils.class.getName());

    private static final int DESIRED_IMAGE_WIDTH = 240;
    private static final int BORDER_SIZE = 1;
    private static final int OUTER_BORDER_SIZE = BORDER_SIZE;
    private static final int HALF_BORDER_SIZE = 0;
    private static final int HALF_OUTER_BORDER_SIZE = 0;
    private static final Color BORDER_COLOR = new Color(121, 125, 156);
    private static final Color BACKGROUND_COLOR = Color.WHITE;
    private static final Color FONT_COLOR = Color.BLACK;
    private static final String FONT_PATH = Constants.LocalResourceUrls.DEFAULT_FONT_PATH + "/RobotoMono-Regular.ttf";

    public static String createBase64Image(final String challenge) {
        BufferedImage img = createImage(challenge);

        return getBase64Image(img);
    }

    private static BufferedImage createImage(final String challenge) {
        // The side length is the floor of the square root, so a 16-character challenge gives a 4×4
        // grid. An empty challenge makes gridSize zero, and the next division throws
        // ArithmeticException.
        int gridSize = (int)Math.sqrt(challenge.length());

        int cellSize = DESIRED_IMAGE_WIDTH / gridSize;
        // For 16 characters, cellSize is 240/4 = 60 and size is 60*4 + 1*3 + 2 = 245 pixels per
        // side.
        int size = cellSize * gridSize + BORDER_SIZE * (gridSize - 1) + 2;
        // 60-pixel cells give a 33.3-point font; the sans-serif fallback truncates it to 33.
        float fontSize = (float) (cellSize / 1.8);

        // create the image
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D gr = (Graphics2D)image.getGraphics();
        gr.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // get a readable font
        Font f = new Font(Font.SANS_SERIF, Font.PLAIN, (int) fontSize);
        // If the font file is missing or malformed, the error is logged and the fallback font
        // created above stays in use.
        try {
            Font ttfBase = Font.createFont(Font.TRUETYPE_FONT,new File(FONT_PATH));
            f = ttfBase.deriveFont(Font.PLAIN, fontSize);
        } catch (FontFormatException|IOException e) {
            LOGGER.error("Unable to load font "+FONT_PATH, e);
        }
        gr.setFont(f);

        // fill the background
        gr.setColor(BACKGROUND_COLOR);
        gr.drawRect(0, 0, size, size);
        gr.fillRect(0, 0, size, size);

        // draw the grid
        gr.setColor(BORDER_COLOR);
        int gridLineLen = size - HALF_OUTER_BORDER_SIZE;
        for(int i = 0; i < gridSize + 1; i++) {
            // Lines sit at multiples of cellSize + 1: with 60-pixel cells that is 0, 61, 122, 183
            // and 244, the last pixel of a 245-pixel image.
            int gridLineOffset = i * (cellSize + BORDER_SIZE) + HALF_BORDER_SIZE + HALF_OUTER_BORDER_SIZE;
            gr.drawLine(HALF_BORDER_SIZE, gridLineOffset, gridLineLen, gridLineOffset);
            gr.drawLine(gridLineOffset, gridLineLen, gridLineOffset, HALF_BORDER_SIZE);
        }

        // for each character in the challenge, draw the character in its grid location
        gr.setColor(FONT_COLOR);
        int cellOffset = OUTER_BORDER_SIZE;
        for(int i = 0; i < challenge.length(); i++) {
            String cha = challenge.substring(i, i + 1);
            // Row-major placement: index i goes to column i % gridSize and row i / gridSize, e.g.
            // index 5 in a 4×4 grid lands at column 1, row 1.
            int x = (i % gridSize) * (cellSize + BORDER_SIZE);
            int y = (i / gridSize) * (cellSize + BORDER_SIZE);

            // attempt to center the character in the cell. its strange, but manual positioning works best
            Rectangle2D sz = f.getStringBounds(cha, gr.getFontRenderContext());
            // Centres horizontally on half the glyph width. The baseline sits a third of the text
            // height below the cell middle, and both coordinates shift by the one-pixel outer
            // border.
            x = (int) (x + cellSize / 2 - sz.getWidth() / 2d + cellOffset);
            y = (int) (y + cellSize / 2 + sz.getHeight() / 3d + cellOffset);

            gr.drawString(cha, x, y);
        }

        return image;
    }

    private static String getBase64Image(final BufferedImage image) {
        String src = null;

        // write it to a byte array and convert to a base64 string
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "PNG", out);
            byte[] bytes = out.toByteArray();

            String base64bytes = Base64.encodeBase64String(bytes);
            src = "data:image/png;base64," + base64bytes;
        } catch (IOException e) {
            LOGGER.error("Unable to generate Base64 string for the given image", e);
        }

        // Null when PNG writing fails, so callers get null instead of an exception.
        return src;
    }
}
