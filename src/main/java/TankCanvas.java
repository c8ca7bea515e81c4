/*
 * Runs a whole tank game on one GameCanvas. A worker thread started by start() plays the logo, the
 * nested menus, the level loop, the result screen and the ending, while keyPressed on the event
 * thread moves between screens by writing the volatile iGameState that every loop polls. Each
 * screen sets its own state number and loops until that number changes, so menus nest as calls and
 * unwind back to whichever loop owns the new number. A level runs as paced 40 ms frames of input,
 * enemy actions and scene update, then draws into a 208 by 208 field whose origin is shifted onto
 * the screen. In two-player mode each frame exchanges the local tank's state over a BlueTooth
 * link, and the field keeps running behind the menus; two save slots live in a record store as
 * rows of ints.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class TankCanvas extends GameCanvas implements Runnable
{
	/**
	 * Owner object; only its exitGame is called here, from the last main menu item.
	 */
	private Tanks tm;
	/**
	 * Off-screen graphics of the canvas; nothing is visible until flushGraphics. Its translation
	 * sits on the field origin while a level is shown and on the screen origin for full-screen
	 * pages, so each drawing method assumes one of the two.
	 */
	private Graphics g;
	private Font font;
	/**
	 * Shared by the level map load and by reading saved records; cleared after the map is read.
	 */
	private InputStream is;
	private DataInputStream dis;
	/**
	 * Opened by showRecord, which closes any earlier handle first; save and load then use it.
	 */
	private RecordStore recordStore;
	
	/**
	 * Link to the other device, created only by twoPlayersGameInit and used only on two-player
	 * paths.
	 */
	public BlueTooth blueTooth;
	
	private Image menuImage;
	private Image itemImage;
	private Image logoimage;
	
	/**
	 * Indexed by player: the local tank is at iPlayerChoice-1 and, with two players, the peer's at
	 * 2-iPlayerChoice.
	 */
	private SelfTank[] selfTank;
	/**
	 * Enemy tanks created in gameInit; its length iMaxScreenEnemyNum is how many enemy tanks exist
	 * at once, and each gets levelInit at every level.
	 */
	private EnemyTank[] enemyTank;
	
	private int width;
	private int height;
	
	/**
	 * Shared between the game thread and keyPressed on the event thread, hence volatile. Values: 0
	 * menu slide-in, 1 main menu, 2 start or continue, 3 role choice, 4 settings, 5 start a level,
	 * 6 playing, 7 back to title, 8 in-game menu, 9 confirm return, 10 cannot-save notice, 11 and
	 * 12 save slots and confirm, 13 and 14 load slots and confirm, 15 shop, 16 buy confirm, 17
	 * score notice, 18 and 19 client and server search, 20 help, 21 about, 22 and 23 search
	 * failures, 25 server list, 26 two-player notice, 30 result, 31 all levels passed.
	 */
	private volatile int iGameState = 7;
	
	/**
	 * Current stage, starting at 1; it also names the map resource /N.dat and is the first int of
	 * a save.
	 */
	private static int iLevel;
	
	/**
	 * Key codes keyPressed compares against: left mostly confirms, starts or opens the shop, right
	 * steps back or opens the in-game menu.
	 */
	private int leftSoftKey = -6;
	private int rightSoftKey = -7;
	
	/**
	 * Field offset inside the screen, set in the constructor; negative when the screen is narrower
	 * or shorter than 208.
	 */
	private int layerX;
	private int layerY;
	
	/**
	 * Settings edited in runSet: enemies at once (1 to 10), whether enemies take items (1 no, 2
	 * yes) and difficulty (1 to 5). The host sends all three to the client in gameInit, and a save
	 * stores them.
	 */
	private int iMaxScreenEnemyNum = 4;
	private int iCollidesChoice = 1;
	private int iDegree = 1;
	/**
	 * 1 for a single player or the two-player host, 2 for the client that searches for a host; the
	 * local tank is selfTank[iPlayerChoice-1].
	 */
	private int iPlayerChoice = 1;
	/**
	 * Role picked in choosePlayer, 1 or 2; in single player it becomes the tank's constructor
	 * argument, and drawRecord uses it as the sprite row of a saved game.
	 */
	private int iRoleChoice;
	private int iPlayerNum;
	/**
	 * Save slot 1 or 2, used directly as the record ID in the store.
	 */
	private int recordChoice = 1;
	/**
	 * Item slot 1 to 5 marked under the field, moved by keys 1 and 3.
	 */
	private int iItemChoice = 1;
	
	/**
	 * Frames left between game over or level clear and the result screen; setWaitTime puts 50
	 * here, about two seconds at 40 ms a frame, and it also positions the GAME OVER text.
	 */
	private int iWaitTime;
	
	/**
	 * Set by the soft keys while playing and read by runGame's loop, which opens the menu or shop
	 * on the game thread; menuToGame, returnToMainMenu and shopToGame clear them.
	 */
	private boolean menuKeyFired;
	private boolean shopKeyFired;
	/**
	 * Set when the buy confirmation gets yes; runShop applies the purchase on its next pass and
	 * clears it.
	 */
	private boolean bBuyItem;
	/**
	 * Latched once per level by sceneUpdate so the wait starts only once; runResult uses
	 * bPassLevel to choose between the next level and game over.
	 */
	private boolean bGameOver;
	private boolean bPassLevel;
	
	/**
	 * Marks that hideNotify opened the menu, so showNotify resumes only in that case.
	 */
	private boolean bInterrupt;
	
	/**
	 * Frame counter raised once per gameUpdate; tanks receive it, and draw uses it to blink the
	 * item.
	 */
	public static int iSystemTime;
	
	/**
	 * Flag explosion countdown: flagToExplode sets 5, each sceneUpdate subtracts one, and draw
	 * picks the picture from the value.
	 */
	private static int iFlagExplodeTime;
	private static boolean bFlagExplode;
	
	/**
	 * Frames during which "500" is drawn at the item position after itemScoreAppear.
	 */
	private static boolean bItemScoreAppeared;
	private static int iItemScoreAppearedTime;
	
	public TankCanvas(Tanks tm)
	{
		// Passing false keeps key events flowing to keyPressed, which the state machine depends
		// on; full-screen mode is set before width and height are read so they cover the whole
		// display.
		super(false);
		this.tm = tm;
		
		setFullScreenMode(true);
		g = this.getGraphics();
		// The small font is the default for every layout; runLogo switches to large only for its
		// title page.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		width = this.getWidth();
		height = this.getHeight();
		
		// the playing field is 208x208, centred on the screen
		layerX = (width-208)/2;
		layerY = (height-208)/2;
		
		
		SelfTank.canvasInit();
		MySprite.canvasInit(this);
		
		try
		{
			// Sheet of 16 by 16 cells for items, flags and small icons; single pieces are cut out
			// by clipping. On failure a message is printed and the field stays null.
			itemImage = Image.createImage("/item.png");
		}
		catch(Exception e)
		{
			System.out.println("item image load failed");
		}
	}
	
	public int getItemChoice()
	{
		return iItemChoice;
	}
	
	/**
	 * The game loop gets its own thread so the event thread stays free to deliver the key presses
	 * that change iGameState.
	 */
	public void start()
	{	
		new Thread(this).start();
	}
	
	public void run()
	{
		runLogo();
		
		// Each pass shows the main menu and then plays; runGame returns with state 7 or 31.
		while(iGameState == 7)
		{
			runMainMenu();
			
			runGame();
			
			// When runGame ends in state 7 the origin is still on the field, so it is moved back
			// before drawing in screen coordinates.
			if(iGameState == 7)
			{
				g.translate(-layerX, -layerY);
				// A two-player session ends here: the link is closed, the host also closes its
				// server, and a notice stays up until a key is pressed.
				if(iPlayerNum > 1)
				{
					blueTooth.closeConnect();
					if(iPlayerChoice == 1)
						blueTooth.closeServer();
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, width, height);
					g.setColor(255, 255, 255);
					g.drawString("与对方连接断开", width/2, height/2, Graphics.HCENTER|Graphics.TOP);
					flushGraphics();
					// Clears latched presses so only a key pressed after the notice counts.
					getKeyStates();
					try
					{
						Thread.sleep(500);
					}
					catch(Exception e) { }
					g.setColor(255, 255, 255);
					g.drawString("按任意键返回主菜单", width/2, height, Graphics.HCENTER | Graphics.BOTTOM);
					flushGraphics();
					// Spins on this thread until a key is held.
					while(getKeyStates() == 0)
					{
					}
				}
			}
			// Every level was cleared: show the ending, close any link and return to the title.
			if(iGameState == 31)
			{
				runPassAllLevel();
				if(iPlayerNum > 1)
				{
					blueTooth.closeConnect();
					if(iPlayerChoice == 1)
						blueTooth.closeServer();
				}
				iGameState = 7;
			}
		}
	}
	
	public void runLogo()
	{
		String title = "个人创作纯属娱乐不涉版权请勿商用";
		
		int scroll = 0;
		int fontHeight = font.getHeight();
		
		// The scroll area is three quarters of the width and half the height, centred; scroll
		// grows by a thirtieth of that width every 100 ms, so the opening lasts about 30 frames
		// unless a key is pressed.
		int logoWidth = width*3/4;
		int logoHeight = this.height/2;
		
		int left = width/8;
		int top = this.height/4;
		int step = width/8;
		
		// Discards presses latched earlier so only a new key skips the animation.
		getKeyStates();
		while(scroll <= logoWidth && getKeyStates() == 0)
		{
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, width, this.height);
			g.setColor(242, 209, 77);
			g.fillRect(left, top, logoWidth, logoHeight);
			drawColumn(left+logoWidth, top-25, logoHeight+40);
			
			g.setColor(0, 0, 0);
			// The 16-character title is set as vertical text: row r holds characters 4r to 4r+3
			// from top to bottom, and the rows run from right to left, so character 0 stands in
			// the rightmost column.
			for(int row = 0; row < 4; ++row)
			{
				for(int col = 0; col < 4; ++ col)
				{
					g.drawSubstring(title, 4*row+col, 1, left+step*(5 - row),
							top+logoHeight/5*(col+1), Graphics.RIGHT | Graphics.BOTTOM);
				}
			}
			
			// The second rod moves left by scroll, and the black fill left of it hides the part
			// not yet unrolled, so the text appears from right to left.
			g.setColor(242, 209,77);
			drawColumn(left+logoWidth-10-scroll, top-25, logoHeight+40);
			g.setColor(242, 209,77);
			g.fillRect(left+logoWidth, top, 12, logoHeight);
			g.fillRect(left+logoWidth-12-scroll, top, 12, logoHeight);
			g.setColor(0, 0, 0);
			g.drawLine(left+logoWidth, top - 25, left + logoWidth, top+logoHeight + 25);
			g.drawLine(left+logoWidth-scroll, top - 25, left + logoWidth-scroll, top+logoHeight + 25);
			g.drawLine(left+logoWidth-12-scroll, top, left + logoWidth+12, top);
			g.drawLine(left+logoWidth-12-scroll, top+logoHeight, left + logoWidth+12, top+logoHeight);
			g.fillRect(0, 0, left+logoWidth-12-scroll, this.height);
			
			g.setColor(255, 255, 255);
			g.drawString("按任意键跳过", width/2, this.height, Graphics.HCENTER | Graphics.BOTTOM);
			
			flushGraphics();
			
			scroll += logoWidth/30;
			try
			{
				Thread.sleep(100);
			}
			catch(Exception e) {}
		}
		// After the animation, waits for a key before showing the title page.
		flushGraphics();
		getKeyStates();
		while(getKeyStates() == 0){ }
		
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, width, this.height);
		
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		g.setFont(font);
		
		// Four labels of equal width with 10-pixel gaps are centred as one row, with a 2-pixel
		// rule under them.
		int stringWidth = font.stringWidth("B.");
		
		int titleY = this.height/4;
		int titleGap = 10;
		
		int titleW = stringWidth*4 + titleGap*3;
		int titleX = (width-titleW)/2;
		
		g.setColor(0, 0, 0);
		g.drawString("A.", titleX, titleY, 0);
		g.drawString("B.", titleX + stringWidth + titleGap, titleY, 0);
		g.drawString("C.", titleX+2*stringWidth+2*titleGap, titleY, 0);
		g.drawString("B.", titleX+3*stringWidth+3*titleGap, titleY, 0);
		
		g.setColor(0, 0, 0);
		g.fillRect(titleX, titleY+fontHeight+5, titleW, 2);
		
		String subtitle = "游戏就是游戏";
		
		int subY = this.height/2;
		int subGapX = 10;
		int subCharW = font.stringWidth("游");
		int subGapY = 10;
		// Spreads six characters across the width with 10-pixel margins; e.g. width 240 and
		// 16-pixel characters give (240-20-96)/5 = 24 pixels between them.
		int subStep = (width - subGapX*2 - subCharW*6)/5;
		int subH = font.getHeight();
		
		g.setColor(0, 0, 0);
		for(int ci = 0; ci < 6; ++ci)
		{
			int cx = subGapX + ci*(subCharW + subStep);
			// Odd characters drop one row lower, giving a zigzag.
			int cy = subY + (ci%2)*(subH + subGapY);
			g.drawChar(subtitle.charAt(ci), cx, cy, 0);
		}
		
		flushGraphics();
		// Back to the small font that every later layout measures.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		try
		{
			Thread.sleep(1000);
		}
		catch(Exception e) { }
	}
	
	/**
	 * Draws one scroll rod: a half-disc cap, a 10-pixel-wide bar len long and a bottom cap.
	 */
	public void drawColumn(int x, int y, int len)
	{
		g.setColor(152, 130, 31);
		g.fillArc(x, y, 10, 10, 0, 180);
		g.fillRect(x, y+5, 10, len);
		g.fillArc(x, y+len, 10, 10, 180, 360);
	}

	public void runPassAllLevel()
	{
		// Full-screen drawing follows, so the clip is opened to the whole screen.
		g.setClip(0, 0, width, this.height);
		try
		{
			logoimage = Image.createImage("/logo.png");
		}
		catch(Exception e) { }
		
		// The logo strip is 168 by 16; its dashed frame has 14 dashes on each long edge and 2 on
		// each short one, giving cells of 168/2/14 = 6 by 16/2/2 = 4 pixels.
		int conWidth = 168;
		int conHeight = 16;
		int cellWidth = conWidth/2/14;
		int cellHeight = conHeight/2/2;
		int conX1 = (width - conWidth)/2;
		int conY1 = this.height/4;
		int conY = this.height;
		
		// Stage one: four tanks rise 4 pixels every 150 ms from the bottom edge to five sixths of
		// the height.
		while(conY >= this.height/6*5)
		{
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, width, this.height);
			
			drawConTanks(conY, conX1, conY1, conWidth, conHeight);
			conY -= 4;
			
			flushGraphics();
			try
			{
				Thread.sleep(150);
			}
			catch(Exception e) { }
		}
		
		// Stage two: 31 frames of sparkles around each tank, with a pale glow added on odd frames
		// from frame 13.
		int frame = 0;
		
		while(frame <= 30)
		{
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, width, this.height);
			drawConTanks(conY, conX1, conY1, conWidth, conHeight);
			
			for(int i = 0; i < 4; ++i)
			{
				// The tank's left edge from drawConTanks plus 7, near its centre.
				int x = (width-64)/5*(i+1) + 16*i + 7;
				for(int od = -1; od < 2; ++od)
				{
					for(int id = -1; id < 2; ++id)
					{
						g.setColor(255, 255, 255);
						// A 3 by 3 pattern of dots at distances 8-f and 4-f, f = frame%5, closes
						// in on the centre and restarts every five frames.
						g.fillRect(x+(8-frame%5)*od, conY+(8-frame%5)*id, 1, 1);
						g.fillRect(x+(4-frame%5)*od, conY+(4-frame%5)*id, 1, 1);
					}
				}
				
				if(frame > 12)
				{
					if(frame%2 != 0)
					{
						g.setColor(170, 240, 246);
						g.fillRect(x-3, conY, 8, 2);
						g.fillRect(x-2, conY-1, 6, 4);
						g.fillRect(x-1, conY-2, 4, 6);
						g.fillRect(x, conY-3, 2, 8);
					}
					g.setColor(255, 255, 255);
					g.fillRect(x-1, conY, 4, 2);
					g.fillRect(x, conY-1, 2, 4);
				}
			}
			
			++frame;
			flushGraphics();
			try
			{
				Thread.sleep(100);
			}
			catch(Exception e) { }
		}
		
		// Stage three: a star per tank climbs 8 pixels per frame, and the red cover over the logo
		// strip shrinks to the star's distance from the strip, so the strip is uncovered as the
		// stars reach it.
		int starY = conY;
		while(starY >= conY1)
		{
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, width, this.height);
			g.setClip(conX1, conY1, conWidth, conHeight);
			// Clipping to the strip and drawing the image 52 pixels higher shows the band of
			// logo.png that starts 52 pixels down.
			g.drawImage(logoimage, conX1, conY1-52, 0);
			g.setClip(0, 0, width, this.height);
			drawConTanks(conY, conX1, conY1, conWidth, getMin(starY-conY1, conHeight));
			
			g.setColor(255, 255, 255);
			for(int i = 0; i < 4; ++i)
			{
				int x = (width - 64)/5*(i+1) + 16*i + 6;
				g.fillRect(x, starY-1, 2, 4);
				g.fillRect(x-1, starY, 4, 2);
			}
			
			starY -= 8;
			flushGraphics();
			try
			{
				Thread.sleep(100);
			}
			catch(Exception e) { }
		}
		
		// Stage four: the 197-pixel-wide logo starts fully off the left edge and slides 5 pixels
		// every 200 ms until centred, while the dashed frame flashes.
		int conX2 = -197;
		int conY2 = this.height/2;
		while(conX2 <= (width-197)/2)
		{
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, width, this.height);
			g.setClip(conX1, conY1, conWidth, conHeight);
			g.drawImage(logoimage, conX1, conY1-52, 0);
			g.setClip(0, 0, width, this.height);
			drawCongratulationLine(1, frame, conX1, conY1, cellWidth, cellHeight, conWidth, conHeight);
			drawConTanks(conY, conX1, conY1, conWidth, 0);
			drawConLogo(conX2, conY2, frame);
			++frame;
			
			conX2 += 5;
			
			flushGraphics();
			try
			{
				Thread.sleep(200);
			}
			catch(Exception e) { }
		}
		// The final picture keeps repeating until any key is pressed.
		getKeyStates();
		while(true)
		{
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, width, this.height);
			g.setClip(conX1, conY1, conWidth, conHeight);
			g.drawImage(logoimage, conX1, conY1-52, 0);
			g.setClip(0, 0, width, this.height);
			drawCongratulationLine(1, frame, conX1, conY1, cellWidth, cellHeight, conWidth, conHeight);
			drawConTanks(conY, conX1, conY1, conWidth, 0);
			drawConLogo(conX2, conY2, frame);
			++frame;
			
			if(getKeyStates() != 0)
				return;
			
			flushGraphics();
			try
			{
				Thread.sleep(200);
			}
			catch(Exception e) { }
		}
	}
	
	/**
	 * Covers the logo strip with a red box of height h (0 hides nothing) and draws four tanks
	 * spread evenly: the width left after 64 pixels of tanks is split into five gaps, so width 240
	 * gives gaps of 35 and x = 35, 86, 137, 188.
	 */
	public void drawConTanks(int y, int x, int y1, int w, int h)
	{
		g.setColor(255, 0, 0);
		g.fillRect(x, y1, w, h);
		
		for(int i = 0; i < 4; ++i)
		{
			SelfTank.paint(g, 16*i, 0, (width - 64)/5*(i+1)+16*i, y, 1);
		}
	}
	
	/**
	 * Draws the logo band at (x, y) and a row of ten stars 20 pixels above it, swapping between
	 * two star pictures on odd and even frames.
	 */
	public void drawConLogo(int x, int y, int frame)
	{
		g.setClip(x, y, 197, 51);
		g.drawImage(logoimage, x, y, 0);
		
		int vx[] = new int[10];
		int vy[] = new int[10];
		for(int i = 0; i < 10; ++i)
		{
			vx[i] = x + i*20;
			vy[i] = y - 20;
		}
		
		for(int i = 0; i < 10; ++i)
		{
			if(frame % 2 != 0)
				drawGreenStar(vx[i], vy[i]);
			else
				drawReserveGreenStar(vx[i], vy[i]);
		}
		g.setClip(0, 0, width, height);
	}
	
	/**
	 * The star comes from the top-left 16 by 16 cell of logo.png.
	 */
	public void drawGreenStar(int x, int y)
	{
		g.setClip(x, y, 16, 16);
		g.drawImage(logoimage, x, y, 0);
	}
	
	/**
	 * Shifting the image 16 pixels left shows the next cell to the right.
	 */
	public void drawReserveGreenStar(int x, int y)
	{
		g.setClip(x, y, 16, 16);
		g.drawImage(logoimage, x-16, y, 0);
	}
	
	/**
	 * Draws a dashed frame distance pixels outside the rectangle. Top and bottom use opposite
	 * phases that swap every frame along with the colour, so the dashes seem to march: on an even
	 * frame the top fills cells 1, 3, 5… and the bottom cells 0, 2, 4…, then they swap.
	 */
	public void drawCongratulationLine(int distance,
			int frame, int x0, int y0, int cellWidth, int cellHeight, int width, int height)
	{
		if(frame % 2 != 0)
			g.setColor(255, 255, 255);
		else
			g.setColor(0, 255, 0);
		for(int k = 0; k < 14; ++k)
		{
			g.drawLine(x0 +cellWidth * (2*k+1 - frame%2), y0 -distance,
					x0 +cellWidth * (2*k+1 - frame%2) + cellWidth -1, y0 -distance);
			g.drawLine(x0 +cellWidth * (2*k + frame%2), y0 +height +distance,
					x0 +cellWidth * (2*k + frame%2) +cellWidth -1, y0 +height +distance);
		}
		for(int m = 0; m < 2; ++m)
		{
			g.drawLine(x0 -distance, y0 +cellHeight * (2*m+frame%2),
					x0 -distance, y0 +cellHeight * (2*m+frame%2) +cellHeight -1);
			g.drawLine(x0 +width +distance, y0 +cellHeight * (2*m+1 - frame%2),
					x0 +width +distance, y0 + cellHeight * (2*m+1 - frame%2) +cellHeight -1);
		}
	}
	
	public int getMin(int a, int b)
	{
		if(a < b) return a;
		return b;
	}
	
	public void runMainMenu()
	{
		getKeyStates();
		loadMainMenuImage();
		String[] items = 
		{ "单人游戏", "双人游戏", "帮助", "关于", "退出游戏" };
		
		int stringWidth = font.stringWidth("单人游戏");
		int pad = 10;
		// The menu box is centred and starts 108 pixels down plus one font height, less the
		// padding.
		int itemX = (width - stringWidth)/2-pad;
		int itemY = 108 + font.getHeight() - pad;
		int menuY = this.height;
		
		// State 0 slides the menu up 5 pixels every 40 ms from below the screen; any key or the
		// menu reaching its place ends it.
		iGameState = 0;
		while(iGameState == 0 && getKeyStates() == 0 && menuY > 0)
		{
			drawMainMenuBack(menuY);
			// A choice of 0 draws no highlight during the slide.
			drawStandardMenu(0, 0, 0,
					itemX, itemY+menuY, items, 5, pad, 255, 255, 255, stringWidth, 0, 255, 255, 0);
			menuY -= 5;
			flushGraphics();
			try
			{
				Thread.sleep(40);
			}
			catch(Exception e) { }
		}
		
		try
		{
			Thread.sleep(200);
		}
		catch(Exception e) { }
		
		// Main menu in state 1; choices run nested screens, and this call returns once a choice
		// has moved on to another state.
		iGameState = 1;
		
		runStandardMenu(iGameState, 0, 0, 0,
				itemX, itemY, items, 5, pad, 255, 255, 255, stringWidth, 0, 255, 255);
		// The menu picture is dropped once the menu is left and loaded again whenever it is
		// needed.
		menuImage = null;
		System.gc();
	}
	
	public void loadMainMenuImage()
	{
		try
		{
			menuImage = Image.createImage("/menu.png");
		}
		catch(Exception e)
		{
			System.out.println("menuimage load failed");
		}
	}
	
	/**
	 * Builds the title screen from pieces of menu.png: each piece is cut out by setting a clip to
	 * its target box and drawing the whole sheet offset so the wanted part falls inside it. offset
	 * moves everything down during the slide-in.
	 */
	public void drawMainMenuBack(int offset)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, width, height);
		int leftX = (width-176)/2;
		int topY = 20 + offset;
		int midY = topY + 39;
		int bottomX = (width - 68)/2;
		int bottomY = height - 50 + offset;
		int textY = bottomY + 30;
		String copyright = "by game author @ 2009.11.14";
		
		g.setClip(leftX, topY, 176, 29);
		// E.g. the first piece is the 176 by 29 region at x 116, y 0 of the sheet.
		g.drawImage(menuImage, leftX-116, topY, 0);
		g.setClip(leftX + 30, midY, 116, 29);
		g.drawImage(menuImage, leftX-86, midY-29, 0);
		g.setClip(bottomX, bottomY, 36, 8);
		g.drawImage(menuImage, bottomX-232, bottomY-29, 0);
		g.setClip(bottomX+36, bottomY, 31, 8);
		g.drawImage(menuImage, bottomX-196, bottomY-37, 0);
		// Clip reset so later drawing is not cut off.
		g.setClip(0, 0, width, height);
		
		g.setColor(255, 255, 255);
		g.drawString(copyright, width/2, textY, Graphics.HCENTER|Graphics.TOP);
	}
	
	public void runStandardMenu(int state, int colorR1, int colorG1, int colorB1,
			int x, int y, String[] items, int numMenuItems, int pad, int colorR2, 
			int colorG2, int colorB2, int itemWidth, int colorR3, int colorG3, int colorB3)
	{
		// Runs from 1 to numMenuItems and wraps at both ends.
		int menuChoice = 1;
		getKeyStates();
		
		// The flags start true, so a key still held from the previous screen must be released
		// before it acts; each action fires once per press, not while held.
		boolean keyUpState = true;
		boolean keyDownState = true;
		boolean keyFireState = true;
		while(iGameState == state)
		{
			int keyCode = getKeyStates();
			
			if((keyCode & GameCanvas.UP_PRESSED) != 0)
			{
				if(keyUpState == false)
				{
					// Up wraps: for choice 1 the quotient is 1 and the choice becomes
					// numMenuItems, otherwise it is 0 and the choice drops by one; with 5 items 1
					// goes to 5 and 3 to 2.
					menuChoice += (numMenuItems + 1 - menuChoice)/numMenuItems*numMenuItems-1;
					keyUpState = true;
				}
			}
			else
			{
				if(keyUpState != false)
					keyUpState = false;
			}
			
			if((keyCode & GameCanvas.DOWN_PRESSED) != 0)
			{
				if(keyDownState == false)
				{
					// Down wraps: the quotient is 1 only on the last item, so with 5 items 5
					// becomes 1 and 3 becomes 4.
					menuChoice += 1 - (menuChoice)/numMenuItems*numMenuItems;
					keyDownState = true;
				}
			}
			else
			{
				if(keyDownState != false)
					keyDownState = false;
			}
			
			if((keyCode & GameCanvas.FIRE_PRESSED) != 0)
			{
				if(keyFireState == false)
				{
					// The handler may change iGameState or run a nested screen; if the state
					// differs when it returns, this loop ends.
					dealStandardMenuFired(state, menuChoice);
					keyFireState = true;
				}
			}
			else
			{
				if(keyFireState != false)
					keyFireState = false;
			}
			
			// Skips drawing once the state has changed, so a newly entered screen is not overdrawn
			// by this menu.
			if(iGameState == state)
			{
				// In the two-player in-game menu the field is redrawn first so the box sits over
				// the live game.
				if(state == 8 && iPlayerNum > 1)
					draw();
				// Only states 1 and 2 have a background; other menus draw over whatever is already
				// on screen.
				drawStandardMenuBack(state);
				drawStandardMenu(colorR1, colorG1, colorB1, x, y, items, numMenuItems, pad,
						colorR2, colorG2, colorB2, itemWidth, colorR3, colorG3, colorB3, menuChoice);
				flushGraphics();
			}
			if(iPlayerNum > 1)
			{
				// in a two-player game the shared scene keeps running behind the menu
				if(state == 8 || state == 12)
				{
					// The game advances here at about the 40 ms pace of runLevel.
					gameUpdate();
					System.gc();
					try
					{
						Thread.sleep(40);
					}
					catch(Exception e) { }
				}
			}
		}
		
	}
	
	/**
	 * Acts on the confirmed item of the menu in the given state; most cases run a nested screen or
	 * set iGameState so the calling loop ends.
	 */
	public void dealStandardMenuFired(int state, int menuChoice)
	{
		switch(state)
		{
			case 1:
				switch(menuChoice)
				{
					case 1:
						startOrContinue();
						break;
					case 2:
						// The two-player path first shows a notice in state 26; only the left soft
						// key there sets state 3, which lets setup continue to role choice.
						makeSureIfRestart();
						if(iGameState == 3)
						{
							twoPlayersGameInit();
							choosePlayer();
						}
						break;
					case 3:
						runHelp();
						break;
					case 4:
						runAbout();
						break;
					case 5:
						tm.exitGame();
						break;
				}
				break;
			case 2:
				switch(menuChoice)
				{
					case 1:
						choosePlayer();
						break;
					case 2:
						runLoad();
						break;
				}
				break;
			case 8:
				switch(menuChoice)
				{
					case 1:
						menuToGame();
						break;
					case 2:
						// Saving is offered only in a single-player game that has not ended;
						// otherwise a notice says why.
						if(iPlayerNum == 1 && !ifGameOver())
							runSave();
						else
							showCanNotRecord();
						break;
					case 3:
						makeSureIfReturn();
						break;
				}
				break;
			case 12:
				switch(menuChoice)
				{
					case 1:
						// Save confirmation: yes writes the slot, and both answers go back to the
						// slot list in state 11.
						save();
						iGameState = 11;
						break;
					case 2:
						iGameState = 11;
						break;
				}
				break;
			case 14:
				switch(menuChoice)
				{
					case 1:
						// Load confirmation: yes restores the game and sets state 5, which unwinds
						// every menu loop down to runGame; no returns to the slot list.
						load();
						iGameState = 5;
						break;
					case 2:
						iGameState = 13;
						break;
				}
				break;
			case 16:
				switch(menuChoice)
				{
					case 1:
						// Buy confirmation: only yes sets bBuyItem, and either way the shop loop
						// in state 15 resumes and applies it.
						bBuyItem = true;
						break;
				}
				iGameState = 15;
				break;
			case 25:
				// The menu counts from 1 and the device list from 0; state 5 then lets
				// choosePlayer start the game.
				blueTooth.searchServerService(menuChoice-1);
				iGameState = 5;
				break;
		}
	}
	
	/**
	 * Draws a box of numMenuItems rows, each a font height plus pad, with pad above the first. The
	 * highlight for row k starts at (k-1)(fontHeight+pad) and is fontHeight+2·pad tall, so it
	 * covers the padding on both sides. Colour set 1 is the box, 2 the text and 3 the highlight; a
	 * choice of 0 draws no highlight.
	 */
	public void drawStandardMenu(int colorR1, int colorG1, int colorB1, 
								int x, int y, String[] items, int numMenuItems, int pad,
								int colorR2, int colorG2, int colorB2, int itemWidth,
								int colorR3, int colorG3, int colorB3, int menuChoice)
	{
		int fontHeight = font.getHeight();
		
		int boxWidth = itemWidth + 2*pad;
		int boxHeight = numMenuItems*(fontHeight+pad) + pad;
		
		g.setColor(colorR1, colorG1, colorB1);
		g.fillRect(x, y, boxWidth, boxHeight);
		
		if(menuChoice > 0)
		{
			g.setColor(colorR3, colorG3, colorB3);
			g.fillRect(x, y + (menuChoice-1)*(fontHeight+pad), boxWidth, fontHeight + 2*pad);
		}
		
		g.setColor(colorR2, colorG2, colorB2);
		for(int i = 0; i < numMenuItems; ++i)
			g.drawString(items[i], x + boxWidth/2, y + pad + i*(fontHeight+pad), Graphics.HCENTER|Graphics.TOP);
	}
	
	public void drawStandardMenuBack(int state)
	{
		switch(state)
		{
		case 1:
			drawMainMenuBack(0);
			break;
		case 2:
			drawStartOrContinueBack();
			break;
		}
	}
	
	/**
	 * Sets single-player mode and runs the two-item menu: start goes to role choice, continue to
	 * the load slots.
	 */
	public void startOrContinue()
	{
		iPlayerNum = 1;
		iGameState = 2;
		int stringWidth = font.stringWidth("开始游戏");
		int pad = 10;
		int x = (width-stringWidth)/2-pad;
		int y = height/2 -font.getHeight()-pad/2*3;
		String[] items = { "开始游戏", "继续游戏" };
		runStandardMenu(iGameState, 255, 255, 255,
				x, y, items, 2, pad, 0, 0, 0, stringWidth, 255, 0, 255);
	}
	
	/**
	 * Creates the link object; choosePlayer then decides whether this device hosts or searches.
	 */
	public void twoPlayersGameInit()
	{
		iPlayerNum = 2;
		blueTooth = new BlueTooth(this);
	}
	
	public void drawStartOrContinueBack()
	{
		g.setColor(0, 255, 255);
		g.fillRect(0, 0, width, height);
		g.setColor(0, 0, 0);
		g.drawString("返回", width, height, Graphics.RIGHT | Graphics.BOTTOM);
	}
	
	public void choosePlayer()
	{
		iGameState = 3;
		boolean keyLeftState = true;
		boolean keyRightState = true;
		boolean keyFireState = true;
		int choose = 1;
		getKeyStates();
		while(iGameState == 3)
		{
			int keyCode = getKeyStates();
			if((keyCode & GameCanvas.LEFT_PRESSED) != 0)
			{
				if(keyLeftState == false)
				{
					// Left and right toggle between 1 and 2: from 1 the step is +1, from 2 it is
					// -1.
					choose += (3 - choose)/2*2 - 1;
					keyLeftState = true;
				}
			}
			else
			{
				if(keyLeftState != false)
					keyLeftState = false;
			}
			
			if((keyCode & GameCanvas.RIGHT_PRESSED) != 0)
			{
				if(keyRightState == false)
				{
					choose += 1 - choose/2*2;
					keyRightState = true;
				}
			}
			else
				keyRightState = false;
			if((keyCode & GameCanvas.FIRE_PRESSED) != 0)
			{
				if(keyFireState == false)
				{
					// In single player the role only picks the tank and the local player is always
					// 1; with two players, choice 2 makes this device the client.
					iRoleChoice = choose;
					if(iPlayerNum == 1)
						iPlayerChoice = 1;
					else
						iPlayerChoice = choose;
					
					// the second player is the client and has to find the server
					if(iPlayerNum != 1 && iPlayerChoice != 1)
					{
						// Client search loop in state 19: a found host list goes to the server
						// menu; a failure shows state 22, where left retries and right returns to
						// role choice.
						iGameState = 19;
						while(iGameState == 19)
						{
							drawSearchServer();
							flushGraphics();
							if(blueTooth.searchServer())
							{
								runChooseServer();
								if(iGameState == 5)
									gameDataInit();
							}
							else
								showSearchServerFailed();
						}
					}
					else
					{
						// Host or single player go to the settings; state 5 on return means the
						// left soft key started the game or a client connected.
						runSet();
						if(iGameState == 5)
							gameDataInit();
					}
					keyFireState = true;
				}
			}
			else
				keyFireState = false;
			if(iGameState == 3)
			{
				drawChoosePlayer(choose);
				flushGraphics();
			}
		}
	}
	
	/**
	 * New game from level 1 with 2 lives, tank level 0, no score and a starting stock per item of
	 * iDegree/4*(iDegree-3): 0 for difficulties 1 to 3, 1 for 4 and 2 for 5.
	 */
	public void gameDataInit()
	{
		iLevel = 1;
		int[] items = new int[5];
		for(int i = 0; i < 5; ++i)
			items[i] = iDegree/4*(iDegree - 3);
		gameInit(2, 0, 0, items);
	}
	
	public void drawChoosePlayer(int choose)
	{
		int cellWidth = width/4;
		int titleGap = 30;
		int titleY = height/3;
		int rowGap = 30;
		int rowY = titleY + titleGap;
		int arrowOffset = 8;
		
		g.setColor(0, 255, 255);
		g.fillRect(0, 0, width, height);
		g.setColor(0, 0, 0);
		g.drawString("选择角色", width/2, titleY, Graphics.HCENTER|Graphics.TOP);
		
		// The arrow sits under the chosen tank: choice 1 is at width/2 - cellWidth/2 - 16, the
		// left tank's x, and choice 2 is one cell plus 16 pixels right, the right tank's x.
		int arrowX = width/2 - cellWidth/2 - 16 + (choose-1)*(cellWidth+16);
		int arrowY = rowY + rowGap;
		g.fillTriangle(arrowX, arrowY + arrowOffset, arrowX+16, arrowY + arrowOffset,
				arrowX+8, arrowY);
		
		for(int i = 0; i < 2; i++)
		{
			SelfTank.paint(g, 0, i*16, width/2+(i*2-1)*cellWidth/2-(1-i)*16,
					titleY + titleGap, 1);
		}
		g.setClip(0, 0, width, height);
		
		g.setColor(0, 0, 0);
		g.drawString("返回", width, height, Graphics.RIGHT | Graphics.BOTTOM);
	}
	
	/**
	 * Lists the found devices by name as a menu in state 25; picking one goes through case 25 of
	 * dealStandardMenuFired, and the right soft key returns to role choice.
	 */
	public void runChooseServer()
	{
		iGameState = 25;
		drawChooseServer();
		flushGraphics();
		int y = font.getHeight();
		int numMenuItems = blueTooth.vector.size();
		String[] items = new String[numMenuItems];
		for(int i = 0; i < numMenuItems; ++i)
		{
			items[i] = blueTooth.getBlueToothName(i);
		}
		int pad = 10;
		int itemWidth = width;
		runStandardMenu(25, 0, 255, 255,
				0, y, items, items.length, pad, 0, 0, 0, itemWidth, 255, 255, 255);
	}
	
	public void drawChooseServer()
	{
		g.setColor(0, 255, 255);
		g.fillRect(0, 0, width, height);
		g.setColor(0, 0, 0);
		g.drawString("选择玩家", width/2, 0, Graphics.HCENTER|Graphics.TOP);
		g.drawString("返回", width, height, Graphics.RIGHT | Graphics.BOTTOM);
	}
	
	public void drawSearchServer()
	{
		g.setColor(0, 255, 255);
		g.fillRect(0, 0, width, height);
		g.setColor(0, 0, 0);
		g.drawString("正在搜索服务器...", width/2, height/2, Graphics.HCENTER|Graphics.TOP);
		g.drawString("取消", width, height, Graphics.RIGHT | Graphics.BOTTOM);
	}
	
	public void drawSearchClient()
	{
		g.setColor(0, 255, 255);
		g.fillRect(0, 0, width, height);
		g.setColor(0, 0, 0);
		g.drawString("正在搜索客户端...", width/2, height/2, Graphics.HCENTER|Graphics.TOP);
		g.drawString("取消", width, height, Graphics.RIGHT | Graphics.BOTTOM);
	}
	
	/**
	 * Shows a paged notice in state 26 before two-player setup; the left soft key continues to
	 * role choice, the right one goes back to the main menu.
	 */
	public void makeSureIfRestart()
	{
		iGameState = 26;
		
		runStandardAbout(iGameState, "注意", "如果要进行双人蓝牙联机游戏，并且在游戏程序启动后已玩过一次单人或双人游戏"+
				"，那么请先退出游戏程序，再重新启动程序，否则游戏将出现错误，这是游戏中的一个BUG，作者目前还无法解"+
				"决，请见谅！$");
	}
	
	/**
	 * Paged help text in state 20, with '$' marking line ends; the right soft key returns to the
	 * main menu.
	 */
	public void runHelp()
	{
		iGameState = 20;
		runStandardAbout(iGameState, "帮助", "游戏界面的特殊按键："+
		"$数字键1、3：向左或向右选择道具"+
		"$数字键7：必杀技蓄气"+
		"$数字键9：使用道具"+
		"$左软键：进入商店"+
		"$右软键：进入菜单"+
		"$注：以上按键只针对大部分机型，部分机型可能无法使用。"+
		"$难度选择："+
		"$原版：每关坦克固定都是20辆。其它选择：第一关25辆，以后每关加1辆," +
		"上限为40辆"+
		"$商店：可利用所得分数购买各种道具，并在游戏中使用。"+
		"$关于双人蓝牙游戏：由于蓝牙技术作者仍处在测试阶段所以双人蓝牙游戏可能会出现双方" +
		"游戏速度变慢等问题，等待解决中……$" +
		"因加入声音会明显减慢游戏速度，故游戏中并未加入声音效果。" +
		"$本游戏目前只适用于屏幕分辨率至少为240*320的手机，其它分辨率手机虽然能运行" +
		"游戏，但画面显示不完全。$");
	}
	
	/**
	 * Paged text in state 21, closed by the right soft key like the help.
	 */
	public void runAbout()
	{
		iGameState = 21;
		runStandardAbout(iGameState, "关于", "本游戏为个人作品，只供娱乐之用，不涉及任何版权问题，"
		+"请勿用于任何商业用途。$注：作者本人并非专业游戏编程人员，故游戏中可能存在错误，如有发现，"
		+"可联系作者。$邮箱：author@mail.example$");
	}
	
	public void runStandardAbout(int state, String title, String content)
	{
		int charsOneLine = 12;
		int itemOnePage = 7;
		int i = 0;
		int j = 0;
		int length = 0;
		int m = 0;
		int lineSum = 0;
		int contentLength = content.length();
		// split the text into lines of at most charsOneLine characters, '$' ends a line early
		for(i = 0; i < contentLength; i += length)
		{
			length = contentLength - i;
			if(length > charsOneLine)
				length = charsOneLine;
			
			for(j = 0; j < length; ++j)
			{
				if(content.charAt(i + j) == '$')
				{
					// The '$' stays in the line and counts in its length; e.g. "ab$cdef" gives
					// lines of 3 and 4 characters.
					length = j + 1;
					break;
				}
			}
			++lineSum;
		}
		
		// Seven lines per page, rounded up: 15 lines make 3 pages.
		int page = lineSum / itemOnePage;
		if((lineSum % itemOnePage) != 0)
			++page;
		
		// The second pass repeats the same split to store each line's length.
		int[] lineLengths = new int[lineSum];
		m = 0;
		for(i = 0; i < contentLength; i += length)
		{
			length = contentLength - i;
			if(length > charsOneLine)
				length = charsOneLine;
			
			for(j = 0; j < length; ++j)
			{
				if(content.charAt(i+j) == '$')
				{
					length = j+1;
					break;
				}
			}
			lineLengths[m] = length;
			++m;
		}
		int choose = 1;
		boolean keyUpState = true;
		boolean keyDownState = true;
		
		getKeyStates();
		while(iGameState == state)
		{
			int keyCode = getKeyStates();
			if((keyCode & GameCanvas.UP_PRESSED) != 0)
			{
				if(keyUpState == false)
				{
					// Paging wraps with the same arithmetic as the menus; with a single page both
					// steps are 0.
					choose += (page + 1 - choose)/page*page-1;
					keyUpState = true;
				}
			}
			else
			{
				if(keyUpState != false)
					keyUpState = false;
			}
			if((keyCode & GameCanvas.DOWN_PRESSED) != 0)
			{
				if(keyDownState == false)
				{
					choose += 1 - choose/page*page;
					keyDownState = true;
				}
			}
			else
			{
				if(keyDownState != false)
					keyDownState = false;
			}
			
			// Redraws every 200 ms; the loop ends when keyPressed moves to another state.
			drawStandardAbout(title, content, charsOneLine, lineLengths, choose, itemOnePage, page);
			flushGraphics();
			
			try
			{
				Thread.sleep(200);
			}
			catch(Exception e)  { }
		}
	}
	
	public void drawStandardAbout(String title, String content, int charsOneLine, int[] lineLengths, int itemChoose, int itemOnePage, int page)
	{
		int startIndex = 0;
		int i;
		// Adds up the lengths of the lines on all earlier pages, giving the character offset where
		// the current page begins.
		for(i = 1; i < itemChoose; ++i)
		{
			for(int k = 0; k < itemOnePage; ++k)
			{
				startIndex += lineLengths[k+(i-1)*itemOnePage];
			}
		}
		int index = (itemChoose-1)*itemOnePage;
		
		int itemGap = 5;
		int scrollWidth = 10;
		int fontHeight = font.getHeight();
		// The width of twelve wide characters sets the text column, so the block is centred beside
		// the scroll bar.
		String fullLine = "";
		for(i = 0; i < charsOneLine; ++i)
		{
			fullLine = fullLine + "世";
		}
		int stringWidth = font.stringWidth(fullLine);
		int itemSumHeight = itemOnePage*fontHeight + (itemOnePage-1)*itemGap;
		int x = (width-scrollWidth-stringWidth)/2;
		int y = (height-fontHeight-itemSumHeight)/2;
		
		int y1 = fontHeight + y;
		g.setColor(0, 255, 255);
		g.fillRect(0, 0, width, height);
		g.setColor(0, 0, 0);
		
		g.drawString(title, width/2, 0, Graphics.HCENTER | Graphics.TOP);
		g.drawRect(0, 0, width, fontHeight);
		g.setColor(0, 0, 0);
		g.drawString("返回", width, height, Graphics.RIGHT | Graphics.BOTTOM);
		
		if(iGameState == 26)
			g.drawString("继续", 0, height, Graphics.LEFT|Graphics.BOTTOM);
		
		g.setColor(0, 0, 0);
		
		int scrollX = width-scrollWidth;
		// The scroll bar is split into one segment per page, and the current segment is filled.
		int scrollHeight = (height-2*fontHeight)/page;
		int totalScrollHeight = scrollHeight*page;
		int scrollY = scrollHeight*(itemChoose-1) + fontHeight;
		
		g.drawRect(scrollX, fontHeight, scrollWidth, totalScrollHeight);
		g.setColor(0, 0, 0);
		g.fillRect(scrollX, scrollY, scrollWidth, scrollHeight);
		
		// The last page may hold fewer than seven lines.
		int times = lineLengths.length - index;
		if(times > itemOnePage)
			times = itemOnePage;
		g.setColor(0, 0, 0);
		for(i = 0; i < times; ++i)
		{
			int mStartIndex = startIndex;
			for(int n = 0; n < i; ++n)
			{
				mStartIndex += lineLengths[n+index];
			}
			int length = lineLengths[index+i];
			// lines shorter than a full row end with '$', which is not drawn
			if(length < charsOneLine)
				--length;
			g.drawSubstring(content, mStartIndex, length, x, y1 + i*(fontHeight+itemGap), 0);
		}
	}
	
	public void runSet()
	{
		iGameState = 4;
		
		int itemChoice = 1;
		int itemNum = 3;
		
		// Unlike the menus these flags start false, so a key already held on entry acts at once.
		boolean keyUpState = false;
		boolean keyDownState = false;
		boolean keyLeftState = false;
		boolean keyRightState = false;
	
		getKeyStates();
		while(iGameState == 4)
		{
			while(iGameState == 4)
			{
				int keyCode = getKeyStates();
				
				int degreeChoiceNum = 5;
				int enemyChoiceNum = 10;
				
				if((keyCode & GameCanvas.UP_PRESSED) != 0)
				{
					if(keyUpState == false)
					{
						keyUpState = true;
						// Moves between the three bands with wrap.
						itemChoice += (itemNum+1-itemChoice)/itemNum*itemNum-1;
					}
				}
				else
				{
					if(keyUpState != false)
						keyUpState = false;
				}
				if((keyCode & GameCanvas.DOWN_PRESSED) != 0)
				{
					if(keyDownState == false)
					{
						keyDownState = true;
						itemChoice += 1 - itemChoice/itemNum*itemNum;
					}
				}
				else
				{
					if(keyDownState != false)
						keyDownState = false;
				}
				if((keyCode & GameCanvas.LEFT_PRESSED) != 0)
				{
					if(keyLeftState == false)
					{
						switch(itemChoice)
						{
							case 1:
								// Difficulty wraps within 1 to 5 and enemies within 1 to 10 using
								// the same arithmetic as the menus; the collision choice toggles
								// between 1 and 2.
								iDegree += (degreeChoiceNum + 1 - iDegree)/degreeChoiceNum*degreeChoiceNum-1;
								break;
							case 2:
								iMaxScreenEnemyNum += (enemyChoiceNum + 1 - iMaxScreenEnemyNum)/enemyChoiceNum*enemyChoiceNum-1;
								break;
							case 3:
								iCollidesChoice += (3 - iCollidesChoice)/2*2-1;
								break;
						}
						keyLeftState = true;
					}
				}
				else
				{
					if(keyLeftState != false)
						keyLeftState = false;
				}
				if((keyCode & GameCanvas.RIGHT_PRESSED) != 0)
				{
					if(keyRightState == false)
					{
						switch(itemChoice)
						{
							case 1:
								iDegree += 1 - iDegree/degreeChoiceNum*degreeChoiceNum;
								break;
							case 2:
								iMaxScreenEnemyNum += 1 - iMaxScreenEnemyNum/enemyChoiceNum*enemyChoiceNum;
								break;
							case 3:
								iCollidesChoice += 1 - iCollidesChoice/2*2;
								break;
						}
						keyRightState = true;
					}
				}
				else
				{
					if(keyRightState != false)
						keyRightState = false;
				}
				// Redraws on every pass with no sleep, so this loop polls as fast as it can.
				drawSet(itemChoice, itemNum, degreeChoiceNum, enemyChoiceNum);
				
				flushGraphics();
				System.gc();
			}
			
			// In two-player mode the left soft key sets state 18: the host waits for a client
			// until one connects (state 5) or the search fails (state 23, where left retries and
			// right returns to 4, re-entering the outer loop).
			if(iGameState == 18)
			{
				while(iGameState == 18)
				{
					drawSearchClient();
					flushGraphics();
					if(blueTooth.searchClient())
						iGameState = 5;
					else
						showSearchClientFailed();
				}
			}
		}
	}
	
	/**
	 * Draws the failure page once and spins until keyPressed leaves state 23.
	 */
	public void showSearchClientFailed()
	{
		iGameState = 23;
		drawSearchFailed("无客户端连接");
		flushGraphics();
		while(iGameState == 23) { }
	}
	
	/**
	 * Spins until a soft key leaves state 22: left retries the search (19), right returns to role
	 * choice (3).
	 */
	public void showSearchServerFailed()
	{
		iGameState = 22;
		drawSearchFailed("搜索服务器失败");
		flushGraphics();
		while(iGameState == 22) { }
	}
	
	public void drawSearchFailed(String string)
	{
		g.setColor(0, 255, 255);
		g.fillRect(0, 0, width, height);
		g.setColor(0, 0, 0);
		g.drawString(string, width/2, height/2, Graphics.HCENTER|Graphics.TOP);
		g.drawString("重新搜索", 0, height, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("取消", width, height, Graphics.RIGHT | Graphics.BOTTOM);
	}
	
	/**
	 * Three equal bands: difficulty as five radio circles, enemy count as a ruler of 10 ticks 15
	 * pixels apart with a marker, and the collision choice as two circles; a triangle marks the
	 * band being edited.
	 */
	public void drawSet(int itemChoice, int itemNum, int degreeChoiceNum, int enemyChoiceNum)
	{
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, width, height);
		
		int y0 = 0;
		int fontHeight = font.getHeight();
		
		int itemHeight = (height - fontHeight - y0)/itemNum;
		int diameter = 10;
		int dotDiameter = 6;
		
		g.setColor(0, 0, 0);
		for(int i = 0; i < itemNum; ++i)
			g.drawRect(0, itemHeight*i, width, itemHeight);
		int textGap = 5;
		int circleGap = 30;
		int y2 = (itemHeight - (textGap*4+fontHeight*2+diameter))/2;
		g.setColor(0, 0, 0);
		g.drawString("难度选择", width/2, y2, Graphics.HCENTER|Graphics.TOP);
		int x0 = (width - (diameter*degreeChoiceNum + (degreeChoiceNum-1)*circleGap))/2;

		int y = y2 + fontHeight + textGap;
		String[] items = {"原版", "简单", "普通", "困难", "极难" };
	
		int y3 = y + diameter + textGap;
		g.setColor(0, 0, 0);
		for(int i = 0; i < degreeChoiceNum; ++i)
		{
			g.drawArc(x0 + i*(diameter+circleGap), y, diameter, diameter, 0, 360);
			g.drawString(items[i], x0 + i*(diameter+circleGap) + diameter/2, y3, Graphics.HCENTER|Graphics.TOP);
		}
		g.setColor(0, 255, 255);
		g.fillArc(x0 + (diameter-dotDiameter)/2+(iDegree-1)*(diameter+circleGap), y + (diameter - dotDiameter)/2, dotDiameter, dotDiameter, 0, 360);
		
		int gap1 = 10;
		int barHeight = 10;
		int arrowHeight = 4;
		int tickHeight = 10;
		int y4 = (itemHeight - (fontHeight*2 + gap1 + barHeight + arrowHeight + tickHeight))/2 + itemHeight;
		g.setColor(0, 0, 0);
		g.drawString("敌人同时出现的数量", width/2, y4, Graphics.HCENTER|Graphics.TOP);
		
		int barWidth = 3;
		int arrowWidth = 7;
		int tickGap = 15;
		
		int x6 = (width - tickGap*enemyChoiceNum)/2;
		// The marker for n enemies is at x6 + (n-1)·15 - 1, so 4 gives x6 + 44.
		int x7 = x6+(iMaxScreenEnemyNum-1)*tickGap-barWidth/2;
		
		int y6 = y4 + fontHeight + gap1;
		g.setColor(0, 0, 0);
		g.fillRect(x7, y6, barWidth, barHeight);
		int arrowX = x7-(arrowWidth-barWidth)/2;
		int arrowY = y6+barHeight;
		g.fillTriangle(arrowX, arrowY, arrowX+arrowWidth, arrowY, arrowX+arrowWidth/2, arrowY+arrowHeight);
		
		int y9 = arrowY+arrowHeight;
		int y10 = y9+tickHeight;
		g.setColor(0, 0, 0);
		for(int i = 0; i < enemyChoiceNum; ++i)
		{
			int tickX = x6+tickGap*i;
			g.drawLine(tickX, y9, tickX, y9+tickHeight);
			g.drawString(""+(i+1), tickX, y10, Graphics.HCENTER|Graphics.TOP);
		}
		g.drawLine(x6, y10, x6+tickGap*(enemyChoiceNum-1), y10);
	
		int gap2 = 10;
		int y11 = itemHeight*2 + (itemHeight - ((fontHeight+gap2)*2+diameter))/2;
		g.setColor(0, 0, 0);
		g.drawString("敌人是否碰撞道具", width/2, y11, Graphics.HCENTER|Graphics.TOP);
		
		int y12 = y11+fontHeight+gap2;
		
		int yesNoGap = 50;
		int x9 = (width-(2*diameter+yesNoGap))/2;
		
		int y13 = y12+diameter+gap2;
		
		String[] items2 = {"否", "是"};
		g.setColor(0, 0, 0);
		for(int i = 0; i < 2; ++i)
		{	
			g.drawArc(x9+i*(diameter+yesNoGap), y12, diameter, diameter, 0, 360);
			g.drawString(items2[i], x9+i*(diameter+yesNoGap)+diameter/2, y13, Graphics.HCENTER|Graphics.TOP);
		}
		
		g.setColor(0, 255, 255);
		g.fillArc(x9+(diameter-dotDiameter)/2+(iCollidesChoice-1)*(diameter+yesNoGap), y12+(diameter-dotDiameter)/2, dotDiameter, dotDiameter, 0, 360);
		
		int y14 = (itemHeight - 16)/2 + (itemChoice-1)*itemHeight;
		g.setColor(0, 0, 0);
		g.fillTriangle(10, y14, 10, y14+16, 10+8, y14+8);
		
		g.setColor(0, 0, 0);
		g.drawString("开始", 0, height, Graphics.LEFT|Graphics.BOTTOM);
		g.drawString("返回", width, height, Graphics.RIGHT|Graphics.BOTTOM);
	}
	
	public void runGame()
	{
		while(iGameState == 5)
		{
			// Each outer pass loads one level; runResult sets state 5 again for the next one, so
			// this keeps going until the game ends.
			levelInit();
			iGameState = 6;
			while(iGameState == 6)
			{
				// In single player the game freezes while the menu or shop is open; with two
				// players a frame still runs before each menu pass.
				if((!menuKeyFired && !shopKeyFired) || iPlayerNum != 1)
					runLevel();
				
				if(menuKeyFired)
					runMenu();
				
				if(shopKeyFired)
					runShop();
			}
		}
		memoryRecycle();
	}
	
	/**
	 * Paces a frame to 40 ms: if update and drawing took 15 ms the thread sleeps 25; slower frames
	 * do not sleep.
	 */
	public void runLevel()
	{
		long time = System.currentTimeMillis();
		gameUpdate();
		draw();
		flushGraphics();
		
		long restTime = System.currentTimeMillis()-time;
		System.gc();
		if(restTime < 40)
		{
			try
			{
				Thread.sleep(40 - restTime);
			}
			catch(Exception e) {}
		}
	}
	
	/**
	 * The counter goes first, then local input and the network exchange, then enemies, then
	 * movement, collisions and the end-of-level check.
	 */
	public void gameUpdate()
	{
		++iSystemTime;
		input();
		enemyAction();
		sceneUpdate();
	}
	
	public void runMenu()
	{
		iGameState = 8;
		String[] items = { "返回游戏", "保存游戏", "返回标题" };
		int stringWidth = font.stringWidth("返回游戏");
		int pad = 10;
		// Coordinates are relative to the 208-pixel field, since the origin stays on the field
		// while playing.
		runStandardMenu(8, 0, 255, 255, (208-stringWidth)/2-pad,
			(208 - font.getHeight()*items.length - pad*(items.length+1))/2, items, items.length, pad,
			0, 0, 0, stringWidth, 255, 255, 255);
	}
	
	public void runShop()
	{
		// The shop covers the whole screen, so drawing returns to the screen origin; shopToGame
		// shifts it back.
		g.translate(-layerX, -layerY);
		iGameState = 15;
		getKeyStates();
		
		int itemChoice = 1;
		int sumPrice = 0;
		int itemNum = 6;
		int[] buyItem = new int[6];
		// Cost per unit of each of the six items; sumPrice keeps the running total, so two of the
		// first and one of the second cost 11000.
		int[] price = new int[] {4000, 3000, 2000, 2000, 2000, 2000};
		boolean keyUpState = true;
		boolean keyDownState = true;
		boolean keyLeftState = true;
		boolean keyRightState = true;
		boolean keyFireState = true;
		while(iGameState == 15)
		{
			int keyCode = getKeyStates();
			
			if((keyCode & GameCanvas.UP_PRESSED) != 0)
			{
				if(keyUpState == false)
				{
					itemChoice += (itemNum + 1 - itemChoice)/itemNum*itemNum - 1;
					keyUpState = true;
				}
			}
			else
			{
				if(keyUpState != false)
					keyUpState = false;
			}
			
			if((keyCode & GameCanvas.DOWN_PRESSED) != 0)
			{
				if(keyDownState == false)
				{
					itemChoice += 1 - itemChoice/itemNum*itemNum;
					keyDownState = true;
				}
			}
			else 
			{
				if(keyDownState != false)
					keyDownState = false;
			}
			
			if((keyCode & GameCanvas.LEFT_PRESSED) != 0)
			{
				if(keyLeftState == false)
				{
					// Left removes one unit, never below zero, and subtracts its price.
					if(buyItem[itemChoice-1] > 0)
					{
						--buyItem[itemChoice-1];
						sumPrice -= price[itemChoice-1];
					}
					keyLeftState = true;
				}
			}
			else
			{
				if(keyLeftState != false)
					keyLeftState = false;
			}
			
			if((keyCode & GameCanvas.RIGHT_PRESSED) != 0)
			{
				if(keyRightState == false)
				{
					++buyItem[itemChoice-1];
					sumPrice += price[itemChoice-1];
					keyRightState = true;
				}
			}
			else
			{
				if(keyRightState != false)
					keyRightState = false;
			}
			
			if((keyCode & GameCanvas.FIRE_PRESSED) != 0)
			{
				if(keyFireState == false)
				{
					makeSureIfBuy();
					keyFireState = true;
				}
			}
			else
			{
				if(keyFireState != false)
					keyFireState = false;
			}
			
			// A confirmed purchase is applied only if the total fits the local player's score;
			// either way the cart is emptied.
			if(bBuyItem)
			{
				if(sumPrice <= selfTank[iPlayerChoice-1].getScore())
					selfTank[iPlayerChoice-1].boughtItem(sumPrice, buyItem);
				else
					showScoreNotEnough();
				for(int j = 0; j < 6; j++)
					buyItem[j] = 0;
				sumPrice = 0;
				bBuyItem = false;
			}
			
			drawShop(itemChoice, sumPrice, buyItem);
			flushGraphics();
			// With two players the game keeps advancing while the shop is open.
			if(iPlayerNum > 1)
			{
				gameUpdate();
				try
				{
					Thread.sleep(20);
				}
				catch(Exception e) {}
			}
			System.gc();
		}
	}
	
	/**
	 * Yes/no menu in state 16 over the shop; it returns once dealStandardMenuFired sets state 15.
	 */
	public void makeSureIfBuy()
	{
		iGameState = 16;
		
		String ss = "确认购买";
		int stringWidth = font.stringWidth(ss);
		int fontHeight = font.getHeight();
		int x = (width-stringWidth)/2;
		int y = height/2-fontHeight;
		g.setColor(0, 255, 0);
		g.fillRect(x, y, stringWidth, fontHeight);
		g.setColor(0, 0, 0);
		g.drawString(ss, x, y, 0);
		String[] items = { "是", "否" };
		runStandardMenu(iGameState, 255, 255, 0, x, y+font.getHeight(), items, 2, 10, 0, 0, 0, 50, 255, 255, 255);
	}
	
	/**
	 * Shows the notice for at least 500 ms, then any key returns to the shop.
	 */
	public void showScoreNotEnough()
	{
		iGameState = 17;
		getKeyStates();
		
		String[] ss = { "分数不足", "无法购买" };
		int stringWidth = font.stringWidth(ss[0]);
		int fontHeight = font.getHeight();
		int x = (width - stringWidth)/2;
		int y = height/2 - fontHeight;
		
		g.setColor(0, 255, 0);
		g.fillRect(x, y, stringWidth, fontHeight*2);
		g.setColor(0, 0, 0);
		for(int i = 0; i < 2; ++i)
			g.drawString(ss[i], x, y + i*fontHeight, 0);
		flushGraphics();
		try
		{
			Thread.sleep(500);
		}
		catch(Exception e) { }
		
		while(iGameState == 17)
		{
			if(getKeyStates() != 0)
				iGameState = 15;
		}
	}
	
	/**
	 * Top bar: lives on the left, the title in the middle box and the score on the right. The left
	 * column lists owned items, one per sixth of the remaining height. The right side holds the
	 * total price, a heading and one row per buyable item with its count, each an eighth of the
	 * height, with the arrow on row itemChoice+1.
	 */
	public void drawShop(int itemChoice, int sumPrice, int[] buyItem)
	{
		g.setColor(0, 255, 255);
		g.fillRect(0,0,width,this.height);
		
		int fontHeight = font.getHeight();
		int topHeight = 30;
		
		g.setColor(0,0,0);
		g.drawString("商店",width/2,(topHeight-fontHeight)/2,Graphics.HCENTER|Graphics.TOP);
		
		int splitWidth = 60;
		int splitX = (width - splitWidth)/2;
		
		g.setColor(0, 0, 0);
		g.drawRect(splitX, 0, splitWidth, topHeight);
		
		int gap = 10;
		int imageWidth = 16;
		int x1 = (splitX-(imageWidth*3 + gap*2))/2;
		int y1 = (topHeight - fontHeight)/2;
		
		SelfTank.paint(g, 
				selfTank[iPlayerChoice-1].getLevel()*16,
				selfTank[iPlayerChoice-1].getSide()*16
				, x1,(topHeight - 16)/2,1);
		
		g.setColor(0, 0, 0);
		g.drawString("x", x1 + gap + imageWidth, y1, 0);
		g.drawString(""+selfTank[iPlayerChoice-1].getLife(), x1+(gap+imageWidth)*2, y1, 0);
		g.setColor(0, 0, 0);
		g.drawRect(0, 0, splitX, topHeight);
		
		String ss = "分数:";
		int w = font.stringWidth(ss);
		int x2 = (width+splitWidth)/2;
		
		g.setColor(0,0,0);
		g.drawString(ss,x2,y1,0);
		g.drawString(""+selfTank[iPlayerChoice-1].getScore(), x2+w, y1, 0);
		g.setColor(0, 0, 0);
		g.drawRect(x2, 0, splitX, topHeight);
		
		int w1 = 80;
		int h1 = (this.height - fontHeight - topHeight)/6;
		int x3 = (w1 - (imageWidth*3 + gap*2))/2;
		
		String ss1 = "道具 ";
		
		g.setColor(0,0,0);
		g.drawString(ss1,w1/2,topHeight + (h1 - fontHeight)/2,Graphics.HCENTER|Graphics.TOP);
		
		for(int i = 0; i < 5; ++i)
		{
			int itemY = topHeight + (i+1)*h1;
			int itemImageY = itemY + (h1 - 16)/2;
			int itemNumY = itemY + (h1 - fontHeight)/2;
			
			g.setClip(x3, itemImageY, 16, 16);
			// Owned item i is sheet cell i+1 in a 3-column layout: column (i+1)%3, row (i+1)/3.
			g.drawImage(itemImage, x3-((i+1)%3)*16, itemImageY-((i+1)/3)*16, 0);
			g.setClip(0, 0, width, this.height);
			g.setColor(0, 0, 0);
			g.drawString("x", x3 + imageWidth+gap, itemNumY, 0);
			g.drawString(""+selfTank[iPlayerChoice-1].getItemNum(i), x3+(imageWidth+gap)*2, itemNumY, 0);
		}
		
		for(int i = 0; i < 6; ++i)
		{
			g.setColor(0, 0, 0);
			g.drawRect(0, topHeight + i*h1, w1, h1);
		}
		
		int h2 = (this.height - fontHeight-topHeight)/8;
		String colon = "购买所需分数:";
		int y2 = topHeight + (h2 - fontHeight)/2;
		int w2 = width - w1;
		
		g.setColor(0, 0, 0);
		g.drawString(colon, w1, y2, 0);
		g.drawString("" + sumPrice, w1+font.stringWidth(colon), y2, 0);
		g.setColor(0, 0, 0);
		g.drawRect(w1, topHeight, w2, h2);
		
		String ss2 = "购买道具";
		g.setColor(0, 0, 0);
		int y3 = topHeight + h2 + (h2 - fontHeight)/2;
		int x4 = (width-w1)/2;
		
		g.drawString(ss2, w1 + x4, y3, Graphics.HCENTER|Graphics.TOP);
		g.setColor(0, 0, 0);
		g.drawRect(w1, topHeight + h2, w2, h2);
		
		int rowMargin = 30;
		int textGap = 10;
		int numberGap = 30;
		
		for(int i = 0; i < 6; ++i)
		{
			int x6 = w1+rowMargin;
			int y5 = topHeight+(i+2)*h2;
			int y6 = y5+(h2-16)/2;
			int y7 = y5 + (h2 - fontHeight)/2;
			g.setClip(x6, y6, 16, 16);
			// Buyable item i is sheet cell i: column i%3, row i/3.
			g.drawImage(itemImage, x6-(i%3)*16, y6-(i/3)*16, 0);
			g.setClip(0, 0, width, this.height);
			g.setColor(0, 0, 0);
			g.drawString("x", x6+16+textGap, y7, 0);
			g.drawString(""+buyItem[i], x6+32+textGap+numberGap, y7, 0);
			g.setColor(0, 0, 0);
			g.drawRect(w1, y5, w2, h2);
		}
		
		int arrowMargin = 5;
		int arrowSize = 16;
		int y8 = topHeight + (itemChoice+1)*h2;
		int x10 = w1+arrowMargin;
		int y9 = y8 + (h2-arrowSize)/2;
		
		g.setColor(0, 0, 0);
		g.fillTriangle(x10, y9, x10, y9+arrowSize, x10+arrowSize/2, y9+arrowSize/2);
		g.setColor(0, 0, 0);
		g.drawString("返回", width, this.height, Graphics.RIGHT|Graphics.BOTTOM);
	}
	
	/**
	 * Back to play: clears the flag and restores the field origin that runShop removed.
	 */
	public void shopToGame()
	{
		iGameState = 6;
		shopKeyFired = false;
		g.translate(layerX, layerY);
	}

	public void gameInit(int life, int tankLevel, int score, int[] itemNum)
	{
		// the server sends its settings, the client takes them over
		if(iPlayerNum > 1 && iPlayerChoice == 1)
		{
			// Three ints in this order; the client reads them back in the same order below.
			blueTooth.startSend();
			blueTooth.addElement(iDegree);
			blueTooth.addElement(iMaxScreenEnemyNum);
			blueTooth.addElement(iCollidesChoice);
			blueTooth.overSend();
		}
		
		if(iPlayerNum > 1 && iPlayerChoice != 1)
		{
			blueTooth.startReceive();
			iDegree = blueTooth.getIntElement();
			iMaxScreenEnemyNum = blueTooth.getIntElement();
			iCollidesChoice = blueTooth.getIntElement();
		}
		
		selfTank = new SelfTank[iPlayerNum];
		for(int i = 0; i < iPlayerNum; ++i)
			selfTank[i] = new SelfTank((2-iPlayerNum)*(iRoleChoice-1)+i, 2);
		enemyTank = new EnemyTank[iMaxScreenEnemyNum];
		for(int i = 0; i < iMaxScreenEnemyNum; ++i)
			enemyTank[i] = new EnemyTank(3, 1);
		// Enemy parameters are set after the client has taken over the host's values.
		EnemyTank.passSetParameter(iDegree, iMaxScreenEnemyNum, iCollidesChoice);
		MySprite.gameToInit(layerX, layerY, width, this.height, iPlayerChoice, iPlayerNum);
		for(int i = 0; i < iPlayerNum; ++i)
			selfTank[i].gameInit(life+1, tankLevel, score, itemNum);
		bGameOver = false;
	}
	
	public void levelInit()
	{
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, width, height);
		g.setColor(0, 0, 0);
		// Stage banner on a white screen for one second.
		g.drawString("STAGE" + "   " + iLevel, width/2, height/2, Graphics.HCENTER|Graphics.BOTTOM);
		flushGraphics();
		try
		{
			Thread.sleep(1000);
		}
		catch(Exception e) { }
		
		is = this.getClass().getResourceAsStream("/" + iLevel + ".dat");
		dis = new DataInputStream(is);
		MySprite.mapInit(dis);
		try
		{
			dis.close();
			is.close();
		}
		catch(Exception e)
		{
			System.out.println("inputstream close failed");
		}
		
		dis = null;
		is = null;
		System.gc();
		
		// Static per-level state is reset before each tank's own levelInit.
		Tank.levelStaticInit();
		EnemyTank.levelStaticInit(iLevel);
		
		for(int i = 0; i < iPlayerNum; ++i)
			selfTank[i].levelInit();
		for(int i = 0; i < iMaxScreenEnemyNum; ++i)
			enemyTank[i].levelInit();
		bPassLevel = false;
		
		// From here drawing uses field coordinates, with (0, 0) at the field's top-left.
		g.translate(layerX, layerY);
		
		int halfWidth = width/2;
		
		// Opening curtain: white bands from both sides shrink by 10 pixels every 70 ms; width 240
		// takes 13 steps.
		while(halfWidth >= 0)
		{
			draw();
			g.setColor(255, 255, 255);
			g.fillRect(-layerX, -layerY, halfWidth, this.height);
			g.fillRect(width-halfWidth, -layerY, halfWidth, this.height);
			
			halfWidth -= 10;
			
			flushGraphics();
			System.gc();
			try
			{
				Thread.sleep(70);
			}
			catch(Exception e) { }
		}
	}
	
	public void input()
	{
		int keyCode = getKeyStates();
		
		// Keys steer the local tank only while neither menu nor shop is open; with two players the
		// exchange below runs regardless.
		if(!menuKeyFired && !shopKeyFired)
			selfTank[iPlayerChoice-1].action(keyCode, iSystemTime);
		if(iPlayerNum > 1)
		{
			blueTooth.startSend();
			selfTank[iPlayerChoice-1].sendData();
			blueTooth.overSend();
		}
		if(iPlayerNum > 1)
		{
			blueTooth.startReceive();
			int tankX = blueTooth.getIntElement();
			int tankY = blueTooth.getIntElement();
			int tankDir = blueTooth.getIntElement();
			int tankFireState = blueTooth.getIntElement();
			int tankEnergyValue = blueTooth.getIntElement();
			int tankItemUsedState = blueTooth.getIntElement();
		
			// Six ints arrive in a fixed order and drive the peer's tank at index 2-iPlayerChoice:
			// index 1 on the host, 0 on the client.
			selfTank[2-iPlayerChoice].action(tankX, tankY, tankDir, tankFireState, tankEnergyValue, tankItemUsedState);
		}
	}
	
	public void enemyAction()
	{
		for(int i = 0; i < iMaxScreenEnemyNum; ++i)
			enemyTank[i].action(iSystemTime);
	}
	
	public void sceneUpdate()
	{
		for(int i = 0; i < iPlayerNum; ++i)
			selfTank[i].sceneUpdate();
		for(int k = 0; k < iMaxScreenEnemyNum; ++k)
			enemyTank[k].sceneUpdate();
		if(bFlagExplode)
		{
			--iFlagExplodeTime;
			if(iFlagExplodeTime <= 0)
				bFlagExplode = false;
		}
		if(bItemScoreAppeared)
		{
			--iItemScoreAppearedTime;
			if(iItemScoreAppearedTime <= 0)
				bItemScoreAppeared = false;
		}
		Tank.flagAroundUpdate();
		
		// Each end condition is latched once so its wait starts only once; runResult runs from
		// inside this frame when the wait reaches zero.
		if(bGameOver != true && ifGameOver())
		{
			bGameOver = true;
			setWaitTime();
		}
		if(bPassLevel != true && EnemyTank.ifPassLevel())
		{
			bPassLevel = true;
			setWaitTime();
		}
		if(bGameOver || bPassLevel)
		{
			--iWaitTime;
			if(iWaitTime <= 0)
				runResult();
		}
	}
	
	public void setWaitTime()
	{
		iWaitTime = 50;
	}
	
	/**
	 * The game is over when every player is out (n reaches iPlayerNum) or the flag is destroyed;
	 * with two players one survivor keeps it going.
	 */
	public boolean ifGameOver()
	{
		boolean isGameOver = false;
		{
			int n = 0;
			for(int i = 0; i < iPlayerNum; i++)
			{
				if(selfTank[i].ifGameOver())
					++n;
			}
			if(n > iPlayerNum-1)
				isGameOver = true;
		}
		if(MySprite.isFlagDestroyed())
			isGameOver = true;
		return isGameOver;
	}
	
	public void pauseAllEnemy()
	{
		for(int i = 0; i < iMaxScreenEnemyNum; ++i)
			enemyTank[i].setPause(250);
	}
	
	public void bombAllEnemy()
	{
		for(int i = 0; i < iMaxScreenEnemyNum; ++i)
			enemyTank[i].setBomb();
	}
	
	public void killOneEnemy(int playerSide, int enemyType)
	{
		// Credits the kill: in single player always tank 0, with two players the tank at index
		// playerSide.
		selfTank[(iPlayerNum-1)*playerSide].killOneEnemy(enemyType);
	}
	
	/**
	 * Effect when an enemy takes an item: styles 1 and 4 call collidesLife on every enemy, 2 calls
	 * collidesStar, 3 pauses the players for 200, 6 bombs the players; any other style does
	 * nothing.
	 */
	public void enemyCollidesItem(int itemStyle)
	{
		switch(itemStyle)
		{
			case 1:
			case 4:
				for(int i = 0; i < iMaxScreenEnemyNum; ++i)
					enemyTank[i].collidesLife();
				break;
			case 2:
				for(int i = 0; i < iMaxScreenEnemyNum; ++i)
					enemyTank[i].collidesStar();
				break;
			case 3:
				for(int i = 0; i < iPlayerNum; ++i)
					selfTank[i].setPause(200);
				break;
			case 6:
				for(int j = 0; j < iPlayerNum; ++j)
					selfTank[j].setBomb();
				break;
		}
	}
	
	/**
	 * Starts a five-step flag explosion and empties every player's energy; sceneUpdate counts down
	 * before draw, so the first step drawn is 4.
	 */
	public void flagToExplode()
	{
		bFlagExplode = true;
		iFlagExplodeTime = 5;
		for(int i = 0; i < iPlayerNum; ++i)
			selfTank[i].setEnergyValue(0);
	}
	
	/**
	 * Shows "500" at the item position for five frames.
	 */
	public void itemScoreAppear()
	{
		bItemScoreAppeared = true;
		iItemScoreAppearedTime = 5;
	}
	
	/**
	 * Counts overlaps with every player and enemy tank, ignoring a pair only when both sides have
	 * avoid-collides set; true if any overlap counted.
	 */
	public boolean ifTankCollidesTank(Tank tank)
	{
		int n = 0;
		boolean collides = false;
		for(int i = 0; i < iPlayerNum; ++i)
		{
			if(tank.collidesWith(selfTank[i]))
			{
				if(!selfTank[i].isAvoidCollides() || !tank.isAvoidCollides())
					++n;
			}
		}
		for(int i = 0; i < iMaxScreenEnemyNum; ++i)
		{
			if(tank.collidesWith(enemyTank[i]))
			{
				if(!enemyTank[i].isAvoidCollides() || !tank.isAvoidCollides())
					++n;
			}
		}
		if(n > 0)
			collides = true;
		return collides;
	}
	
	/**
	 * The first hit ends the search, and players are checked before enemies.
	 */
	public boolean ifBulletCollidesTank(Bullet bullet)
	{
		for(int i = 0; i < iPlayerNum; ++i)
		{
			if(selfTank[i].ifCollidesBullet(bullet))
				return true;
		}
		for(int i = 0; i < iMaxScreenEnemyNum; ++i)
		{
			if(enemyTank[i].ifCollidesBullet(bullet))
				return true;
		}
		return false;
	}
	
	public boolean ifBulletCollidesBullet(Bullet bullet)
	{
		for(int i = 0; i < iPlayerNum; ++i)
		{
			if(selfTank[i].ifBulletCollidesBullet(bullet))
				return true;
		}
		for(int i = 0; i < iMaxScreenEnemyNum; ++i)
		{
			if(enemyTank[i].ifBulletCollidesBullet(bullet))
				return true;
		}
		return false;
	}
	
	/**
	 * Marks the first overlapping tank, players first, as avoiding collisions and reports whether
	 * any overlapped.
	 */
	public boolean ifAvoidCollides(Tank tank)
	{
		for(int i = 0; i < iPlayerNum; ++i)
		{
			if(tank.collidesWith(selfTank[i]))
			{
				selfTank[i].setAvoidCollides(true);
				return true;
			}
		}
		for(int i = 0; i < iMaxScreenEnemyNum; ++i)
		{
			if(tank.collidesWith(enemyTank[i]))
			{
				enemyTank[i].setAvoidCollides(true);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True only when the tank overlaps no tank at all.
	 */
	public boolean ifCancelAvoidCollides(Tank tank)
	{
		for(int i = 0; i < iPlayerNum; ++i)
		{
			if(tank.collidesWith(selfTank[i]))
				return false;
		}
		for(int i = 0; i < iMaxScreenEnemyNum; ++i)
		{
			if(tank.collidesWith(enemyTank[i]))
				return false;
		}
		return true;
	}
	
	public void draw()
	{
		g.setColor(200, 200, 200);
		// With the origin on the field, (-layerX, -layerY) is the screen corner, so grey fills the
		// whole screen before the field is painted black.
		g.fillRect(-layerX, -layerY, width, this.height);
		
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 208, 208);
		
		g.setColor(0, 0, 0);
		g.drawString("商店", -layerX, layerY+208, Graphics.LEFT|Graphics.BOTTOM);
		g.drawString("菜单", layerX+208, layerY+208,
				Graphics.RIGHT|Graphics.BOTTOM);
		
		// one small icon for every enemy still waiting to enter the field
		int maxNum = EnemyTank.getMaxNum();
		int killedNum = EnemyTank.getKilledNum();
		int screenNum = EnemyTank.getScreenNum();
		// Icons sit in two columns 8 pixels apart right of the field: 20 in total, 3 killed and 4
		// on screen leave 13 icons in rows 0 to 6.
		for(int i = 0; i < maxNum - killedNum - screenNum; ++i)
		{
			int x = (i%2)*8 + 208;
			int y = i/2*8;
			g.setClip(x, y, 7, 7);
			g.drawImage(itemImage, x-64, y-24, 0);
		}
		
		g.setClip(-layerX, -layerY, width, this.height);
		
		int pad = 10;
		int fontHeight = font.getHeight();
		// Side panel left of the field: a label and life count per player, then the level flag,
		// centred in the 208 pixels.
		int panelY = (208 - (pad*4 + fontHeight*5 + 16))/2;
		int y1 = (fontHeight+pad)*2;
		int x = -16;
		
		for(int i = 0; i < iPlayerNum; ++i)
		{
			int side = selfTank[i].getSide();
			// Rows follow the tank's side, not its index, so each side keeps its place on both
			// devices.
			int y2 = panelY + side*y1 + fontHeight+pad;
			g.setColor(0, 0, 0);
			g.drawString((side+1)+"P", x, y2-pad-fontHeight, 0);
		
			drawSelfSmallTank(x, y2);		
			g.setClip(-layerX, -layerY, width, this.height);
			g.setColor(0, 0, 0);
			int life = selfTank[i].getLife();
			g.drawString(""+life, x+8, y2-3, 0);
		}
		
		int y3 = panelY + y1*2;
		drawRedFlag(x, y3);
		g.setClip(-layerX, -layerY, width, this.height);
		g.setColor(0, 0, 0);
		g.drawString(""+iLevel, x, y3+16, 0);
		
		int x2 = 96;
		int y4 = 192;
		g.setClip(x2, y4, 16, 16);
		// The flag at field (96, 192) uses one of two sheet cells depending on whether it is
		// destroyed.
		if(!MySprite.isFlagDestroyed())
			g.drawImage(itemImage, x2-48, y4, 0);
		else
			g.drawImage(itemImage, x2-64, y4, 0);
		
		g.setClip(-layerX, -layerY, width, this.height);
		if(bFlagExplode)
		{
			// Countdown steps 4 and 1 show the small explosion, 3 and 2 the large one.
			switch(iFlagExplodeTime)
			{
			case 1:
			case 4:	
				MySprite.drawBulletExplode(g, x2, y4);break;
			case 2:
			case 3:					
				MySprite.drawTankExplode(g, x2, y4);break;
			}
		}
		if(bItemScoreAppeared)
		{
			int itemX = Tank.getItemX();
			int itemY = Tank.getItemY();
			g.setColor(255, 255, 255);
			g.drawString("500", itemX, itemY, 0);
		}
		
		// Grass is drawn after the tanks so it hides them.
		MySprite.drawTiledLayerExceptGrass(g);
		for(int m = 0; m < iPlayerNum; ++m)
		{
			selfTank[m].paint(g, iSystemTime);
		}
		for(int n = 0; n < iMaxScreenEnemyNum; ++n)
		{
			enemyTank[n].paint(g);
		}
		MySprite.drawGrass(g);
		if(Tank.isItemAppeared())
		{
			// The item blinks: it is drawn on three frames of every four.
			if((iSystemTime % 4) < 3)
			{
				int itemX = Tank.getItemX();
				int itemY = Tank.getItemY();
				int itemStyle = Tank.getItemStyle();
				g.setClip(itemX, itemY, 16, 16);
				// Style s maps to sheet column (s-1)%3 and row s/4: style 1 is (0,0), 4 is (0,1)
				// and 6 is (2,1).
				int i = (itemStyle-1) % 3;
				g.drawImage(itemImage, itemX-i*16, itemY-itemStyle/4*16, 0);
				g.setClip(-layerX, -layerY, width, this.height);
			}
		}
		if(bGameOver)
		{
			// GAME OVER rises 6 pixels per frame, e.g. 49 frames left puts it 234 pixels below
			// 104, and it stops at 104 once 10 frames remain.
			if(iWaitTime >= 10)
				drawGameOverWord(iWaitTime-10);
			else
				drawGameOverWord(0);
		}

		
		int slotPad = 10;
		int slotOffset = 2;
		// Inventory strip above the field: five 16-pixel slots with 10-pixel gaps, each with the
		// local player's count, and an arrow under iItemChoice.
		int itemNumBoxWidth = 80 + slotPad*6;
		int y5 = layerY-1;
		int x4 = (208-itemNumBoxWidth)/2;
		int y6 = -layerY;
		
		g.setColor(0, 0, 0);
		g.drawRect(x4, y6, itemNumBoxWidth, y5);
		
		for(int slotIndex = 0; slotIndex < 5; ++slotIndex)
		{
			int x5 = x4 + slotPad*(slotIndex+1) + 16*slotIndex;
			int itemY = y6+slotOffset;
			g.setClip(x5, itemY, 16, 16);
			g.drawImage(itemImage, x5-(slotIndex+1)%3*16,
					itemY-(slotIndex+1)/3*16, 0);
			g.setClip(-layerX, -layerY, width, this.height);
			g.setColor(0, 0, 0);
			g.drawString(""+selfTank[iPlayerChoice-1].getItemNum(slotIndex), x5, y6+slotOffset*2+16, 0);
		}
		
		g.setColor(0, 0, 0);
		int arrowX = x4 + slotPad*(iItemChoice) + 16*(iItemChoice-1);
		int arrowY = y6 + slotOffset*3+32;
		int arrowHeight = 8;
		g.fillTriangle(arrowX, arrowY + arrowHeight, arrowX + 16, arrowY + arrowHeight, arrowX + 8, arrowY);
		
		int energyValue = selfTank[iPlayerChoice-1].getEnergyValue();
		int maxEnergyValue = SelfTank.getMaxEnergyValue();
		int barHeight = font.getHeight();
		int y7 = 5;
		int x5 = 5;
		int barX = (208 - maxEnergyValue)/2;
		int barY = 208 + y7;
		g.setColor(0, 0, 0);
		g.drawString("能量条:", barX-x5, barY, Graphics.RIGHT|Graphics.TOP);
		g.setColor(0, 0, 0);
		g.drawRect(barX, barY, maxEnergyValue, barHeight);
		g.setColor(0, 255, 0);
		// The bar fills energyValue-1 pixels inside its frame and stops at full width.
		if(energyValue <= maxEnergyValue)
			g.fillRect(barX+1, barY+1, energyValue-1, barHeight-1);
		else
			g.fillRect(barX+1, barY+1, maxEnergyValue-1, barHeight-1);
	}
	
	/**
	 * The 16 by 16 flag cell at sheet position (48, 16).
	 */
	public void drawRedFlag(int x, int y)
	{
		g.setClip(x, y, 16, 16);
		g.drawImage(itemImage , x-48, y-16, 0);
	}
	
	/**
	 * The 7 by 8 tank icon at sheet position (64, 16).
	 */
	public void drawSelfSmallTank(int x, int y)
	{
		g.setClip(x, y, 7, 8);
		g.drawImage(itemImage, x-64, y-16, 0);
	}
	
	/**
	 * Field coordinates; 104 is the field's centre.
	 */
	public void drawGameOverWord(int frameNum)
	{
		int y0 = 10;
		g.setColor(255, 0, 0);
		g.drawString("GAME", 104, 104+6*frameNum, Graphics.HCENTER|Graphics.TOP);
		g.drawString("OVER", 104, 104+6*frameNum+y0, Graphics.HCENTER|Graphics.TOP);
	}
	
	public void runResult()
	{
		iGameState = 30;
		
		// Players whose tank state is 1 get one more life before the tally.
		for(int i = 0; i < iPlayerNum; ++i)
		{
			if(selfTank[i].getState() == 1)
				selfTank[i].addLife();
		}
		// The result page uses screen coordinates.
		g.translate(-layerX, -layerY);
		
		int[] killEnemyNum = new int[iPlayerNum];
		int[][] killEnemyNumSteady = new int[iPlayerNum][4];
		int[] killEnemySumSteady = new int[iPlayerNum];
		for(int p = 0; p < iPlayerNum; ++p)
		{
			// -1 means not yet shown; drawResult skips negative values, so each row appears when
			// its counting starts.
			killEnemySumSteady[p] = -1;
			for(int j = 0; j < 4; ++j)
				killEnemyNumSteady[p][j] = -1;
		}
		
		// count the kills of every enemy type up one by one
		for(int j = 0; j < 4; ++j)
		{
			for(int p = 0; p < iPlayerNum; ++p)
				killEnemyNum[p] = selfTank[p].getKillEnemyNum(j);
			// Each step raises every player who is still behind by one and waits 300 ms, until all
			// reach their real count; 3 kills take 4 steps from -1.
			while(ifCount(killEnemyNumSteady, killEnemyNum, j))
			{
				for(int p = 0; p < iPlayerNum; ++p)
				{
					if(killEnemyNumSteady[p][j] < killEnemyNum[p])
						++killEnemyNumSteady[p][j];
				}
				
				drawResult(killEnemyNumSteady, killEnemySumSteady);
				flushGraphics();
				try
				{
					Thread.sleep(300);
				}
				catch(Exception e) { }
			}
		}
		try
		{
			Thread.sleep(200);
		}
		catch(Exception e) { }
		
		// Totals appear only after every type is counted.
		for(int p = 0; p < iPlayerNum; ++p)
			killEnemySumSteady[p] = selfTank[p].getTotalKillNum();
		drawResult(killEnemyNumSteady, killEnemySumSteady);
		flushGraphics();
		
		try
		{
			Thread.sleep(2000);
		}
		catch(Exception e) { }
		
		killEnemyNum = null;
		killEnemyNumSteady = null;
		killEnemySumSteady = null;
		
		System.gc();
		
		// Level cleared: next level and state 5, or state 31 for the ending when no map exists for
		// that level.
		if(bPassLevel)
		{
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, width, height);
			
			++iLevel;
			iGameState = 5;
			// no map file for the next level means all levels are passed
			is = this.getClass().getResourceAsStream("/" + iLevel + ".dat");
			if(is == null)
				iGameState = 31;
			else
			{
				try
				{
					is.close();
				}
				catch(Exception e) { }
			}
		}
		else
		{
			// Game over: the origin goes back onto the field, matching what run undoes when it
			// sees state 7.
			runGameOver();
			iGameState = 7;
			g.translate(layerX, layerY);
		}
	}
	
	public void drawResult(int[][] killEnemyNum, int[] totalKillNum)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0,0,width,this.height);

		int pad = 10;
		int itemGap = 10;
		int fontHeight = font.getHeight();
		
		int stringWidth = font.stringWidth("20");
		int points = font.stringWidth("PTS");
		int y1 = (this.height - (fontHeight*8+itemGap*7))/4;
		int x1 = width/2-8;
		int y2 = (itemGap + fontHeight)*3 + y1;
		int imageGap = itemGap-(16 - fontHeight);
		int textY = y2 + (16 - fontHeight)/2;
		int y3 = textY + (fontHeight + itemGap)*4;
		
		g.setColor(255, 255, 255);
		g.drawString("STAGE  "+iLevel, width/2, y1, Graphics.HCENTER | Graphics.TOP);
		
		for(int i = 0; i < 4; ++i)
			EnemyTank.paint(g, 0, i*16, x1, y2+(imageGap+16)*i, 1);
		for(int p = 0; p < iPlayerNum; ++p)
		{
			int side = selfTank[p].getSide();
			int anchor;
			if(side == 0)
				anchor = Graphics.RIGHT|Graphics.TOP;
			else
				anchor = Graphics.LEFT|Graphics.TOP;
			// Side 0 is laid out left of centre with right-aligned text and side 1 mirrored to the
			// right, since side*2-1 is -1 or +1.
			int kx1 = (side*2-1)*(pad+8) + width/2;
			int x5 = width/2 + (side*2-1)*(pad*2+8+stringWidth);	
			int x6 = width/2 + (side*2-1)*(pad*3+points+stringWidth+8);
			for(int i = 0; i < 4; ++i)
			{
				int y4 = textY+(fontHeight + itemGap)*i;
				if(killEnemyNum[p][i] >= 0)
				{
					g.setColor(255, 255, 255);
					g.drawString(""+killEnemyNum[p][i], kx1, y4, anchor);
					// Row i is worth (i+1)*100 per kill, so 3 kills in row 2 show 900.
					g.drawString(""+killEnemyNum[p][i]*(i+1)*100, x6, y4, anchor);
					
				}
				g.drawString("PTS", x5, y4, anchor);
			}
			int x7 = width/2 + (side*2-1)*(8+pad*2+stringWidth);
			int y4 = textY - itemGap - fontHeight;
			g.setColor(255, 255, 0);
			g.drawString(""+selfTank[p].getScore(), x7, y4, anchor);
			g.setColor(255, 0, 0);
			g.drawString((side+1)+"-PLAYER", x7, y4-itemGap-fontHeight, anchor);
			
			if(totalKillNum[p] >= 0)
			{
				g.setColor(255, 255, 255);
				g.drawString(""+totalKillNum[p], kx1, y3, anchor);
			}
		}
		int x4 = width/2-8-pad*2-stringWidth;
		g.setColor(255, 255, 255);
		g.drawString("TOTAL", x4, y3, Graphics.RIGHT|Graphics.TOP);
		
		int lineWidth = (stringWidth+pad)*2+16;
		int lineHeight = 3;
		int y5 = y3 - lineHeight;
		g.setColor(255, 255, 255);
		g.fillRect((width - lineWidth)/2, y5, lineWidth, lineHeight);
	}
	
	/**
	 * True while any player's shown count for type j is behind the real one.
	 */
	public boolean ifCount(int[][] killEnemyNumSteady, int[] killEnemyNum, int j)
	{
		int n = 0;
		for(int p = 0; p < iPlayerNum; ++p)
		{
			if(killEnemyNumSteady[p][j] < killEnemyNum[p])
				++n;
		}
		if(n > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Loads the menu sheet and shows two 116 by 29 pieces from its left edge for two seconds.
	 */
	public void runGameOver()
	{
		loadMainMenuImage();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, width, height);
		int pad = 10;
		
		int boxWidth = 116;
		int boxHeight = 29;
		
		int x = (width-boxWidth)/2;
		int y = height/2 - boxHeight - pad;
		
		g.setClip(x, y, boxWidth, boxHeight);
		g.drawImage(menuImage, x, y, 0);
		
		int y1 = height/2 + pad;
		
		g.setClip(x, y1, boxWidth, boxHeight);
		g.drawImage(menuImage, x, y1-boxHeight, 0);
		flushGraphics();
		try
		{
			Thread.sleep(2000);
		}
		catch(Exception e) { }
	}
	
	public void memoryRecycle()
	{
		for(int i = 0; i < iPlayerNum; ++i)
			selfTank[i] = null;
		for(int i = 0; i < iMaxScreenEnemyNum; ++i)
			enemyTank[i] = null;
		System.gc();
	}
	
	public void menuToGame()
	{
		menuKeyFired = false;
		iGameState = 6;
	}
	
	public void runSave()
	{
		// Slot list in state 11, drawn in screen coordinates; the field origin is restored before
		// returning to the in-game menu.
		iGameState = 11;
		g.translate(-layerX, -layerY);
		// Per slot the first four saved ints: level, tank level, role and lives; level 0 means the
		// slot is empty.
		int[][] record = new int[2][4];
		showRecord(record);
		
		boolean keyUpState = true;
		boolean keyDownState = true;
		boolean keyFireState = true;
		
		getKeyStates();
		
		int recordNum = 2;
		recordChoice = 1;
		while(iGameState == 11)
		{
			int keyCode = getKeyStates();
			if((keyCode & GameCanvas.UP_PRESSED) != 0)
			{
				if(keyUpState == false)
				{
					recordChoice += (recordNum + 1 - recordChoice)/recordNum*recordNum -1;
					keyUpState = true;
				}
			}
			else
			{
				if(keyUpState != false)
					keyUpState = false;
			}
			if((keyCode & GameCanvas.DOWN_PRESSED) != 0)
			{
				if(keyDownState == false)
				{
					recordChoice += 1 - recordChoice/recordNum*recordNum;
					keyDownState = true;
				}
			}
			else
			{
				if(keyDownState != false)
					keyDownState = false;
			}
			if((keyCode & GameCanvas.FIRE_PRESSED) != 0)
			{
				if(keyFireState == false)
				{
					// The confirmation runs nested in state 12 and goes back to state 11 after the
					// answer.
					makeSureIfSave(recordChoice, record);
					keyFireState = true;
				}
			}
			else
			{
				if(keyFireState != false)
				keyFireState = false;
			}
			drawRecord(recordChoice, record);
			flushGraphics();
			
			if(iPlayerNum > 1)
			{
				gameUpdate();
				try
				{
					Thread.sleep(40);
				}
				catch(Exception e) { }
			}
			System.gc();
		}
		g.translate(layerX, layerY);
		returnToMenu();
	}
	
	public void drawRecordBack()
	{
		g.setColor(0, 255, 255);
		g.fillRect(0, 0, width, height);
		g.setColor(0, 0, 0);
		g.drawString("返回", width, height, Graphics.RIGHT | Graphics.BOTTOM);
	}
	
	public void showRecord(int[][] record)
	{
		try
		{
			// The store is closed and reopened each time, and created if it does not exist.
			if(recordStore != null)
				recordStore.closeRecordStore();
			recordStore = RecordStore.openRecordStore("myStore", true);
		}
		catch(Exception e)
		{
			System.out.println("open store failed");
		}
		// Records 1 and 2 are the two slots; a missing one leaves its row at zeros.
		for(int j = 1; j <= 2; ++j)
		{
			if(ifRecordExist(j))
			{
				try
				{
					byte[] ss = recordStore.getRecord(j);
					ByteArrayInputStream bais = new ByteArrayInputStream(ss);
					dis = new DataInputStream(bais);
				}
				catch(Exception e)
				{
					System.out.println("get record failed");
				}
				try
				{
					for(int n = 0; n < record[0].length; ++n)
						record[j-1][n] = dis.readInt();
				}
				catch(Exception e)
				{
					System.out.println("read num failed");
				}
			}
		}
	}
	
	/**
	 * Any exception from getRecord, including a missing ID, counts as not existing.
	 */
	public boolean ifRecordExist(int recordId)
	{
		boolean exist = true;
		try
		{
			recordStore.getRecord(recordId);
		}
		catch(Exception e)
		{
			exist = false;
		}
		return exist;
	}
	
	public void makeSureIfSave(int choice, int[][] recordItem)
	{
		iGameState = 12;
		
		String ss;
		// The wording depends on whether the slot already holds a game (level above 0).
		if(recordItem[choice - 1][0] > 0)
			ss = "确认覆盖存档";
		else
			ss = "确认存档";
		int stringWidth = font.stringWidth(ss);
		int x = (width-stringWidth)/2;
		int y = height/2;
		g.setColor(0, 255, 0);
		g.fillRect(x, y, stringWidth, font.getHeight());
		g.setColor(0, 0, 0);
		g.drawString(ss, x, y, 0);
		String[] items = { "是", "否" };
		runStandardMenu(iGameState, 0, 255, 0, x, y+font.getHeight(),
				items, 2, 10, 0, 0, 0, 50, 255, 255, 0);
		// The slots are read again after the answer so the list shows the new state.
		showRecord(recordItem);
	}
	
	/**
	 * An occupied slot shows its level beside a flag, the tank drawn from its level column and
	 * role row, and its lives beside a small tank; the selected slot is filled magenta.
	 */
	public void drawRecord(int index, int[][] recordItem)
	{
		drawRecordBack();
		
		int gap = 30;
		int margin = 20;
		int stringWidth = font.stringWidth("20");
		int boxWidth = stringWidth*2+40+(margin+gap)*2;
		int h = 50;
		int x = (width-boxWidth)/2;
		int y = height/2-h;

		int fontHeight = font.getHeight();
		
		g.setColor(255, 255, 255);
		g.fillRect(x, y, boxWidth, h*2);
		g.setColor(255, 0, 255);
		g.fillRect(x, y + (index-1)*h, boxWidth, h);
		
		for(int i = 0; i < 2; ++i)
		{
			if(recordItem[i][0] > 0)
			{
				int y1 = y + i*h + h/2;
				int y2 = y1 - fontHeight/2;
				int x1 = x + margin;
				drawRedFlag(x1, y1-8);
				g.setClip(0, 0, width, height);
				g.setColor(0, 0, 0);
				g.drawString(""+recordItem[i][0], x1+16, y2, 0);
				int x3 = x1+16+stringWidth+gap;
				SelfTank.paint(g, recordItem[i][1]*16,
						(recordItem[i][2]-1)*16, x3, y1-8, 1);

				int x5 = x3+16+gap;
				drawSelfSmallTank(x5, y1-4);
				g.setClip(0, 0, width, height);
				g.setColor(0, 0, 0);
				g.drawString(""+recordItem[i][3], x5+8, y2, 0);
			}
		}
	}
	
	public void save()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			// Layout of 13 ints: level, tank level, role, lives, score, five item counts,
			// difficulty, enemies at once and collision choice; load reads them in this order, and
			// showRecord reads the first four.
			dos.writeInt(iLevel);
			dos.writeInt(selfTank[0].getLevel());
			dos.writeInt(iRoleChoice);
			dos.writeInt(selfTank[0].getLife());
			dos.writeInt(selfTank[0].getScore());
			for(int index = 0; index < 5; ++index)
				dos.writeInt(selfTank[0].getItemNum(index));
			dos.writeInt(iDegree);
			dos.writeInt(iMaxScreenEnemyNum);
			dos.writeInt(iCollidesChoice);
			dos.flush();
			
			byte[] t = baos.toByteArray();
			// The store hands out record IDs in order, so writing slot 2 into an empty store first
			// adds a zero-filled record 1; that record reads as level 0, an empty slot.
			while(recordStore.getNextRecordID() < recordChoice)
				recordStore.addRecord(new byte[t.length], 0, t.length);
			// An existing slot is overwritten; otherwise the next added record takes the slot's
			// ID.
			if(ifRecordExist(recordChoice))
				recordStore.setRecord(recordChoice, t, 0, t.length);
			else
				recordStore.addRecord(t, 0, t.length);
			
			dos.close();
			baos.close();
		}
		catch(Exception e)
		{
			System.out.println("save failed");
		}
	}
	
	/**
	 * Same slot list as runSave, in state 13; the right soft key returns to the start menu in
	 * state 2.
	 */
	public void runLoad()
	{
		iGameState = 13;
		int[][] recordItem = new int[2][4];
		showRecord(recordItem);
		
		boolean keyUpState = true;
		boolean keyDownState = true;
		boolean keyFireState = true;
		
		getKeyStates();
		
		int recordNum = 2;
		recordChoice = 1;
		while(iGameState == 13)
		{
			int keyCode = getKeyStates();
			if((keyCode & GameCanvas.UP_PRESSED) != 0)
			{
				if(keyUpState == false)
				{
					recordChoice += (recordNum + 1 - recordChoice)/recordNum*recordNum-1;
					keyUpState = true;
				}
			}
			else
			{
				if(keyUpState != false)
					keyUpState = false;
			}
			if((keyCode & GameCanvas.DOWN_PRESSED) != 0)
			{
				if(keyDownState == false)
				{
					recordChoice += 1 - recordChoice/recordNum*recordNum;
					keyDownState = true;
				}
			}
			else
			{
				if(keyDownState != false)
					keyDownState = false;
			}
			if((keyCode & GameCanvas.FIRE_PRESSED) != 0)
			{
				if(keyFireState == false)
				{
					makeSureIfLoad(recordChoice, recordItem);
					keyFireState = true;
				}
			}
			else
			{
				if(keyFireState != false)
					keyFireState = false;
			}
			drawRecord(recordChoice, recordItem);
			flushGraphics();
		}
	}
	
	public void makeSureIfLoad(int index, int[][] recordItem)
	{
		iGameState = 14;
		String ss = "";
		// An empty slot is refused by going straight back to state 13.
		if(recordItem[index-1][0] > 0)
		{
			ss = "确认读档";
			int stringWidth = font.stringWidth(ss);
			int x = (width - stringWidth)/2;
			int y = height/2;
			
			g.setColor(0, 255, 0);
			g.fillRect(x, y, stringWidth, font.getHeight());
			g.setColor(0, 0, 0);
			g.drawString(ss, x, y, 0);
			String[] items = { "是", "否" };
			runStandardMenu(iGameState, 0, 255, 0, x, y+font.getHeight(), items, 2, 10,
					0, 0, 0, 50, 255, 255, 0);
		}
		else
			iGameState = 13;
	}
	
	public void load()
	{
		try
		{
			byte[] t = recordStore.getRecord(recordChoice);
			ByteArrayInputStream bais = new ByteArrayInputStream(t);
			dis = new DataInputStream(bais);
			iLevel = dis.readInt();
			int tankLevel = dis.readInt();
			iRoleChoice = dis.readInt();
			int life = dis.readInt();
			int score = dis.readInt();
			int[] itemNum = new int[5];
			for(int index = 0; index < 5; ++index)
				itemNum[index] = dis.readInt();
			iDegree = dis.readInt();
			iMaxScreenEnemyNum = dis.readInt();
			iCollidesChoice = dis.readInt();

			// gameInit rebuilds the tanks from the restored values.
			gameInit(life, tankLevel, score, itemNum);
			dis.close();
			bais.close();
		}
		catch(Exception e)
		{
			System.out.println("load failed");
		}
	}
	
	/**
	 * Picks the message, with the game-over one taking precedence, and shows it over the field
	 * until any key returns to the menu; with two players the game and the menu with item 2 marked
	 * keep being redrawn.
	 */
	public void showCanNotRecord()
	{
		iGameState = 10;
		String ss = "";
		if(iPlayerNum != 1)
			ss = "双人模式下无法存档";
		if(ifGameOver())
			ss = "游戏结束无法存档";
		
		int stringWidth = font.stringWidth(ss);
		try
		{
			Thread.sleep(500);
		}
		catch(Exception e) {}
		getKeyStates();
		while(iGameState == 10)
		{
			if(getKeyStates() != 0)
			{
				returnToMenu();
				break;
			}
			
			if(iPlayerNum > 1)
			{
				gameUpdate();
				draw();
				String[] items = { "返回游戏", "保存游戏", "返回标题" };
				int stringWidth1 = font.stringWidth("返回游戏");
				int pad = 10;
				drawStandardMenu(0, 255, 255, (208-stringWidth1)/2-pad,
					(208 - font.getHeight()*items.length-pad*(items.length+1))/2, items, items.length,
					pad, 0, 0, 0, stringWidth1, 255, 255, 255, 2);
				System.gc();
			}
			g.setColor(0, 255, 0);
			g.fillRect((208-stringWidth)/2, 104, stringWidth, font.getHeight());
			g.setColor(0, 0, 0);
			g.drawString(ss, (208-stringWidth)/2, 104, 0);
			flushGraphics();
			
			if(iPlayerNum > 1)
			{
				try
				{
					Thread.sleep(30);
				}
				catch(Exception e) { }
			}
		}
		try
		{
			Thread.sleep(500);
		}
		catch(Exception e) { }
	}
	
	/**
	 * Waits in state 9 for fire (after a release) or the left soft key to leave for the title, or
	 * the right soft key to go back to the menu; the yes and no labels sit under the field.
	 */
	public void makeSureIfReturn()
	{
		iGameState = 9;
		boolean keyFireState = true;
		getKeyStates();
		while(iGameState == 9)
		{
			if((getKeyStates() & GameCanvas.FIRE_PRESSED) != 0)
			{
				if(keyFireState == false)
					returnToMainMenu();
			}
			else
			{
				if(keyFireState != false)
					keyFireState = false;
			}
			
			if(iPlayerNum > 1)
			{
				gameUpdate();
				draw();
				
				String[] items = { "返回游戏", "保存游戏", "返回标题" };
				int stringWidth = font.stringWidth("返回游戏");
				int pad = 10;
				drawStandardMenu(0, 255, 255,
						(208-stringWidth)/2-pad,
						(208 - font.getHeight()*items.length - pad*(items.length+1))/2, items, items.length,
						pad, 0, 0, 0, stringWidth, 255, 255, 255, 3);
				System.gc();
				try
				{
					Thread.sleep(40);
				}
				catch(Exception e) {}
			}
			
			g.setColor(0, 0, 0);
			g.drawString("是", 0, 208, Graphics.LEFT | Graphics.TOP);
			g.drawString("否", 208, 208, Graphics.RIGHT | Graphics.TOP);
			flushGraphics();
		}
		// Back in the menu, the field is redrawn under it.
		if(iGameState == 8)
			draw();
	}
	
	/**
	 * Also redraws the field, since the in-game menu draws its box without a background.
	 */
	public void returnToMenu()
	{
		iGameState = 8;
		draw();
	}
	
	/**
	 * State 7 ends every loop down to run, which then closes any link and shows the title.
	 */
	public void returnToMainMenu()
	{
		iGameState = 7;
		menuKeyFired = false;
	}
	
	/**
	 * Runs on the event thread; apart from the search cancels it only changes iGameState, the
	 * flags and iItemChoice, which the game thread's loops read.
	 */
	public void keyPressed(int keyCode)
	{
		if(iGameState == 6 &&
		selfTank[iPlayerChoice-1].getState() == 1)
		{
			switch(keyCode)
			{
				case KEY_NUM1:
					// Keys 1 and 3 cycle the item slot within 1 to 5: key 1 takes 1 to 5, key 3
					// takes 5 to 1.
					iItemChoice += (6-iItemChoice)/5*5-1;
					break;
				case KEY_NUM3:
					iItemChoice += 1 - iItemChoice/5*5;
					break;
			}
		}
		
		// The right soft key mostly steps back one screen; while playing it asks runGame to open
		// the menu.
		if(keyCode==rightSoftKey)
		{
			switch(iGameState)
			{
				case 2:
					iGameState = 1;
					break;
				case 3:
					// From role choice it goes back to the start menu in single player and to the
					// main menu with two players.
					if(iPlayerNum == 1)
						iGameState = 2;
					else
						iGameState = 1;
					break;
				case 4:
					iGameState = 3;
					break;
				case 6:
					menuKeyFired = true;
					break;
				case 8:
					menuToGame();
					break;
				case 9:
					iGameState = 8;
					break;
				case 10:
					returnToMenu();break;
				case 11:
					iGameState = 8;break;
				case 13:
					iGameState = 2;
					break;
				case 15:
					shopToGame();
					break;
				case 18:
					blueTooth.cancelSearchClient();break;
				case 19:
					blueTooth.cancelSearchServer();break;
				case 20:
				case 21:
					iGameState = 1;break;
				case 22:
					iGameState = 3;break;
				case 23:
					iGameState = 4;break;
				case 25:
					iGameState = 3;break;
				case 26:
					iGameState = 1;
					break;
			}
		}
		else if(keyCode==leftSoftKey)
		{
			// The left soft key confirms or starts: in settings it starts a single-player game (5)
			// or the client wait (18), and while playing it opens the shop unless the game is
			// over.
			switch(iGameState)
			{
				case 4:
					if(iPlayerNum < 2)
						iGameState = 5;
					else
						iGameState = 18;
					break;
				case 6:
					if(!bGameOver)
						shopKeyFired = true;
					break;
				case 9:
					returnToMainMenu();
					break;
				case 10:
					returnToMenu();
					break;
				case 22:
					iGameState = 19;break;
				case 23:
					iGameState = 18;break;
				case 26:
					iGameState = 3;
					break;
			}
		}
	}
	
	protected void hideNotify()
	{
		// When the app is hidden during a two-player level the in-game menu opens, and the game
		// keeps running behind it.
		if(iGameState == 6 && iPlayerNum > 1)
		{
			menuKeyFired = true;
			bInterrupt = true;
		}
	}
	
	protected void showNotify()
	{
		// Resumes play only if that menu is still open.
		if(iGameState == 8 && bInterrupt && iPlayerNum > 1)
		{
			menuToGame();
			bInterrupt = false;
		}
	}
}
