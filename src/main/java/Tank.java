/*
 * Models a tank sprite that moves on a 4-pixel step grid and owns a pool of bullets, while static
 * fields hold the item pickup and a tile ring around a fixed map cell, shared by all tanks.
 * sceneUpdate advances the bullets and the pause countdown. paint draws the bullets plus a
 * flashing cross in state 0 or an explosion in state 2. ifHaveBarrier tests a position against
 * bounds, map layers, another tank and the ring's inner cell. In multiplayer, itemInit and
 * sendData write values to tc.blueTooth, and the receiver must read them in the same order.
 * levelStaticInit resets the shared item and ring state.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class Tank extends MySprite
{
    protected static Random rand = new Random();

    /**
     * Sized iMaxBulletNum, but paint, fire, sceneUpdate and ifBulletCollidesBullet walk only the
     * first iBulletNum entries, so iBulletNum must not exceed iMaxBulletNum.
     */
    protected Bullet[] bullet;
    /**
     * Static, so there is one item for all tanks; any tank touching it clears bItemAppeared for
     * every tank.
     */
    protected static int iItemX, iItemY, iItemStyle;
    protected static boolean bItemAppeared = false;
    protected int iMaxBulletNum, iBulletNum;
    protected int iBloodNum;
    protected int iBulletSpeed;
    protected int iPauseTime;
/**
 * Nonzero while the ring is active; state 1 draws the layer-1 wall from protectFlag.
 */
protected static int iFlagAroundState = 0;
/**
 * Ticks left in the ring state, set to 250 by changeFlagAroundState.
 */
private static int iFlagAroundStateTime;
    protected int fireState;
    protected boolean bPause;
    protected boolean bAvoidCollides;

    public static boolean isItemAppeared() {return bItemAppeared;}
    public boolean isAvoidCollides() {return bAvoidCollides;}
