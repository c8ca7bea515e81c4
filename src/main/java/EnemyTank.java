import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * enemy tank class extend class Tank
 *
 */

public class EnemyTank extends Tank
{
	//image of enemy tank
	private static Image enemyTankImage;
	//fire random
	private int iFireRandom;
	//turn random
	private int iTurnRandom;
	//style of enemy tank
	private int iStyle;
	//whether bombed
	private boolean bBombed;
	//whether is red
	private boolean bIsRed;
	//turn random max value
	private static int iMaxTurnRandom = 50;
	//maximum number of enemy tank in this level
	private static int iMaxNum;
	//number of enemy tank killed by player
	private static int iKilledNum;
	//number of enemy tank in the screen
	private static int iScreenNum;
	//difficulty degree of game
	protected static int iDegree;
	//maximum number of enemy tank in the screen
	protected static int iMaxScreenNum;
	//enemy tank number which is going to appear
	protected static int iAppearingNumber;
	//enemy tank collides choice
	protected static int iCollidesChoice;
	
	/**
	 * static initialization
	 */
	static
	{
		try
		{
			//get enemy tank image from file
			enemyTankImage = Image.createImage("/enemytank.png");
		}
		catch (Exception e)
		{
			System.out.println("enemytank image load failed");
		}
	}
	
	/**
	 * constructor
	 * @param iSide which side the tank is on
	 * @param iMaxBulletNum maximum number of bullets of the tank
	 */
	public EnemyTank(int iSide, int iMaxBulletNum)
	{
		super(iSide, iMaxBulletNum);
	}
	
	/**
	 * get maximum number of enemy tank in this level
	 * @return maximum number of enemy tank in this level
	 */
	public static int getMaxNum()
	{
		return iMaxNum;
	}
	
	/**
	 * get number of enemy tank killed by player
	 * @return number of enemy tank killed by player
	 */
	public static int getKilledNum()
	{
		return iKilledNum;
	}
	
	/**
	 * get number of enemy tank in the screen
	 * @return number of enemy tank in the screen
	 */
	public static int getScreenNum()
	{
		return iScreenNum;
	}
	
	/**
	 * pass the set parameter of screen
	 * @param iDegree difficulty degree of game
	 * @param iMaxScreenNum maximum number of enemy tank in a screen
	 * @param iCollidesChoice chosen by player
	 */
	public static void passSetParameter(int iDegree, int iMaxScreenNum, int iCollidesChoice)
	{
		EnemyTank.iDegree = iDegree;
		EnemyTank.iMaxScreenNum = iMaxScreenNum;
		EnemyTank.iCollidesChoice = iCollidesChoice;
	}
	
	/**
	 * level initialization
	 */
	public void levelInit()
	{
		super.levelInit();
	}
	
	/**
	 * static level initialization
	 * @param level current level
	 */
	public static void levelStaticInit(int level)
	{
		// Degree 1 always has 20 tanks; otherwise 18 + level + degree, capped at 40, e.g. level 3
		// at degree 2 gives 23.
		if (iDegree == 1)
		{
			iMaxNum = 20;
		}
		else
		{
			iMaxNum = 18 + level + iDegree;
			if (iMaxNum > 40) iMaxNum = 40;
		}
		iScreenNum = 0;
		iKilledNum = 0;
		// -1 means no tank is appearing, which lets a waiting tank spawn.
		iAppearingNumber = -1;
	}
	
