/*
 * MIDlet entry point: startApp shows one GameCanvas, which is built with this MIDlet, on the
 * display; exit runs destroyApp and then notifyDestroyed so the platform ends the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GoldMinerMidlet extends MIDlet {

	 Display display;
	    
	     private GameCanvas gameCanvas= new GameCanvas(this);
	
	    public GoldMinerMidlet() {
	      
	        display = Display.getDisplay(this);
	        
	    }
	
	    public void startApp() {
	        display.setCurrent(gameCanvas);
	    }
	
	    public void pauseApp() {
	    }
	
	    public void destroyApp(boolean unconditional) {
	    }
	
		public void exit() {
			destroyApp(true);
			notifyDestroyed();
		}
	
    

    
}
