/*
 * Runs the game on one canvas and one worker thread. The constructor builds an off-screen back
 * buffer, picks the text language from the stored record or the app property, loads the fonts and
 * sounds, creates the menu and starts in the menu scene. run() loops on the thread: it updates the
 * current scene (menu when sceneType is 0, stage when 1), draws it into the back buffer and asks
 * for a repaint, where paint copies the buffer to the screen. Most state is static and shared with
 * the other screens, including the scene type, the fonts and the flags set by numeric key codes.
 * pause, requestExit and shutdown only set flags that the loop acts on in its next pass.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public static int screenWidth;

    public static int screenHeight;

    private Graphics graphics;

    /**
     * True while run draws into the back buffer, so that paint does not copy a half-drawn frame.
     */
    private boolean painting;

    /**
     * Selects the scene: 0 is the menu and 1 is the stage, in updateScene, paintScene, showNotify
     * and the pause handling in run.
     */
    public static byte sceneType;

    /**
     * Time at the start of the latest update. sleepFrame measures the rest of the frame from it,
     * and showNotify resets it.
     */
    public static long lastFrameTime;

    public static boolean softkeySwap;

    public static boolean showOverlay;

    /**
     * Changed only through setMirrored, which also sets the live stage's maxTime.
     */
    private static boolean mirrored;

    public static boolean pendingFlag;

    public static MahJongQuest midlet;

    public static BitmapFont fontSmall;

    public static BitmapFont fontNumbers;

    public static GameScreen stage;

    public static MenuScreen menu;

    public static KeyHandler input;

    public static GameCanvas instance;

    public Thread thread;

    public static SoundPlayer soundPlayer;

    public static boolean useEnglish;

    public static boolean firstRun;

    public static boolean resetRequested;

    public static boolean reloadRequested;

    public static boolean skipIntro;

    /**
     * Off-screen image that every scene draws into. paint copies it to the display in one call.
     */
    private static Image backBuffer;

    /**
     * Becomes true on the first showNotify. From then on resume no longer starts the thread.
     */
    private boolean shown = false;

    /**
     * Set by pause and cleared by showNotify. While it is true, run skips updating and drawing but
     * keeps pacing and handling pauses.
     */
    private boolean hidden = false;

    /**
     * Loop condition of run. shutdown and requestExit set it.
     */
    private boolean stopRequested = false;

    /**
     * Set only by shutdown, so that run does not also call notifyDestroyed.
     */
    private boolean destroyed = false;

    private static boolean unlocked;

    public static boolean showGrid;

    public static boolean showHitbox;

    private static ResourceLoader context;

    /**
     * Tells run to handle a pause or an exit in its next pass. pause and requestExit set it.
     */
    private boolean repaintPending = false;

    /**
     * Starts true. resume sets it false, and run sets it true again when it ends. shutdown waits
     * for it.
     */
    private boolean stopped = true;

    public static boolean pauseRequested;

    private long lastFpsTime;

    private int frameCount;

    private int fps;

    private int lastFps;

    /**
     * Digits of the frame rate, rewritten only when the value changes.
     */
    private byte[] fpsBuffer = new byte[ 4 ];

    /**
     * True after key 128 until a code of four or more digits has been entered.
     */
    private boolean numberEntry;

    private int numberValue;

    private boolean showMemory;

    /**
     * Digits of the free heap size, rewritten on every paint.
     */
    private byte[] memBuffer = new byte[ 20 ];

    /**
     * While this is false, paint draws nothing at all.
     */
    public static boolean drawEnabled;
    
    static {
         GameCanvas.softkeySwap = false;
         GameCanvas.unlocked = false;
         GameCanvas.showGrid = false;
         GameCanvas.showHitbox = false;
         GameCanvas.pauseRequested = false;
         GameCanvas.drawEnabled = true;
    }

    public GameCanvas( MahJongQuest midlet )
    {
        GameCanvas.screenWidth = this.getWidth();
        GameCanvas.screenHeight = this.getHeight();
        GameCanvas.context = new ResourceLoader( );
        GameCanvas.instance = this;
        GameCanvas.resetRequested = false;
        // Created once at screen size. Every scene draws through this.graphics, and paint shows
        // the result.
        GameCanvas.backBuffer = Image.createImage( GameCanvas.screenWidth, GameCanvas.screenHeight );
        this.graphics = GameCanvas.backBuffer.getGraphics();
        this.graphics.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
        GameCanvas.midlet = midlet;
        boolean languageSet = false;
        final byte[] langBuffer = new byte[1];
        // -1 matches none of the stored codes 0 to 4, so if no stored value is read, only the app
        // property can choose a language.
        langBuffer[0] = -1;
        // The first run is taken to be the case where the "firstTime" record could not be read.
        GameCanvas.firstRun = !RecordStorage.readRecord( "firstTime", langBuffer );

        GameCanvas.softkeySwap = GameCanvas.midlet.getAppProperty( "SOFTKEY_SWAP" ) != null;
        GameCanvas.fontSmall = new BitmapFont( "/fnt1.png", "/fnt1.font", "/fnt1.def" );

        final StringBuffer lang = new StringBuffer();
        lang.append( midlet.getAppProperty( "UNITYLANGUAGE" ) );

        GameCanvas.useEnglish = false;
        // Checks are made in the order EN, FR, IT, DE, ES, and the property or the stored code may
        // match. For example, with no property and a stored byte of 2, it.dat is loaded. The
        // chosen code is written back so later runs keep it. When nothing matches, English is
        // loaded, useEnglish is set and nothing is stored.
        if ( lang.toString().equals( "EN" ) || langBuffer[0] == 0 )
        {
            GameCanvas.fontSmall.loadData( "/en.dat" );
            GameCanvas.fontSmall.loadData( "/text.dat" );
            langBuffer[0] = 0;
            RecordStorage.writeRecord( "firstTime", langBuffer, langBuffer.length );
            languageSet = true;
        }
        else if ( lang.toString().equals( "FR" ) || langBuffer[0] == 1 )
        {
            GameCanvas.fontSmall.loadData( "/fr.dat" );
            GameCanvas.fontSmall.loadData( "/text.dat" );
            langBuffer[0] = 1;
            RecordStorage.writeRecord( "firstTime", langBuffer, langBuffer.length );
            languageSet = true;
        }
        else if ( lang.toString().equals( "IT" ) || langBuffer[0] == 2 )
        {
            GameCanvas.fontSmall.loadData( "/it.dat" );
            GameCanvas.fontSmall.loadData( "/text.dat" );
            langBuffer[0] = 2;
            RecordStorage.writeRecord( "firstTime", langBuffer, langBuffer.length );
            languageSet = true;
        }
        else if ( lang.toString().equals( "DE" ) || langBuffer[0] == 3 )
        {
            GameCanvas.fontSmall.loadData( "/ge.dat" );
            GameCanvas.fontSmall.loadData( "/text.dat" );
            langBuffer[0] = 3;
            RecordStorage.writeRecord( "firstTime", langBuffer, langBuffer.length );
            languageSet = true;
        }
        else if ( lang.toString().equals( "ES" ) || langBuffer[0] == 4 )
        {
            GameCanvas.fontSmall.loadData( "/sp.dat" );
            GameCanvas.fontSmall.loadData( "/text.dat" );
            langBuffer[0] = 4;
            RecordStorage.writeRecord( "firstTime", langBuffer, langBuffer.length );
            languageSet = true;
        }
        else
        {
            GameCanvas.useEnglish = true;
            GameCanvas.fontSmall.loadData( "/en.dat" );
            GameCanvas.fontSmall.loadData( "/text.dat" );
        }

        // After this, useEnglish is true on every run except a first run where a language matched.
        if ( !GameCanvas.firstRun )
        {
            if ( languageSet )
            {
                GameCanvas.useEnglish = true;
            }
        }

        // If building the numbers font throws NullPointerException, the small font is used for
        // numbers as well.
        try
        {
            GameCanvas.fontNumbers = new BitmapFont( "/numbers.png", "/numbers.font", "/fnt1.def" );
            GameCanvas.fontNumbers.copyDataFrom( GameCanvas.fontSmall );
        }
        catch ( NullPointerException ex )
        {
            GameCanvas.fontNumbers = GameCanvas.fontSmall;
        }
        GameCanvas.soundPlayer = ResourceLoader.loadSounds();
        GameCanvas.menu = new MenuScreen( GameCanvas.context );
        // Sound is on only when option 0 is stored as 1.
        GameCanvas.soundPlayer.setEnabled( RecordStorage.getOption( 0 ) == 1 );
        GameCanvas.menu.resetIntro();
        

        // Starts in the menu scene. The thread is created here but started only by resume.
        enterMenu();
        this.thread = new Thread( this );
        GameCanvas.input = new KeyHandler( this );
    }

    public static boolean isMirrored()
    {
        return GameCanvas.mirrored;
    }

    public static void setMirrored( final boolean mirrored )
    {
        GameCanvas.mirrored = mirrored;
        // 420 when mirrored, otherwise 570. GameScreen.live must be non-null when this is called.
        GameScreen.live.maxTime = ( mirrored ? 420 : 570 );
    }

    /**
     * The first call creates the stage. Later calls keep it and replace the loader's intro images
     * with the title image.
     */
    public static void refreshScene()
    {
        if ( GameCanvas.stage == null )
        {
            GameCanvas.stage = new GameScreen( GameCanvas.context );
        }
        else
        {
            GameCanvas.context.releaseIntroImages();
            GameCanvas.context.loadTitleImage();
        }
    }

    public final void run()
    {
        this.stopRequested = false;
        while ( !this.stopRequested )
        {
            if ( !this.hidden )
            {
                this.updateScene();
                this.painting = true;
                paintScene( this.graphics );
                this.painting = false;
                // hidden is checked again because hideNotify can set it on another thread while
                // the frame is being drawn.
                if ( !this.hidden )
                {
                    this.repaint();
                    this.serviceRepaints();
                }
            }
            // Handles a flag from pause or requestExit once. In the stage, state 3 or a pending
            // transition is confirmed, otherwise the stage is paused, and the board is saved
            // either way. In the menu, states 0 and 1 raise pauseRequested.
            if ( this.repaintPending )
            {
                this.repaintPending = false;
                if ( GameCanvas.sceneType == 1 )
                {
                    if ( GameCanvas.stage.state == 3 || GameCanvas.stage.pendingTransition )
                    {
                        GameCanvas.stage.confirmed = true;
                    }
                    else
                    {
                        GameCanvas.stage.onPause();
                    }
                    Board.commitSave();
                }
                if( sceneType == 0 )
                {
                   if( menu.state == 0 ||
                         menu.state == 1  )
                   {
                      pauseRequested = true;
                   }
                }
                // Drops key state gathered before the pause so it is not acted on after resuming.
                this.input.clearKeyMask();
            }
            // Waits out the rest of an 83 ms frame, which is about 12 frames a second.
            sleepFrame( 83 );
        }
        // Reached only after stopRequested is set. Sound stops and a stage game is saved before
        // the midlet is destroyed.
        GameCanvas.soundPlayer.stopAll();
        if ( GameCanvas.sceneType == 1 )
        {
            Board.commitSave();
        }
        if ( !this.destroyed )
        {
            GameCanvas.midlet.notifyDestroyed();
        }
        this.stopped = true;
    }
    
    /**
     * Called by the platform after repaint. It skips the copy while hidden or while run is
     * mid-draw, then draws any enabled overlays over the frame.
     */
    protected final synchronized void paint( final Graphics graphics )
    {
       if( !drawEnabled )
          return;
       if ( !this.hidden && !this.painting )
        {
            graphics.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
            graphics.drawImage( GameCanvas.backBuffer, 0, 0, 0 );
        }
       if ( GameCanvas.showOverlay )
        {
            this.paintFps( graphics );
        }
       if ( this.showMemory )
        {
            this.paintMemory( graphics );
        }
    }

    protected final synchronized void hideNotify()
    {
        // pause sets hidden and flags the pause for run. The clips are then released, and
        // showNotify builds a new player.
        this.pause();
        GameCanvas.soundPlayer.releaseAll();
    }

    protected final synchronized void showNotify()
    {
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        // A new sound player is loaded on every show. In the menu it stays silent, and in the
        // stage it follows option 0.
        if ( GameCanvas.soundPlayer != null )
        {
        	GameCanvas.soundPlayer = ResourceLoader.loadSounds();
            if ( GameCanvas.sceneType == 0 )
            {
            	GameCanvas.soundPlayer.setEnabled( false);
            }
            else
            {
            	GameCanvas.soundPlayer.setEnabled( RecordStorage.getOption( 0 ) == 1);
            }
        }
        this.shown = true;
        this.hidden = false;
        // Marks the whole current scene dirty, since the screen may have been covered while
        // hidden.
        if ( GameCanvas.sceneType == 1 )
        {
            if ( GameCanvas.stage != null )
            {
                GameScreen.live.redrawFrame = false;
                GameScreen.live.redrawBackground = true;
                GameScreen.topDirty = true;
                GameScreen.bottomDirty = true;
            }
        }
        else
        {
        	menu.needsRedraw = true;
        	menu.fullRedraw = true;
        }
    }

    protected final void keyPressed( final int keyCode )
    {
        this.input.handleKey( keyCode );
    }

    protected final void keyReleased( final int keyCode )
    {
        // Clears the mask for any released key, whatever its code.
        this.input.clearKeyMask2();
    }

    public final void resume()
    {
        this.stopped = false;
        this.input.clearKeyMask();
        // The thread is started only while the canvas is neither shown nor hidden. Later calls
        // just clear stopped and the key mask.
        if ( !this.hidden && !this.shown )
        {
            this.thread.start();
        }
    }

    public final void pause()
    {
        // Only the first pause after a show sets repaintPending, so run handles each hide once.
        if ( !this.hidden )
        {
            this.hidden = true;
            this.repaintPending = true;
        }
        if ( GameCanvas.soundPlayer != null )
        {
        	GameCanvas.soundPlayer.stopAll();
        }
    }

    protected final void shutdown()
    {
        this.destroyed = true;
        this.stopRequested = true;
        // Blocks the caller, yielding, until run has ended.
        while ( !this.stopped )
        {
            Thread.yield();
        }
        this.thread = null;
    }

    public static void requestExit()
    {
    	// Ends the loop from any thread. run then stops sounds, saves a stage game and calls
    	// notifyDestroyed, because destroyed is still false.
    	GameCanvas.instance.repaintPending = true;
    	GameCanvas.instance.stopRequested = true;
    }

    /**
     * Reads debug keys, stamps the frame time and updates the current scene. It switches scenes
     * when the scene signals: startedFromMenu on the menu moves to the stage, and boardStarted on
     * the stage returns to the menu.
     */
    private void updateScene()
    {
        this.readKeys();
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        switch ( GameCanvas.sceneType )
        {
	        case 0:
	        	GameCanvas.menu.update();
	            if ( GameCanvas.menu.startedFromMenu )
	            {
	            	GameCanvas.soundPlayer.stopAll();
	            	GameCanvas.menu.startedFromMenu = false;
	                enterStage();
	            }
	            break;
	        case 1:
	        	GameCanvas.stage.update();
	            if ( GameCanvas.stage.boardStarted )
	            {
	                GameCanvas.stage.boardStarted = false;
	                enterMenu();
	                // A reload request opens menu state 3. A reset request and the default case
	                // both open state 2, and the reset flag is cleared.
	                if ( GameCanvas.reloadRequested )
	                {
	                    GameCanvas.reloadRequested = false;
	                    GameCanvas.menu.setState( 3 );
	                }
	                else if ( GameCanvas.resetRequested )
	                {
	                    GameCanvas.resetRequested = false;
	                    GameCanvas.menu.setState( 2 );
	                }
	                else
	                {
	                    GameCanvas.menu.setState( 2 );
	                }
	            }
	            break;
        }
        this.updateFps();
        // The key mask is cleared after every update.
        this.input.clearKeyMask();
    }

    private static void sleepFrame( final int frameMillis )
    {
        try
        {
            final int delay;
            // For example, with frameMillis of 83 and 30 ms spent since lastFrameTime, it sleeps
            // 53 ms. At 83 ms or more spent, it does not sleep.
            if ( ( delay = (int)( frameMillis - ( System.currentTimeMillis() - GameCanvas.lastFrameTime ) ) ) > 0 )
            {
                Thread.sleep( delay );
            }
        }
        catch ( InterruptedException ex )
        {
            System.err.println( ex );
        }
    }

    private void updateFps()
    {
        // Once more than 1000 ms have passed, the count becomes fps and counting restarts. The
        // frame that closes a window is not counted.
        if ( System.currentTimeMillis() - this.lastFpsTime > 1000L )
        {
            this.lastFpsTime = System.currentTimeMillis();
            this.fps = this.frameCount;
            this.frameCount = 0;
            return;
        }
        ++this.frameCount;
    }

    /**
     * run passes the back buffer's graphics here. A sceneType other than 0 or 1 draws nothing.
     */
    private static synchronized void paintScene( final Graphics graphics )
    {
        switch ( GameCanvas.sceneType )
        {
	        case 0:
	        	GameCanvas.menu.paint( graphics );
	            return;
	        case 1:
	        	GameCanvas.stage.paint( graphics );
	            return;
        }
    }

    public static void enterStage()
    {
        GameCanvas.sceneType = 1;
        GameCanvas.soundPlayer.setEnabled( RecordStorage.getOption( 0 ) == 1 );
    }

    public static void enterMenu()
    {
        GameCanvas.sceneType = 0;
        // Re-applies the menu's current state so that it sets itself up again on return.
        GameCanvas.menu.setState( MenuScreen.state );
    }

    private void paintFps( final Graphics graphics )
    {
        // Formats the number only when it changes, then draws it at the top-left corner.
        if ( this.lastFps != this.fps )
        {
            this.lastFps = this.fps;
            GameCanvas.fontNumbers.writeNumber( this.fps, this.fpsBuffer, 0 );
        }
        GameCanvas.fontNumbers.drawText( graphics, 0, 0, this.fpsBuffer );
    }

    private void paintMemory( final Graphics graphics )
    {
        // Draws free heap memory right-aligned at the top, using the measured width of the text.
        GameCanvas.fontNumbers.writeNumber( (int)Runtime.getRuntime().freeMemory(), this.memBuffer, 0 );
        GameCanvas.fontNumbers.drawText( graphics, GameCanvas.screenWidth - GameCanvas.fontNumbers.measure( this.memBuffer ), 0, this.memBuffer );
    }

    public static boolean isUnlocked()
    {
        return GameCanvas.unlocked;
    }

    public static boolean isSkipIntro()
    {
        return GameCanvas.skipIntro;
    }

    public static void setUnlocked( final boolean unlocked )
    {
        GameCanvas.unlocked = unlocked;
    }

    public static void setSkipIntro( final boolean skipIntro )
    {
        GameCanvas.skipIntro = skipIntro;
    }

    // Debug codes: key 128 starts entry, then digits build a number acted on once it reaches four digits
    private void readKeys()
    {
        // Pressing key 128 restarts entry and clears the value, even in the middle of a code.
        if ( GameCanvas.input.getKeyState( 128 ) != 0 )
        {
            this.numberEntry = true;
            this.numberValue = 0;
        }
        else if ( this.numberEntry )
        {
            int pressedKeys;
            // Any key in this mask shifts the value one decimal place. Bits 0x100 to 0x10000 then
            // add 1 to 9, and only the first matching bit counts. Other bits in the mask add
            // nothing and act as a 0.
            if ( ( pressedKeys = GameCanvas.input.getKeyState( 130880 ) ) != 0 )
            {
                this.numberValue *= 10;
                if ( ( pressedKeys & 0x100 ) != 0x0 )
                {
                    ++this.numberValue;
                }
                else if ( ( pressedKeys & 0x200 ) != 0x0 )
                {
                    this.numberValue += 2;
                }
                else if ( ( pressedKeys & 0x400 ) != 0x0 )
                {
                    this.numberValue += 3;
                }
                else if ( ( pressedKeys & 0x800 ) != 0x0 )
                {
                    this.numberValue += 4;
                }
                else if ( ( pressedKeys & 0x1000 ) != 0x0 )
                {
                    this.numberValue += 5;
                }
                else if ( ( pressedKeys & 0x2000 ) != 0x0 )
                {
                    this.numberValue += 6;
                }
                else if ( ( pressedKeys & 0x4000 ) != 0x0 )
                {
                    this.numberValue += 7;
                }
                else if ( ( pressedKeys & 0x8000 ) != 0x0 )
                {
                    this.numberValue += 8;
                }
                else if ( ( pressedKeys & 0x10000 ) != 0x0 )
                {
                    this.numberValue += 9;
                }
                // For example, 2, 0, 0, 5 builds 2, 20, 200 and then 2005, which toggles the
                // frame-rate overlay. Any value of 1000 or more ends entry, whether or not it
                // matches a code. Leading zeros keep the value small, so entry continues.
                if ( this.numberValue >= 1000 )
                {
                    this.numberEntry = false;
                    if ( this.numberValue == 2005 )
                    {
                        GameCanvas.showOverlay = !GameCanvas.showOverlay;
                    }
                    if ( this.numberValue == 2006 )
                    {
                        this.showMemory = !this.showMemory;
                    }
                    if ( this.numberValue == 2007 )
                    {
                        System.gc();
                    }
                    if ( this.numberValue == 2008 )
                    {
                        GameCanvas.unlocked = true;
                    }
                    if ( this.numberValue == 2009 )
                    {
                        GameCanvas.showGrid = !GameCanvas.showGrid;
                    }
                    if ( this.numberValue == 2010 )
                    {
                        GameCanvas.showHitbox = !GameCanvas.showHitbox;
                    }
                    if ( this.numberValue == 2011 )
                    {
                        setMirrored( !isMirrored() );
                    }
                    if ( this.numberValue == 2012 )
                    {
                        GameCanvas.skipIntro = true;
                    }
                    // Takes effect only while both a stage and a live game exist.
                    if ( this.numberValue == 2013 && GameCanvas.stage != null && GameScreen.live != null )
                    {
                        Board.timeLeft = 5;
                    }
                }
            }
        }
    }

    /**
     * Loads the text for codes 0 to 4 and ignores other codes. Unlike the constructor, it neither
     * reloads text.dat nor stores the code. The numbers font is then rebuilt from the small font,
     * with the same fallback.
     */
    public static void setLanguage( final int language )
    {
        switch ( language )
        {
	        case 0:
	            GameCanvas.fontSmall.loadData( "/en.dat" );
	            break;
	        case 1:
	            GameCanvas.fontSmall.loadData( "/fr.dat" );
	            break;
	        case 2:
	            GameCanvas.fontSmall.loadData( "/it.dat" );
	            break;
	        case 3:
	            GameCanvas.fontSmall.loadData( "/ge.dat" );
	            break;
	        case 4:
	            GameCanvas.fontSmall.loadData( "/sp.dat" );
	            break;
        }
        try
        {
            GameCanvas.fontNumbers = new BitmapFont( "/numbers.png", "/numbers.font", "/fnt1.def" );
            GameCanvas.fontNumbers.copyDataFrom( GameCanvas.fontSmall );
        }
        catch ( NullPointerException ex )
        {
            GameCanvas.fontNumbers = GameCanvas.fontSmall;
        }
    }
}
