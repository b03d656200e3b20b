/*
 * Holds a rectangle's edges and size and draws its outline in the first of the given colors.
 */
import javax.microedition.lcdui.Graphics;

public class BorderRect {
	public int left;		 
	public int top;			 
	public int right;		 
	public int bottom;		 
	public int width;		 
	public int height; 	 
	public int lastWidth;			 
	public int lastHeight;		 

	private int[] colors;	 

	public BorderRect(int left, int top, int width, int height, int colors[]) {
		this.left = left;
		this.top = top;
		// Right and bottom are the origin plus the size, so width and height below come back
		// unchanged: left 10 and width 30 give right 40 and width 30.
		right = left + width;
		bottom = top + height;
		this.width = (right - this.left);
		this.height = (bottom - this.top);
		this.colors = colors;
	}
	
	// draws only a rectangle
	protected final void drawBorder(Graphics g) {
		try {
			 
			// The four lines run up the left edge, then along the top, down the right and along
			// the bottom. Any exception, such as an empty colors array, is swallowed.
			TextUtils.drawColoredLine(g, left, bottom, left, top, colors[0]);
			TextUtils.drawColoredLine(g, left, top, right, top, colors[0]);
			TextUtils.drawColoredLine(g, right, top, right, bottom, colors[0]);
			TextUtils.drawColoredLine(g, left, bottom, right, bottom, colors[0]);
			 
		} catch (Exception g1) {
		}
	}

}
