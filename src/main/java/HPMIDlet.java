import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HPMIDlet extends MIDlet {

	private boolean started = false;
    public GameScreen mainScreen;

    public HPMIDlet() {
    	// Sets the static back-reference before the platform calls startApp, so code in GameScreen can
    	// reach this MIDlet from the first screen onward.
    	GameScreen.midlet = this;
	}

    public final void startApp() {
        // startApp runs again after a pause; create the screen only once
        if (!started) {
            mainScreen = new GameScreen();
            // Only the first start shows the screen; after a resume the display keeps showing
            // whatever was current.
            Display.getDisplay(this).setCurrent(mainScreen);
            started = true;
        }
    }
	
    public final void pauseApp() {
    }
    
    public final void destroyApp(boolean unconditional) {
    	notifyDestroyed();
    }
}
