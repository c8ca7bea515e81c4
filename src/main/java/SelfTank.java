/*
 * Runs the player tank on top of the shared tank behaviour. Keys become moves, normal shots,
 * super-shot charging and item use, and score, lives, kill counts and item stock are kept here.
 * sceneUpdate steps the states each frame: countdown, normal play with protection, explosion, then
 * waiting to respawn while lives remain. The six-argument action replays a partner's position,
 * fire, charge and item state. paint draws the tank by level and side, along with its protection
 * halo and charge effect.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class SelfTank extends Tank {
	private static Image selfTankImage;	//己方选择的坦克图鉴
	private int[] killEnemyNum;			//消灭的各种敌方坦克数量
	private int[] iItemNum;				//五种道具数量
	private int iScore;					//剩余积分
	private int iLife;					//己方生命
	private int iEnergyValue;			//超级炮储能值
	private int iItemUsedState;			//道具使用状态
	private static int iMaxEnergyValue=50;//超级炮最大储能值
	private boolean bProtect;
	
	public SelfTank(int iSide, int iMaxBulletNum){
		super(iSide, iMaxBulletNum);
		killEnemyNum = new int[4];
		iItemNum = new int[5];
		numInit();
	}
	
	public int getLife(){
		return iLife;
	}
	
	public void setLife(int iLife){
		this.iLife = iLife;
	}
	
	public void addLife(){
		this.iLife++;
	}
	
	public int getScore(){
		return iScore;
	}
	
	public int getLevel(){
		// Each of the three stats is 1 or 2, so the level runs from 0 to 3.
		return iBloodNum+iBulletNum+iBulletSpeed-3;
	}
	
	public void setLevel(int iLevel){
		// Levels build on each other: 1 raises bullet speed, 2 adds bullet count and 3 adds blood.
		// Any other value leaves the stats unchanged.
		switch(iLevel){
			case 1:
				iBulletSpeed = 2;
				break;
			case 2:
				iBulletSpeed = 2;
				iBulletNum = 2;
				break;
			case 3:
				iBulletSpeed = 2;
				iBulletNum = 2;
				iBloodNum = 2;
				break;
			default:
				break;
		}
	}
	
	public int getItemNum(int iChoice){
		return iItemNum[iChoice];
	}
	
	public int getKillEnemyNum(int iSide){
		return killEnemyNum[iSide];
	}
	
	public int getTotalKillNum(){
		int total = 0;
		for(int i=0; i<4; i++)
			total+=killEnemyNum[i];
		return total;
	}
	
	public int getEnergyValue(){
		return iEnergyValue;
	}
	
	public void setEnergyValue(int iEnergyValue){
		this.iEnergyValue = iEnergyValue;
	}
	
	public static int getMaxEnergyValue(){
		return iMaxEnergyValue;
	}
	
	public void boughtItem(int price, int[] iItemStyle){//道具购买
		this.iScore -= price;
		// Entry 0 adds lives and entries 1 to 5 add to the item counts, whereas gameInit reads the
		// counts from index 0.
		this.iLife += iItemStyle[0];
		for(int i=0; i<5; i++)
			this.iItemNum[i] += iItemStyle[i+1];
	}
	
	public static void canvasInit(){
		try{
			selfTankImage = Image.createImage("/selftank.png");
		}catch(Exception e){
			System.out.println("selftank image load failed");
		}
	}
	
	/**游戏级初始化
	 * @param iLife
	 * @param iLevel
	 * @param iScore
	 * @param iItemStyle
	 */
	public void gameInit(int iLife, int iLevel, int iScore, int [] iItemStyle){
		iSpeed = 2;
		this.iLife = iLife;
		this.iScore = iScore;
		setLevel(iLevel);
		if(iBloodNum == 2)
			bDestroyRock = true;
		else
			bDestroyRock = false;
		for(int i=0; i<5; i++)
			iItemNum[i] = iItemStyle[i];
	}
	
	public void levelInit(){
		super.levelInit();
		for(int i=0; i<4; i++){
			killEnemyNum[i] = 0;
		}
	}
	
	public void toAppearInit(){
		iDirection = 1;
		setProtect(100);
	}
	
	public void lifeInit(){
		numInit();
		bDestroyRock = false;
		bPause = false;
	}
	
	public void numInit(){
		iBulletNum = 1;
		iBloodNum = 1;
		iBulletSpeed = 1;
	}
	
	public void setProtect(int iTime){
		bProtect = true;
		this.iTime = iTime;
	}
	
	public void setBomb(){
		if(iState!=1)
			return;
		toExplode();
	}
	
	public void action(int x, int y, int iDirection, 
			int iFireState, int iPartnerEnergyValue, int iPartnerItemUsedState){
		super.action(x, y, iDirection, iFireState);
		// The partner's item state is acted on only when it changes from 0 to a positive value, so
		// holding the button uses only one item.
		iEnergyValue = iPartnerEnergyValue;
		if(iItemUsedState == 0){
			if(iPartnerItemUsedState > 0){
				iItemUsedState = iPartnerItemUsedState;
				useItem(iItemUsedState);
			}
		}else{
			if(iPartnerItemUsedState == 0)
				iItemUsedState = 0;
		}
	}

	public void action(int key, int tick) {
		if(bFlagDestroyed)
			return;
		// Moving and normal fire wait while a charge is held. Later key checks win, so right beats
		// left, left beats down and down beats up; pause blocks moving but not firing.
		if(ifAction(tick) && iEnergyValue<=0){
			int iKeyDirection=0;
			if(bPause==false){				//非暂停
				if((key&GameCanvas.UP_PRESSED)!=0) iKeyDirection=1;
				if((key&GameCanvas.DOWN_PRESSED)!=0) iKeyDirection=2;
				if((key&GameCanvas.LEFT_PRESSED)!=0) iKeyDirection=3;
				if((key&GameCanvas.RIGHT_PRESSED)!=0) iKeyDirection=4;
				if(iKeyDirection>0){
					moveOrTurn(iKeyDirection);
				}
			}
			if((key&GameCanvas.FIRE_PRESSED)!=0){				//常规炮
				fire(1);
				fireState=1;				//开火状况
			}
		}
		
		// Holding GAME_A adds one charge per tick while bullet 0 is idle. On release a shot fires
		// only at 50 or more, with strength level+2 (2 to 5); any smaller charge is dropped.
		if(ifSuperAction(tick)){
			if((key&GameCanvas.GAME_A_PRESSED)!=0){				//超级炮
				if(bullet[0].getState()==0)
					iEnergyValue++;			//储能
			}
			else{
				if(iEnergyValue>0){			//释放超级炮
					if(iEnergyValue>=iMaxEnergyValue){
						fireState=this.getLevel()+2;			//开火状况
						fire(fireState);
					}
					iEnergyValue=0;
				}
			}
		}
		//使用道具
		if((key&GameCanvas.GAME_B_PRESSED)!=0){				//选择道具按钮
			if(iState==1 && iItemUsedState==0){
				iItemUsedState=tc.getItemChoice();
				useItem(iItemUsedState);
			}
		}
		else{
			if(iItemUsedState>0)
				iItemUsedState=0;
		}
	}
	
	public void moveOrTurn(int iDirection){
		if(this.iDirection == iDirection){
			// On the 8 grid it probes two steps ahead and backs off two if blocked, or one if
			// clear, so it moves only when the way beyond is open.
			if(x%8==0 && y%8==0){
				move(iDirection, 2);		//前进2步
				if(ifHaveBarrier(this))
					move(iDirection, -2);	//若有障碍物，复位
				else
					move(iDirection, -1);	//若无障碍物，前进1步
			}
			else{
				move(iDirection, 1);
			}
		}
		else{
			turn(iDirection);
		}
	}
	
	public boolean ifSuperAction(int tick){
		if(iState==1)
			return true;
		return false;
	}
	
	public void sendData(){
		super.sendData();
		// These are the values the six-argument action takes as the partner's charge and item
		// state.
		tc.blueTooth.addElement(iEnergyValue);
		tc.blueTooth.addElement(iItemUsedState);
	}
	
	public void sceneUpdate() {
		super.sceneUpdate(this);
		switch(iState){
			case 0://未出现
				iTime--;
				if(iTime<=0){
					toAppearInit();
					toAppear();
					if(tc.ifAvoidCollides(this))
						bAvoidCollides=true;
				}
				break;
			case 1://正常
				if(bProtect){
					iTime--;
					if(iTime<=0)
						bProtect=false;
				}
				if(bItemAppeared){
					if(ifCollidesItem())
						collidesItem();
				}
				break;
			case 2://爆炸
				iTime--;
				if(iTime<=0){
					toWait();
					// lifeInit drops all upgrades, so a lost life returns the tank to level 0.
					lifeInit();
				}
				break;
			case 3://等待出现
				iTime--;
				// With no lives left the tank stays in state 3, which ifGameOver checks. Spawn x
				// is 64 for side 0 and 128 for side 1.
				if(iTime<=0 && iLife>0){
					toAppearing();
					setPosition(64+iSide*64, 192);
					iLife--;
				}
				break;
		}
	}
	
	public void toExplode(){
		super.toExplode();
		iEnergyValue=0;
	}
	
	public void killOneEnemy(int iEnemyStyle){//消灭敌人
		// Styles group by threes: styles 0-2 score 100 in slot 0, up to styles 9-11 scoring 400 in
		// slot 3.
		iScore+=(iEnemyStyle/3+1)*100;
		killEnemyNum[iEnemyStyle/3]++;
	}
	
	public void collidesItem() {
		itemUsed(iItemStyle);
		iScore+=500;
		tc.itemScoreAppear();
	}
	
	public void useItem(int index){
		// Stock slot n-1 applies style n+1, so stocked items cover styles 2 to 6 and never style
		// 1, which adds a life.
		if(iItemNum[index-1]>0){
			--iItemNum[index-1];
			itemUsed(index+1);
		}
	}
	
	public void itemUsed(int iItemStyle){
		switch(iItemStyle){
			case 1://加命
				iLife++;
				break;
			case 2://升一级
				// Upgrades bullet speed first, then bullet count, then blood with rock breaking;
				// at full level nothing changes.
				if(iBulletSpeed<2)
					iBulletSpeed=2;
				else if(iBulletNum<2)
					iBulletNum=2;
				else if(iBloodNum<2){
					iBloodNum=2;
					bDestroyRock=true;
				}
				break;
			case 3://冻结所有坦克
				tc.pauseAllEnemy();
				break;
			case 4://保护
				setProtect(250);
				break;
			case 5://旗子周围放石头
				changeFlagAroundState(1);
				break;
			case 6://爆炸所有坦克
				tc.bombAllEnemy();
				break;
		}
	}
	
	public boolean ifCollidesBullet(Bullet bullet){
		if(super.ifCollidesBullet(bullet)){
			// Under protection the bullet is withdrawn harmlessly. Otherwise a side gap above 1
			// deals damage and a gap of 1 pauses the tank; for example, a side 1 bullet pauses a
			// side 0 tank, and a side 3 bullet damages it.
			if(bProtect)
				bullet.toWait();
			else{
				int iSideDistance = getMinusAbs(bullet.getSide(), iSide);
				if(iSideDistance > 1){//子弹造成伤害
					attacked(bullet.getDamageLevel());
				}
				else if(iSideDistance == 1){//子弹使坦克暂停
					setPause(100);
				}
				bullet.toExplode();
			}
			return true;
		}
		return false;
	}
	
	public void attacked(int iDamageLevel){//被攻击
		iBloodNum-=iDamageLevel;
		if(iBloodNum<1)
			toExplode();
	}
	
	public boolean ifGameOver(){//判断游戏是否结束
		if(iLife==0 && iState==3)
			return true;
		return false;
	}
	
	/**画固定方向的己方坦克图片
	 * @param g
	 * @param srcX 图鉴上区域的X坐标
	 * @param srcY 图鉴上区域的Y坐标
	 * @param x
	 * @param y
	 * @param iDirection
	 */
	public static void paint(Graphics g, int srcX, int srcY, int x, int y, int iDirection){
		//截取坦克图鉴上的区域
		g.drawRegion(selfTankImage, srcX, srcY, 16, 16, 
					getTransform(iDirection), x, y, 0);
	}
	
	public void paint(Graphics g, int iTickNum){
		super.paint(g);
		switch(iState){
			case 1://-常规进行时刻
				//暂停时闪烁
				if(!bPause || iPauseTime%4<=1){
					// The level picks the image column and the side picks the row. While paused
					// the tank shows on two ticks of every four, so it blinks.
					int iStateNum = iBulletNum+iBloodNum+iBulletSpeed-3;
					//截取坦克图鉴上的区域
					g.drawRegion(selfTankImage, iStateNum*16, iSide*16, 16, 16, 
								getTransform(iDirection), x, y, 0);
				}
				if(bProtect){//保护光环
					g.setClip(x, y, 16, 16);
					if(iTime%2 != 0)
						g.drawImage(selfTankImage, x-64, y, 0);
					else
						g.drawImage(selfTankImage, x-64, y-16, 0);
					g.setClip(-layerX, -layerY, screenWidth, screenHeight);
				}
				//超级炮储能效果
				if(iEnergyValue>0){
					// Puts the effect on the front edge: up (x+7, y), down (x+8, y+15), left (x,
					// y+8), right (x+15, y+7).
					int iX = x+iDirection+6-iDirection/3*9+iDirection/4*14;
					int iY = y+iDirection-1+iDirection/2*14-iDirection/3*8-iDirection/4*16;
					//绘制超级炮储能条
					g.setColor(255, 255, 255);
					// Two 3x3 dot grids shrink as iEnergyValue%5 goes from 0 to 4. For example,
					// the outer grid's offsets go from -8, 0, 8 to -4, 0, 4.
					for(int i=0; i<3; i++)
						for(int j=0; j<3; j++){
							g.fillRect(iX-8+iEnergyValue%5+(8-iEnergyValue%5)*i, 
								iY-8+iEnergyValue%5+(8-iEnergyValue%5)*j, 1, 1);
							g.fillRect(iX-4+iEnergyValue%5+(4-iEnergyValue%5)*i, 
								iY-4+iEnergyValue%5+(4-iEnergyValue%5)*j, 1, 1);
						}
					// While charging, a cross marks the point. At full charge a glow blinks on odd
					// ticks around a white core.
					if(iEnergyValue<iMaxEnergyValue){
						g.setColor(255, 255, 255);
						g.drawLine(iX-1, iY, iX+1, iY);
						g.drawLine(iX, iY-1, iX, iY+1);
					}
					else if(iEnergyValue>=iMaxEnergyValue){
						//绘制超级炮光环
						if(iTickNum%2 != 0){
							g.setColor(170, 240, 246);
							g.fillRect(iX-3, iY, 8, 2);
							g.fillRect(iX-2, iY-1, 6, 4);
							g.fillRect(iX-1, iY-2, 4, 6);
							g.fillRect(iX, iY-3, 2, 8);
						}
						//绘制超级炮芯
						g.setColor(255, 255, 255);
						g.fillRect(iX-1, iY, 4, 2);
						g.fillRect(iX, iY-1, 2, 4);
					}
				}
				break;
		}
	}
}
