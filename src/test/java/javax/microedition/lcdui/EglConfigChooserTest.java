package javax.microedition.lcdui;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.solsatra.android.host.MidpTestRunner;
import com.solsatra.android.host.StandInEgl;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLDisplay;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpTestRunner.class)
public class EglConfigChooserTest {
	private final StandInEgl egl = new StandInEgl();
	private final EGLDisplay display = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
	
	@Test
	public void picksTheConfigClosestToRgb444WithEnoughDepth() {
		StandInEgl.Config rgb565 = new StandInEgl.Config(EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 16);
		StandInEgl.Config shallow = new StandInEgl.Config(EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_DEPTH_SIZE, 8);
		StandInEgl.Config rgba8888 = new StandInEgl.Config(EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 24);
		this.egl.configs = List.of(rgba8888, shallow, rgb565);
		// StandInEgl.eglChooseConfig returns false until eglInitialize has run, so every test
		// initializes before choosing.
		this.egl.eglInitialize(this.display, new int[2]);
		
		EglConfigChooser chooser = new EglConfigChooser(null, 5, 6, 5, 0, 16, 0);
		// shallow is dropped for its 8-bit depth; of rgba8888 and rgb565, both deep enough, the
		// chooser takes rgb565 even though it is listed last.
		assertSame(rgb565, chooser.chooseConfig(this.egl, this.display));
	}
	
	@Test
	public void keepsToTheStencilItAsksFor() {
		StandInEgl.Config rgb565 = new StandInEgl.Config(EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 16);
		StandInEgl.Config stencil8 = new StandInEgl.Config(EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_STENCIL_SIZE, 8);
		this.egl.configs = List.of(rgb565, stencil8);
		this.egl.eglInitialize(this.display, new int[2]);
		
		EglConfigChooser chooser = new EglConfigChooser(null, 5, 6, 5, 0, 16, 8);
		// rgb565 lists no stencil, which StandInEgl reads as 0, so stencil8 wins despite its 8-bit
		// colour.
		assertSame(stencil8, chooser.chooseConfig(this.egl, this.display));
	}
	
	@Test
	public void failsWhenNoConfigHasTheDepth() {
		this.egl.configs = List.of(new StandInEgl.Config(EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 8));
		this.egl.eglInitialize(this.display, new int[2]);
		
		EglConfigChooser chooser = new EglConfigChooser(null, 5, 6, 5, 0, 16, 0);
		// A depth of 8 is below the 16 requested, so nothing matches and chooseConfig throws.
		assertThrows(IllegalArgumentException.class, () -> chooser.chooseConfig(this.egl, this.display));
	}
}
