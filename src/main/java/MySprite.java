/*
 * Holds what every sprite shares: static map layers with their cell matrices, the explosion image,
 * the view offset and the screen size, plus each sprite's own state, timer, position, direction,
 * side and speed. gameToInit must run first to build the layers and matrices. mapInit then fills
 * them from a stream for each map, and mapReset copies a matrix into its layer.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public class MySprite {
	protected static TankCanvas tc;			//引用画布类对象
	private static Image explodeImage;		//所有爆炸效果图鉴
	protected static TiledLayer [] tl;		//所有地图瓦片图层
	protected static int [][][] tlmap;		//已有地图二维矩阵
	protected static int layerX;			//显示图层偏移量X
	protected static int layerY;			//显示图层偏移量Y
	protected static int screenWidth;		//屏幕宽
	protected static int screenHeight;		//屏幕高
	protected static int iPlayerChoice;		//选择的玩家编号
	protected static int iPlayerNum;		//选择的玩家数量
	protected static boolean bFlagDestroyed;//是否已没有旗子
	
	protected int iState;					//状态：0未出现， 1正常， 2爆炸， 
											//		3起初等待，4中途等待
	protected int iTime;					//各种状态所需的时间
	protected int x;
	protected int y;
	protected int iDirection;				//方向：1上，2下，3左，4右
	protected int iSide;					//大小
	protected int iSpeed;					//速度：值越大动作越频繁
	protected boolean bDestroyRock;			//能否摧毁石头
	
	public MySprite(int iSide){				//只创建子弹用的构造方法
		this.iSide = iSide;
	}
	
	public MySprite(){
	}
	
	public static void canvasInit(TankCanvas tc){//引用画布对象
		MySprite.tc = tc;
	}
	
	public static boolean isFlagDestroyed(){//判断旗子是否已被摧毁
		return bFlagDestroyed;
	}
	
	public int getState(){					//返回状态
		return iState;
	}
	
	public int getX(){						//返回X坐标
		return x;
	}

	public int getY(){						//返回Y坐标
		return y;
	}
	
	public int getSide(){					//返回大小
		return iSide;
	}
	
	public void setSide(int iSide){			//设置大小
		this.iSide = iSide;
	}
	
	public int getMinusAbs(int a, int b){	//a-b的绝对值
		if(a<b)
			return b-a;
		else
			return a-b;
	}
	
	/**游戏通用初始化
	 * @param layerX
	 * @param layerY
	 * @param screenWidth
	 * @param screenHeight
	 * @param iPlayerChoice
	 * @param iPlayerNum
	 */
	public static void gameToInit(int layerX, int layerY, int screenWidth, 
			int screenHeight, int iPlayerChoice, int iPlayerNum){
		MySprite.layerX = layerX;
		MySprite.layerY = layerY;
		MySprite.screenWidth = screenWidth;
		MySprite.screenHeight = screenHeight;
		MySprite.iPlayerChoice = iPlayerChoice;
		MySprite.iPlayerNum = iPlayerNum; 
		bFlagDestroyed = false;
		//初始化所有爆炸效果图鉴
		try{
			explodeImage = Image.createImage("/explode.png");
		}catch(Exception e){
			System.out.println("explode image load failed");
		}
		//初始化所有地图瓦片图层
		Image image = null;
		try{
			image = Image.createImage("/land.png");
		}catch(Exception e){
			System.out.println("land image load failed");
		}
		// Layer 0 uses 52x52 cells of 4 pixels and layers 1 to 3 use 26x26 cells of 8 pixels, so
		// all four span 208 pixels.
		tl = new TiledLayer[4];
		tl[0] = new TiledLayer(52, 52, image, 4, 4);
		for(int i=1; i<4; i++){
			tl[i] = new TiledLayer(26, 26, image, 8, 8);
		}
		//初始化所有地图二维矩阵
		tlmap = new int[4][][];
		tlmap[0] = new int[52][52];
		for(int i=1; i<4; i++){
			tlmap[i] = new int[26][26];
		}
	}
	
	/**读取一帧地图数据
	 * @param dis
	 */
	public static void mapInit(DataInputStream dis){
		//首先初始化地图二维矩阵
		for(int i=0; i<52; i++){
			for(int j=0; j<52; j++){
				tlmap[0][i][j] = 0;
			}
		}
		for(int i=1; i<=3; i++){
			for(int j=0; j<26; j++){
				for(int k=0; k<26; k++){
					tlmap[i][j][k] = 0;
				}
			}
		}
		//接着读取数据更新二维矩阵
		int num = 0;
		// Reads 26x26 ints row by row. A value of 1 fills a 2x2 block of layer 0 with tiles 1, 2,
		// 9 and 10. A value n above 1 goes into layer n-1 as tile n, so 2, 3 and 4 land in layers
		// 1, 2 and 3.
		for(int i=0; i<26; i++){
			for(int j=0; j<26; j++){
				try{
					num = dis.readInt();
				}catch(Exception e){
					System.out.println("map load failed");
				}
				if(num == 1){
					tlmap[0][2*i][2*j] = 1;
					tlmap[0][2*i][2*j+1] = 2;
					tlmap[0][2*i+1][2*j] = 9;
					tlmap[0][2*i+1][2*j+1] = 10;
				}
				if(num>1){
					tlmap[num-1][i][j] = num;
				}
			}
		}
		//最后将新的地图数据渲染上去
		for(int i=0; i<4; i++){
			mapReset(i);
		}
	}
	
	/**按二维矩阵重置指定图层的地图
	 * @param layer
	 */
	public static void mapReset(int layer){
		// For layer 0 this gives (4/4+1)*26 = 52, and for layers 1 to 3 it gives (0+1)*26 = 26.
		// setCell takes the column first, so the matrices are indexed [row][column].
		int size = ((4-layer)/4+1)*26;
		for(int i=0; i<size; i++){
			for(int j=0; j<size; j++){
				tl[layer].setCell(j, i, tlmap[layer][i][j]);
			}
		}
	}
	
	/**
	 * Skips layer 2 so grass can be painted on its own through drawGrass.
	 */
	public static void drawTiledLayerExceptGrass(Graphics g){//草以外图层
		for(int i=0; i<4; i++)
			if(i != 2)
				tl[i].paint(g);
	}
	
	public static void drawGrass(Graphics g){//草图层
		tl[2].paint(g);
	}
	
	public static void levelStaticInit(){//所有关卡静态数据初始化
		bFlagDestroyed = false;//旗子未被摧毁
	}
	
	/**绘制子弹爆炸效果
	 * @param g
	 * @param x
	 * @param y
	 */
	public static void drawBulletExplode(Graphics g, int x, int y){
		// Shows a 16x16 window of the image, starting 26 pixels in, then restores the screen clip
		// at the layer offset.
		g.setClip(x, y, 16, 16);
		g.drawImage(explodeImage, x-26, y, 0);
		g.setClip(-layerX, -layerY, screenWidth, screenHeight);
	}
	
	/**绘制坦克爆炸效果
	 * @param g
	 * @param x
	 * @param y
	 */
	public static void drawTankExplode(Graphics g, int x, int y){
		// The clip and the image share an origin 5 left and 4 above the tank, so the image's
		// top-left 26x24 is shown.
		g.setClip(x-5, y-4, 26, 24);
		g.drawImage(explodeImage, x-5, y-4, 0);
		g.setClip(-layerX, -layerY, screenWidth, screenHeight);
	}
	
	/**根据速度判断当帧的动作是否执行
	 * @param tick
	 * @return true : 执行动作
	 */
	public boolean ifAction(int tick){
		// tick%3+1 cycles through 1, 2, 3, so speed 1 acts on one tick in three, speed 2 on two,
		// and speed 3 or more on every tick.
		if(iState == 1 && tick%3+1 <= iSpeed)
				return true;
		return false;
	}
}