	/**
	 * enemy tank action
	 * @param iFrame current frame
	 */
	public void action(int iFrame)
	{
		if (bPause) return;
		if (!ifAction(iFrame)) return;
		//get direction of enemy tank
		int iDirection = this.iDirection;
		//value of fire
		int iFireValue = 0;		
		// Choice 1 decides with the random generator and, with more than one player, sends
		// direction then fire value; choice 2 reads them in that order. Both devices must update
		// tanks in the same order or values reach the wrong tank.
		switch (iPlayerChoice)
		{
			// A turn comes with chance 1 / iTurnRandom, and iTurnRandom 1 forces one; fire comes
			// with chance 1 / iFireRandom, which lifeInit sets only for degree 1..5, as nextInt
			// needs a positive bound.
			case 1 :
			{
				//randomly decide whether to turn
				if (rand.nextInt(iTurnRandom) < 1)
				{
					//get new direction
					iDirection = rand.nextInt(4) + 1;
				}
				//get value of fire
				iFireValue = rand.nextInt(iFireRandom);
				if (iPlayerNum > 1)
				{
					//start send
					tc.blueTooth.startSend();
					//add direction
					tc.blueTooth.addElement(iDirection);
					//add fire value
					tc.blueTooth.addElement(iFireValue);
					//over send
					tc.blueTooth.overSend();
				}
				break;
			}
			case 2 :
			{
				//start receive from net
				tc.blueTooth.startReceive();
				//get direction value
				iDirection = tc.blueTooth.getIntElement();
                //get fire value
				iFireValue = tc.blueTooth.getIntElement();
				break;
			}
		}
		//move or turn
		moveOrTurn(iDirection);
		//if fired
		if (iFireValue < 1) fire(1);
	}
	
	/**
	 * move or turn
	 * @param iDirection new direction of the tank
	 */
	public void moveOrTurn(int iDirection)
	{
		//if not turn direction
		if (this.iDirection == iDirection)
		{
			//if log on grid
			if (x % 8 == 0 && y % 8 == 0)
			{
				// On an 8-pixel grid point the tank probes two steps ahead; if blocked it steps
				// back and forces a turn next action, otherwise it backs off one for a net move of
				// one.
				move(iDirection, 2);
				//if has barrier
				if (ifHaveBarrier(this))
				{
					move(iDirection, -2);
					//make sure to turn the direction when next move
					iTurnRandom = 1;
				}
				else
				{
					move(iDirection, -1);
				}
			}
			else
			{
				move(iDirection, 1);
			}
		}
		else
		{
			//turn direction
			turn(iDirection);
			// Turning resets the turn chance to its lowest.
			iTurnRandom = iMaxTurnRandom;
		}
	}
	
	/**
	 * game scene update
	 */
	public void sceneUpdate()
	{
		super.sceneUpdate(this);
		
		switch (iState)
		{
			//flicker state
			case 0 :
			{
				iTime--;
				if (iTime <= 0)
				{
					// lifeInit runs as the tank appears, after the spawn in the wait state has
					// already counted it.
					toAppear();
					lifeInit();
					if (tc.ifAvoidCollides(this))
					{
						bAvoidCollides = true;
					}
				}
				break;
			}
			//run state
			case 1 :
			{
				if (bItemAppeared
						&& iCollidesChoice == 2
						&& ifCollidesItem())
				{
					collidesItem();
				}
				break;
			}
			//explode state
			case 2 :
			{
				iTime--;
				if (iTime <= 0)
				{
					toWait();
				}
				break;
			}
			//wait state
			case 3 :
			{
				// The wait countdown pauses while another tank is appearing.
				if (iTime > 0 && iAppearingNumber < 0) iTime--;
				//if can appear
				if (iTime <= 0
						&& iAppearingNumber < 0
						&& iKilledNum + iScreenNum < iMaxNum)
				{
					// Spawns only while killed plus on-screen is below iMaxNum; x cycles 96, 192,
					// 0 for the first three spawns. iAppearingNumber 0 holds other waiting tanks
					// until lifeInit resets it.
					toAppearing();
					setPosition((iKilledNum + iScreenNum + 1) % 3 * 96, 0);
					//appearing number
					iAppearingNumber = 0;
					//screen number increase by 1
					iScreenNum++;
				}
				break;
			}
		}
	}
	
	/**
	 * the mode of enemy tank collides item
	 */
	public void collidesItem()
	{
		// Item style 5 changes the flag surroundings; other styles go to the canvas.
		if (iItemStyle == 5)
		{
			//change flag around state
			changeFlagAroundState(2);
		}
		else
		{
			//enemy tank collides item
			tc.enemyCollidesItem(iItemStyle);
		}
	}
	
