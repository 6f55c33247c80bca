/*
 * Entry point of the MIDlet lifecycle, keeping the display, canvas, resources and either the menu
 * screen or the running game in static fields shared by the whole program. On the first startApp
 * it builds the full-screen canvas and runs initGame, which loads resources and starts the menu's
 * screen thread. createGame and returnToMenu switch between the menu and the game. destroyApp
 * stops both loops through static flags. The two static helpers load text and images from the
 * application's resources.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Mid extends MIDlet
{

    public static GameResources resources = null;
    public static Mid instance;
    public static Display display;
    public static MainScreen mainScreen = null;
    public static BlockGame game = null;
    public static boolean started;
    public static boolean loaded;
    public static boolean running;
    public static boolean destroyed;
    public static String version;
    public static boolean firstRun;
    public static GameView canvas;

    /**
     * Canvas stays null until the first startApp creates it, which pauseApp relies on.
     */
    static
    {
        started = false;
        loaded = false;
        running = true;
        destroyed = false;
        firstRun = true;
        canvas = null;
    }

    public Mid()
    {
        // Any failure is swallowed so construction always succeeds; version then keeps its default
        // of null.
        try
        {
            Mid.instance = this;
            loadVersion();
        }
        catch(Throwable throwable) { }
    }

    private void initGame()
    {
        BackgroundEffects.init();
        resources = new GameResources();
        resources.loadLayout();
        resources.loadOptions();
        // Language labels are loaded only when loadLanguages reports success, and that result is
        // also kept in enabled.
        resources.enabled = resources.loadLanguages();
        if(resources.enabled)
            resources.loadAllLanguageLabels();
        resources.loadText(true);
        mainScreen = new MainScreen(this, false);
        MainScreen.screenStart = System.currentTimeMillis();
        GameView.setMenuMode();
        Mid.canvas.updateSize();
        // The screen thread starts last, after resources, the menu screen, menu mode and canvas
        // size are all set.
        MainScreen.screenThread.start();
    }

    public final void loadVersion()
    {
        try
        {
            version = getAppProperty("MIDlet-Version");
            // getAppProperty gives null when the descriptor lacks the key, so an empty string is
            // stored instead.
            if(version == null)
                version = "";
        }
        catch(Throwable throwable) { }
    }

    /**
     * The game is released before a new MainScreen is built, so both never hold assets
     * together; callers must ensure game is non-null, since a null here is swallowed and
     * no new screen starts.
     */
    public final void returnToMenu()
    {
        try
        {
            game.releaseAssets();
            game = null;
            GameView.setMenuMode();
            mainScreen = new MainScreen(this, true);
            mainScreen.startThread();
            // The flag is used once: screen 7 is selected and the flag is cleared so later returns
            // skip it.
            if(GameResources.introShown)
            {
                mainScreen.setScreen((byte)7);
                GameResources.introShown = false;
            }
        }
        catch(Throwable t) { }
    }

    public final void createGame()
    {
        if(mainScreen != null)
        {
            mainScreen.releaseAssets();
            mainScreen = null;
        }
        try
        {
            // On failure the trace is printed and game stays null, with the menu already released.
            game = new BlockGame(null);
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
    }

    public final void startApp()
    {
        // The display is only fetched once, so this runs on the first start only
        if(display == null)
        {
            display = Display.getDisplay(this);
            canvas = new GameView();
            canvas.setFullScreenMode(true);
            display.setCurrent(canvas);
            canvas.updateSize();
            initGame();
        }
        else
            canvas.showNotify();
        destroyed = false;
    }

    public final void destroyApp(boolean unconditional)
        throws MIDletStateChangeException
    {
        // Throwing here asks the platform to keep the MIDlet running.
        if(!unconditional)
            throw new MIDletStateChangeException();
        try
        {
            destroyed = true;
            if(game != null)
            {
                // Loops are only signalled to stop through static flags, not waited for, and
                // notifyDestroyed runs even if this block fails.
                BlockGame.exiting = true;
                BlockGame.renderPending = true;
                BlockGame.running = false;
            }
            if(mainScreen != null)
            {
                MainScreen.running = false;
                mainScreen = null;
            }
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
        notifyDestroyed();
    }

    public final void pauseApp()
    {
        if(canvas != null)
            canvas.hideNotify();
    }

    public static final String readResource(String path)
        throws IOException
    {
        InputStream input = display.getClass().getResourceAsStream(path);
        // available() only sizes the buffer. Each byte becomes one char from 0 to 255, so
        // multi-byte text is not decoded.
        StringBuffer buf = new StringBuffer(input.available());
        do
        {
            int data;
            if((data = input.read()) == -1)
                break;
            buf.append((char)data);
        } while(true);
        input.close();
        return buf.toString();
    }

    public static final Image loadImage(String path)
    {
        Image image = null;
        try
        {
            // Any load failure leaves image null, so callers must check the result.
            image = Image.createImage(path);
        }
        catch(Exception exception) { }
        return image;
    }

}
