import javax.microedition.lcdui.Graphics;

/**
 * bullet class extend class MySprite
 *
 */

public class Bullet extends MySprite
{
	//bullet damage level
	private int iDamageLevel;
	
	/**
	 * get bullet damage level
	 * @return bullet damage level
	 */
	public int getDamageLevel()
	{
		return iDamageLevel;
	}
		
	/**
	 * level initialization
	 */
	public void levelInit()
	{
		iState = 0;
	}
	
	/**
	 * start bullet to run
	 * @param iDirection direction of bullet
	 * @param iSide which side the bullet from
	 * @param iSpeed speed of bullet
	 * @param x x of tank who fires the bullet
	 * @param y y of tank who fires the bullet
	 * @param bDestroyRock whether destroy rock
	 * @param iDamageLevel damage level of bullet
	 */
	public void toRun(int iDirection, int iSide, int iSpeed, int x, int y, boolean bDestroyRock, int iDamageLevel)
	{
		iState = 1;
		// Direction must be set before setPosition, which picks the muzzle offset from it.
		this.iDirection = iDirection;
		this.iSide = iSide;
		this.iSpeed = iSpeed;
		setPosition(x, y);
		this.bDestroyRock = bDestroyRock;
		this.iDamageLevel = iDamageLevel;
	}
	
	/**
	 * set position of bullet
	 * @param x x of tank who fires the bullet
	 * @param y y of tank who fires the bullet
	 */
	public void setPosition(int x, int y)
	{
		//directions: 1 up, 2 down, 3 left, 4 right
		switch (iDirection)
		{
			// Offsets put the 2x2 bullet at the middle of the 16x16 tank's leading edge, e.g. up:
			// x + 7 covers tank columns 7 and 8.
			case 1 :
			{
				this.x = x + 7;
				this.y = y + 2;
				break;
			}
			case 2 :
			{
				this.x = x + 7;
				this.y = y + 12;
				break;
			}
			case 3 :
			{
				this.x = x + 2;
				this.y = y + 7;
				break;
			}
			case 4 :
			{
				this.x = x + 12;
				this.y = y + 7;
				break;
			}
		}
	}
	
