import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Stand-in for the web browser that hosted Predikat: a window holding the applet with a status
 * line under it. It does the browser's part and no more. Code base and document base are the
 * folder that holds Predikat.class.
 */
public class Browser extends Frame implements AppletStub, AppletContext
{
    Applet applet;
    URL base;
    Label status=new Label();

    /**
     * Shows the window holding the applet; init and start are left to the caller, as the applet
     * can only make images once it is displayable.
     */
    Browser(Applet applet,URL base)
    {
        super("Predikat");
        this.applet=applet;
        this.base=base;
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(200,200));
        add(applet,BorderLayout.CENTER);
        add(status,BorderLayout.SOUTH);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                leave();
            }
        });
        pack();
        setVisible(true);
    }

    public static void main(String[] args) throws Exception
    {
        Browser browser=new Browser(new Predikat(),new URL(Predikat.class.getResource("Predikat.class"),"."));
        browser.applet.init();
        browser.applet.start();
    }

    /**
     * Leaves the page as a browser does: stops and destroys the applet and ends the program.
     */
    void leave()
    {
        applet.stop();
        applet.destroy();
        dispose();
        System.exit(0);
    }

    public boolean isActive()
    {
        return true;
    }

    public URL getDocumentBase()
    {
        return base;
    }

    public URL getCodeBase()
    {
        return base;
    }

    public String getParameter(String name)
    {
        return null;
    }

    public AppletContext getAppletContext()
    {
        return this;
    }

    public void appletResize(int width,int height)
    {
    }

    public AudioClip getAudioClip(URL url)
    {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url)
    {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name)
    {
        return null;
    }

    public Enumeration<Applet> getApplets()
    {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url)
    {
        showDocument(url,"_self");
    }

    /**
     * Prints the page and leaves this one on the event thread, since the caller may be the
     * applet's own thread, which stop() kills.
     */
    public void showDocument(URL url,String target)
    {
        System.out.println(url+" "+target);
        EventQueue.invokeLater(this::leave);
    }

    public void showStatus(String text)
    {
        status.setText(text);
    }

    public void setStream(String key,InputStream stream)
    {
    }

    public InputStream getStream(String key)
    {
        return null;
    }

    public Iterator<String> getStreamKeys()
    {
        return Collections.emptyIterator();
    }
}
