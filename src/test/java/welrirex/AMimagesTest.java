/*
 * Tests the AMimages program through its own window. Each test writes numbered one-row PNG frames
 * into a temporary folder, starts the program, types the base path and frame count into its two
 * text fields, fires the Merge button's action, and then checks the written "_merged.png" or the
 * button label. The window, the text fields and the button are found once per test and reused by
 * later merge calls in the same test. The window is disposed after every test.
 */
package welrirex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AMimagesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private JFrame window;
	private final List<TextField> fields = new ArrayList<TextField>();
	private Button mergebutton;

	@After
	public void closeWindow() throws Exception {
		// Disposing on the event thread leaves the next test free to start a fresh window with the
		// same title.
		SwingUtilities.invokeAndWait(() -> window.dispose());
	}

	/** Starts the program once a test, fills its path and count fields and presses Merge. */
	private void merge(String base, String count) throws Exception {
		// JUnit builds a new instance for each test, so this runs once per test. A second merge
		// call in the same test reuses the found window and fields.
		if (window == null) {
			AMimages.main(new String[0]);
			for (Frame f : Frame.getFrames()) {
				// Frame.getFrames also returns frames disposed by earlier tests, so only the
				// displayable one with this title is taken.
				if (f.isDisplayable() && f.getTitle().equals("111_AMi_v0.1")) {
					window = (JFrame) f;
				}
			}
			collect(window.getContentPane());
		}
		// invokeAndWait returns only after the action has been handled on the event thread, so the
		// assertions that follow read the label it left.
		SwingUtilities.invokeAndWait(() -> {
			fields.get(0).setText(base);
			fields.get(1).setText(count);
			mergebutton.dispatchEvent(new ActionEvent(mergebutton, ActionEvent.ACTION_PERFORMED, ""));
		});
	}

	/**
	 * Depth-first search in component order. The first TextField found is taken as the path and
	 * the second as the count. If there are several buttons, the last one found is kept.
	 */
	private void collect(Container parent) {
		for (Component c : parent.getComponents()) {
			if (c instanceof TextField) {
				fields.add((TextField) c);
			} else if (c instanceof Button) {
				mergebutton = (Button) c;
			} else if (c instanceof Container) {
				collect((Container) c);
			}
		}
	}

	/** Writes a one-row frame, each pixel given as {red, green, blue, alpha}. */
	private void frame(String base, int number, int[]... pixels) throws Exception {
		frame(base, number, BufferedImage.TYPE_INT_ARGB, pixels);
	}

	private void frame(String base, int number, int type, int[]... pixels) throws Exception {
		BufferedImage image = new BufferedImage(pixels.length, 1, type);
		for (int x = 0; x < pixels.length; x++) {
			int[] p = pixels[x];
			image.setRGB(x, 0, p[3] << 24 | p[0] << 16 | p[1] << 8 | p[2]);
		}
		// For example, number 3 gives "shot_0003.png". Frame numbers are padded to four digits.
		ImageIO.write(image, "PNG", new File(base + String.format("_%04d.png", number)));
	}

	private static int[] rgba(BufferedImage image, int x) {
		int argb = image.getRGB(x, 0);
		// The unsigned shift keeps alpha in 0..255. An alpha byte of 0x80 gives 128 rather than a
		// negative number.
		return new int[] { argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24 };
	}

	@Test
	public void mergeWritesRoundedMeanOfCountedFramesOnly() throws Exception {
		String base = new File(folder.getRoot(), "shot").getPath();
		frame(base, 1, new int[] { 10, 200, 0, 255 }, new int[] { 50, 60, 70, 255 });
		frame(base, 2, new int[] { 11, 100, 3, 255 }, new int[] { 52, 60, 70, 128 });
		frame(base, 3, new int[] { 11, 0, 5, 255 }, new int[] { 54, 63, 71, 64 });
		frame(base, 4, new int[] { 255, 255, 255, 0 }, new int[] { 255, 255, 255, 0 });

		merge(base, "3");

		BufferedImage merged = ImageIO.read(new File(base + "_merged.png"));
		// With count 3, frame 4 is left out. Red is (10+11+11)/3 = 10.67, which rounds to 11. Blue
		// is 8/3 = 2.67, which rounds to 3.
		assertArrayEquals(new int[] { 11, 100, 3, 255 }, rgba(merged, 0));
		// Alpha is (255+128+64)/3 = 149. Red is the plain mean 52, not a mean weighted by alpha.
		assertArrayEquals(new int[] { 52, 61, 70, 149 }, rgba(merged, 1));
		assertEquals("100.0%", mergebutton.getLabel());
	}

	@Test
	public void mergeKeepsMeanWhenLastFrameHasNeitherAlphaNorFullColour() throws Exception {
		String base = new File(folder.getRoot(), "shot").getPath();
		frame(base, 1, new int[] { 200, 100, 50, 55 });
		// The one-bit image stores white with no alpha, so it reads back as (255,255,255,255).
		frame(base, 2, BufferedImage.TYPE_BYTE_BINARY, new int[] { 255, 255, 255, 255 });

		merge(base, "2");

		// The means are 227.5, 177.5, 152.5 and 155, so halves round up.
		assertArrayEquals(new int[] { 228, 178, 153, 155 }, rgba(ImageIO.read(new File(base + "_merged.png")), 0));
	}

	@Test
	public void missingFrameEndsMergeOnTheButtonWithoutWriting() throws Exception {
		String base = new File(folder.getRoot(), "shot").getPath();
		frame(base, 2, new int[] { 1, 2, 3, 4 });

		merge(base, "2");
		assertEquals("cannot read frame 1", mergebutton.getLabel());

		frame(base, 1, new int[] { 1, 2, 3, 4 });
		// Frames 1 and 2 now exist, so the merge stops at frame 3.
		merge(base, "3");
		assertEquals("cannot read frame 3", mergebutton.getLabel());
		assertFalse(new File(base + "_merged.png").exists());
	}

	@Test
	public void countZeroIsRefusedOnTheButton() throws Exception {
		String base = new File(folder.getRoot(), "shot").getPath();
		frame(base, 1, new int[] { 1, 2, 3, 4 });

		merge(base, "0");

		assertEquals("<<< 'count' must not be 0", mergebutton.getLabel());
		assertFalse(new File(base + "_merged.png").exists());
	}
}
