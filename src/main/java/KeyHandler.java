/**
 * The menu cursor that GameCanvasBase.createKeyHandler makes: selected is the chosen row.
 */
public abstract class KeyHandler
{
	public int selected;

	public abstract void reset();

	public abstract void handleKey(int key, int maxIndex, int stepSize);

	public abstract boolean isSelectKey(int key);
}
