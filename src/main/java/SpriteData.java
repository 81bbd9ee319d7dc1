/**
 * A sprite as ResourceReader.readBlock and GameCanvasBase.loadSpriteData read it: modules (x, y,
 * w, h on the sheet, four shorts each), frames (four bytes a part: module, flags, x, y), each
 * frame's collision and attack rect (left, top, right, bottom), and animations (frame, ticks
 * pairs) with their step counts.
 */
public final class SpriteData
{
	public short[] modules;
	public byte[][] frames;
	public byte[][] collisionRects;
	public byte[][] attackRects;
	public byte[] animationLengths;
	public byte[][] animations;
}
