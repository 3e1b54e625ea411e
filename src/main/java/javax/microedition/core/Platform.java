package javax.microedition.core;

// The host platform handed to CanvasHolder.attach.
public class Platform {
}