	/**
	 * game scene update
	 */
	public void sceneUpdate()
	{
		switch (iState)
		{
			//run state
			case 1 :
			{
				// Speed above 1 takes a second step in the same frame, but only if the first step
				// did not make the bullet explode.
				move();
				checkCollides();
				if (iSpeed > 1
					&& iState == 1)
				{
					move();
					checkCollides();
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
				iTime--;
				if (iTime <= 0)
				{
					iState = 0;
				}
				break;
			}
		}
	}
	
	/**
	 * move bullet
	 */
	public void move()
	{
		// Each step is 4 pixels: direction 1 gives y -4, 2 gives y +4, 3 gives x -4, 4 gives x +4;
		// integer division selects axis and sign.
		x += iDirection / 3 * (iDirection / 4 * 2 - 1) * 4;
		y += (1 - iDirection / 3) * (iDirection / 2 * 2 - 1) * 4;
	}
	
	/**
	 * bullet to explode
	 */
	public void toExplode()
	{
		iState = 2;
		iTime = 2;
	}
	
	/**
	 * set bullet wait state
	 */
	public void toWait()
	{
		iState = 3;
		// Speed 1 waits 4 frames before reuse; speed 2 waits none and is freed on the next update.
		iTime = (2 - iSpeed) * 4;
	}
	
	/**
	 * check whether bullet collides tank, rock or steel
	 */
	public void checkCollides()
	{
		// Leaving the 0..206 area explodes the bullet before any map index is computed.
		if (x > 206 || x < 0 || y > 206 || y < 0)
		{
			toExplode();
			return;
		}
		
		int i = 0;
		int j = 0;
		switch (iDirection)
		{
			case 1 :
			{
				// Layer 0 uses 4-pixel cells; the cell ahead and its neighbour across the path are
				// both tested because the bullet can straddle two cells.
				i = (x - 3) / 4;
				j = (y - 2) / 4;
				break;
			}
			case 2 :
			{
				i = (x - 3) / 4;
				j = y / 4;
				break;
			}
			case 3 :
			{
				i = (x - 2) / 4;
				j = (y - 3) / 4;
				break;
			}
			case 4 :
			{
				i = x / 4;
				j = (y - 3) / 4;
				break;
			}
		}
		// The neighbour is i + 1 for up and down, j + 1 for left and right.
		if (tlmap[0][j][i] != 0
			|| tlmap[0][j + iDirection / 3][i + (1 - iDirection / 3)] != 0)
		{
			// Damage below 2 stops here and clears one row, or two with bDestroyRock; higher
			// damage clears one row and keeps flying.
			if (iDamageLevel < 2)
			{
				toExplode();
				if (!bDestroyRock)
				{
					clearLayerMap(0, j, i, iDirection, 1, 4);
				}
				else
				{
					clearLayerMap(0, j, i, iDirection, 2, 4);
				}
			}
			else
			{
				clearLayerMap(0, j, i, iDirection, 1, 4);
			}
		}
		
		switch (iDirection)
		{
			case 1 :
			{
				// Layer 1 uses 8-pixel cells with the same neighbour rule.
				i = (x - 7) / 8;
				j = (y - 6) / 8;
				break;
			}
			case 2 :
			{
				i = (x - 7) / 8;
				j = y / 8;
				break;
			}
			case 3 :
			{
				i = (x - 6) / 8;
				j = (y - 7) / 8;
				break;
			}
			case 4 :
			{
				i = x / 8;
				j = (y - 7) / 8;
				break;
			}
		}
		if (tlmap[1][j][i] != 0
			|| tlmap[1][j + iDirection / 3][i + (1 - iDirection / 3)] != 0)
		{
			// Damage below 2 clears only with bDestroyRock, 2 or 3 clears damage - 1 rows, and
			// both stop the bullet; damage 4 or more clears one row and passes on.
			if (iDamageLevel < 4)
			{
				if (iDamageLevel < 2)
				{
					if (bDestroyRock)
					{
						clearLayerMap(1, j, i, iDirection, 1, 2);
					}
				}
				else
				{
					clearLayerMap(1, j, i, iDirection, iDamageLevel - 1, 2);
				}
				toExplode();
			}
			else
			{
				clearLayerMap(1, j, i, iDirection, 1, 2);
			}
		}
		
		for (i = 0; i < 2; i++)
		{
			// Both bullet columns are tested against x 96..111 with y >= 191, since (i + 2) / 2 is
			// 1 for both i; bFlagDestroyed keeps this from triggering twice.
			if (x + i >= 96
				&& x + i < 112
			 	&& y + (i + 2) / 2 >= 192
				&& !bFlagDestroyed)
			{
				toExplode();
				bFlagDestroyed = true;
				tc.flagToExplode();
			}
		}

		// Tanks stop bullets of damage below 5; other bullets stop only damage below 2.
		if (tc.ifBulletCollidesTank(this)
				&& iDamageLevel < 5)
		{
			toExplode();
		}
		if (tc.ifBulletCollidesBullet(this)
				&& iDamageLevel < 2)
		{
			toExplode();
		}
	}
	
	/**
	 * clear layer map 
	 * @param iLayer current layer
	 * @param y y of map
	 * @param x x of map
	 * @param iDirection direction of bullet
	 * @param iDegree degree of clear
	 * @param iLength length of tank
	 */
	public void clearLayerMap(int iLayer, int y, int x, int iDirection, int iDegree, int iLength)
	{
		int i, j;
		// For iLength 4, j runs -1..2 (four cells); for 2, 0..1. Each degree moves one row further
		// ahead: row -1 for direction 1, +1 for 2, column -1 for 3, +1 for 4.
		int iE = iLength / 2 + 1;
		int iAddYUp = (1 - iDirection / 3) * (iDirection * 2 - 3);
		int iAddXUp = iDirection / 3 * (iDirection * 2 - 7);
		int iAddYRight = iDirection / 3;
		int iAddXRight = 1 - iDirection / 3;
		for (i = 0; i < iDegree; i++)
		{
			for (j = 1 - iLength / 2; j < iE; j++)
			{
				tlmap[iLayer][y + iAddYRight * j + iAddYUp * i][x + iAddXRight * j + iAddXUp * i] = 0;
			}
		}
		mapReset(iLayer);
	}
	
	/**
	 * check whether bullet collides bullet
	 * @param bullet bullet to check
	 * @return true if collides
	 */
	public boolean ifCollidesBullet(Bullet bullet)
	{
		// Only a running bullet is tested, and only against another side's bullet at the listed
		// offsets; true is returned even when high damage keeps this one from exploding.
		if (iState == 1)
		{
			int side = bullet.getSide();
			int x = bullet.getX();
			int y = bullet.getY();
			int dside = getMinusAbs(side, iSide);
			int dx = getMinusAbs(x, this.x);
			int dy = getMinusAbs(y, this.y);
			if (dside > 0)
			{
				if ((dx == 0 && dy == 2)
					|| (dx == 2 && dy == 0)
					|| (dx == 1 && dy == 1))
				{
					if (iDamageLevel < 2) toExplode();
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * paint bullet on graphics
	 * @param g graphics to paint
	 */
	public void paint(Graphics g)
	{
		switch (iState)
		{
			//run state
			case 1 :
			{
				if (iDamageLevel < 2)
				{
					g.setColor(255, 255, 255);
					g.fillRect(x, y, 2, 2);
				}
				else
				{
					g.setColor(255, 255, 255);
					// Damage 2 or more draws a 4x4 cross around the 2x2 position.
					g.fillRect(x - 1, y, 4, 2);
					g.fillRect(x, y - 1, 2, 4);
				}
				break;
			}
			//explode state
			case 2 :
			{
				if (iTime > 0) drawBulletExplode(g, x - 7, y - 7);
			}
		}
	}
}
