/*
 * Averages a numbered series of PNG frames pixel by pixel into one merged PNG. The window takes a
 * base path and a frame count, and the button handler stores them in the static fields before
 * calling inifunction, processing and finalizing in that order. inifunction takes the size from
 * frame 1 and makes the accumulator, processing adds every frame into it and divides, and
 * finalizing writes the means out. These steps share the static fields, so they only work in that
 * order, and any failure is shown on the button label.
 */
package welrirex;

import java.awt.Button;
import java.awt.Color;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class AMimages {
	
	public static float progress = 0;

	/**
	 * Indexed as [x][y][channel], with channels red, green, blue, alpha. It holds running sums
	 * while frames are added, and after processing's last loop it holds the rounded means.
	 */
	public static int[][][] arRGBA;
	public static String sourcefile = "C:\\temp\\test1";
	public static int imagecount = 10;
	public static int imwidth = 0;
	public static int imheight = 0;
	public static int imtype = 0;

	


	public static BufferedImage inimage = null;
	
	public static Button gobutton;


	public static void main(String[] args) {


		JFrame thisgui = new JFrame("111_AMi_v0.1");
		thisgui.setLayout(new BoxLayout(thisgui.getContentPane(), BoxLayout.Y_AXIS));
		thisgui.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Label pathlabel = new Label("Base path+name (without '_0001.png'): ");
		
		TextField pathtext = new TextField("C:\\temp\\test1", 40);

		Label countlabel = new Label("count:");

		TextField counttext = new TextField("0", 5);

		gobutton = new Button("                         Merge                        ");
		ActionListener butonaction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// A count that does not parse leaves the earlier fields as they were and runs
					// nothing.
					imagecount = Integer.parseInt(counttext.getText());
				} catch (NumberFormatException ex) {
					gobutton.setLabel("<<< 'count' must be a number");
					return;
				}
				sourcefile = pathtext.getText();

				// A zero or negative count is refused here, which also keeps the later division by
				// imagecount from dividing by zero.
				if (imagecount > 0) {
					try {
						inifunction();
						processing();
						finalizing();
					} catch (IOException ex) {
						gobutton.setLabel(ex.getMessage());
					}
				} else {
					gobutton.setLabel("<<< 'count' must not be 0");
				}
			}
		};

		JPanel panel1 = new JPanel();
		panel1.add(pathlabel);
		thisgui.getContentPane().add(panel1);

		JPanel panel2 = new JPanel();
		panel2.add(pathtext);
		thisgui.getContentPane().add(panel2);
		
		JPanel panel3 = new JPanel();
		panel3.add(countlabel);
		panel3.add(counttext);
		panel3.add(gobutton);
		thisgui.getContentPane().add(panel3);
		
		gobutton.addActionListener(butonaction);


		thisgui.pack();
		thisgui.setVisible(true);
	}

	static void inifunction() throws IOException {
		
		
		try {
			inimage = ImageIO.read(new File(sourcefile+"_0001.png"));
		} catch (IOException e) {
			System.out.println("error");
			inimage = null;
		}
		// ImageIO.read gives null for a file that no reader takes, so both ways end the merge here.
		if (inimage == null) {
			throw new IOException("cannot read frame 1");
		}

		imwidth = inimage.getWidth();
		imheight = inimage.getHeight();
		imtype = inimage.getType();

		// Only frame 1 fixes the size, and every later frame is read over this same width and
		// height.
		arRGBA = new int[imwidth][imheight][4];
		
		System.out.println("width:"+imwidth+", height:"+imheight+", type:"+imtype);

	}
	
	static void processing() throws IOException {
		
		
		// Runs f from 1 to imagecount inclusive, so frame 1 is read again and counted once. With
		// base C:\temp\test1 and f=7 the name is C:\temp\test1_0007.png.
		for (int f = 1; f < imagecount+1; f++){
			
			try {
				
				inimage = ImageIO.read(new File(sourcefile+"_"+String.format("%04d",f)+".png"));
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("error while reading file");
				System.out.println(e);
				inimage = null;
			}
			// A missing frame ends the merge rather than adding the previous frame's pixels again.
			if (inimage == null) {
				throw new IOException("cannot read frame "+f);
			}
			
			for (int w = 0; w < imwidth; w++) {

				for (int h = 0; h < imheight; h++) {
					//GET THE pixel values
					int rgb = inimage.getRGB(w, h);
					Color c = new Color(rgb, true);

					int r = c.getRed();
					int g = c.getGreen();
					int b = c.getBlue();
					int a = c.getAlpha();

					//add to array
					arRGBA[w][h][0] = arRGBA[w][h][0] + r;
					arRGBA[w][h][1] = arRGBA[w][h][1] + g;
					arRGBA[w][h][2] = arRGBA[w][h][2] + b;
					arRGBA[w][h][3] = arRGBA[w][h][3] + a;

				}
			}
			
			
			// The percent of frames done, rounded to a whole number, for example f=3 of 10 gives
			// 30.0.
			progress = Math.round((float)f/imagecount*100);
			
			System.out.println(progress+"%");
			gobutton.setLabel(progress+"%");
			

		}//end of main loop, now divide:
		
		
		for (int w = 0; w < imwidth; w++) {
			for (int h = 0; h < imheight; h++) {
				for (int i = 0; i < 4; i++) {

					// Rounding to the nearest value: red sums 250+251=501 over 2 frames give
					// 250.5, which is stored as 251.
					float f = (float) arRGBA[w][h][i] / imagecount;
					arRGBA[w][h][i] = Math.round(f);
				}
			}
		}
		
		
	}
	
	static void finalizing() throws IOException {
		
		// A new ARGB image, as the last loaded frame may be paletted or have no alpha to hold the means.
		inimage = new BufferedImage(imwidth, imheight, BufferedImage.TYPE_INT_ARGB);
		for (int w = 0; w < imwidth; w++) {
			
			for (int h = 0; h < imheight; h++) {
				
				// This runs only after the division, so every channel is back in 0-255 as Color
				// requires.
				Color c = new Color(arRGBA[w][h][0], arRGBA[w][h][1], arRGBA[w][h][2], arRGBA[w][h][3]);
				inimage.setRGB(w, h, c.getRGB());
				
			}
		}

		
		// The result goes next to the frames as base_merged.png and replaces any file with that
		// name.
		File f = new File(sourcefile+"_merged.png");
		
		try {
			ImageIO.write(inimage, "PNG", f);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IOException("cannot write "+f.getName());
		}
	}


}
