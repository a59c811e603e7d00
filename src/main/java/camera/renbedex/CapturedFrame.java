/*
 * Holds the final image bytes together with the document corners; both arrays are stored as
 * passed, not copied.
 */
package camera.renbedex;

public class CapturedFrame
{
	public final byte[] imageData;
	public final int[][] corners;

	public CapturedFrame(byte[] data, int[][] corners) { this.corners = corners; this.imageData = data; }

	public byte[] getImageData() { return imageData; }

	public int[][] getCorners() { return corners; }
}
