// The host's part that a browser plays for the applet, and no more:
// java -cp target/classes example/AppletViewer.java CODEBASE-URL LABEL
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;

public class AppletViewer {
	/**
	 * Plays the browser's part in a fixed order: stub first, then size, init and start, so the
	 * returned applet is already started. The stub reports itself active, gives the same URL as
	 * both document and code base, and has no applet context.
	 */
	static ShowTrafficLoadStatus host(String codeBase, String label) throws MalformedURLException {
		URL url = new URL(codeBase);
		ShowTrafficLoadStatus applet = new ShowTrafficLoadStatus();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return url; }
			public URL getCodeBase() { return url; }
			// Only this exact parameter name yields the label; every other name gets null.
			public String getParameter(String name) { return name.equals("Label_Utilizaiton") ? label : null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		applet.setSize(300, 40);
		applet.init();
		applet.start();
		return applet;
	}

	public static void main(String[] args) throws MalformedURLException {
		ShowTrafficLoadStatus applet = host(args[0], args[1]);
		Frame frame = new Frame("Traffic load");
		frame.add(applet);
		frame.setSize(320, 80);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Stopped before the JVM exits, as a browser would on leaving the page.
				applet.stop();
				System.exit(0);
			}
		});
		frame.setVisible(true);
	}
}