public void setAvoidCollides(boolean bAvoidCollides) {
    this.bAvoidCollides = bAvoidCollides;
}
    public static int getItemX() {return iItemX;}
    public static int getItemY() {return iItemY;}
    public static int getItemStyle() {return iItemStyle;}
    // maps a direction (1 up, 2 down, 3 left, 4 right) to a sprite transform
    public static int getTransform(int iDirection) {
        // Directions outside 1..4 keep 0, which is Sprite.TRANS_NONE.
        int iTransform = 0;
        switch (iDirection)
        {
        case 1:
            iTransform = Sprite.TRANS_NONE;
            break;
        case 2:
            iTransform = Sprite.TRANS_ROT180;
            break;
        case 3:
            iTransform = Sprite.TRANS_ROT270;
            break;
        case 4:
            iTransform = Sprite.TRANS_ROT90;
            break;
        }
        return iTransform;
    }
    public Tank(int iSide, int iMaxBulletNum)
    {
        super(iSide);
        this.iMaxBulletNum = iMaxBulletNum;
        bullet = new Bullet[iMaxBulletNum];
        for (int i = 0; i < iMaxBulletNum; i++)
            bullet[i] = new Bullet();
    }
    public void setPause(int iPauseTime)
    {
        bPause = true;
        this.iPauseTime = iPauseTime;
    }
    public void levelInit()
    {
        // Resets every bullet up to iMaxBulletNum, including those beyond iBulletNum.
        iState = 3;
        for (int i = 0; i < iMaxBulletNum; i++)
            bullet[i].levelInit();
        bPause = false;
    }
    public static void levelStaticInit()
    {
iFlagAroundState = 0;
        bItemAppeared = false;
    }
    public void itemInit()
    {
        if (iPlayerChoice == 1)
        {
            // Style is 1..6, and positions are multiples of 8 from 16 to 168, e.g. nextInt 0 gives
            // 16 and 19 gives 168.
            iItemStyle = rand.nextInt(6) + 1;
            iItemX = rand.nextInt(20) * 8 + 16;
            iItemY = rand.nextInt(20) * 8 + 16;
            if (iPlayerNum > 1)
            {
                tc.blueTooth.startSend();
                tc.blueTooth.addElement(iItemStyle);
                tc.blueTooth.addElement(iItemX);
                tc.blueTooth.addElement(iItemY);
                tc.blueTooth.overSend();
            }
        }
        else
        {
            // The other side reads style, x, y in the order the choosing player wrote them.
            tc.blueTooth.startReceive();
            iItemStyle = tc.blueTooth.getIntElement();
            iItemX = tc.blueTooth.getIntElement();
            iItemY = tc.blueTooth.getIntElement();
        }
    }
    public void paint(Graphics g)
    {
        // Bullets are drawn first so the cross or explosion lies over them.
        for (int i = 0; i < iBulletNum; i++)
            bullet[i].paint(g);
        switch (iState)
        {
        case 0:
            // iTime%4 of 2 or 3 shows the small cross and 0 or 1 the big one, so the size switches
            // every two values of iTime.
            if (iTime % 4 > 1)
                drawSmallCross(g);
            else
                drawBigCross(g);
            break;
        case 2:
            // iTime%7 of 0..2 draws the bullet burst and 3..6 the tank burst.
            if (iTime % 7 < 3)
                drawBulletExplode(g, x, y);
            else
                drawTankExplode(g, x, y);
            break;
        }
    }
    public void toExplode()
    {
        iState = 2;
iTime = 9;
    }
    public void toWait()
    {
        iState = 3;
iTime = 4;
    }
    public void toAppear()
    {
        iState = 1;
    }
    public void toAppearing()
    {
        iState = 0;
iTime = 12;
    }
   public void drawSmallCross(Graphics g)
    {
        g.setColor(255, 255, 255);
        g.fillRect(x + 4, y + 7, 7 ,1);
        g.fillRect(x + 7, y + 4, 1, 7);
        g.fillRect(x + 6, y + 6, 3, 3);
    }
    public void drawBigCross(Graphics g)
    {
        g.setColor(255, 255, 255);
        g.fillRect(x + 1, y + 7, 13, 1);
        g.fillRect(x + 7, y + 1, 1, 13);
        g.fillRect(x + 5, y + 5, 5, 5);
        g.fillRect(x + 4, y + 6, 7, 3);
        g.fillRect(x + 6, y + 4, 3, 7);
    }
    public void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
    public void move(int iDirection, int iSpeed)
    {
        switch (iDirection)
        {
        case 1:
            // Each speed unit is 4 pixels, half an 8-pixel tile.
            y -= 4 * iSpeed;
            break;
        case 2:
            y += 4 * iSpeed;
            break;
        case 3:
            x -= 4 * iSpeed;
            break;
        case 4:
            x += 4 * iSpeed;
            break;
        }
    }
    public void turn(int iDirection)
    {
        // snap to the 8-pixel grid before changing axis
        if (x % 8 != 0 && iDirection < 3)
            if (this.iDirection == 3)
                move(4, 1);
            else
                move(3, 1);
        // Likewise, turning horizontal moves y down 4 when heading up, otherwise up 4.
        if (y % 8 != 0 && iDirection > 2)
            if (this.iDirection == 1)
                move(2, 1);
            else
                move(1, 1);
        this.iDirection = iDirection;
    }
    public void fire(int iDamageLevel)
    {
        // Launches at most one shot per call, from the first idle bullet (state 0). If all are
        // busy, the shot is dropped.
        for (int i = 0; i < iBulletNum; i++)
            if (bullet[i].getState() == 0)
            {
                bullet[i].toRun(iDirection, iSide, iBulletSpeed, x, y, bDestroyRock, iDamageLevel);
                break;
            }
    }
    /**
     * Applies a remote tank's values, which sendData writes in this order.
     */
    public void action(int x, int y, int iDirection, int iFireState)
    {
    this.x = x;
        this.y = y;
    this.iDirection = iDirection;
        if (iFireState > 0)
            fire(iFireState);
    }
    public void sendData()
    {
        tc.blueTooth.addElement(x);
        tc.blueTooth.addElement(y);
        tc.blueTooth.addElement(iDirection);
        tc.blueTooth.addElement(fireState);
        // Cleared after sending so a shot is transmitted only once.
        if (fireState > 0)
            fireState = 0;
    }
    public void sceneUpdate(Tank anotherTank)
    {
        for (int i = 0; i < iBulletNum; i++)
            bullet[i].sceneUpdate();
        switch (iState)
        {
        case 1:
            // Only while active (state 1): once tc.ifCancelAvoidCollides reports true,
            // bAvoidCollides is cleared.
            if (tc.ifCancelAvoidCollides(anotherTank))
                bAvoidCollides = false;
            break;
        }
        if (bPause)
        {
            // setPause(3) unpauses on the third sceneUpdate.
            iPauseTime--;
            if (iPauseTime <= 0)
                bPause = false;
        }
    }
    public boolean ifHaveBarrier(Tank anotherTank)
    {
        // x and y are the top-left corner, allowed from 0 to 192.
        if (x < 0 || x > 192 || y < 0 || y > 192)
            return true;
        for (int layer = 0; layer < 4; layer++)
        {
            // Layer 2 is never tested, so its tiles do not block tanks.
            if (layer != 2 && collidesWith(tlmap[layer], layer))
                return true;
        }
        if (tc.ifTankCollidesTank(anotherTank))
            return true;
        for (int i = 0; i < 2; i++)
        {
            // (i+2)/2 is 1 for both i, so this blocks when the left (x) or right (x+15) edge falls
            // in 96..111 and the bottom y+15 reaches 192. That is the cell at layer-1 cols 12-13,
            // rows 24-25, which protectFlag leaves open.
            if (i * 15 + x >= 96 && i * 15 + x < 112 && (i + 2) / 2 * 15 + y >= 192)
                return true;
        }
        return false;
    }

    public boolean collidesWith(int[][] map, int layer)
    {
        int i, j, iMapRow, iMapCol;
        if (layer == 0)
        {
    // Layer 0 has 4-pixel cells, so the 16-pixel tank covers 4×4 cells starting at (y/4, x/4).
    iMapRow = y / 4;
        iMapCol = x / 4;
            for (i = 0; i < 4; i++)
                for (j = 0; j < 4; j++)
{
if (map[iMapRow + i][iMapCol + j] != 0)
                return true;
}
        }
        else
{
            // Other layers use 8-pixel cells and a 2×2 window. iDirection%3/2 is 1 only for down
            // (2), and iDirection/4 is 1 only for right (4), so a half-cell offset then shifts the
            // window one cell ahead. For example, y=20 heading down checks rows 3-4 instead of
            // 2-3.
            iMapRow = y / 8 + iDirection % 3 / 2 * (y % 8 / 4);
iMapCol = x / 8 + iDirection / 4 * (x % 8 / 4);
            for (i = 0; i < 2; i++)
                for (j = 0; j < 2; j++)
        {
        if (map[iMapRow + i][iMapCol + j] != 0)
            return true;
        }
}
        return false;
    }
    public boolean collidesWith(Tank tank)
    {
// Only two distinct active tanks can collide; this tank's four corners (offsets 0 and 15) are
// tested against the other's 15-pixel box.
if (iState == 1 && tank.getState() == 1 && tank != this)
{
     int x1 = tank.getX();
     int y1 = tank.getY();
     int i, j;
     for (i = 0; i < 2; i++)
       for (j = 0; j < 2; j++)
       {
        int x2 = x + i * 15;
            int y2 = y + j * 15;
        if (x2 >= x1 && x2 < x1 + 15 && y2 >= y1 && y2 < y1 + 15)
            return true;
       }
}
return false;
    }
    public boolean ifCollidesItem()
    {
for (int i = 0; i < 2; i++)
       for (int j = 0; j < 2; j++)
       {
        int x = this.x + i * 15;
            int y = this.y + j * 15;
        // The item's hit area is a plus inside its 16×16 cell, a vertical bar at x+4..11 and a
        // horizontal bar at y+4..11, tested at the tank's four corners.
        if ((x >= iItemX + 4 && x < iItemX + 12 && y >= iItemY && y < iItemY + 16) || (x >= iItemX && x < iItemX + 16 && y >= iItemY + 4 && y < iItemY + 12))
        {
bItemAppeared = false;
        return true;
    }
       }
    return false;
    }
    public boolean ifCollidesBullet(Bullet bullet)
    {
        int iSide = bullet.getSide();
        int x = bullet.getX();
        int y = bullet.getY();
// A bullet hits only an active tank of another side; its 2×2 pixels are tested against the tank's
// 16×16 box.
if (iState == 1 && iSide != this.iSide)
        {
            int i, j;
        for (i = 0; i < 2; i++)
          for (j = 0; j < 2; j++)
            if (x + i >= this.x && x + i < this.x + 16 && y + j >= this.y && y + j < this.y + 16)
                return true;
        }
        return false;
    }
    public boolean ifBulletCollidesBullet(Bullet bullet)
    {
        for (int i = 0; i < iBulletNum; i++)
            if (this.bullet[i].ifCollidesBullet(bullet))
            {
                return true;
            }
        return false;
    }
