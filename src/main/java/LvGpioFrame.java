import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;

/**
	* LvGpioFrame does the host's part of a browser or appletviewer for LvGpio:
	* a Frame that holds the applet, is its <code>AppletStub</code> and calls
	* init, start, stop and destroy as a page host does.
	*/
public class LvGpioFrame extends Frame implements AppletStub {
	final LvGpio applet = new LvGpio();
	
	private final URL			codeBase; // URL of the page the applet is loaded from
	
	
  /** Shows the applet loaded from the page at codeBase, then starts it.
	*/
	LvGpioFrame(URL codeBase) {
		super("LvGpio");
		this.codeBase = codeBase;
		
		applet.setStub(this);
		// The applet tag's size
		applet.setPreferredSize(new Dimension(400, 100));
		add(applet);
		pack();
		
		addWindowListener(new WindowAdapter() {
			public void windowIconified(WindowEvent e) {
				applet.stop();
			}
			public void windowDeiconified(WindowEvent e) {
				applet.start();
			}
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				dispose();
			}
		});
		
		setVisible(true);
		applet.init();
		applet.start();
	}
	
	public boolean isActive() {
		return true;
	}
	
	public URL getDocumentBase() {
		return codeBase;
	}
	
	public URL getCodeBase() {
		return codeBase;
	}
	
	public String getParameter(String name) {
		return null;
	}
	
	public AppletContext getAppletContext() {
		return null;
	}
	
	public void appletResize(int width, int height) {
	}
	
	
  /** Usage: java LvGpioFrame [page URL], by default http://localhost/
	*/
	public static void main(String[] args) throws MalformedURLException {
		new LvGpioFrame(new URL(args.length > 0 ? args[0] : "http://localhost/"));
	}
}
