/*
 * Runs an aquarium game as a state machine keyed by the numeric screenState. update() reads the
 * KeyHandler flags, turns finished ServerSync requests into message screens, then switches on
 * screenState to react to keys and pick the next screen; paint() draws whatever that state shows.
 * Startup runs inside paint: state 1 to 2 (logos), 3 (splash), 4 (image cache) and 23, where
 * advanceLoading() runs one stage per frame until the main menu (state 5) opens. changeState()
 * records the previous state and menu, so back keys and message screens can return. Layout values
 * computed during loading are shared static fields read by both update and paint.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import phone.Midlet;

public final class Game
{
	/**
	 * Set by start() once the first state change has been requested.
	 */
	public static boolean started = false;

	/**
	 * Logo currently on screen; paint state 2 drops it after 2500 ms and loads the next "logo" +
	 * logoIndex image until none is found.
	 */
	public static Image	logoImage = null;
	public static	int	logoIndex = 0;
	public static long	logoShownAt = 0L;

	/**
	 * Menu that was current before the last changeState call; the scrolling text screen (21)
	 * returns to it.
	 */
	public static Menu	previousScreen	= null;

	/**
	 * Current screen number read by both update() and paint(); 11 is the error screen, which
	 * changeState never leaves.
	 */
	public  static byte screenState = 0;
	public  static byte	previousState;

	/**
	 * Text for the message screens 17 and 108; paint wraps it the first time, when its
	 * maxLineWidth is still 0.
	 */
	public static StyledText messageText	= null;

	/**
	 * Time of the last toggle of the water quality icon blink on the game view.
	 */
	public static long blinkTime;
	public static boolean blinkOn = true;

	/**
	 * Strip of 17-pixel icons; each is drawn by clipping a 17x17 window and shifting the image
	 * left by the icon's offset.
	 */
	public static Image iconsImage = null;

	/**
	 * Line numbers, within the combined help page texts[85], of the 11 indented help entries;
	 * filled while texts load and used by paint state 21 to place icons.
	 */
	public static int[] scrollPositions = new int[11];

	// Offsets of the help icons inside the pictograms image
	public static final int[] helpIconOffsets = { 0, 170, 51, 102, 51, 85, 68, 153, 51, 136, 85 };

	/**
	 * Left edge of the loading progress bar; its width is the screen width minus 12, so it has 6
	 * pixels of margin on each side.
	 */
	public static short	progressBarX = 6;

	/**
	 * Box that frames the selected fish in the shop and sell screens; stage 60 moves it to the top
	 * left on screens narrower than 176 pixels.
	 */
	public static short	hudWidth = 75;
	public static short	hudHeight = 50;
	public static boolean	hudLeft = true;
	public static short	hudX = 13;
	public static short	hudY = 5;

	/**
	 * Fish kind shown in the shop (state 14); -1 means none yet, so the first update there steps
	 * to kind 0.
	 */
	public static int selectedFish = -1;

	/**
	 * Computed once from the default HUD values when the class initialises; later changes to hudX
	 * do not move it, so stage 60 assigns it directly on narrow screens.
	 */
	public static int	hudTextX = hudX + hudWidth + 15;
	public static int	hudTextY = hudY - 1;

	/**
	 * Sprite drawn inside the HUD box; its image is swapped to the fish being browsed or sold, and
	 * cursorTime paces its frames at 100 ms.
	 */
	public static AnimatedSprite cursorSprite = null;
	public static long	cursorTime;

	/**
	 * Geometry of the scrolling text screen; scrollY is the 1-based first visible line and
	 * listVisibleItems the lines that fit.
	 */
	public static int listX = 10;
	public static int listY = 20;
	public static int listWidth;
	public static int listVisibleItems = 17;
	public static int scrollY = 1;

	/**
	 * Scroll state of the fish description in the shop, counted in lines like scrollY;
	 * optionsMaxItems is the wrapped line count.
	 */
	public static int optionsX = 10;
	public static int optionsScroll = 1;
	public static int optionsVisibleItems;
	public static int optionsHeight;
	public static int optionsMaxItems;

	public static int itemInfoX = 10;
	public static int itemInfoY = hudY + hudHeight + 10;

	/**
	 * The scroll bar is a vertical line at scrollBarX with a 3-pixel thumb sized by the visible
	 * share of the text.
	 */
	public static int scrollBarX;
	public static int scrollBarHeight;

	/**
	 * Text shown by state 21 and its wrapped line count, both set right before entering that
	 * state.
	 */
	public static StyledText scrollText = null;
	public static int listMaxItems;

	/**
	 * Tank slot shown on the sell screen (19); -1 means none, so the next update picks the first
	 * occupied slot.
	 */
	public static int selectedSlot = -1;

	/**
	 * Stat bars are clipped copies of a bar image whose width sets barWidth; statbarsX and
	 * statbarsY are computed in stage 60.
	 */
	public static int barWidth;
	public static int statbarsX;
	public static int statbarsY = hudY + hudHeight + 40;
	public static int barSpacing = 20;
	public static int ageOffset = 30;

	/**
	 * barImage fills the oxygen bar; iconBarImage fills the energy, fullness, health and ecology
	 * bars.
	 */
	public static Image barImage = null;
	public static Image iconBarImage = null;

	public static int centerX;
	public static int centerY;

	public static StyledText infoText = null;
	public static int optionsWidth;

	/**
	 * Top of the fish description area in the shop; optionsHeight runs from here to near the
	 * screen bottom.
	 */
	public static int buyY = hudY + hudHeight + 45;

	/**
	 * drawLiveBack makes paint render the aquarium first; menuActive makes it draw the menu
	 * background instead of the game HUD.
	 */
	public static boolean drawLiveBack = false;
	public static boolean menuActive = false;

	public static Image boxImage = null;

	/**
	 * Pixel shift, +3 or -3, applied to a HUD arrow for 100 ms after it is pressed; drawHud resets
	 * it to 0.
	 */
	public static int	hudPulseRight;
	public static int	hudPulseLeft;

	/**
	 * Vertical centre of the 9-pixel arrows beside the HUD box: the shift binds after the
	 * subtraction, so 5 + (50 - 9 >> 1) = 5 + 20 = 25 with the defaults.
	 */
	public static int arrowsY = hudY + (hudHeight - 9 >> 1);

	public static Image	arrowsImage = null;

	public static long hudPulseTime;

	/**
	 * Whether the right and left HUD arrows are shown, that is whether another fish or slot exists
	 * in that direction.
	 */
	public static boolean hudNext = true;
	public static boolean hudPrev = false;

	private static Menu mainMenu = null;
	private static Menu buyMenu = null;
	private static Menu currentMenu = null;
	private static Menu helpMenu = null;
	private static Menu contestMenu = null;
	private static Menu secondMenu = null;
	private static Menu onlineMenu = null;
	private static Menu loginMenu = null;
	private static Menu infoMenu = null;
	private static Menu messageMenu = null;

	/**
	 * The aquarium model; it is created in stage 60 and many update and paint branches dereference
	 * it, so they only work once loading has passed that stage.
	 */
	private static Aquarium gameModel = null;

	/**
	 * Text 28 with a leading space, appended to the fish age in days on the sell screen.
	 */
	public String daysSuffix = null;

	/**
	 * Set when a purchase finds the tank full and opens the sell screen; backing out of that
	 * screen then returns to the shop.
	 */
	public static boolean returnToShop;

	private static Image netImage = null;
	/**
	 * Width of the net tile image, used as the step in both directions when tiling the menu
	 * background.
	 */
	private static byte tileSize;
	/**
	 * All UI strings by index, loaded from texts.bin; a few indexes are merged into others or left
	 * empty while loading.
	 */
	private static StyledText[] texts = null;

	/**
	 * Splash image; kept after loading only on wide screens, where the menu background draws it.
	 */
	private static Image splashImage = null;

	/**
	 * Size of the six-icon action panel on state 22; stage 60 shrinks it on narrow screens and
	 * widens it on 320-pixel-high screens.
	 */
	public static short	panelWidth		= (short)140;
	public static short	panelHeight		= (short)80;

	/**
	 * Grid of the action panel: the up and down keys move by columnsCount, and paint lays the
	 * icons out row by row.
	 */
	public static int columnsCount;
	public static int rows;

	/**
	 * Selected action icon, 0 to 5; left and right can push it past either end, and paint clamps
	 * it back before drawing.
	 */
	public static int selectedAction = 0;

	/**
	 * Strip of 34x32 action icons; icon i sits at x offset 34 * i, so offset 102 is the icon for
	 * action 3.
	 */
	public static Image pictoImage = null;
	public static AnimatedSprite arrowCursor = null;
	public static long arrowTime;

	public static int	panelX;
	public static int	panelY		= 50;
	public static int textY = panelY + panelHeight + 25;

	/**
	 * Money amounts are in hundredths and shown as whole part, dot, remainder: 300 shows as "3.0"
	 * and 20 as "0.20".
	 */
	public static short	moneyHave = 300;
	public static short price = (short)100;
	public static short	moneySpent = 0;
	/**
	 * Price text added to the SMS top-up prompt, from the SMS-Price property or else from text 32.
	 */
	public static String smsPrice = null;

	/**
	 * Layout gaps changed per screen height in stage 60: title above the action panel, action icon
	 * above confirmation menus, and item icon above the action icon.
	 */
	public static byte panelTitleGap = 10;
	public static byte actionIconOffset = 45;
	public static byte itemIconGap = 10;

	/**
	 * Left edge of a 34-pixel icon centred on the screen (centerX - 17).
	 */
	public static short iconCenterX;

	/**
	 * True when the screen is 320 pixels high; set in paint state 1, before loading stage 60 reads
	 * it.
	 */
	public static boolean wideScreen;

	private static ServerSync onlineManager = null;
	private static SmsSender smsManager = null;

	/**
	 * Where the message screen 105 goes when dismissed: state, menu and the menu index to restore.
	 */
	private static byte returnState = 100;
	private static Menu returnMenu = onlineMenu;
	private static byte returnIndex = 0;

	private static StyledText playerNameText = null;
	private static StyledText scoresTitle = null;
	private static StyledText picturesTitle = null;

	/**
	 * State reopened after a successful top-up so that the purchase that lacked money is repeated
	 * automatically.
	 */
	public static byte pendingState;

	// Repeats a purchase right after the money was topped up
	public static boolean autoPurchase;

	/**
	 * Handshake for the SMS screen 108: update sends only once smsPending is set and paint has
	 * drawn the waiting message, which sets smsScreenShown.
	 */
	public static boolean smsScreenShown = false;
	public static boolean smsPending = false;

	/**
	 * Names of the upgrade target levels, indexed by the current level minus 2 on the upgrade
	 * screen (16).
	 */
	public static final String LEVEL_NAMES[] = { "'oxg-2'", "'pxq-4a'" };

	/**
	 * Loading stage, doubling as the loading progress in percent; paint state 4 sets it to 50 and
	 * advanceLoading moves it through 60, 80 and 90 to 100.
	 */
	private static int stage;

	/**
	 * Set when a picture upload starts from the contest screen (109), so that its result returns
	 * there instead of to the online menu.
	 */
	public boolean	resumeOnScreenShot = false;

	/**
	 * Requests state 1; the first paint clears the screen and moves on to the logos.
	 */
	public static void start()
	{
		changeState( (byte) 1, null );
		started = true;
	}

	/**
	 * Called once per frame by paint state 23; each call runs one stage and returns the new stage,
	 * so the progress bar is redrawn between the slow steps. Any other stage value does nothing,
	 * and 100 means loading is done.
	 */
	private int advanceLoading()
	{
		switch( stage ) 
		{
		case 50:
		{
			// The price property is stored XOR-encoded
			String Sprice = ((MIDlet) Midlet.instance).getAppProperty( "Provider-Class" );
			if (Sprice!=null) {
				// The property is parsed as a short and XORed with a fixed constant; results of
				// 1000 or more are ignored and price keeps its default of 100. A non-numeric value
				// makes parseShort throw, and nothing in this method catches it.
				short price2 = (short)(Short.parseShort( Sprice ) ^ 0x5a9f);
				if (price2<1000) price = price2;
			}

			smsPrice = ((MIDlet) Midlet.instance).getAppProperty( "SMS-Price" );
			if (smsPrice!=null) {
				smsPrice = smsPrice.toLowerCase(); 
			}
			// Load fonts
			StyledText.loadFonts( new String[] { "num.fnt", "rus.fnt", "eng.fnt" } );
			stage = 60;
			break;
		}
		case 60:
		{
			// Narrow screens move the HUD box to the top left and put the arrows, item info and
			// buy area below it.
			if (Config.screenWidth < 176)
			{
				hudLeft = false;
				hudX = -3;
				hudY = 0;
				arrowsY = hudY + hudHeight;
				hudTextX = hudWidth;
				itemInfoX = hudWidth;
				itemInfoY = (short) arrowsY;
				panelWidth = 116;
				panelHeight = 70;
				buyY = arrowsY + 24;
				// The reduced line height feeds every layout value computed below, so it must
				// change before them.
				StyledText.lineHeight -= 2;
			}

			int textGap = 25;

			// Screen heights tune gaps and spacing; heights not listed keep the defaults set in
			// the field declarations.
			switch( Config.screenHeight )
			{
			case 116:
			case 128:
				panelTitleGap = (byte) StyledText.lineHeight;
				Menu.itemSpacing = 2;
				actionIconOffset = 35;
				ageOffset = Config.screenHeight == 116 ? 14 : 17;
				barSpacing = 18;
				textGap = 12;
				itemIconGap = 0;
				break;
			case 142:
			case 160:
			case 176:
				ageOffset = 22;
				panelTitleGap = (byte) StyledText.lineHeight;
				Menu.itemSpacing = 2;
				actionIconOffset = 40;
				itemIconGap = 4;
				textGap = 15;
				break;
			case 204:
			case 208:
			case 220:
				panelTitleGap = 15;
				break;
			case 320:
				panelWidth = 173;
				panelTitleGap = 30;
				buyY = hudY + hudHeight + 60;
				textGap = 25;
				break;
			default:
				break;
			}

			centerX = ( Config.screenWidth >> 1 );
			centerY = ( Config.screenHeight >> 1 );

			// Centres the panel, its caption line and the gap between them vertically; the whole
			// difference is halved. With height 208, panel 80, gap 25 and a line height of 13:
			// (208 - 80 - 25 - 13 - 2) >> 1 = 44, so textY = 44 + 80 + 25 = 149.
			panelY = Config.screenHeight - panelHeight - textGap - StyledText.lineHeight - 2 >> 1;
			textY = panelY + panelHeight + textGap;

			// Centres the two stat bars and the age line in the space below the HUD box; like the
			// panel, the whole sum is shifted right once.
			statbarsY = Config.screenHeight + hudY + 4 + hudHeight - barSpacing - ageOffset - StyledText.lineHeight >> 1;
			iconCenterX = (short) (centerX - 17);

			optionsWidth = Config.screenWidth - 20;
			listWidth = Config.screenWidth - 40;
			scrollBarX = Config.screenWidth - 10;
			// The list leaves listY pixels free above and below, so its height is the screen
			// height minus 2 * listY.
			scrollBarHeight = Config.screenHeight - (listY << 1);
			optionsHeight = Config.screenHeight - buyY - (wideScreen ? 20 : 15);

			// Whole lines only: a 168-pixel list with 13-pixel lines shows 12 lines.
			listVisibleItems = scrollBarHeight / StyledText.lineHeight;
			optionsVisibleItems = optionsHeight / StyledText.lineHeight;

			// Menu pictograms
			pictoImage	= Midlet.getImage( "actions" );

			// Menu arrows
			arrowsImage	= Midlet.getImage( "arrows" );

			iconsImage	= Midlet.getImage( "pictograms" );

			boxImage	= Midlet.getImage( "box" );

			netImage = Midlet.getImage( "net" );

			barImage			= Midlet.getImage( "bar_mono" );
			iconBarImage	= Midlet.getImage( "bar_grad" );

			barWidth  = barImage.getWidth();

			// Centres the group of a 17-pixel icon, a 10-pixel gap and the bar; the bar starts 27
			// pixels right of the group's left edge, where the icon is drawn.
			statbarsX = Config.screenWidth - barWidth + 17 + 10 >> 1;

			arrowCursor = new AnimatedSprite( Midlet.getImage( "arrow" ), (short)15, (short)15 );

			tileSize = (byte)netImage.getWidth();

			panelX = Config.screenWidth - panelWidth >> 1;

			// Integer division picks how many 34-pixel icons fit: 140 / 37 = 3 and 116 / 37 = 3;
			// panel heights 80 and 70 both give 2 rows.
			columnsCount = !wideScreen ? panelWidth / 37 : 3;
			rows = panelHeight / 35;

			gameModel = new Aquarium(wideScreen);

			DataInputStream dis = null;

			// heldText carries text 12 until text 36 arrives, then builds up the help page from
			// texts 85 to 99.
			String heldText = "";
			int iconIndex = 0;

			String flowIndicator = 
				(wideScreen ? "    " : "      ") + "-";

			try {
				dis = new DataInputStream( Midlet.openResource( "/res/texts.bin" ) );

				// File layout: a short count, then per text a short length followed by that many
				// two-byte chars.
				texts = new StyledText[ dis.readShort() ];

				for ( int i = 0; i < texts.length; ++i )
				{
					// Read text length and characters
					int size = dis.readShort();

					StringBuffer sb = new StringBuffer();
					for ( int j = 0; j < size; ++j )
					{
						sb.append( dis.readChar() );
					}

					// Text 12 is stored only when text 36 is read: texts[12] becomes text 36, the
					// MIDlet version, then the old text 12; texts[36] itself stays empty.
					if (i == 12) { heldText = sb.toString(); }
					else if (i == 36)
					{
						texts[12] = 
							new StyledText( sb.toString() + Midlet.instance.getAppProperty( "MIDlet-Version" ) + heldText ); 
						heldText = "";
					}
					else if (i==28)
					{
						daysSuffix = " " +sb.toString();
					}
					else if ((smsPrice == null) && (i==32))
					{
						smsPrice = sb.toString();
					}
					else if ((i>=85)&&(i<100))
					{
						// All of 85 to 99 except 85, 88, 91 and 96 are indented entries; that
						// leaves 11, matching the length of scrollPositions.
						boolean indented = (i!=88)&&(i!=85)&&(i!=91)&&(i!=96);

						heldText = heldText + (indented ? flowIndicator : "") + sb.toString( )+" ^^";

						StyledText page = 
							new StyledText(heldText);

						// Records the line where this entry starts: lines of the page so far,
						// minus 3, minus the entry's own extra lines. A page of 10 lines whose
						// entry wraps to 2 gives 10 - 3 - 0 = 7. Unindented parts also write here
						// but do not advance iconIndex, so the next entry overwrites their value.
						scrollPositions[iconIndex] = 
							page.wrap( listWidth ) - 3;

						if (indented)
						{
							StyledText entry = 
								new StyledText(
										flowIndicator + sb.toString( ));

							int entryLines = entry.wrap( listWidth );

							scrollPositions[iconIndex] -= (entryLines - 2);

							iconIndex++;
						}

						// After the last part the whole page goes to texts[85]; texts 86 to 99
						// stay empty and help item 4 opens texts[85].
						if (i==99)
						{
							texts[85] =  
								new StyledText( heldText );   
						}
					}
					else if (i == 114) { texts[ i ] = new StyledText( sb.toString( ) +" " + smsPrice); }
					else if (i == 142) { texts[ i ] = new StyledText( sb.toString( )+Midlet.instance.getAppProperty("MIDlet-Version") ); }
					else texts[ i ] = new StyledText( sb.toString( ) );
				}
			} 
			catch( Exception e )
			{
				System.out.println( "error: " + e );
			} 
			finally
			{
				try {
					if( dis!=null ) dis.close();
				}	catch( Exception e ) { }

				System.gc();
			}

			stage = 80;
			break;
		}
		// Builds every menu from fixed text indexes, so texts.bin must hold at least those
		// entries. The HUD cursor starts with the sprite size of fish kind 0.
		case 80:
			// Load cursor sprite
			cursorSprite = new AnimatedSprite( Midlet.getImage( "cloun" ), Aquarium.spriteWidths[0], Aquarium.spriteHeights[0] );
			cursorSprite.setSequence( Aquarium.walkFrames );

			Menu.setCursor( new AnimatedSprite( Midlet.getImage( "cursor" ), (short)13, (short)9 ) );

			mainMenu = new Menu( new StyledText[] { texts[0], texts[112], texts[3], texts[13], texts[1], texts[4], texts[5] } );
			mainMenu.setOffset( -1, -2 );

			buyMenu = new Menu( new StyledText[] { texts[8], texts[9] } );
			buyMenu.setOffset( -1, -2 );

			secondMenu = new Menu( new StyledText[] { texts[33], texts[38] } );
			secondMenu.setOffset( -1, -2 );

			helpMenu = new Menu( new StyledText[] { texts[ 76 ], texts[ 78 ], texts[ 80 ], texts[82], texts[ 84 ], texts[100], texts[ 3 ] } );
			helpMenu.setOffset( -1, -2 );

			contestMenu = new Menu( new StyledText[] { texts[139], texts[140], texts[144] } );
			contestMenu.setOffset( -1, -2 );

			onlineMenu = new Menu( new StyledText[] { texts[117], texts[118], texts[119], texts[120], texts[121], texts[122], texts[123] } );
			onlineMenu.setOffset( -1, -2 );

			// Login form: the empty entries are the input fields
			loginMenu = new Menu( new StyledText[] { texts[24], null, texts[25], null, null, texts[103], texts[102] } );
			// Items 0 and 2 are labels and item 4 is blank; update state 101 treats items 1 and 3
			// as the name and password fields.
			loginMenu.setEnabled( 0, false );
			loginMenu.setEnabled( 2, false );
			loginMenu.setEnabled( 4, false );
			loginMenu.setOffset( -1, -2 );

			infoMenu = new Menu( new StyledText[] { texts[20], texts[102] } );
			infoMenu.setOffset( -1, -2 );
			infoMenu.setEnabled( 0, false );

			messageMenu = new Menu( new StyledText[] { texts[103] } );
			messageMenu.setOffset( -1, -2 );

			picturesTitle = texts[ 22 ];

			stage = 90;
			break;
		// Creating onlineManager switches on the ServerSync polling at the top of update().
		case 90:
			onlineManager = new ServerSync();

			ServerSync.reset();
			ServerSync.loadConfig();

			SmsSender.loadProperties();
			smsManager = new SmsSender();

			stage = 100;
			menuActive = true;
			drawLiveBack = Config.drawLiveBack;
			break;
		default:
			break;
		}

		return stage;
	}

	/**
	 * Saves the current state and menu as the previous ones before replacing them. Calling it
	 * again with the same state overwrites previousState with that state, so the earlier one is
	 * lost. The error state 11 is never left.
	 */
	public static void changeState( byte state, Menu menu )
	{
		if (screenState == 11) return; 

		previousState = screenState;
		screenState = state;

		previousScreen = currentMenu;
		currentMenu = menu;
	}

	/**
	 * Runs once per frame. Menu up and down keys are handled first and end the frame; then
	 * finished network requests are turned into screens; then the current state reacts to keys.
	 * The model advances last, only when no request or SMS is in progress, so frames that return
	 * early skip it.
	 */
	public final void update()
	{
		boolean option = false; 

		if( currentMenu != null ) 
		{
			// Any confirm key selects the current menu item; the flags are cleared here so later
			// branches see the choice only through option.
			option = (KeyHandler.fire || KeyHandler.softKey1 || KeyHandler.star);

			if( !option ) 
			{
				if( KeyHandler.down )
				{
					currentMenu.next();
					KeyHandler.down = false;
					return;
				}
				if( KeyHandler.up )
				{
					currentMenu.previous();
					KeyHandler.up = false;
					return;
				}
			}
			else KeyHandler.star = KeyHandler.softKey1 = KeyHandler.fire = false; 
		}

		// While a message screen is waiting for dismissal, paused stops this block from reacting
		// to the same result again.
		if( onlineManager != null && !ServerSync.paused )
		{
			if( ServerSync.active && !ServerSync.running && ServerSync.errorCode == 0 )
			{
				// A player message arrived without a running request: it is shown on screen 105
				// with a return to the current screen.
				if( !ServerSync.playerName.equals( "" ) && !ServerSync.playerMessage.equals( "" ) )
				{
					ServerSync.pendingText = new StyledText( ServerSync.playerMessage + " " + ServerSync.playerName );
					messageMenu.select( ServerSync.pendingText );

					returnMenu = currentMenu;
					returnState = screenState;

					changeState( (byte) 105, messageMenu );

					ServerSync.active = false;
					ServerSync.paused = true;
					return;
				}
				// An upload started from the contest screen (109) has finished without error. The
				// player is told, then sent back to that contest screen.
				if( resumeOnScreenShot && ServerSync.errorCode == 0 )
				{
					ServerSync.pendingText = texts[ 142 ];
					messageMenu.select( ServerSync.pendingText );

					returnMenu = contestMenu;
					returnState = 109;

					changeState( (byte) 105, messageMenu );

					ServerSync.active = false;
					ServerSync.paused = true;

					ServerSync.action = 0;
					ServerSync.status = 0;
					ServerSync.errorCode = 0;

					resumeOnScreenShot = false;
					return;
				}
			}

			// While a request runs, the waiting screen is forced on every frame with its cancel
			// item selected.
			if( ServerSync.running )
			{
				changeState( (byte) 104, infoMenu );
				infoMenu.setIndex( 1 );

				// Give up after two minutes without an answer
				if( ServerSync.startTime != 0L && System.currentTimeMillis() - ServerSync.startTime > 120000L )
				{
					ServerSync.startTime = 0L;
					// cancel() marks the request as cancelled, so the time-out's own code follows it
					onlineManager.cancel();
					ServerSync.errorCode = 130;
				}
			}
			else if( ServerSync.action != 0 )
			{
				// When this stays true, the chosen message is shown on screen 105. Dismissing it
				// moves to returnState/returnMenu.
				boolean showMessage = true; 

				if( ServerSync.errorCode != 0 )
				{
					// Error 120 and error 150 have their own messages; every other error code
					// shows text 21.
					if( ServerSync.errorCode == 120 )
					{
						messageMenu.select( texts[ 128 ] );
					}
					else if( ServerSync.errorCode == 150 )
					{
						messageMenu.select( texts[ 34 ] );
					}
					else
					{
						messageMenu.select( texts[ 21 ] );
					}

					// A failed login (action 10) forgets the player id, so the online features ask
					// for a login again.
					if( ServerSync.action == 10 )
					{
						ServerSync.playerIds[ 0 ] = 0;
						playerNameText = null;
					}

					returnState = 100;
					returnMenu = onlineMenu;

					if( resumeOnScreenShot ) 
					{
						returnMenu = contestMenu;
						returnState = 109;
						resumeOnScreenShot = false;
						ServerSync.active = false;
					}
				}
				else
				{           
					switch( ServerSync.status )
					{
					// Status 0 means success without a server message: action 60 or 70 shows a
					// confirmation, 80 and 90 open the score list (state 103), anything else
					// returns to the online menu.
					case 0:
						if( ServerSync.action == 60 )
						{
							messageMenu.select( texts[ 143 ] );
							returnState = 100;
							returnMenu = onlineMenu;
							break;
						}
						if( ServerSync.action == 70 )
						{
							messageMenu.select( texts[ 129 ] );
							returnState = 100;
							returnMenu = onlineMenu;
							break;
						}
						if( ServerSync.action == 80 )
						{
							// A contest upload (action 80) returns straight to the contest screen
							// with its upload item selected, without showing a message.
							if( resumeOnScreenShot )
							{
								showMessage = false;
								resumeOnScreenShot = false;
								changeState( (byte) 109, contestMenu );
								contestMenu.setIndex( 1 );
								break;
							}
							changeState( (byte) 103, null );
							showMessage = false;

							if( ServerSync.avatarImage == null ) ServerSync.load( true );
							onlineManager.buildRows();
							break;
						}
						if( ServerSync.action == 90 )
						{
							changeState( (byte) 103, null );
							showMessage = false;

							if( ServerSync.avatarImage == null ) ServerSync.load( true );
							onlineManager.buildRows();
							break;
						}
						changeState( (byte) 100, onlineMenu );
						showMessage = false;
						break;

					// Status 10 after login: with a player id the message returns to the picture
					// picker when pictures are loaded, otherwise to the online menu; without an
					// id, returnState and returnMenu keep their previous values.
					case 10:
						messageMenu.select( texts[ 130 ] );

						if( ServerSync.avatarImage == null ) ServerSync.load( true );

						if( ServerSync.playerIds[ 0 ] != 0 )
						{
							if( ServerSync.avatarImage != null )
							{
								returnState = 102;
								returnMenu = null;
								ServerSync.pageIndex = 1;
							}
							else 
							{
								returnState = 100;
								returnMenu = onlineMenu;
							}

							playerNameText = new StyledText( ServerSync.names[ 0 ] );
						}
						break;

					case 20: 
						messageMenu.select( texts[ 131 ] );

						returnState = 100;
						returnMenu = onlineMenu;

						if( ServerSync.playerIds[ 0 ] != 0 )
						{
							playerNameText = new StyledText( ServerSync.names[ 0 ] );
						}
						break;

					// Status 40 drops the stored player and returns to the login form.
					case 40:
						messageMenu.select( texts[ 132 ] ); 

						returnState = 101;
						returnMenu = loginMenu;

						ServerSync.playerIds[ 0 ] = 0;
						playerNameText = null;
						break;

					// These statuses chain straight into request 90 and return before the reset
					// below, so action, status and errorCode are left as they are.
					case 110:
					case 120:
						KeyHandler.clearKeys();
						onlineManager.submit( 90 ); 
						return;                   

					case 210:
						messageMenu.select( texts[ 133 ] );

						returnState = 100;
						returnMenu = onlineMenu;
						break;

					default:
						break;
					}
				}

				if( showMessage )
				{
					changeState( (byte) 105, messageMenu );
				}

				ServerSync.action = 0;
				ServerSync.status = 0;
				ServerSync.errorCode = 0;
			}
		}

		switch( screenState )
		{
		// Logo screen: the delete key quits, and fire jumps ahead to the splash.
		case 2:
			if( KeyHandler.deleteKey ) Midlet.stop();

			if( KeyHandler.fire )
			{
				KeyHandler.fire = false;
				changeState( (byte) 3, null );
			}
			break;

		case 3:
		case 4:
			if( KeyHandler.deleteKey ) Midlet.stop();
			break;

		// Main menu: items 0 to 5 open the game view, action panel, online menu, contest, help and
		// about text; the last item asks to quit. The second soft key or # also enters the game
		// view.
		case 5:
			if( option )
			{
				switch( mainMenu.index )
				{
				case 0:
					changeState( (byte) 9, null );
					menuActive = false;
					drawLiveBack = true;
					break;
				case 1:
					changeState( (byte) 22, null );
					break;
				case 2:
					changeState( (byte) 100, onlineMenu );
					break;
				case 3:
					changeState( (byte) 109, contestMenu );
					break;
				case 4:
					changeState( (byte) 7, helpMenu );
					break;
				case 5:
					changeState( (byte) 21, null );
					listMaxItems = texts[ 12 ].wrap( listWidth );
					scrollText = texts[ 12 ];
					break;
				default:
					changeState( (byte) 6, buyMenu );
					buyMenu.select( texts[ 11 ] );
					break;
				}
				break;
			}

			if( !KeyHandler.softKey2 && !KeyHandler.hash ) break;
			KeyHandler.hash = KeyHandler.softKey2 = false;

			changeState( (byte) 9, null );
			menuActive = false;
			drawLiveBack = true;
			break;

		// Quit confirmation: item 0 stops the MIDlet, anything else returns to the main menu.
		case 6:
			if( option )
			{
				if( buyMenu.index == 0 )
				{
					Midlet.stop();
					break;
				}
				changeState( (byte) 5, mainMenu );
				break;
			}

			if( !KeyHandler.softKey2 && !KeyHandler.hash ) break;
			KeyHandler.hash = KeyHandler.softKey2 = false;

			changeState( (byte) 5, mainMenu );
			break;

		// Help menu: each item opens its text in the scrolling viewer; item 5 uses text 137 on
		// wide screens and 101 otherwise, and any other index falls back to text 127.
		case 7:
			if( option )
			{
				changeState( (byte) 21, null );

				int index = 127;

				switch( helpMenu.index )
				{
				case 0:
					index = 77;
					break;
				case 1:
					index = 79;
					break;
				case 2:
					index = 81;
					break;
				case 3:
					index = 83;
					break;
				case 4:
					index = 85;
					break;
				case 5:
					index = wideScreen ? 137 : 101;
					break;
				default:
					break;
				}

				scrollText = texts[ index ];
				listMaxItems = texts[ index ].wrap( listWidth );
				break;
			}

			if( !KeyHandler.softKey2 && !KeyHandler.hash ) break;
			KeyHandler.hash = KeyHandler.softKey2 = false;

			changeState( (byte) 5, mainMenu );
			break;

		// Game view: other keys go to the model; the first soft key or * ends feeding if it is
		// running, otherwise opens the action panel; the second soft key or # returns to the main
		// menu.
		case 9:
			if( !KeyHandler.softKey2 && !KeyHandler.hash )
			{
				if( !KeyHandler.softKey1 && !KeyHandler.star )
				{
					gameModel.handleInput();
					break;
				}
				KeyHandler.star = KeyHandler.softKey1 = false;

				if( !gameModel.feeding )
				{
					changeState( (byte) 22, null );
					menuActive = true;
					drawLiveBack = Config.drawLiveBack;
					break;
				}
				gameModel.feeding = false;
				break;
			}
			KeyHandler.hash = KeyHandler.softKey2 = false;

			changeState( (byte) 5, mainMenu );
			menuActive = true;
			drawLiveBack = Config.drawLiveBack;
			break;

		case 11:
			if( KeyHandler.lastKey == Canvas.KEY_NUM0 ) Midlet.stop();
			break;

		// SMS top-up prompt: item 0 opens the waiting screen 108 and arms the SMS send; otherwise
		// the pending automatic purchase is dropped.
		case 13:
			if( option )
			{
				if( buyMenu.index == 0 )
				{
					changeState( (byte) 108, null );
					messageText = texts[ 138 ];
					smsPending = true;
					smsScreenShown = false;
				}
				else
				{
					autoPurchase = false;
					changeState( (byte) 22, null );
				}
				buyMenu.setOffset( -1, -2 );
				break;
			}

			if( !KeyHandler.softKey2 && !KeyHandler.hash ) break;

			autoPurchase = false;
			KeyHandler.hash = KeyHandler.softKey2 = false;
			changeState( (byte) 22, null );
			buyMenu.setOffset( -1, -2 );
			break;

		case 14:
		{
			// With no menu the shop is being browsed; with buyMenu current the purchase
			// confirmation is showing.
			if( currentMenu == null )
			{
				if( !KeyHandler.softKey2 && !KeyHandler.hash )
				{
					// The || binds last, so a fish is stepped to when right is pressed and one
					// exists, or unconditionally when none is selected yet. With 5 kinds and
					// selectedFish 3, right gives 4 and hudNext = (4 != 4) = false.
					if( KeyHandler.right && selectedFish < Config.kindCount - 1 || selectedFish == -1 )
					{
						KeyHandler.right = false;
						hudPulseRight = 3;
						hudPulseTime = System.currentTimeMillis();

						hudNext = ++selectedFish != Config.kindCount - 1;
						if( selectedFish > 0 ) hudPrev = true;

						cursorSprite.setImage( Midlet.getImage( Aquarium.fishImageNames[ selectedFish ] ), Aquarium.spriteWidths[ selectedFish ], Aquarium.spriteHeights[ selectedFish ] );
						infoText = texts[ 66 + selectedFish ];
						optionsMaxItems = infoText.wrap( listWidth );
						optionsScroll = 1;
						break;
					}
					if( KeyHandler.left && selectedFish > 0 )
					{
						KeyHandler.left = false;
						hudPulseLeft = -3;
						hudPulseTime = System.currentTimeMillis();

						hudPrev = --selectedFish != 0;
						hudNext = true;

						cursorSprite.setImage( Midlet.getImage( Aquarium.fishImageNames[ selectedFish ] ), Aquarium.spriteWidths[ selectedFish ], Aquarium.spriteHeights[ selectedFish ] );
						infoText = texts[ 66 + selectedFish ];
						optionsMaxItems = infoText.wrap( listWidth );
						optionsScroll = 1;
						break;
					}
					// Up and down scroll the description; the last step is allowed while the next
					// line is still past the visible window.
					if( !KeyHandler.softKey1 && !KeyHandler.star && !autoPurchase )
					{
						if( KeyHandler.up && optionsScroll > 1 )
						{
							optionsScroll--;
							break;
						}
						if( KeyHandler.down && optionsScroll + optionsVisibleItems <= optionsMaxItems )
						{
							optionsScroll++;
						}
						break;
					}
					// Buying is asked for: pendingState lets a top-up come back here, and a lack
					// of money opens the top-up offer (state 18) instead.
					KeyHandler.star = KeyHandler.softKey1 = false;

					pendingState = 14;

					if( moneyHave - Aquarium.fishPrices[ selectedFish ] < 0 )
					{
						buyMenu.select( texts[ 126 ] );
						buyMenu.setOffset( -1, -2 );
						changeState( (byte) 18, buyMenu );
						break;
					}

					changeState( (byte) 14, buyMenu );
					buyMenu.select( texts[ 18 ] );
					// Centres the confirmation menu in the space below the HUD, leaving
					// actionIconOffset above it for the price icon.
					buyMenu.offsetY = (short) (Config.screenHeight - buyMenu.height() + hudY + hudHeight - 10 + actionIconOffset >> 1);

					hudNext = false;
					hudPrev = false;

					// After a top-up, autoPurchase re-runs update so the confirmation branch below
					// buys at once without a key press.
					if( autoPurchase ) update();
					break;
				}
				KeyHandler.hash = KeyHandler.softKey2 = false;

				changeState( (byte) 22, null );
				selectedFish = -1;
				hudPrev = false;
				break;
			}

			if( !option && !autoPurchase )
			{
				if( !KeyHandler.softKey2 && !KeyHandler.hash ) break;
				KeyHandler.hash = KeyHandler.softKey2 = false;

				changeState( (byte) 14, null );
				buyMenu.setOffset( -1, -2 );

				hudPrev = selectedFish > 0;
				hudNext = selectedFish < Config.kindCount - 1;
				break;
			}

			// The purchase goes ahead on item 0 or an automatic purchase; the tank holds at most
			// 20 fish.
			if( buyMenu.index != 0 && !autoPurchase )
			{
				changeState( (byte) 14, null );
			}
			else
			{
				if( gameModel.fishCount < 20 )
				{
					autoPurchase = false;
					KeyHandler.anyKey = false;

					moneyHave -= Aquarium.fishPrices[ selectedFish ];
					moneySpent += Aquarium.fishPrices[ selectedFish ];

					gameModel.addFish( (byte) selectedFish );

					changeState( (byte) 17, null );
					messageText = texts[ 19 ];
					ServerSync.save( false );
				}
				else
				{
					// The tank is full: offer to sell a fish first
					changeState( (byte) 19, null );
					returnToShop = true;
				}
			}

			buyMenu.setOffset( -1, -2 );

			hudPrev = selectedFish > 0;
			hudNext = selectedFish < Config.kindCount - 1;
			break;
		}

		// State 15 buys food for 20 (0.20) adding 350 to the stock; state 16 raises the level for
		// (level - 1) * 100, so level 2 to 3 costs 100.
		case 15:
		case 16:
			if( !option && !autoPurchase )
			{
				if( !KeyHandler.softKey2 && !KeyHandler.hash ) break;
				KeyHandler.hash = KeyHandler.softKey2 = false;

				changeState( (byte) 22, null );
				buyMenu.setOffset( -1, -2 );
				break;
			}

			if( buyMenu.index != 0 && !autoPurchase )
			{
				changeState( (byte) 22, null );
			}
			else
			{
				KeyHandler.anyKey = false;

				if( screenState == 15 )
				{
					if( moneyHave - 20 < 0 )
					{
						buyMenu.select( texts[ 126 ] );
						changeState( (byte) 18, buyMenu );
						buyMenu.setOffset( -1, -2 );
						break;
					}
					moneyHave -= 20;
					moneySpent += 20;
					gameModel.foodStock += 350;
				}
				else
				{
					int levelPrice = (gameModel.level - 1) * 100;

					if( moneyHave - levelPrice < 0 )
					{
						buyMenu.select( texts[ 126 ] );
						changeState( (byte) 18, buyMenu );
						buyMenu.setOffset( -1, -2 );
						break;
					}
					moneyHave -= levelPrice;
					moneySpent += levelPrice;
					// The pre-increment raises gameModel.level before setLevel is called with the
					// new value.
					gameModel.setLevel( ++gameModel.level );
				}

				changeState( (byte) 17, null );
				messageText = texts[ 19 ];
				ServerSync.save( false );

				if( autoPurchase )
				{
					autoPurchase = false;
					update();
				}
			}

			buyMenu.setOffset( -1, -2 );
			break;

		// Result message: any key returns to the screen that led here. After an SMS payment (108)
		// that started from a purchase rather than the top-up action (3), the purchase is replayed
		// by faking the first soft key in pendingState.
		case 17:
			if( KeyHandler.anyKey )
			{
				KeyHandler.clearKeys();

				if( previousState == 14 )
				{
					changeState( (byte) 14, null );
				}
				else if( previousState == 19 )
				{
					changeState( (byte) 19, null );
				}
				else if( previousState == 101 )
				{
					changeState( (byte) 101, loginMenu );
				}
				else if( previousState == 108 && selectedAction != 3 )
				{
					autoPurchase = true;
					KeyHandler.softKey1 = true;
					changeState( pendingState, null );
					update();
				}
				else
				{
					changeState( (byte) 22, null );
				}
			}
			break;

		// Not enough money: item 0 opens the SMS top-up prompt; otherwise the automatic purchase
		// is dropped and the shop or action panel is shown again.
		case 18:
			if( option )
			{
				if( buyMenu.index == 0 )
				{
					changeState( (byte) 13, buyMenu );
					buyMenu.select( texts[ 114 ] );
					buyMenu.setIndex( 0 );
					buyMenu.offsetY = (short) (Config.screenHeight - buyMenu.height() + actionIconOffset >> 1);
					break;
				}

				autoPurchase = false;

				if( previousState == 14 )
				{
					changeState( (byte) 14, null );
					break;
				}
				changeState( (byte) 22, null );
				break;
			}

			if( !KeyHandler.softKey2 && !KeyHandler.hash ) break;
			KeyHandler.hash = KeyHandler.softKey2 = false;

			autoPurchase = false;

			if( previousState == 14 )
			{
				changeState( (byte) 14, null );
				break;
			}
			changeState( (byte) 22, null );
			break;

		// Sell screen with an empty tank: a message is shown once; when that message returns here
		// (previousState 17) the action panel opens instead.
		case 19:
			if( gameModel.fishCount == 0 )
			{
				if( previousState == 17 )
				{
					changeState( (byte) 22, null );
				}
				else
				{
					KeyHandler.anyKey = false;
					changeState( (byte) 17, null );
					messageText = texts[ 27 ];
				}
				selectedSlot = -1;
				break;
			}

			if( KeyHandler.left && selectedSlot > gameModel.minSlot )
			{
				KeyHandler.left = false;
				hudPulseLeft = -3;
				hudPulseTime = System.currentTimeMillis();

				// Skip the empty slots
				while( --selectedSlot > gameModel.minSlot && gameModel.fishEnergy[ selectedSlot ] <= 0 ) { }

				byte type = gameModel.fishType[ selectedSlot ];
				cursorSprite.setImage( Midlet.getImage( Aquarium.fishImageNames[ type ] ), Aquarium.spriteWidths[ type ], Aquarium.spriteHeights[ type ] );

				hudPrev = selectedSlot > gameModel.minSlot;
				hudNext = selectedSlot < gameModel.maxSlot;
				break;
			}

			// A negative slot enters this branch without a key, so the screen opens on the first
			// occupied slot from slot 0 up.
			if( KeyHandler.right && selectedSlot < gameModel.maxSlot || selectedSlot < 0 )
			{
				if( selectedSlot < 0 ) hudPrev = false;

				KeyHandler.right = false;
				hudPulseRight = 3;
				hudPulseTime = System.currentTimeMillis();

				// Skip the empty slots
				while( ++selectedSlot < gameModel.maxSlot && gameModel.fishEnergy[ selectedSlot ] <= 0 ) { }

				byte type = gameModel.fishType[ selectedSlot ];
				cursorSprite.setImage( Midlet.getImage( Aquarium.fishImageNames[ type ] ), Aquarium.spriteWidths[ type ], Aquarium.spriteHeights[ type ] );

				hudNext = selectedSlot < gameModel.maxSlot;
				hudPrev = selectedSlot > gameModel.minSlot;
				break;
			}

			// option can only be set while buyMenu is current, so it answers the sell
			// confirmation: item 0 removes the fish and saves.
			if( !KeyHandler.softKey1 && !KeyHandler.star )
			{
				if( option )
				{
					if( buyMenu.index == 0 )
					{
						KeyHandler.anyKey = false;
						changeState( (byte) 17, null );
						gameModel.removeFish( selectedSlot );
						selectedSlot = -1;
						messageText = texts[ 54 ];
						ServerSync.save( false );
					}
					else
					{
						changeState( (byte) 19, null );
					}
					buyMenu.setOffset( -1, -2 );
					break;
				}

				if( !KeyHandler.softKey2 && !KeyHandler.hash ) break;
				KeyHandler.hash = KeyHandler.softKey2 = false;

				hudPrev = false;
				buyMenu.setOffset( -1, -2 );

				// Backing out closes the confirmation first, then returns to the shop when the
				// sell screen was opened from a purchase, otherwise to the action panel.
				if( currentMenu == buyMenu )
				{
					changeState( (byte) 19, null );
					break;
				}

				if( returnToShop )
				{
					returnToShop = false;
					changeState( (byte) 14, null );
					cursorSprite.setImage( Midlet.getImage( Aquarium.fishImageNames[ selectedFish ] ), Aquarium.spriteWidths[ selectedFish ], Aquarium.spriteHeights[ selectedFish ] );
					selectedSlot = -1;
					break;
				}

				changeState( (byte) 22, null );
				selectedSlot = -1;
				break;
			}
			KeyHandler.star = KeyHandler.softKey1 = false;

			changeState( (byte) 19, buyMenu );
			buyMenu.select( texts[ 52 ] );
			buyMenu.offsetY = (short) (Config.screenHeight + hudY + hudHeight - buyMenu.height() >> 1);
			break;

		// Water screen: the first soft key resets aquarium health to its 262144 maximum, but only
		// when it is more than 2048 below it.
		case 20:
			if( !KeyHandler.softKey1 && !KeyHandler.star )
			{
				if( !KeyHandler.softKey2 && !KeyHandler.hash ) break;
				KeyHandler.hash = KeyHandler.softKey2 = false;

				changeState( (byte) 22, null );
				break;
			}
			KeyHandler.star = KeyHandler.softKey1 = false;

			// Clean the aquarium
			if( 262144 - gameModel.aquaHealth > 2048 )
			{
				gameModel.aquaHealth = 262144;
				ServerSync.save( false );
			}
			break;

		case 21:
			if( KeyHandler.up )
			{
				scroll( -1 );
				break;
			}
			if( KeyHandler.down )
			{
				scroll( 1 );
				break;
			}

			if( !KeyHandler.softKey2 && !KeyHandler.hash ) break;
			KeyHandler.hash = KeyHandler.softKey2 = false;

			changeState( previousState, previousScreen );
			scrollY = 1;
			break;

		// Action panel: the cursor arrow animates every 150 ms; up and down move a whole row and
		// stay within icons 0 to 5.
		case 22:
			if( Midlet.frameStart - arrowTime > 150L )
			{
				arrowTime = Midlet.frameStart;
				arrowCursor.nextFrame();
			}

			if( KeyHandler.up )
			{
				if( selectedAction - columnsCount >= 0 ) selectedAction -= columnsCount;
				KeyHandler.up = false;
				break;
			}
			if( KeyHandler.down )
			{
				if( selectedAction + columnsCount < 6 ) selectedAction += columnsCount;
				KeyHandler.down = false;
				break;
			}
			if( KeyHandler.left )
			{
				selectedAction--;
				KeyHandler.left = false;
				break;
			}
			if( KeyHandler.right )
			{
				selectedAction++;
				KeyHandler.right = false;
				break;
			}

			if( !KeyHandler.softKey1 && !KeyHandler.fire && !KeyHandler.star )
			{
				if( !KeyHandler.softKey2 && !KeyHandler.hash ) break;
				KeyHandler.hash = KeyHandler.softKey2 = false;

				changeState( (byte) 9, null );
				menuActive = false;
				drawLiveBack = true;
				selectedAction = 0;
				break;
			}
			KeyHandler.star = KeyHandler.softKey1 = KeyHandler.fire = false;

			switch( selectedAction )
			{
			// Feeding with an empty stock opens the food purchase first; otherwise the game view
			// opens and feeding starts.
			case 0:
				if( gameModel.foodStock == 0 )
				{
					pendingState = 22;
					changeState( (byte) 15, buyMenu );
					buyMenu.select( texts[ 18 ] );
					buyMenu.setIndex( 0 );
					buyMenu.offsetY = (short) (Config.screenHeight - buyMenu.height() + boxImage.getHeight() + actionIconOffset + itemIconGap >> 1);

					if( autoPurchase ) update();
					break;
				}

				changeState( (byte) 9, null );
				menuActive = false;
				drawLiveBack = true;
				selectedAction = 0;
				gameModel.startFeeding();
				break;
			case 1:
				changeState( (byte) 20, null );
				break;
			case 2:
				changeState( (byte) 19, null );
				break;
			case 3:
				changeState( (byte) 13, buyMenu );
				buyMenu.select( texts[ 114 ] );
				buyMenu.setIndex( 0 );
				buyMenu.offsetY = (short) (Config.screenHeight - buyMenu.height() + actionIconOffset >> 1);
				break;
			case 4:
				changeState( (byte) 14, null );
				break;
			case 5:
				// Level 4 cannot be upgraded, so a message is shown instead of the purchase.
				if( gameModel.level != 4 )
				{
					pendingState = 22;
					changeState( (byte) 16, buyMenu );
					buyMenu.select( texts[ 18 ] );
					buyMenu.setIndex( 0 );
					buyMenu.offsetY = (short) (Config.screenHeight - buyMenu.height() + 17 + actionIconOffset + itemIconGap >> 1);

					if( autoPurchase ) update();
					break;
				}

				KeyHandler.anyKey = false;
				changeState( (byte) 17, null );
				messageText = texts[ 113 ];
				break;
			default:
				break;
			}
			break;

		// Online menu: items other than login (0) and item 5 need a stored player id and open the
		// login form without one. Requests started here set returnIndex so the menu reopens on the
		// same item.
		case 100:
			if( option )
			{
				switch( onlineMenu.index )
				{
				case 0:
					changeState( (byte) 101, loginMenu );
					loginMenu.setIndex( 1 );
					break;

				case 1:
					if( ServerSync.avatarImage == null ) ServerSync.load( true );

					if( ServerSync.playerIds[ 0 ] != 0 )
					{
						if( ServerSync.avatarImage != null ) 
						{
							changeState( (byte) 102, null );
							ServerSync.pageIndex = ServerSync.frames[ 0 ];
						}
						break;
					}

					changeState( (byte) 101, loginMenu );
					loginMenu.setIndex( 1 );
					break;

				case 2:
					if( ServerSync.playerIds[ 0 ] != 0 )
					{
						ServerSync.save( false );
						scoresTitle = texts[ 123 ];
						onlineManager.submit( 20 );
						returnIndex = 2;
						break;
					}

					changeState( (byte) 101, loginMenu );
					loginMenu.setIndex( 1 );
					break;

				case 3:
					if( ServerSync.playerIds[ 0 ] != 0 )
					{
						changeState( (byte) 107, buyMenu );
						buyMenu.select( texts[ 134 ] );
						buyMenu.setIndex( 0 );
						break;
					}

					changeState( (byte) 101, loginMenu );
					loginMenu.setIndex( 1 );
					break;

				case 4:
					if( ServerSync.playerIds[ 0 ] != 0 )
					{
						changeState( (byte) 106, buyMenu );
						buyMenu.select( texts[ 135 ] );
						buyMenu.setIndex( 0 );
						break;
					}

					changeState( (byte) 101, loginMenu );
					loginMenu.setIndex( 1 );
					break;

				case 5:
					onlineManager.submit( 80 );
					returnIndex = 5;
					scoresTitle = texts[ 122 ];
					break;

				case 6:
					if( ServerSync.playerIds[ 0 ] != 0 )
					{
						onlineManager.submit( 90 );
						returnIndex = 6;
						scoresTitle = texts[ 123 ];
						break;
					}

					changeState( (byte) 101, loginMenu );
					loginMenu.setIndex( 1 );
					break;

				default:
					break;
				}
			}

			if( !KeyHandler.softKey2 && !KeyHandler.hash ) break;

			changeState( (byte) 5, mainMenu );
			KeyHandler.hash = KeyHandler.softKey2 = false;
			break;

		// Login form: each field item is offset by its text length times the font height, and only
		// the field under the cursor shows a caret and takes input.
		case 101:
		{
			loginMenu.setItemOffset( 1, ServerSync.textBuffers[ 0 ].length() * StyledText.fontHeight );
			loginMenu.setItemOffset( 3, ServerSync.textBuffers[ 1 ].length() * StyledText.fontHeight );

			boolean editing;

			if( loginMenu.index == 1 )
			{
				ServerSync.caretEnabled[ 0 ] = true;
				ServerSync.caretEnabled[ 1 ] = false;
				ServerSync.activeField = 0;
				editing = true;
			}
			else if( loginMenu.index == 3 )
			{
				ServerSync.caretEnabled[ 0 ] = false;
				ServerSync.caretEnabled[ 1 ] = true;
				ServerSync.activeField = 1;
				editing = true;
			}
			else
			{
				ServerSync.caretEnabled[ 0 ] = false;
				ServerSync.caretEnabled[ 1 ] = false;
				editing = false;
			}

			ServerSync.textEntry = editing;

			if( ServerSync.textEntry ) ServerSync.handleInput();

			if( option )
			{
				if( loginMenu.index == 5 )
				{
					// Name and password must both be 3 to 8 characters long
					if( ServerSync.textBuffers[ 0 ].length() >= 3 && ServerSync.textBuffers[ 0 ].length() <= 8
							&& ServerSync.textBuffers[ 1 ].length() >= 3 && ServerSync.textBuffers[ 1 ].length() <= 8 )
					{
						ServerSync.names[ 0 ] = ServerSync.textBuffers[ 0 ].toString();
						ServerSync.passwords[ 0 ] = ServerSync.textBuffers[ 1 ].toString();
						ServerSync.playerIds[ 0 ] = 0;
						// The player id is cleared before the login request, so a failure leaves
						// no stale id behind.
						onlineManager.submit( 10 );
					}
					else
					{
						KeyHandler.anyKey = false;
						messageText = texts[ 136 ];
						changeState( (byte) 17, null );
					}
				}
				else if( loginMenu.index == 6 )
				{
					changeState( (byte) 100, onlineMenu );
				}
			}
			break;
		}

		// Picture picker: confirming stores the shown page index as the player's frame and sends
		// request 40.
		case 102:
			ServerSync.navigateAvatars();

			if( !KeyHandler.softKey1 && !KeyHandler.fire && !KeyHandler.star )
			{
				if( !KeyHandler.softKey2 && !KeyHandler.hash ) break;
				KeyHandler.hash = KeyHandler.softKey2 = false;

				changeState( (byte) 100, onlineMenu );
				onlineMenu.setIndex( 1 );
				break;
			}
			KeyHandler.star = KeyHandler.fire = KeyHandler.softKey1 = false;

			ServerSync.frames[ 0 ] = ServerSync.pageIndex;
			onlineManager.submit( 40 );
			break;

		case 103:
			ServerSync.scrollRows();

			if( !KeyHandler.softKey2 && !KeyHandler.hash ) break;
			KeyHandler.hash = KeyHandler.softKey2 = false;

			changeState( (byte) 100, onlineMenu );
			onlineMenu.setIndex( returnIndex );
			break;

		// Waiting screen: confirming cancels the running request.
		case 104:
			if( option ) onlineManager.cancel();
			break;

		// Message screen: dismissing opens the stored return screen and lets ServerSync results be
		// handled again.
		case 105:
			if( option )
			{
				changeState( returnState, returnMenu );
				if( returnMenu != null ) returnMenu.setIndex( returnIndex );
				ServerSync.paused = false;
			}
			break;

		// Confirmation screens: item 0 or the first soft key sends request 70 (106) or 60 (107);
		// other choices return to the online menu.
		case 106:
			if( option )
			{
				if( buyMenu.index == 0 )
				{
					onlineManager.submit( 70 );
					returnIndex = 4;
					break;
				}
				changeState( (byte) 100, onlineMenu );
				break;
			}

			if( !KeyHandler.softKey1 && !KeyHandler.star )
			{
				if( !KeyHandler.softKey2 && !KeyHandler.hash ) break;

				changeState( (byte) 100, onlineMenu );
				KeyHandler.hash = KeyHandler.softKey2 = false;
				break;
			}
			KeyHandler.star = KeyHandler.softKey1 = false;

			onlineManager.submit( 70 );
			returnIndex = 4;
			break;

		case 107:
			if( option )
			{
				if( buyMenu.index == 0 )
				{
					onlineManager.submit( 60 );
					returnIndex = 3;
					break;
				}
				changeState( (byte) 100, onlineMenu );
				break;
			}

			if( !KeyHandler.softKey1 && !KeyHandler.star )
			{
				if( !KeyHandler.softKey2 && !KeyHandler.hash ) break;

				changeState( (byte) 100, onlineMenu );
				KeyHandler.hash = KeyHandler.softKey2 = false;
				break;
			}
			KeyHandler.star = KeyHandler.softKey1 = false;

			onlineManager.submit( 60 );
			returnIndex = 3;
			break;

		case 108:
			// Send the payment once the waiting screen has been drawn
			if( smsPending && smsScreenShown )
			{
				smsPending = false;

				// The SMS send runs on its own thread; it adds price to the money on success and
				// ends on the result message either way.
				Runnable payment = new Runnable()
				{
					public final void run()
					{
						if( SmsSender.sendSms() )
						{
							Game.messageText = Game.getTexts()[ 124 ];
							Game.moneyHave += Game.price;
							ServerSync.save( false );
						}
						else
						{
							Game.messageText = Game.getTexts()[ 125 ];
						}
						KeyHandler.clearKeys();
						Game.changeState( (byte) 17, null );
					}
				};

				new Thread( payment ).start();
			}
			break;

		// Contest menu: item 0 and item 2 open their texts in the viewer, item 1 uploads through
		// request 80 and marks that the result should return here.
		case 109:
			if( option )
			{
				if( contestMenu.index == 0 )
				{
					changeState( (byte) 21, null );
					listMaxItems = texts[ 141 ].wrap( listWidth );
					scrollText = texts[ 141 ];
					break;
				}
				if( contestMenu.index == 1 )
				{
					resumeOnScreenShot = true;
					ServerSync.active = true;
					onlineManager.submit( 80 );
					break;
				}

				changeState( (byte) 21, null );
				listMaxItems = texts[ 145 ].wrap( listWidth );
				scrollText = texts[ 145 ];
				break;
			}

			if( !KeyHandler.softKey2 && !KeyHandler.hash ) break;
			KeyHandler.hash = KeyHandler.softKey2 = false;

			changeState( (byte) 5, mainMenu );
			break;

		default:
			break;
		}

		// Frames with a request running or an SMS sending do not advance the model.
		if( gameModel != null && !ServerSync.running && !SmsSender.sending ) gameModel.update();
	}

	/**
	 * Draws one frame: the live aquarium when drawLiveBack is set, then either the menu background
	 * or the game view HUD, then the screen of the current state. Startup states also advance
	 * loading here, so each paint moves it one step.
	 */
	public final void paint( Graphics g )
	{
		if( drawLiveBack )
		{
			// On narrow screens a dirty tile map resets its view before the world is drawn over
			// it.
			if( !wideScreen && gameModel.tileMap.dirty ) gameModel.tileMap.resetView();

			if( !ServerSync.running && !SmsSender.sending ) gameModel.render( g );
			else if( !wideScreen ) gameModel.tileMap.draw( g );
		}

		g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );

		if( menuActive )
		{
			// The menu background tiles the net image across the screen, on wide screens over the
			// splash, and otherwise fills the tile map with it.
			if( Config.drawLiveBack )
			{
				for( int y = 0; y < Config.screenHeight; y += tileSize )
				{
					for( int x = 0; x < Config.screenWidth; x += tileSize )
					{
						g.drawImage( netImage, x, y, 0 );
					}
				}
			}
			else if( wideScreen )
			{
				g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );
				g.drawImage( splashImage, 0, 0, 0 );

				for( int y = 0; y < Config.screenHeight; y += tileSize )
				{
					for( int x = 0; x < Config.screenWidth; x += tileSize )
					{
						g.drawImage( netImage, x, y, 0 );
					}
				}
			}
			else
			{
				if( !gameModel.tileMap.dirty ) gameModel.tileMap.fillBackground( netImage );
				gameModel.tileMap.draw( g );
			}
		}
		else if( screenState == 9 )
		{
			// Water quality icon blinks faster the worse the quality is
			int iconOffset;

			// The thresholds are one third and two thirds of 262144 (87381 and 174762): the poor
			// band blinks every 300 ms, the middle band every 700 ms, and the best band uses icon
			// 0 without changing the blink.
			if( gameModel.ecology <= 87381 )
			{
				iconOffset = 34;
				if( Midlet.frameStart - blinkTime > 300L )
				{
					blinkOn = !blinkOn;
					blinkTime = Midlet.frameStart;
				}
			}
			else if( gameModel.ecology < 174762 )
			{
				iconOffset = 17;
				if( Midlet.frameStart - blinkTime > 700L )
				{
					blinkOn = !blinkOn;
					blinkTime = Midlet.frameStart;
				}
			}
			else
			{
				iconOffset = 0;
			}

			// Bottom row for the 17-pixel HUD icons, 2 pixels above the screen edge.
			int iconY = Config.screenHeight - 17 - 2;

			if( blinkOn )
			{
				if( wideScreen )
				{
					g.setClip( 2, 2, 17, 17 );
					GameCanvas.drawImageAligned( g, iconsImage, iconOffset, 0, 17, 17, 5, 2, 2 );
				}
				else
				{
					g.setClip( 2, iconY, 17, 17 );
					g.drawImage( iconsImage, 2 - iconOffset, iconY, 0 );
				}
			}

			if( wideScreen )
			{
				g.setClip( 2, iconY, 17, 17 );
				// The level icon sits at offset 170 + (level - 2) * 17 in the icon strip, so level
				// 2 uses offset 170.
				GameCanvas.drawImageAligned( g, iconsImage, 170 + (gameModel.level - 2) * 17, 0, 17, 17, 5, 2, iconY );
				return;
			}

			g.setClip( Config.screenWidth - 2 - 17, iconY, 17, 17 );
			g.drawImage( iconsImage, Config.screenWidth - 2 - 17 - 170 - (gameModel.level - 2) * 17, iconY, 0 );
			return;
		}

		g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );

		switch( screenState )
		{
		case 1:
			g.setColor( 0xffffff );
			g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );
			g.fillRect( 0, 0, Config.screenWidth, Config.screenHeight );
			changeState( (byte) 2, null );
			// wideScreen is fixed here, before loading stage 60 lays out the screens from it.
			wideScreen = Config.screenHeight == 320;
			return;

		case 2:
			if( logoImage != null )
			{
				if( Midlet.frameStart - logoShownAt > 2500L )
				{
					logoImage = null;
					System.gc();
				}
				else
				{
					g.setColor( 0xffffff );
					g.fillRect( 0, 0, Config.screenWidth, Config.screenHeight );
					g.drawImage( logoImage, Config.screenWidth >> 1, Config.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
				}
			}

			if( logoImage == null )
			{
				System.gc();
				// Logos load as logo0, logo1 and so on; the first missing one ends the sequence
				// and opens the splash.
				logoImage = Midlet.loadImage( "logo" + logoIndex, false );

				if( logoImage != null )
				{
					logoShownAt = Midlet.frameStart;
					logoIndex++;
					return;
				}

				changeState( (byte) 3, null );
				return;
			}
			break;

		case 3:
			System.gc();

			if( (splashImage = Midlet.loadImage( "splash", false )) != null )
			{
				g.setColor( 0xffffff );
				g.fillRect( 0, 0, Config.screenWidth, Config.screenHeight );
				g.drawImage( splashImage, Config.screenWidth >> 1, Config.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );

				// The splash is dropped after one frame unless the device redraws it or the screen
				// is wide.
				if( !Config.redrawSplash && !wideScreen )
				{
					splashImage = null;
					System.gc();
				}
			}

			changeState( (byte) 4, null );
			return;

		case 4:
		{
			short progress = Midlet.cacheNextImage();

			if( splashImage != null )
			{
				g.setColor( 0xffffff );
				g.fillRect( 0, 0, Config.screenWidth, Config.screenHeight );
				g.drawImage( splashImage, Config.screenWidth >> 1, Config.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
			}

			// The cache fills the first half of the progress bar
			g.setColor( 0xff9000 );
			// The cache progress runs to 100 but is divided by 200, so the bar stops at half
			// width: on a 176-pixel screen 164 * 100 / 200 = 82 pixels, exactly where state 23
			// starts at stage 50.
			g.fillRect( progressBarX, Config.screenHeight - 4, (Config.screenWidth - 12) * progress / 200, 2 );

			// Loading resumes at stage 50 in state 23 once every image is cached.
			if( progress == 100 )
			{
				stage = 50;
				changeState( (byte) 23, null );
				return;
			}
			break;
		}

		case 5:
			mainMenu.paint( g );
			drawSoftKeys( g, 16, 15 );
			return;

		case 6:
			buyMenu.paint( g );
			drawSoftKeys( g, 16, 102 );
			return;

		case 7:
			helpMenu.paint( g );
			drawSoftKeys( g, 16, 7 );
			return;

		case 11:
			g.setColor( 0 );
			g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );
			g.fillRect( 0, 0, Config.screenWidth, Config.screenHeight );
			g.setColor( 0xffffff );
			g.drawString( Midlet.errorMessage, 1, 1, 0 );
			g.drawString( "[0] for exit", Config.screenWidth >> 1, Config.screenHeight - 20, 0 );
			break;

		case 13:
		{
			int actionY = buyMenu.offsetY - actionIconOffset;

			g.setClip( iconCenterX - 17, actionY, 34, 32 );
			g.drawImage( pictoImage, iconCenterX - 17 - 102, actionY, 0 );
			g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );

			// Shows the top-up amount: price 100 reads "+ $1.0".
			StyledText.drawText( g, "+ $" + price / 100 + "." + price % 100, centerX + 3, actionY + (32 - StyledText.fontHeight >> 1) );

			buyMenu.paint( g );
			drawSoftKeys( g, 16, 102 );
			return;
		}

		case 14:
			if( selectedFish >= 0 )
			{
				drawHud( g );
				// Fish names start at text 56 and descriptions at text 66, indexed by kind.
				texts[ 56 + selectedFish ].draw( g, hudTextX, hudTextY + StyledText.lineHeight + 2, Config.screenWidth - hudTextX - 4 );

				short fishPrice = Aquarium.fishPrices[ selectedFish ];

				if( currentMenu == buyMenu )
				{
					int actionY = buyMenu.offsetY - actionIconOffset;

					g.setClip( iconCenterX - 17, actionY, 34, 32 );
					g.drawImage( pictoImage, iconCenterX - 17 - 102, actionY, 0 );
					g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );

					StyledText.drawText( g, "- $" + fishPrice / 100 + "." + fishPrice % 100, centerX + 3, actionY + (32 - StyledText.fontHeight >> 1) );

					buyMenu.paint( g );
					drawSoftKeys( g, 16, 102 );
				}
				else
				{
					texts[ 47 ].draw( g, itemInfoX, itemInfoY, Config.screenWidth - 40 );
					StyledText.drawText( g, " $" + fishPrice / 100 + "." + fishPrice % 100, itemInfoX + texts[ 47 ].width, itemInfoY );

					texts[ 46 ].drawAt( g, optionsX, buyY - StyledText.lineHeight - 3 );

					g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );
					infoText.draw( g, optionsX, buyY, optionsWidth, optionsScroll, optionsVisibleItems );

					g.setColor( 0xffff1c );
					g.drawLine( scrollBarX, buyY, scrollBarX, buyY + optionsHeight );

					int h = optionsVisibleItems * optionsHeight / optionsMaxItems;
					int y = buyY + 1 + (optionsScroll - 1) * optionsHeight / optionsMaxItems;
					g.fillRect( scrollBarX - 1, y, 3, h );

					drawSoftKeys( g, 45, 7 );
				}
				return;
			}
			break;

		case 15:
		{
			int actionY = buyMenu.offsetY - actionIconOffset;
			// The food box is placed above the price icon, separated by itemIconGap.
			int boxY = actionY - boxImage.getHeight() - itemIconGap;

			g.setClip( iconCenterX - (boxImage.getWidth() >> 1), boxY, 34, 32 );
			g.drawImage( boxImage, iconCenterX - (boxImage.getWidth() >> 1), boxY, 0 );

			g.setClip( iconCenterX - 17, actionY, 34, 32 );
			g.drawImage( pictoImage, iconCenterX - 17 - 102, actionY, 0 );
			g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );

			StyledText.drawText( g, "- $0.20", centerX + 3, actionY + (32 - StyledText.fontHeight >> 1) );
			StyledText.drawText( g, "+ 350", centerX + 3, boxY + (boxImage.getHeight() - StyledText.fontHeight >> 1) );

			buyMenu.paint( g );
			drawSoftKeys( g, 16, 102 );
			return;
		}

		case 16:
		{
			int actionY = buyMenu.offsetY - actionIconOffset;
			int iconY = actionY - 17 - itemIconGap;

			g.setClip( iconCenterX - 8, iconY, 17, 17 );
			// Shows the icon of the next level: offset 170 + (level - 1) * 17, one step past the
			// current level's icon on the game view.
			g.drawImage( iconsImage, iconCenterX - 8 - 170 - (gameModel.level - 1) * 17, iconY, 0 );

			g.setClip( iconCenterX - 17, actionY, 34, 32 );
			g.drawImage( pictoImage, iconCenterX - 17 - 102, actionY, 0 );
			g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );

			StyledText.drawText( g, "- $" + (gameModel.level - 1) + ".0", centerX + 3, actionY + (32 - StyledText.fontHeight >> 1) );
			StyledText.drawText( g, LEVEL_NAMES[ gameModel.level - 2 ], centerX + 3, iconY + (17 - StyledText.fontHeight >> 1) );

			buyMenu.paint( g );
			drawSoftKeys( g, 16, 102 );
			return;
		}

		case 17:
		case 108:
		{
			// Wraps to the screen width minus 20 on first use, then centres the block on both axes
			// from its widest line and line count.
			if( messageText.maxLineWidth == 0 ) messageText.wrap( Config.screenWidth - 20 );

			int x = Config.screenWidth - messageText.maxLineWidth >> 1;
			messageText.draw( g, x, centerY - (messageText.lineCount * StyledText.lineHeight >> 1), Config.screenWidth - (x << 1) );

			if( screenState != 108 )
			{
				drawSoftKeys( g, -1, 103 );
				return;
			}

			// Only after the waiting text has been drawn may update send the SMS.
			smsScreenShown = true;
			return;
		}

		case 18:
			buyMenu.paint( g );
			drawSoftKeys( g, 16, 7 );
			return;

		case 19:
			// Slots outside 0 to 19 draw nothing, as happens right after selectedSlot is reset to
			// -1.
			if( selectedSlot >= 0 && selectedSlot < 20 )
			{
				drawHud( g );
				texts[ 56 + gameModel.fishType[ selectedSlot ] ].draw( g, hudTextX, hudTextY + StyledText.lineHeight + 2, Config.screenWidth - hudTextX - 4 );

				if( currentMenu == buyMenu )
				{
					buyMenu.paint( g );
					drawSoftKeys( g, 16, 102 );
					return;
				}

				g.setColor( 0xffff1c );

				int y = statbarsY;
				g.setClip( statbarsX - 17 - 10, y - 3, 17, 17 );
				g.drawImage( iconsImage, statbarsX - 102 - 17 - 10, y - 3, 0 );
				// Bars are clipped in proportion to a 262144 maximum: energy 131072 with a
				// 60-pixel bar shows 30 pixels.
				g.setClip( statbarsX, y, gameModel.fishEnergy[ selectedSlot ] * barWidth / 262144, 10 );
				g.drawImage( iconBarImage, statbarsX, y, 0 );
				g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );
				g.drawRect( statbarsX - 2, y - 2, barWidth + 3, 13 );

				y += barSpacing;
				g.setClip( statbarsX - 17 - 10, y - 3, 17, 17 );
				g.drawImage( iconsImage, statbarsX - 51 - 17 - 10, y - 3, 0 );
				g.setClip( statbarsX, y, gameModel.fishFullness[ selectedSlot ] * barWidth / 262144, 10 );
				g.drawImage( iconBarImage, statbarsX, y, 0 );
				g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );
				g.drawRect( statbarsX - 2, y - 2, barWidth + 3, 13 );

				// Age in days
				int ageX = Config.screenWidth - texts[ 49 ].width - 15 >> 1;
				texts[ 49 ].drawAt( g, ageX, y + ageOffset );
				// The age value is divided by 86400, the number of seconds in a day.
				StyledText.drawText( g, "" + gameModel.fishAge[ selectedSlot ] / 86400 + daysSuffix, ageX + texts[ 49 ].width + 5, y + ageOffset );

				drawSoftKeys( g, 53, 7 );
				return;
			}
			break;

		case 20:
		{
			StyledText status;

			if( gameModel.ecology <= 87381 )
			{
				status = texts[ 41 ];
			}
			else if( gameModel.ecology < 174762 )
			{
				status = texts[ 40 ];
			}
			else
			{
				status = texts[ 39 ];
			}

			// Centres the label and the ecology rating together, with 5 pixels between them.
			int x = Config.screenWidth - texts[ 50 ].width - status.width - 5 >> 1;
			int y = centerY - 40;

			texts[ 50 ].drawAt( g, x, y );
			status.drawAt( g, x + texts[ 50 ].width + 5, y );

			g.setColor( 0xffff1c );

			int barY = y + (wideScreen ? 40 : 20);
			g.setClip( statbarsX - 17 - 10, barY - 3, 17, 17 );
			g.drawImage( iconsImage, statbarsX - 51 - 17 - 10, barY - 3, 0 );
			// Oxygen is scaled against 210 rather than 262144.
			g.setClip( statbarsX, barY, gameModel.oxygen * barWidth / 210, 10 );
			g.drawImage( barImage, statbarsX, barY, 0 );
			g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );
			g.drawRect( statbarsX - 2, barY - 2, barWidth + 3, 13 );

			barY += 20;
			g.setClip( statbarsX - 17 - 10, barY - 3, 17, 17 );
			g.drawImage( iconsImage, statbarsX - 136 - 17 - 10, barY - 3, 0 );
			g.setClip( statbarsX, barY, gameModel.aquaHealth * barWidth / 262144, 10 );
			g.drawImage( iconBarImage, statbarsX, barY, 0 );
			g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );
			g.drawRect( statbarsX - 2, barY - 2, barWidth + 3, 13 );

			barY += 20;
			g.setClip( statbarsX - 17 - 10, barY - 3, 17, 17 );
			g.drawImage( iconsImage, statbarsX - 85 - 17 - 10, barY - 3, 0 );
			g.setClip( statbarsX, barY, gameModel.ecology * barWidth / 262144, 10 );
			g.drawImage( iconBarImage, statbarsX, barY, 0 );
			g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );
			g.drawRect( statbarsX - 2, barY - 2, barWidth + 3, 13 );

			// The clean soft key label appears only when cleaning would do something, the same
			// test update uses.
			if( 262144 - gameModel.aquaHealth > 2048 )
			{
				drawSoftKeys( g, 115, 7 );
				return;
			}
			drawSoftKeys( g, -1, 7 );
			return;
		}

		case 21:
			// Icons next to the help entries
			if( previousScreen == helpMenu && helpMenu.index == 4 )
			{
				for( int i = 0; i < 11; i++ )
				{
					if( scrollPositions[ i ] + 1 > scrollY && scrollPositions[ i ] < scrollY + listVisibleItems && helpIconOffsets[ i ] >= 0 )
					{
						// Bottom-aligns the 17-pixel icon with its text line, counted from the
						// first visible line.
						int y = listY + StyledText.lineHeight * (scrollPositions[ i ] - scrollY) - (17 - StyledText.lineHeight);
						g.setClip( 10, y, 17, 17 );
						g.drawImage( iconsImage, 10 - helpIconOffsets[ i ], y, 0 );
					}
				}
			}

			drawScrollBar( g );
			drawSoftKeys( g, -1, 7 );
			return;

		case 22:
		{
			g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );
			g.setColor( 0x00ff00 );
			texts[ 104 ].drawAt( g, panelX, panelY - panelTitleGap );

			if( selectedAction < 0 )
			{
				selectedAction = 0;
			}
			else if( selectedAction >= 6 )
			{
				selectedAction = 5;
			}

			// Spreads the columns over the panel width: for width 140 and 3 columns, (140 - 68 -
			// 34) / 2 + 34 = 53, so icons sit at offsets 0, 53 and 106. Rows work the same way:
			// for height 80 and 2 rows the step is 80 - 64 + 32 = 48.
			int stepX = panelWidth - 68 - (columnsCount - 2) * 34;
			if( columnsCount > 2 ) stepX /= columnsCount - 1;
			stepX += 34;

			int stepY = panelHeight - 64 - (rows - 2) * 32;
			if( rows > 2 ) stepY /= rows - 1;
			stepY += 32;

			int x = panelX;
			int y = panelY;
			int lastY = panelY + panelHeight - 32;

			// Icons fill the row, then wrap to the next one once x passes the last 34-pixel slot;
			// the loop stops after 6 icons or when a row would overflow the panel.
			for( int i = 0; y <= lastY && i < 6; i++ )
			{
				g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );
				g.clipRect( x, y, 34, 32 );

				// With food in stock the feed icon is the food image centred in its cell;
				// otherwise each cell shows icon i of the strip.
				if( i == 0 && gameModel.foodStock > 0 )
				{
					g.drawImage( Aquarium.foodImage, x - 34 * i + 17, y + 16, Graphics.HCENTER | Graphics.VCENTER );
				}
				else
				{
					g.drawImage( pictoImage, x - 34 * i, y, 0 );
				}

				g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );

				if( selectedAction == i )
				{
					arrowCursor.setPosition( (short) (x + 34 - 10), (short) (y + 32 - 8) );
					arrowCursor.paint( g );
				}

				if( (x += stepX) > panelX + panelWidth - 34 )
				{
					x = panelX;
					y += stepY;
				}
			}

			// Captions start at text 106 for action 0, with text 105 used instead for feeding
			// while food is in stock; action 5 uses text 111.
			int first = gameModel.foodStock > 0 && selectedAction == 0 ? 105 : 106;
			StyledText caption = texts[ first + selectedAction ];

			drawFrame( g, panelX + 5, textY - 2, panelWidth - 10, StyledText.lineHeight + 3 );

			int captionX = Config.screenWidth - caption.width >> 1;

			if( selectedAction == 3 )
			{
				// The money action shows the balance after its caption, with the pair centred
				// together.
				StyledText money = new StyledText( " $" + moneyHave / 100 + "." + moneyHave % 100 );
				int moneyX = captionX - (money.width >> 1);
				caption.drawAt( g, moneyX, textY );
				money.drawAt( g, moneyX + caption.width, textY );
			}
			else
			{
				caption.drawAt( g, captionX, textY );
			}

			drawSoftKeys( g, 16, 15 );
			return;
		}

		case 23:
		{
			// Advances loading by one stage and draws the second half of the progress bar.
			int progress = advanceLoading();

			if( splashImage != null )
			{
				g.setColor( 0xffffff );
				g.fillRect( 0, 0, Config.screenWidth, Config.screenHeight );
				g.drawImage( splashImage, Config.screenWidth >> 1, Config.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
			}

			g.setColor( 0xff9000 );
			g.fillRect( progressBarX, Config.screenHeight - 4, (Config.screenWidth - 12) * progress / 100, 2 );

			if( progress == 100 )
			{
				if( !wideScreen ) splashImage = null;
				System.gc();
				changeState( (byte) 5, mainMenu );
				return;
			}
			break;
		}

		// With a logged-in player, the name and avatar are drawn at the top and the menu is
		// centred in the space left below them.
		case 100:
			onlineMenu.offsetY = -2;

			if( ServerSync.playerIds[ 0 ] != 0 )
			{
				if( playerNameText == null ) playerNameText = new StyledText( ServerSync.names[ 0 ] );

				playerNameText.drawAt( g, Config.screenWidth - playerNameText.width >> 1, StyledText.lineHeight >> 1 );

				if( ServerSync.avatarImage == null ) ServerSync.load( true );

				if( ServerSync.avatarImage != null )
				{
					int x = Config.screenWidth - ServerSync.avatarWidth >> 1;
					int y = StyledText.lineHeight << 1;

					g.setClip( x, y, ServerSync.avatarWidth, ServerSync.avatarHeight );
					g.clipRect( x, y, ServerSync.avatarWidth, ServerSync.avatarHeight );

					try
					{
						// Avatar frames are laid out in rows across the image: with 32-pixel
						// frames in a 128-pixel image, frame 5 starts at 160 % 128 = 32 in row 160
						// / 128 = 1.
						int imageX = x - ServerSync.avatarWidth * ServerSync.frames[ 0 ] % ServerSync.avatarImage.getWidth();
						int imageY = y - ServerSync.avatarWidth * ServerSync.frames[ 0 ] / ServerSync.avatarImage.getWidth() * ServerSync.avatarHeight;
						g.drawImage( ServerSync.avatarImage, imageX, imageY, 0 );
					}
					catch( Exception e ) { }

					drawFrame( g, x, y, ServerSync.avatarWidth, ServerSync.avatarHeight );
				}

				int top = (StyledText.lineHeight << 1) + ServerSync.avatarHeight;
				onlineMenu.offsetY = (short) ((Config.screenHeight - top - onlineMenu.height() - StyledText.fontHeight - 1 >> 1) + top);
			}

			onlineMenu.paint( g );
			drawSoftKeys( g, 16, 7 );
			return;

		case 101:
		{
			loginMenu.paint( g );

			// Both fields are drawn by switching activeField to each in turn, then restoring it so
			// input keeps going to the chosen field.
			int field = ServerSync.activeField;

			ServerSync.activeField = 0;
			ServerSync.drawTextField( g, 0, loginMenu.offsetY + StyledText.lineHeight, Config.screenWidth, StyledText.lineHeight );

			ServerSync.activeField = 1;
			ServerSync.drawTextField( g, 0, loginMenu.offsetY + 3 * StyledText.lineHeight, Config.screenWidth, StyledText.lineHeight );

			ServerSync.activeField = field;
			return;
		}

		case 102:
			picturesTitle.drawAt( g, Config.screenWidth - picturesTitle.width >> 1, StyledText.lineHeight >> 1 );
			ServerSync.drawAvatarGrid( g, 0, StyledText.lineHeight << 1, Config.screenWidth - 9, Config.screenHeight - (StyledText.lineHeight << 2) );
			g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );
			drawSoftKeys( g, 16, 7 );
			return;

		case 103:
			scoresTitle.drawAt( g, Config.screenWidth - scoresTitle.width >> 1, StyledText.lineHeight >> 1 );
			onlineManager.drawScoreList( g, 0, StyledText.lineHeight << 1, Config.screenWidth - 9, Config.screenHeight - (StyledText.lineHeight << 2) );
			drawSoftKeys( g, -1, 7 );
			return;

		case 104:
			infoMenu.paint( g );
			return;

		case 105:
			messageMenu.paint( g );
			return;

		case 106:
		case 107:
			buyMenu.paint( g );
			return;

		case 109:
			contestMenu.paint( g );
			drawSoftKeys( g, 16, 7 );
			return;

		default:
			break;
		}
	}

	/**
	 * Soft key labels are text indexes, and -1 means none: the first is drawn at the bottom left
	 * and the second right-aligned at the bottom right.
	 */
	private static void drawSoftKeys( Graphics g, int key1, int key2 )
	{
		if( key1 >= 0 ) texts[ key1 ].drawAt( g, 1, Config.screenHeight - StyledText.fontHeight - 1 );
		if( key2 >= 0 ) texts[ key2 ].drawAt( g, Config.screenWidth - texts[ key2 ].width - 1, Config.screenHeight - StyledText.fontHeight - 1 );
	}

	private static void scroll( int adjust )
	{
		if( adjust > 0 && scrollY + listVisibleItems <= listMaxItems ) ++scrollY;
		else if( adjust < 0 && scrollY > 1 ) --scrollY;
	}

	/**
	 * Draws the current scrollText window; the bar is drawn only when the text has more lines than
	 * fit.
	 */
	private static void drawScrollBar( Graphics g )
	{
		g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );

		scrollText.draw( g, listX, listY, listWidth, scrollY, listVisibleItems );

		g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );

		g.setColor( 0xffff1c );

		if( listVisibleItems < listMaxItems )
		{
			g.drawLine( scrollBarX, listY, scrollBarX, listY + scrollBarHeight );
			int h = listVisibleItems * scrollBarHeight / listMaxItems;
			int y = listY + 1 + ( scrollY - 1 ) * scrollBarHeight / listMaxItems;
			g.fillRect( scrollBarX - 1, y, 3, h );
		}
	}

	/**
	 * Draws a two-pixel border just outside the rectangle: a dark ring touching it, a yellow ring
	 * beyond that, plus single corner pixels of each colour that round off the corners.
	 */
	private static void drawFrame( Graphics g, int x, int y, int width, int height )
	{
		g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );

		// Inner border
		g.setColor( 0x343434 );
		g.drawLine( x, y - 1, x + width - 1, y - 1 );
		g.drawLine( x, y + height, x + width - 1, y + height );
		g.drawLine( x - 1, y, x - 1, y + height - 1 );
		g.drawLine( x + width, y, x + width, y + height - 1 );
		g.drawLine( x, y, x, y );
		g.drawLine( x, y + height - 1, x, y + height - 1 );
		g.drawLine( x + width - 1, y, x + width - 1, y );
		g.drawLine( x + width - 1, y + height - 1, x + width - 1, y + height - 1 );

		// Outer border
		g.setColor( 0xffff0f );
		g.drawLine( x - 1, y - 2, x + width, y - 2 );
		g.drawLine( x - 1, y + height + 1, x + width, y + height + 1 );
		g.drawLine( x - 2, y - 1, x - 2, y + height );
		g.drawLine( x + width + 1, y - 1, x + width + 1, y + height );
		g.drawLine( x - 1, y - 1, x - 1, y - 1 );
		g.drawLine( x - 1, y + height, x - 1, y + height );
		g.drawLine( x + width, y - 1, x + width, y - 1 );
		g.drawLine( x + width, y + height, x + width, y + height );
	}

	/**
	 * Draws the HUD box for the shop and sell screens: side arrows where another item exists or a
	 * press is still pulsing, the frame only in the left-hand layout, the centred animated cursor
	 * sprite and the title text.
	 */
	private static void drawHud( Graphics g )
	{
		// Animate arrows
		if( hudPulseRight != 0 && Midlet.frameStart - hudPulseTime > 100L ) hudPulseRight = 0;
		else if( hudPulseLeft != 0 && Midlet.frameStart - hudPulseTime > 100L ) hudPulseLeft = 0;

		if( hudPrev || hudPulseLeft != 0 )
		{
			// In the narrow layout the arrows move inward by half the box width plus 4 pixels.
			int xl = hudX - 4 - 6 + hudPulseLeft + ( hudLeft ? 0 : ( hudWidth >> 1 ) + 4 );
			g.setClip( xl, arrowsY, 6, 9 );
			g.drawImage( arrowsImage, xl, arrowsY, 0 );
		}

		if( hudNext || hudPulseRight != 0 )
		{
			int xr = hudX + 4 + hudWidth + hudPulseRight - ( hudLeft ? 0 : ( hudWidth >> 1 ) + 4 );
			g.setClip( xr, arrowsY, 6, 9 );
			g.drawImage( arrowsImage, xr - 6, arrowsY, 0 );
		}

		// Draw view finder
		g.setClip( 0, 0, Config.screenWidth, Config.screenHeight );
		if( hudLeft ) drawFrame( g, hudX, hudY, hudWidth, hudHeight );

		// Draw cursor
		if( Midlet.frameStart - cursorTime > 100L )
		{
			cursorTime = Midlet.frameStart;
			cursorSprite.nextFrame();
		}

		cursorSprite.setPosition(
				(short)(hudX + ( hudWidth - cursorSprite.cellWidth >> 1 )),
				(short)(hudY + ( hudHeight - cursorSprite.cellHeight >> 1 )));

		cursorSprite.paint( g );

		// Draw selected item name
		texts[ 48 ].drawAt( g, hudTextX, hudTextY );
	}

	/**
	 * Writes money, then spending, then the model; loadState reads them back in the same order.
	 */
	public static void saveState( DataOutputStream dos ) throws IOException
	{
		dos.writeShort( moneyHave );
		dos.writeShort( moneySpent );

		gameModel.save( dos );
	}

	/**
	 * restore chooses the model's restore path over its normal load after the two money values are
	 * read.
	 */
	public static void loadState( DataInputStream dis, boolean restore ) throws Exception
	{
		moneyHave = dis.readShort();
		moneySpent = dis.readShort();

		if( restore )
		{
			gameModel.restore( dis );
			return;
		}
		gameModel.load( dis );
	}

	public static int getRating()
	{
		return gameModel.computeRating();
	}

	/**
	 * An interrupted game view reopens on the main menu with its first item selected.
	 */
	public static void resume()
	{
		if( screenState == 9 )
		{
			changeState( (byte) 5, mainMenu );
			mainMenu.setIndex( 0 );
			menuActive = true;
		}
	}

	/**
	 * Gives the payment thread access to the texts array.
	 */
	public static StyledText[] getTexts() { return texts; }
}
