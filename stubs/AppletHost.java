/*
 * Stand-in for the browser's applet host: does the browser's part and no more. It creates the
 * updater applet, hands it the page's code base and parameters, puts it in a window and starts it.
 * It is not part of the applet.
 *
 * Start: java -cp target/classes stubs/AppletHost.java <page URL> NAME=VALUE ...
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

@SuppressWarnings("removal")
public class AppletHost implements AppletStub, AppletContext {
    final URL page;
    final Map<String, String> parameters;
    final Updatercl applet = new Updatercl();
    final JFrame frame = new JFrame("Updater");
    /** The last document that the applet asked the browser to show. */
    volatile URL shownDocument;

    AppletHost(URL page, Map<String, String> parameters) {
        this.page = page;
        this.parameters = parameters;
    }

    public static void main(String[] args) throws MalformedURLException {
        Map<String, String> parameters = new HashMap<String, String>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        new AppletHost(new URL(args[0]), parameters).open();
    }

    void open() {
        applet.setStub(this);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(applet);
        frame.setSize(480, 320);
        applet.init();
        applet.start();
        frame.setVisible(true);
    }

    // AppletStub

    public boolean isActive() {
        return frame.isDisplayable();
    }

    public URL getDocumentBase() {
        return page;
    }

    public URL getCodeBase() {
        return page;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
    }

    // AppletContext: leaving the page is showDocument; the rest does nothing.

    public void showDocument(URL url) {
        System.out.println(url);
        shownDocument = url;
        applet.stop();
        applet.destroy();
        frame.dispose();
    }

    public void showDocument(URL url, String target) {
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.emptyEnumeration();
    }

    public void showStatus(String status) {
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