	/**
	 * set enemy tank bombed
	 */
	public void setBomb()
	{
		// Only a running tank can be bombed; bBombed hides its score in the wait state.
		if (iState == 1)
		{
			//has been bombed
			bBombed = true;
			//one enemy explode
			oneEnemyExplode();
		}
	}
	
	/**
	 * life initialization
	 */
	public void lifeInit()
	{
		// Frees the appearing slot for the next waiting tank.
		iAppearingNumber = -1;
		int iFastDegree = 0;
		int iSlowDegree = 0;
		// iStyle is kind * 3 + colour, kind 0..3, colour 1 red. Killed plus on-screen already
		// includes this tank, so the 4th, 9th, 14th tank spawned is red. The style travels to the
		// other device in the same order as action values.
		if (iPlayerChoice == 1)
		{
			//every fifth enemy tank is red
			if ((iKilledNum + iScreenNum) % 5 == 4)
			{
				iStyle = rand.nextInt(4) * 3 + 1;
			}
			else
			{
				iStyle = rand.nextInt(4) * 3;
			}
			if (iPlayerNum > 1)
			{
				//start send
				tc.blueTooth.startSend();
				//add style
				tc.blueTooth.addElement(iStyle);
				//over send
				tc.blueTooth.overSend();
			}
		}
		else
		{
			//start receive
			tc.blueTooth.startReceive();
			iStyle = tc.blueTooth.getIntElement();
		}
		if (iStyle % 3 == 1)
		{
			//is red
			bIsRed = true;
			//no item has appeared yet
			bItemAppeared = false;
		}
		else
		{
			bIsRed = false;
		}
		// Degree 1 gives 1 blood except kind 3 with 4; degrees 2..5 give 1, 2, 3, 4. paint needs
		// blood in 1..4.
		switch (iDegree)
		{
			case 1 : 
			{
				if (iStyle / 3 == 3)
				{
					//if is big tank, has 4 blood
					iBloodNum = 4;
				}
				else
				{
					iBloodNum = 1;
				}
				break;
			}
			case 2 :
			{
				iBloodNum = 1;
				break;
			}
			case 3 :
			{
				iBloodNum = 2;
				break;
			}
			case 4 :
			{
				iBloodNum = 3;
				break;
			}
			case 5 :
			{
				iBloodNum = 4;
			}
		}
		//direction is down
		iDirection = 2;
		
		switch (iDegree)
		{
			case 1 : 
			{
				iFastDegree = 8;
				iSlowDegree = 6;
				break;
			}
			case 2 :
			{
				iFastDegree = 15;
				iSlowDegree = 10;
				break;
			}
			case 3 :
			{
				iFastDegree = 10;
				iSlowDegree = 6;
				break;
			}
			case 4 :
			{
				iFastDegree = 6;
				iSlowDegree = 4;
				break;
			}
			case 5 :
			{
				iFastDegree = 4;
				iSlowDegree = 2;
			}
		}
		// iStyle % 9 < 6 holds for kinds 0, 1 and 3; kind 2 gets speed-2 bullets and the smaller
		// fire bound, so it fires more often, e.g. degree 2: 1 in 15 for other kinds, 1 in 10 for
		// kind 2.
		if (iStyle % 9 < 6)
		{
			//common bullet speed
			iBulletSpeed = 1;
			iFireRandom = iFastDegree;
		}
		else
		{
			//fast bullet speed
			iBulletSpeed = 2;
			iFireRandom = iSlowDegree;
		}
		// Only kind 1 moves at speed 2.
		if (iStyle / 3 == 1)
		{
			//fast move speed
			iSpeed = 2;
		}
		else
		{
			iSpeed = 1;
		}
		//bullet number is 1
		iBulletNum = 1;
		//max turn random
		iTurnRandom = iMaxTurnRandom;
		//whether destroy rock
		bDestroyRock = false;
		//whether bombed
		bBombed = false;
	}
	
