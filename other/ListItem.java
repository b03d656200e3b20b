/*
 * Default layout for list rows: one screen-wide column, the standard row height, maxLines -1 and a
 * medium plain proportional font.
 */
import javax.microedition.lcdui.Font;

public abstract class ListItem {
	// column widths
	public int[] columnWidths = {FormEx.SCREEN_WIDTH};			
	
	// height of row
	public int rowHeight = FormEx.ROW_HEIGHT;
	
	// maximum number of lines to display
	public int maxLines = -1;
	
	// text alignment
	public int alignment = FormEx.ALIGN_MODE == 0 ? 0 : 1;
	
	public Font font = FormEx.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);	
}
