/*
 * Plain data holder with package-visible fields and no methods, set directly.
 */
package b;

public final class Animation
{
	byte mode;
	int width;
	int height;
	int left;
	int top;
	
	int delay;
	boolean paused;
	boolean looping;
	int frameIndex;
	int frames;

}
