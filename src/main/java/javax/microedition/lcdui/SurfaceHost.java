/*
 * GlSurfaceThread implements it: width and height read zero until the surface first changes size,
 * and postInvalidate asks for one frame.
 */
package javax.microedition.lcdui;

// What a GameCanvas forwards to: the view it is shown in and the thread that draws it.
interface SurfaceHost {
	RenderSurface getController();
	int getWidth();
	int getHeight();
	void postInvalidate();
}
