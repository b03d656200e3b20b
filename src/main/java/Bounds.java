/**
 * Holds a rectangle's four edge coordinates as protected fields; the constructor and setBounds
 * store them unchanged, without checking their order.
 */
public class Bounds {

    protected int left, top, right, bottom;

    public Bounds(int left, int top, int right, int bottom) {
        setBounds(left, top, right, bottom);
    }

    public final void setBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
