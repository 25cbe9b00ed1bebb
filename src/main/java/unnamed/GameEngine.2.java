package unnamed;

import com.sina.utils.wma.WMANotify;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine implements WMANotify {
    M m;
    Graphics g;
    int gameState;
	
	int index;
	
	Anim [] boxAnims;
	Anim savePointAnim;
	Anim gateAnim;
	
    MyImage iconImg;
	
    String mapName;
    int showMapNameArg;
	
	MyImage mapImg;
    Anim build;
	int mapImgId;
    int backColor;
    
	byte [][]groundLayer;
	byte [] dataLayer;
	int [] roleLayer;
	Anim [] entityAnim;
	
	//人物
	MapRole [] mapRoles;
	int mapRow;
	int mapCol;
	int mapOffX, mapOffY;
	MapRole curMapRole;        //作为相关命令操作的主动角色

    Image sceneBuffer;
	Graphics sbg;
	Image groundBuffer;
	Graphics gbg;
	
	int sceneShowType;         //场景特效表现类型
	int [] rainAlpha;           //下雨时地板的颜色
	int [] nightAlpha;          //昼夜交换时地板的颜色
	int nightTimer;             //昼夜交换计时器
	int [] sceneEffectData;
	int wind;
	int windChange;
	int lightenTime;           //下雨时闪电的逻辑
	
	//迷你地图
	boolean isShowSketch;
	Image sketchImg;
    int [][]light;            //闪电的轮廓
    
    //背景
	Image distantViewImg;
	
	//视口
	MapRole focusRole;    //视窗中的聚焦英雄
	int viewPortX, viewPortY;
	int oldViewPortX, oldViewPortY;
	int maxViewPortX, maxViewPortY;

	//无敌
	boolean isSuper;
	Anim superAnim;
	
	byte [][]boxes;
    
    // 动态进入游戏场景内，控制人物的行动
	void sceneControl() {
        curMapRole = mapRoles[0];
        // Input is taken only when the hero is between tiles. Otherwise the current step finishes
        // first.
        if(curMapRole.stepCounter == 0) {		// 角色未移动完，则不作操作
        	if(m.IsKeyOK()) initGameState(2);
        	else if(m.IsKeyCancel()) initGameState(5);
        	else if(m.IsKeyDown(2)) shortCutToManage(70);
        	else if(m.IsKeyDown(8)) shortCutToManage(60);
        	else if(m.IsKeyDown(1)) isShowSketch = !isShowSketch;	//显示迷你地图/隐藏
        	else {
	        	if(m.IsKeyDown(128) && mapRoles[1] != null) {	//切换主角
	        		setHeadHero(mapRoles[1].animId);
	        		// After the swap, focus goes to whichever role now sits in slot 0.
	        		focusRole = mapRoles[0];
	        	}
	        	else if(m.IsKeyDown(512)) checkSuper();
	        	else if(m.IsKeyFire()) fireHit();
	        	else checkFoot(); //判断是否碰到东西
	        	
	        	// 如果无对话框和操作命令
	            if(gameState == 0) {
		            // 响应用户按键，移动人物
		            int _keyDirection = m.getKeyHoldDirection();
		            if(_keyDirection >= 0) moveHero(_keyDirection);
		            else {
		                stopHeros();
		                markRoleLocation(0);
		            }
	            }
        	}
        }
        
        // 动画结束后，及时更新人物逻辑位置、位移，并更新视口画面的位置
        if(gameState == 0) {
        	// Any key above may have changed gameState. The roles are then stopped instead of
        	// moved.
        	updateMapRole();
        	followViewPort();
        }
        else stopHeros();
    }

    // 画背景场景、地图不可见部分场景、附加特效、所有人物、NPC、地图添加物、天气效果等
	// 地图非可见部分由现在的背景图代替
    void drawBasicScene(){
        int startCol = 0, startRow = 0, endCol = 0, endRow = 0;

        // 根据 [地图横向大小的宽度 与 屏幕宽度 的差值] 定位，判断画面X，Y轴的偏移位置
        M.g = gbg;
        if(mapCol < 15) {
        	viewPortX = 0;
        	// This centres a narrow map by giving each side half of the unused width. For example,
        	// mapCol 11 leaves 4 tiles of 16 px, so each side gets 32 px.
        	mapOffX = ((15-mapCol) << 3);
        	m.fillColorRect(0, 0, mapOffX, 320, backColor);
        	m.fillColorRect(240-mapOffX, 0, mapOffX, 320, backColor);
        }
        else {
            // 防止场景飞出边缘画面太远
            if(viewPortX < 0) viewPortX = 0;
            else if(viewPortX > maxViewPortX) viewPortX = maxViewPortX;
            // X轴偏移 = 0
            mapOffX = 0;
        }
        if(mapRow < 20) {
        	viewPortY = 0;
        	mapOffY = (20-mapRow) << 3;
        	m.fillColorRect(0, 0, 240, mapOffY, backColor);
        	m.fillColorRect(0, 320-mapOffY, 240, mapOffY, backColor);
        }
        else {
            if(viewPortY < 0) viewPortY = 0;
            else if(viewPortY > maxViewPortY) viewPortY = maxViewPortY;
            mapOffY = 0;
        }
		
        //画背景
        if(sceneShowType == 6 || sceneShowType == 7) {		// 画远景背景
        	// The distant view repaints behind the tiles every frame, so the whole visible window
        	// is redrawn instead of only the new strip.
        	startCol = viewPortX>>4;
        	endCol = Math.min(startCol + 15, mapCol - 1);
        	startRow = viewPortY>>4;
        	endRow = Math.min(startRow + 20, mapRow - 1);
        	fillDistantView();
        }
        else {
        	// 只重画新移入画面的部分
        	if(viewPortX != oldViewPortX) {			// 横向移动中
        		if(viewPortX < oldViewPortX) {
        			// 已往前移动
        			startCol = (viewPortX >> 4);
        			endCol = (oldViewPortX >> 4);
        		}
        		else {
        			// 已往后移动
        			startCol = (oldViewPortX >> 4) + 15;
        			// Columns entering on the right are old+15 up to new+15. For example, old 0
        			// and new 16 give columns 15 to 16.
        			endCol = (viewPortX >> 4) + 15;
        		}
        		startRow = (viewPortY >> 4);
        		endRow = startRow + 20;
        	}
        	else if(viewPortY != oldViewPortY){		// 纵向移动中
        	   if(viewPortY < oldViewPortY) {
        			// 已往上移动
        			startRow = (viewPortY >> 4);
        			endRow = (oldViewPortY >> 4);
        		}
        		else {
        			// 已往下移动
        			startRow = (oldViewPortY >> 4) + 20;
        			endRow = (viewPortY >> 4) + 20;
        		}
        		startCol = (viewPortX >> 4);
        		endCol = startCol + 15;
        	}
        	else {
        		// 既不是横向也不是纵向移动，则场景地图不变更
        		startRow = endRow + 1;
        	}
        	// 结束位置矫正
        	if(endCol >= mapCol) endCol = mapCol-1;
        	if(endRow >= mapRow) endRow = mapRow-1;
        	
        	// 移动一帧的距离，画背景
        	sbg.drawImage(groundBuffer, 0, 0, 0);
        	// The two buffers ping-pong. groundBuffer is copied into sceneBuffer, then sceneBuffer
        	// is copied back shifted by the old-minus-new viewport. Only the strip exposed by the
        	// scroll then needs new tiles. groundBuffer never holds sprites, because they are
        	// drawn later on a fresh copy.
        	gbg.drawImage(sceneBuffer, oldViewPortX - viewPortX, oldViewPortY - viewPortY, 0);
        	// 对画布中新移动进来的位置，填上背景色
        	m.fillColorRect((startCol<<4)+mapOffX-viewPortX, (startRow<<4)+mapOffY-viewPortY, (endCol-startCol+1)<<4, (endRow-startRow+1)<<4, backColor);
        }
        
        // 画地形
        gbg.translate(mapOffX - viewPortX, mapOffY - viewPortY);
        for(int row=startRow; row<=endRow; row++) {
			for(int col=startCol; col<=endCol; col++) {
                // Layer 1 is drawn first so layer 0 lands on top. A negative id means the same
                // tile, -id-1, drawn with transform 2.
                for (int i = 1; i >= 0 ; i--) {
                	int curTileId = groundLayer[i][row*mapCol+col];
                	if (curTileId > 0)
                		mapImg.drawImage(curTileId - 1, (col<<4), (row<<4), 0, 0);
                	else
                		mapImg.drawImage(-curTileId - 1, (col << 4), (row << 4), 0, 2);
                }
            }
	    }
        m.resetTranslate();
        
        oldViewPortX = viewPortX;
        oldViewPortY = viewPortY;
        
        // 画地形之外的特效
        M.g = sbg;
        sbg.drawImage(groundBuffer, 0, 0, 0);
        sbg.translate(mapOffX - viewPortX, mapOffY - viewPortY);
        if(sceneShowType == 8 || sceneShowType == 12) {
            sbg.setColor(sceneShowType == 12 ? 0xdc223a : 0x00ffffff);
            // Rain data holds n*6 ints. The first n*5 are drops of 5 ints each; the rest are 3-int
            // ripples counted down from the end. With n=20, 6 ripples sit in 102..119, and slots
            // 100 and 101 are never touched.
            int temp = (sceneEffectData.length/6*5);
            for (int i = sceneEffectData.length-3; i >= temp; i-=3) {
                int _x = sceneEffectData[i];
                int _y = sceneEffectData[i + 1];
                // Each ripple widens 2 px per frame and respawns once wider than 8. Its ellipse is
                // half as tall as it is wide.
                int _w = (sceneEffectData[i + 2]+=2);
                int  _h = _w / 2;
                if(_w > 8) initRippleParticle(i);

                sbg.drawArc(_x, _y, _w, _h, 0, 360);
            	sbg.drawArc(_x + 120, _y - 160, _w, _h, 0, 360);
            }
        }
        // 绘制范围向视口四周扩展
        startCol = Math.max((viewPortX >> 4) - 6, 0);
    	// The range reaches 6 columns left and 2 rows up past the viewport. This lets a sprite
    	// anchored off-screen that is wider or taller than a tile still show.
    	endCol = Math.min(startCol + 15 + 12, mapCol - 1);
    	startRow = Math.max((viewPortY >> 4) - 2, 0);
    	endRow = Math.min(startRow + 20 + 8, mapRow - 1);
		
        // Rows are drawn top to bottom so lower sprites overlap higher ones. The partner is drawn
        // before anything else in its row.
        int row1 = mapRoles[1] == null ? -1 : mapRoles[1].row;
        // 画人物、npc、地图中的添加物
        for(int row=startRow; row<=endRow; row++){
            // 画小主角
            if(row1 == row) mapRoles[1].drawRole();
         
            for(int col=startCol; col<=endCol; col++) {

                //画人物/NPC/添加物
                int curTileId = dataLayer[row*mapCol+col];
                // dataLayer ranges: -40..-1 are boxes (index +40), -56..-41 entity animations
                // (+56), -104..-57 building frames (+104), -125 a save point, and 32 or more a
                // gate.
                if (curTileId < 0) {
                	if(curTileId >= -40){
                        // 画箱子
                		if(isBoxValid(curTileId))
                			boxAnims[boxes[curTileId + 40][0]].paint( (col<<4) + 8, (row + 1) << 4 );

                    }
                    else if(curTileId >= -56) {
                    	entityAnim[curTileId+56].paint((col<<4) + 8, (row + 1) << 4);
                    }
                    // 画地图建筑
                    else if (curTileId >= -104) {
                        build.drawFrame(curTileId + 104, (col<<4), (row + 1) << 4);
                    }
                    else
                    // 画存档点
                    if(curTileId == -125){
                    	savePointAnim.paintUpdate( (col<<4)+8, (row<<4)+16 );
                    }
                }
                else
                	if(curTileId >= 32) {
                	// 画通关点
                	gateAnim.paint(col<<4, row<<4);
                }
                // 画角色，0--Hero, 1--partner, 其它为杂兵和NPC
                curTileId = -roleLayer[row*mapCol+col] - 1;
                // roleLayer stores -(role index + 1), so an empty cell of 0 gives -1 and is
                // skipped. Index 0 is the hero and 1 is the partner.
                if(curTileId >= 0) {
                	mapRoles[curTileId].drawRole();
                }
            }
        }

        // 更新各种动画实体
        for(int i=entityAnim.length-1; i>=0; i--) entityAnim[i].update();
        // 更新各种箱子动画
        for(int i=0; i<boxAnims.length; i++){
        	boxAnims[i].update();
        }
        // 更新通关动画
        gateAnim.update();
        
        // 画无敌特效
        if(isSuper && gameState == 0) {
        	for(int i=0; i<2; i++)
        		if(mapRoles[i] != null) superAnim.paint(mapRoles[i].p.x, mapRoles[i].p.y);
        	superAnim.update();
        }
        m.resetTranslate();
        
        //画到屏幕
        M.g = g;
		g.drawImage(sceneBuffer, 0, 0, 0);
    }
    
    // 场景渲染
    void drawScene(){
		switch (sceneShowType) {
		case 1:
			m.fillBlackScreen();
            int startCol = viewPortX >> 4; 
            int endCol = Math.min(startCol + 15, mapCol - 1);
            int startRow = viewPortY >> 4;
            int endRow = Math.min(startRow + 20, mapRow - 1);
            g.translate(mapOffX - viewPortX, mapOffY - viewPortY);
	        for(int row=startRow; row<=endRow; row++) {
				for(int col=startCol; col<=endCol; col++) {
                    int curTileId = -roleLayer[row*mapCol+col] - 1;
                    if(curTileId >= 0) mapRoles[curTileId].drawRole();
	            }
		    }
            g.translate(viewPortX-mapOffX, viewPortY-mapOffY);
			break;
		case 2:
			m.fillBlackScreen();
            int height = 160;
            // This is a letterbox 160 px high, starting at y=80.
            int y = (320 - height)>>1;
			g.setClip(0, y, 240, height);
			drawBasicScene();
			m.resetClip();
			break;
		case 3:
			drawBasicScene();
			M.vibrate(100);
			// The shake offset is 3 minus a random value, applied to the whole composed frame.
			g.drawImage(sceneBuffer, 3-M.getRandom(7), 3-M.getRandom(7), 0);
			break;
		case 4:
			drawBasicScene();
            int h = 2;
            int a = 320/h;
            int b = M.timer/2;
            int c = sceneEffectData.length;
            for(int i=a-1; i>=0; i--) {
            	g.setClip(0, i*h, 240, h);
            	// There are 160 strips of 2 px. Each group of 3 strips shares one table entry, and
            	// the pattern advances one entry every 2 frames.
            	g.drawImage(sceneBuffer, sceneEffectData[((i/3)+b)%c], 0, 0);
            }
            m.resetClip();
			break;
		case 11:
			M.g = sbg;
            fillDistantView();
            for(int row=0; row<mapRow; row++) {
    			for(int col=0; col<mapCol; col++) {
                    int curTileId = groundLayer[0][row*mapCol+col];
             		mapImg.drawImage(Math.abs(curTileId) - 1, (col<<4), (row<<4), 0, curTileId>0?0:2);
                }
    	    }
            M.g = g;
            // The strip scrolls 3 px per frame and wraps at 240. A second copy 240 px to the right
            // fills the gap.
            int _off = (M.timer*3)%240;
            g.drawImage(sceneBuffer, -_off, 0, 0);
            g.drawImage(sceneBuffer, 240-_off, 0, 0);
            if(roleLayer[mapRoles[2].row*mapCol + mapRoles[2].col] != 0) mapRoles[2].drawRole();
            viewPortX = 0;
            viewPortY = 0;
			break;
		case 0:
		case 7:
		case 6:
			drawBasicScene();
			break;
		case 8:
		case 12:
			drawBasicScene();
            drawRain();
            break;
		case 10:
			drawBasicScene();
			g.setColor(0xffffff);
			for(int i=sceneEffectData.length-6; i>=0; i-=6) {
				sceneEffectData[i] += sceneEffectData[i+2];
				sceneEffectData[i+1] += sceneEffectData[i+3];
				int _x = sceneEffectData[i] - viewPortX;
				int _y = sceneEffectData[i+1] - viewPortY;
				int _size = sceneEffectData[i+4];
				// A flake respawns once it falls past its own stop height or leaves the 0..240
				// screen range.
				if(_y > sceneEffectData[i+5] || _x < 0 || _x > 240) initSnowParticle(i);	// 初始化雪花的位置
				g.fillRect(_x, _y, _size, _size);
				g.fillRect(_x+120, _y, _size, _size);
				g.fillRect(_x, _y+160, _size, _size);
				g.fillRect(_x, _y-160, _size, _size);
			}
			break;
            
		case 9:
			drawBasicScene();
			drawRain();
            if(lightenTime > 0 && lightenTime%2 != 0) {
            	creatThunder();
				g.setColor(0xffff00);
				for (int i = 0; i < light.length; i++) {
					int bl = 2;
					for (int j = 0; j < light[i].length - 1; j++) {
						g.drawLine(light[i][j], bl, light[i][j + 1], bl + 3);
						g.drawLine(light[i][j] + 1, bl, light[i][j + 1] + 1, bl + 3);
						bl += 3;
					}
				}
            }
            else {
            	m.fillAlphaScreen(rainAlpha);
            }
            // lightenTime counts up from a negative delay. Bolts show on frames 1, 3 and 5, and
            // the rain tint covers the rest of the cycle.
            if(++lightenTime >5) lightenTime = -40-M.getRandom(40);
			break;
		}
		if(nightAlpha[0]!=0 && sceneShowType!=9 && mapImgId < 5) {
			m.fillAlphaScreen(nightAlpha);
			if(gameState != 3 && --nightTimer == 0) {
				nightTimer = 20;
				// Every 20 frames the alpha byte of the night colour drops by 6. The timer is
				// frozen while gameState is 3.
				m.setAlphaBack(nightAlpha, nightAlpha[0] - 0x06000000);
			}
		}
		if(gameState != 0)return;

		// The underline grows 24 px per frame up to 120 px. After frame 4, the name rises 4 px per
		// frame, capped at the font height. The clip above y=160 makes it emerge from the line.
		if(++showMapNameArg < 24){
			g.setColor(0xffffff);
			g.drawLine(60, 160, 60 + Math.min(showMapNameArg*24, 120), 160);
			g.setColor(0);
			g.drawLine(61, 161, 61 + Math.min(showMapNameArg*24, 120), 161);
			if(showMapNameArg > 4){
				g.setClip(0, 0, 240, 160);
				M.drawShadowStr(mapName, 120, 160 - Math.min((showMapNameArg-4)*4, m.FONT_H), 17, 0xffffff, 0);
				m.resetClip();
			}

		}
		// Icons slide in by 20 per frame while no key is held and drop by 40 while one is. From
		// the -200 floor, they take 11 frames to reappear.
		if(!m.IsKeyHold(-1)) {
			if(index < 100) {
				index += 20;
			}
		}
		else if(index > -200) index -= 40;
		if(index > 0) {
            // For example, index 100 gives 5 and index 20 gives -11.
            int foldSpeed = (index/5)-15;
			if((0x10800 & 0x10000) != 0) {
				iconImg.drawImage(0, foldSpeed, 315, 36, 0);
				iconImg.drawImage(1, 240-foldSpeed, 315, 40, 0);
			}
			else {
				iconImg.drawImage(0, 240-foldSpeed, 315, 40, 0);
				iconImg.drawImage(1, foldSpeed, 315, 36, 0);
			}
		}
		
		drawSketch();
		
		drawActiveInfo();
	}

	void initSketch() {
		int w = mapCol<<1;
		int h = mapRow<<1;
		sketchImg = Image.createImage(w, h);
		g = sketchImg.getGraphics();
		for(int row=mapRow-1; row>=0; row--) {
			for(int col=mapCol-1; col>=0; col--) {
				int curTileId = dataLayer[row*mapCol+col];
                g.setColor(curTileId < 0 ? 0x313031 : 0xbdcba5);
                g.fillRect(col<<1, row<<1, 2, 2);
			}
		}
		sketchImg = MyImage.transpancy(sketchImg, 60);
	}
	void drawSketch() {
		if(!isShowSketch)return;
		int w = mapCol<<1;
		int h = mapRow<<1;
		int x = 2;
		int y = 2;
		// The minimap moves to the right edge when mapRoles[0].p.x is under 120.
		if(mapRoles[0].p.x < 120) x = 240-w-2;
		m.drawColorRect(x-1, y-1, w+1, h+1, 0xffffff);
		g.drawImage(sketchImg, x, y, 0);
		g.translate(x, y);
		for(int row=mapRow-1; row>=0; row--) {
			for(int col=mapCol-1; col>=0; col--) {
				int color = 0;
                int curTileId = dataLayer[row*mapCol+col];
                if(curTileId < 0) {
                    if(curTileId >= -40) {
                        if(isBoxValid(curTileId))color = 0xffd700;
                    }
                    else if(curTileId == -125) color = 0x00ffff;
                }
                else if(curTileId >= 32) {
                	color = 0x00ff00;
                }
                curTileId = -roleLayer[row*mapCol+col] - 1;
                // Only roles from index 2 up get a marker: red for type 3, blue otherwise.
                if(curTileId >= 2) {
	                if(mapRoles[curTileId].type == 3) color = 0xff0000;
	                else color = 0x00bfff;
                }
				if(color != 0)m.fillColorRect(col<<1, row<<1, 2, 2, color);
			}
		}
		// The hero marker is hidden every fourth frame, so it blinks.
		if(M.timer%4 != 0) {
			m.fillColorRect( (mapRoles[0].col<<1)-1, (mapRoles[0].row<<1)-1, 4, 4, 0xff0000);
		}
		m.resetTranslate();
	}

	void initSceneShowType(int _sceneShowType) {
		if(sceneShowType == _sceneShowType) return;
		sceneShowType = _sceneShowType;
		switch(sceneShowType) {
		case 4:
			// Each entry is a horizontal offset from -4 to 4 for one band of strips.
			sceneEffectData = new int[] {1, 2, 3, 4, 4, 3, 2, 1, 0, -1, -2, -3, -4, -4, -3, -2, -1};
			break;
		case 6:
		case 11:
			distantViewImg = MyImage.createImage("map/back1");
			break;
		case 7: distantViewImg = MyImage.createImage("map/back2");
			break;
		case 8: initRain(30);
			break;
		case 12: initRain(20);
			break;
		case 9:
			initRain(50);
			lightenTime = -40-M.getRandom(40);
			break;
		case 10:
			sceneEffectData = new int[180];
			for(int i=sceneEffectData.length-6; i>=0; i-=6) initSnowParticle(i);
			break;
		}
	}
	
	// 初始化雪花
	void initSnowParticle(int i) {
		// Each flake uses 6 ints: x, y, dx, dy, size and stop y. All are world coordinates, so the
		// viewport is added here.
		sceneEffectData[i] = M.getRandom(240) + viewPortX;
		sceneEffectData[i+1] = M.getRandom(320) + viewPortY - 20;
		sceneEffectData[i+2] = 2-M.getRandom(5);
		sceneEffectData[i+3] = 2+M.getRandom(2);
		sceneEffectData[i+4] = (M.getRandom(10)>2?2:1);
		sceneEffectData[i+5] = M.getRandom(320) + sceneEffectData[i+1];
	}
	
	void creatThunder() {
		int number = M.getRandom(4) + 2; // 轮廓的数目
		light = new int[number][];
		for(int i=0; i<number; i++) {
			int len = M.getRandom(30) + 30;
			light[i] = new int[len];
			light[i][0] = M.getRandom(240);
			for(int j=1; j<len; j++){
				light[i][j] = light[i][j-1] + (M.getRandom(4)>0?2:-2);
			}
		}
	}
	
	void drawRain() {
		g.setColor(sceneShowType==12 ? 0xdc223a : 0xffffff);
        int num = sceneEffectData.length/6*5;
		for(int i=num-5; i>=0; i-=5) {
			sceneEffectData[i] += wind;
			sceneEffectData[i+1] += sceneEffectData[i+2];
			int _x = sceneEffectData[i] - viewPortX;
			int _y = sceneEffectData[i+1] - viewPortY;
			int _size = sceneEffectData[i+3];
            if(_y > sceneEffectData[i+4] || _x < 0 || _x > 240) initRainParticle(i);	// 初始化雨的位置
			g.drawLine(_x, _y, _x+wind, _y+_size);
			g.drawLine(_x-120, _y, _x-120+wind, _y+_size);
			g.drawLine(_x, _y-160, _x+wind, _y-160+_size);
		}
		if(sceneShowType != 12)checkWind();
	}
	
	void initRainParticle(int i) {
		// Drops start upwind by wind*10 px so they drift into view.
		sceneEffectData[i] = M.getRandom(240) + viewPortX - (wind*10);	// 初始化雨的x坐标
		sceneEffectData[i+1] = M.getRandom(320) + viewPortY - 20;	// 初始化雨的y坐标
		sceneEffectData[i+2] = 4+M.getRandom(2);	// 初始化雨的速度
		sceneEffectData[i+3] = (M.getRandom(10)>6?7:4);			// 初始化雨的长度
		sceneEffectData[i+4] = M.getRandom(320) + sceneEffectData[i+1];
	}
    
    void initRippleParticle(int i) {
        sceneEffectData[i] = M.getRandom(240) + viewPortX;
        sceneEffectData[i+1] = M.getRandom(320) + viewPortY;
        sceneEffectData[i+2] = 0;
    }
	
	void initRain(int _rand) {
		sceneEffectData = new int[_rand*6];
		_rand *= 5;
		for(int i=_rand-5; i>=0; i-=5) {
			initRainParticle(i);
		}
		// Random starting widths stagger the ripples so they do not all respawn on the same frame.
		for (int i = sceneEffectData.length-3; i >= _rand; i-=3) {
		    initRippleParticle(i);
            sceneEffectData[i+2] = M.getRandom(8);
        }
		wind = 5 - M.getRandom(11);
		windChange = -80-M.getRandom(80);
	}
	void checkWind() {
		if(++windChange > 0) {
			// Wind steps by at most 1 and stays within -5..5. It changes again after another 80 or
			// more frames.
			wind += 1-M.getRandom(3);
			if(wind > 5) wind = 5;
			else if(wind < -5)wind = -5;
			windChange = -80-M.getRandom(80);
		}
	}
}