public static void changeFlagAroundState(int iFlagAroundState)
{
Tank.iFlagAroundState = iFlagAroundState;
iFlagAroundStateTime = 250;
// The area is cleared on all four layers before state 1 rebuilds the layer-1 wall; mapReset then
// runs for every layer.
clearFlagAround();
        switch (iFlagAroundState)
{
case 1:
protectFlag();
break;
}
for (int k = 0; k < 4; k++)
mapReset(k);
}
public static void clearFlagAround()
{
for (int k = 0; k < 4; k++)
{
// layer 0 uses a twice finer grid than the other layers
int iScale = (3 - k) / 3 + 1;
// iScale is 2 for layer 0 and 1 otherwise, so layer 0 clears rows 44-51, cols 20-31 and the others
// rows 22-25, cols 10-15, the same pixel area.
for (int i = 0; i < iScale * 4; i++)
                for (int j = 0; j < iScale * 6; j++)
tlmap[k][22 * iScale + i][10 * iScale + j] = 0;
}
}
public static void protectFlag()
{
for (int k = 0; k < 4; k++)
{
// Places value-2 tiles on layer 1 at row 23, cols 11-14, and at cols 11 and 14 on rows 24-25.
tlmap[1][23][11 + k] = 2;
tlmap[1][24 + k % 2][11 + k / 2 * 3] = 2;
}
}
public static void recoveryFlag()
{
for (int k = 0; k < 4; k++)
{
// Rebuilds the ring on layer 0 at 4-pixel scale (rows 46-51, cols 22-29) as 2×2 blocks of tiles 1,
// 2 over 9, 10, leaving rows 48-51, cols 24-27 open.
tlmap[0][46][22 + k * 2] = 1;
tlmap[0][46][23 + k * 2] = 2;
tlmap[0][47][22 + k * 2] = 9;
tlmap[0][47][23 + k * 2] = 10;
tlmap[0][48 + k % 2 * 2][22 + k / 2 * 6] = 1;
tlmap[0][48 + k % 2 * 2][23 + k / 2 * 6] = 2;
tlmap[0][49 + k % 2 * 2][22 + k / 2 * 6] = 9;
tlmap[0][49 + k % 2 * 2][23 + k / 2 * 6] = 10;
}
}
public static void flagAroundUpdate()
{
if (iFlagAroundState > 0)
{
iFlagAroundStateTime--;
// Within the last 50 ticks the area is rebuilt every tick, alternating every two ticks between the
// layer-0 ring and the state's own wall (nothing for states other than 1). At 0, 0%4 selects the
// layer-0 ring and the state ends.
if (iFlagAroundStateTime <= 50)
{
clearFlagAround();
if (iFlagAroundStateTime % 4 < 2)
recoveryFlag();
else
switch (iFlagAroundState)
{
case 1:
protectFlag();
break;
}
for (int k = 0; k < 4; k++)
mapReset(k);
if (iFlagAroundStateTime <= 0)
iFlagAroundState = 0;
}
}
}
    public static void drawItemScore(Graphics g)
    {
        g.setColor(255, 255, 255);
        // Anchor 0 puts the text's top-left at the item position.
        g.drawString("500", iItemX, iItemY, 0);
    }
}
