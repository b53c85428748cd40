/*
 * Plain data holder with public fields that the constructor resets to zero or null.
 */
package wolf;

public final class LevelInfo
{
	public int frameCount;
	public String[] names;
	public String[] descriptions;
	public int cost;
	
	protected LevelInfo(PlayScene owner) {
		this.frameCount = 0;
		this.names = null;
		this.descriptions = null;
		this.cost = 0;
	}
}