	/**
	 * paint enemy tank on graphics
	 * @param g graphics to paint on
	 */
	public void paint(Graphics g)
	{
		super.paint(g);
		switch (iState)
		{
	   		//game scene paint state
			case 1 :
			{
				// The clip limits drawing to the tank's 16x16 cell and is reset to the full screen
				// below.
				g.setClip(x, y, 16, 16);
				// The sheet row is kind * 16; red uses column 64, otherwise the column is (blood -
				// 1) * 16, so remaining blood shows.
				if (bIsRed)
				{
					//red enemy tank paint
					g.drawRegion(enemyTankImage, 64, iStyle / 3 * 16, 16, 16, getTransform(iDirection), x, y, 0);
				}
				else
				{
					//not red enemy tank paint
					g.drawRegion(enemyTankImage, (iBloodNum - 1) * 16, iStyle / 3 * 16, 16, 16, getTransform(iDirection), x, y, 0);
				}
				g.setClip(-layerX, -layerY, screenWidth, screenHeight);	
				break;
			}
			//wait state
			case 3 :
			{
				//draw score
				if (!bBombed && iTime > 0)
				{
					g.setColor(255, 255, 255);
					// Kind 0 shows 100, up to 400 for kind 3.
					g.drawString((iStyle / 3 + 1) * 100 + "", x, y, 0);
				}
				break;
			}
		}
	}
	
	/**
	 * static paint enemy tank on graphics
	 * @param g graphics to paint
	 * @param x0 x of image
	 * @param y0 y of image
	 * @param x x of graphics
	 * @param y y of graphics
	 * @param iDirection direction of enemy tank
	 */
	public static void paint(Graphics g, int x0, int y0, int x, int y, int iDirection)
	{
		//paint enemy tank in a description state
		g.drawRegion(enemyTankImage, x0, y0, 16, 16, getTransform(iDirection), x, y, 0);
	}
	
	/**
	 * check whether enemy collides bullet
	 * @param bullet bullet to check
	 * @return true if collides
	 */
	public boolean ifCollidesBullet(Bullet bullet)
	{
		if (super.ifCollidesBullet(bullet))
		{
			// Damage level 1, 2, 3 takes 1, 4, 7 blood, so level 2 and above destroys any tank
			// with up to 4 blood in one hit.
			attacked((bullet.getDamageLevel() - 1) * 3 + 1, bullet);
			if (bIsRed)
			{
				//item has appeared
				bItemAppeared = true;
				//item initialization
				itemInit();
				// Colour 2 stays red and drops an item on every hit; other red tanks drop one.
				if (iStyle % 3 != 2)
				{
					bIsRed = false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * mode of item collides enemy tank
	 */
	public void collidesLife()
	{
		if (iState == 1)
		{
			//4 blood number
			iBloodNum = 4;
			//if this enemy tank is not red
			if (!bIsRed)
			{
				// Non-red adds 2 to iStyle; red clears the colour back to the kind's base style.
				iStyle += 2;
			}
			else
			{
				iStyle -= iStyle % 3;
			}
			//toggle red state
			bIsRed = !bIsRed;
		}
	}
	
	/**
	 * mode of item collides enemy tank
	 */
	public void collidesStar()
	{
		//destroy rock
		bDestroyRock = true;
	}
	
	/**
	 * attacked
	 * @param attackDegree attack degree
	 * @param bullet bullet that attacks
	 */
	public void attacked(int attackDegree, Bullet bullet)
	{
		// The kill is reported before oneEnemyExplode updates the counters.
		iBloodNum -= attackDegree;
		//if blood number is zero
		if (iBloodNum < 1)
		{
			//kill one enemy
			tc.killOneEnemy(bullet.getSide(), iStyle);
			//one enemy explode
			oneEnemyExplode();
		}
	}

	/**
	 * check whether can pass level
	 * @return true if can
	 */
	public static boolean ifPassLevel()
	{
		// Bombed and shot tanks both count toward this.
		if (iKilledNum == iMaxNum) return true;
		return false;
	}
	
	/**
	 * one enemy explode
	 */
	public void oneEnemyExplode()
	{
		// Killed plus on-screen stays equal to the number spawned, which is what limits spawns to
		// iMaxNum.
		toExplode();
		//kill number add 1
		iKilledNum++;
		//screen number reduced by 1
		iScreenNum--;
	}
}
