import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles all rendering.
 */
public final class Renderer
{
    // Indices into iconImages[].
    private static final int  IMG_MENUICONS  = 97,
                              IMG_NUMBERS    = 113,   // Digit 0, digits 1..9 are at lower indices.
                              IMG_STAT_LIVES = 114,
                              IMG_TIMER      = 115,
                              IMG_STAT_CUBES = 116,
                              IMG_ARROW_UP   = 117,
                              IMG_ARROW_DOWN = 118;

    public static final Font  font         = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    public static int         fontHeight   = font.getHeight();
    public static Graphics    graphics     = null;
    public static int         scrollOffset = 0;

    // Screen and UI.
    public static String[]    menuItems    = null;
    public static Image[]     iconImages   = null;
    public static Image       titleLogo    = null;
    public static int         cubeWidth,  // Rough "unit of measurement", used extensively for UI.
                              margin;     // Horizontal inset of item lists.

    // Level backgrounds.
    public static Image[]     backgrounds  = null;
    public static int         backgroundIndex,
                              parallaxX,
                              parallaxY;

    // Menu-specific.
    public static int         screenWidth  = -1,    // Set this to something invalid, helps with detecting when
                              screenHeight;         // the canvas is shown for the first time.
    public static int         listY        = 0,     // Layout values, their meaning depends on the current screen.
                              listAnchor   = 0,
                              listWidth    = 0,
                              menuWidth    = 0;
    private static int        cubeHeight,           // Common values used in layout rendering.
                              cubeDoubled;

    /** Call this repeatedly to dispatch drawing code according to current state. */
    public final static void render()
    {
        if ( GameController.screenState == 97 )  // Game screen.
        {
            if ( backgrounds != null )
            {
                // The background frame shifts in proportion to the camera position, scaled by
                // parallaxX over the gap between screen and map size.
                graphics.drawImage( backgrounds[ backgroundIndex ],
                    ( World.cameraX * parallaxX ) / ( screenWidth  - World.currentMap.pixelWidth  ),
                    ( World.cameraY * parallaxY ) / ( screenHeight - World.currentMap.pixelHeight ),
                    0 );
            }
            else
            {
                graphics.setColor( World.currentZone.backgroundColor );
                graphics.fillRect( 0, 0, screenWidth, screenHeight );
            }

            // Sprites and the player are drawn between layer 0 and layer 1, so foreground tiles
            // cover them.
            drawLayer( World.currentMap, 0 );  // Background.

            for ( int n = 0;  n < World.currentZone.sprites.length;  n++ )
            {
                if ( ( World.currentZone.sprites[ n ].onScreen ) &&
                     ( World.currentZone.sprites[ n ].frames != null ) )
                {
                    // Sprite positions are 16.16 fixed point, so the unsigned shift keeps the
                    // whole-unit part; world units are drawn at half scale, hence the >> 1 below.
                    final int spriteX = ( World.currentZone.sprites[ n ].posX >>> 16 ) - World.cameraX,
                              spriteY = ( World.currentZone.sprites[ n ].posY >>> 16 ) - World.cameraY;

                    graphics.drawImage( World.currentZone.sprites[ n ].frames[ World.currentZone.sprites[ n ].frame ],
                        spriteX >> 1, spriteY >> 1, Graphics.TOP | Graphics.LEFT );
                }
            }

            final int songokuX = ( World.player.posX >>> 16 ) - World.cameraX,
                      songokuY = ( World.player.posY >>> 16 ) - World.cameraY;

            graphics.drawImage( World.player.frames[ World.player.frame ],
                songokuX >> 1, songokuY >> 1, Graphics.TOP | Graphics.LEFT );

            drawLayer( World.currentMap, 1 );  // Foreground.
            renderStatusBar();              // Bars etc.
        }

        if ( GameController.screenState == 96 )  // Logo screen.
        {
            try
            {
                // screenWidth starts at -1, so this runs once.
                if ( screenWidth < 0 )
                {
                    screenWidth  = GameMidlet.gameScreen.getWidth();
                    screenHeight = GameMidlet.gameScreen.getHeight();

                    // On the first logo frame the canvas size is read and the unit sizes are
                    // derived. For example, 240x320 gives cubeWidth 560 / 128 = 4, cubeHeight 8
                    // and cubeDoubled 8 + fontHeight.
                    cubeWidth    = ( screenWidth + screenHeight ) / 128;
                    cubeHeight   = cubeWidth << 1;
                    cubeDoubled  = ( cubeWidth << 1 ) + fontHeight;
                }

                graphics.setColor( 0x00FFFFFF );
                graphics.fillRect( 0, 0, screenWidth, screenHeight );

                listY = screenHeight >> 1;

                // transitionTimer counts eighths: at 8 the logo has slid a full screen height
                // down.
                if ( ( GameController.transitioning ) && ( GameController.pendingState == 96 ) )
                    listY += ( GameController.transitionTimer * screenHeight ) >> 3;

                if ( titleLogo != null )
                {
                    graphics.drawImage( titleLogo, screenWidth >> 1, listY, Graphics.VCENTER | Graphics.HCENTER );
                    listY  += ( titleLogo.getHeight() >> 1 ) + ( cubeWidth << 2 );
                    listAnchor = cubeWidth << 1;
                    listWidth  = titleLogo.getWidth();
                }
                else
                {
                    listAnchor = cubeWidth << 1;
                    listWidth  = ( screenWidth << 1 ) / 3;
                }

                if ( GameController.transitioning )
                    listWidth = ( ( 8 - GameController.transitionTimer ) * listWidth ) >> 3;

                menuWidth = ( screenWidth - listWidth ) >> 1;

                graphics.setColor( 0x00FF0000 );
                // loadProgress 128 fills the whole bar, so 64 fills half of listWidth.
                graphics.fillRect( menuWidth, listY, ( listWidth * GameController.loadProgress ) >> 7, listAnchor );
                graphics.setColor( 0x00CCCCCC );
                graphics.drawRect( menuWidth, listY, listWidth, listAnchor );
                graphics.drawRect( menuWidth, listY, ( listWidth * GameController.loadProgress ) >> 7, listAnchor );
            }
            catch ( final Exception e )
            {
            }
        }

        int rx, ry;
        if ( GameController.transitioning && GameController.pendingState != 96 )
        {
            // At transitionTimer 8 each bar covers half the screen, so the two meet in the middle.
            rx = ( screenHeight * GameController.transitionTimer ) >> 4;  // Height of top and bottom bars.
            ry = screenHeight - rx;                                 // Top of the bottom bar.

            graphics.setColor( 0x00FF0000 );                        // Filling top and bottom bars at full red.
            graphics.fillRect( 0, 0, screenWidth, rx );
            graphics.fillRect( 0, ry, screenWidth, rx );

            // The gradient covers the last two cube widths of the top bar.
            fillGradient( 0, rx - ( cubeWidth << 1 ) + 1,         // Red to brown at bottom of top red bar...
                screenWidth, cubeWidth << 1, 0x00FF0000, 0x00330000 );

            fillGradient( 0, ry, screenWidth,                     // And light pink to red at top of bottom red bar.
                cubeWidth << 1, 0x00FFCCCC, 0x00FF0000 );

            ry = 1;                     // Reusing as circle radius.
            for ( int n = 0;  n < 24;  n++ )
            {
                if ( ( n & 7 ) == 0 )
                {
                    ry++;  // Reusing.

                    // Radii 2, 3 and 4 come in groups of 8. The first two groups give c <= 0 and
                    // stay pink, and radius 4 blends 64 of 255 toward white.
                    setBlendedColor( 0x00FF6666, 0x00FFFFFF, ( ry - 3 ) << 6 );
                }

                // Circles above -4 are skipped because they lie off the top of the screen.
                if ( GameController.particles[ 1 ][ n ] >= -4 )
                    graphics.drawArc( GameController.particles[ 0 ][ n ],
                                      GameController.particles[ 1 ][ n ],
                                      ry, ry, 0, 360 );
            }
        }
    }

    /** Similar to above, used for menus etc. */
    public final static void renderOverlay()
    {
        graphics.setColor( 0x00FF0000 );
        graphics.fillRect( 0, 0, screenWidth, screenHeight );
        int n = 2;  // Circle radius, grows every 8 circles.
        for ( int i = 0;  i < 16;  i++ )
        {
            if ( ( i & 7) == 0 )
            {
                n++;

                // Radii 3 then 4, pink then blended 64 of 255 toward white.
                setBlendedColor( 0x00FF6666, 0x00FFFFFF, ( n - 3 ) << 6 );
            }

            if ( GameController.particles[ 1 ][ i ] >= -5)
                graphics.drawArc( GameController.particles[ 0 ][ i ],
                                  GameController.particles[ 1 ][ i ],
                                  n, n, 0, 360 );
        }

        // The menu content slides down by transitionTimer eighths of the screen while a screen
        // transition runs.
        if ( GameController.transitioning )
            graphics.translate( 0, ( screenHeight * GameController.transitionTimer ) >> 3 );

        graphics.setFont( font );

        if ( ( GameController.screenState == 35 ) ||
             ( GameController.screenState == 36 ) )
        {
            graphics.setColor( 0x00FFFFFF );
            // States 35 and 36 show only the text at menuItems 0 and 1.
            graphics.drawString( menuItems[ GameController.screenState - 35 ],
                screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM );
        }
        else if ( GameController.screenState >= 32 )
        {
            // State 32 shows the high score, and other states from 32 show the current score;
            // menuItems needs an entry at screenState - 32.
            n = GameController.screenState == 32 ?
                    GameController.bestScore : GameController.score;

            graphics.setColor( 0x00FFFFFF );
            graphics.drawString( menuItems[ GameController.screenState - 32 ],
                screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM );
            drawNumber( n, screenWidth >> 1, ( screenHeight >> 1 ) +
                iconImages[ IMG_NUMBERS ].getHeight(), Graphics.HCENTER  | Graphics.TOP);
        }
        else if ( GameController.screenState >= 16 )
        {
            renderMenu();
        }
        else if ( GameController.screenState >= 1 )
        {
            graphics.setColor( 0x00330000 );
            graphics.drawLine( 0, -1, screenWidth, -1 );

            drawItemList( screenHeight, -1 );
        }

        if ( GameController.transitioning )
            graphics.translate( 0, -graphics.getTranslateY() ); // Restoring any translate done above.

        graphics.setColor( 0x00FFFFFF );

        // The last 8 circles are drawn after the reset, so they do not move with the content.
        for ( n = 16;  n < 24;  n++ )
            if ( GameController.particles[ 1 ][ n ] >= -5 )
                graphics.drawArc( GameController.particles[ 0 ][ n ],
                                  GameController.particles[ 1 ][ n ],
                                  5, 5, 0, 360 );
    }

    /** Computes the layout values for the current screen state. */
    public final static void layoutScreen()
    {
        if ( GameController.screenState >= 96 )
        {
            if ( GameController.screenState == 97 )
            {
                // In the game screen listY and listAnchor hold the visible extent in world units,
                // which is twice the screen size because drawLayer and the sprites draw at half
                // scale.
                listY      = screenWidth  << 1;
                listAnchor = screenHeight << 1;
            }
        }
        else if ( GameController.screenState >= 32 )
        {
            listWidth = listY + ( listWidth >> 1 );
            titleLogo = iconImages[ 0 ];
        }
        else if ( GameController.screenState >= 16 )
        {
            listWidth = screenWidth - margin;
            // menuWidth is the highlight bar height and listY is the row pitch. For example,
            // fontHeight 14 and cubeWidth 4 give 22 and 30, so 4 items span 120.
            menuWidth = fontHeight + cubeWidth + cubeWidth;
            listY     = menuWidth + cubeHeight;

            if ( menuItems != null )
            {
                // maxIndex is kept within menuItems so the menu loops never run past the array.
                GameController.maxIndex = 
                    ( GameController.maxIndex >= menuItems.length ) ? menuItems.length - 1 : GameController.maxIndex;

                listAnchor = ( GameController.maxIndex + 1 ) * listY;
            }
        }
        else if ( GameController.screenState >= 1 )
        {
            // The list height is all text lines plus the title bar; listAnchor is the text x,
            // pulled in 4 pixels when larger than 4.
            listY      = fontHeight * menuItems.length + cubeDoubled;
            listAnchor = margin + cubeWidth;

            if ( listAnchor > 4 )
                listAnchor -= 4;
        }
    }

    /** Draws the specified layer of a tile map. */
    public static final void drawLayer( final TileMap map, final int layer )
    {
        final int startX  = World.cameraX / map.cellWidth,
                  startY  = World.cameraY / map.cellHeight,

                  // Jump past the starting part of the map, if needed...
                  startXP = startX * map.cellWidth,
                  startYP = startY * map.cellHeight;

        // listY and listAnchor must hold the world-space view size set by layoutScreen for the
        // game screen, or tiles stop short of the screen edge.
        final int maxX    = World.cameraX + listY,
                  maxY    = World.cameraY + listAnchor;

        int x, y, n, xp, yp;

        for ( y = startY, yp = startYP;  ( yp < maxY ) && ( y < map.rows );  y++, yp += map.cellHeight )
            for ( x = startX, xp = startXP;  ( xp < maxX ) && ( x < map.columns );  x++, xp += map.cellWidth )
                if ( ( y >= 0 ) && ( x >= 0 ) && ( ( n = map.data[ ( y * map.columns + x ) * 4 + layer ] ) >= 0 ) )
                    graphics.drawImage( World.tileImages[ n ], ( xp - World.cameraX ) >> 1, ( yp - World.cameraY ) >> 1,
                        Graphics.TOP | Graphics.LEFT );
    }

    /** Draws the status bar that presents the lives, cubes and time info and is displayed on top of game. */
    public static final void renderStatusBar()
    {
        int height;
        // Half the digit height serves as the margin from every screen edge.
        int x = height = iconImages[ IMG_NUMBERS ].getHeight() / 2;
        int y = 0;

        graphics.drawImage( iconImages[ IMG_STAT_LIVES ], x, height, 0 );
        drawNumber( World.lives, x    + iconImages[ IMG_STAT_LIVES ].getWidth(),
                    height, Graphics.TOP | Graphics.LEFT );

        // The cube counter is right-aligned, using its measured width.
        x = screenWidth - ( iconImages[ IMG_STAT_CUBES ].getWidth() + measureNumber( World.cubes ) + height );

        graphics.drawImage( iconImages[ IMG_STAT_CUBES ], x, height, 0 );
        drawNumber( World.cubes, x + iconImages[ IMG_STAT_CUBES ].getWidth(),
                    height, Graphics.TOP | Graphics.LEFT );

        y = screenHeight - ( iconImages[ IMG_NUMBERS ].getHeight() + height );

        // The timer counts 25 ticks per second, so 750 shows 30.
        final int n = World.zoneTimer / 25;                        // Time remaining displayed in seconds.
        // The timer is centred horizontally at the bottom.
        x = ( screenWidth - ( iconImages[ IMG_TIMER ].getWidth() + measureNumber( n ) ) ) / 2;

        graphics.drawImage( iconImages[ IMG_TIMER ], x, y, 0 );
        drawNumber( n, x + iconImages[ IMG_TIMER ].getWidth(), y, Graphics.TOP | Graphics.LEFT );
    }

    /**
     * Draws a vertical item list using the menuItems[] field. The first item is the title, a negative count
     * draws all items.
     */
    private final static void drawItemList( final int num, int top )
    {
        // A negative or too large count draws every item; index 0 is the title, so the items start
        // at 1.
        if ( menuItems == null )
            return;
        else if ( ( top < 0 ) || ( top > menuItems.length ) )
            top = menuItems.length;

        final int scrollt = clampScroll( listY, num ),
                  minY    = -fontHeight;
        int n = drawTitleBar( scrollt ) + 2;

        graphics.setColor( 0x00FFFFFF );

        for ( int i = 1;  i <= top - 1;  i++ )
        {
            if ( ( n > minY ) && ( menuItems[ i ] != null ) )
                graphics.drawString( menuItems[ i ], listAnchor, n, Graphics.TOP | Graphics.LEFT );
            else if ( i == 1 )
                graphics.drawImage( iconImages[ IMG_ARROW_UP ], 0, 0, Graphics.TOP | Graphics.LEFT );

            n += fontHeight;

            // Drawing stops at the first row below num and shows the down arrow instead.
            if ( n > num )
            {
                graphics.drawImage( iconImages[ IMG_ARROW_DOWN ], 0, screenHeight,
                    Graphics.LEFT | Graphics.BOTTOM );

                return;
            }
        }
    }

    /** Called by drawItemList(). Draws the red title bar that appears at top when displaying item lists.  */
    private final static int drawTitleBar( final int t )
    {
        final int y = t + cubeDoubled;

        // Once the whole bar has scrolled above the top it is not drawn, but its bottom y is still
        // returned.
        if ( y < -cubeDoubled )
            return y;

        graphics.setColor( 0x00CC0000 );
        graphics.fillRect( 0, 0, screenWidth, y - ( cubeWidth << 1 ) );

        fillGradient( 0, y - ( cubeWidth << 1 ),
            screenWidth, cubeWidth << 1, 0x00CC0000, 0x00330000 );

        // Cycles through 4 icon frames, changing every 4 loop counts.
        final int n = IMG_MENUICONS + ( ( GameController.frameCounter >> 2 ) & 3 );

        graphics.drawImage( iconImages[ n ], screenWidth - cubeWidth,
            y - ( cubeDoubled >> 1 ) - cubeWidth, Graphics.RIGHT | Graphics.VCENTER );

        graphics.setColor( 0x00FFFFFF );
        graphics.drawString( menuItems[ 0 ], cubeWidth,
            y - ( ( cubeDoubled - fontHeight ) >> 1 ) - cubeWidth, Graphics.LEFT | Graphics.BOTTOM );

        return y;
    }

    /** Renders the menu items with their highlight bars. */
    private final static void renderMenu()
    {
        if ( ( menuItems == null ) || ( menuItems.length == 0 ) )
        {
            drawMessage( "No menu text" );
            return;
        }
        else if ( ( GameController.transitioning ) && ( GameController.transitionTimer >= 8 ) )
            return;

        final int scrolly,                  // Where to start drawing the text items.
                  iconAnchorX = 0;          // Starting screen x position of the highlight bars.

        // selectedIndex wraps into 0..maxIndex before it is used to index selectionTimers.
        GameController.selectedIndex = (byte)( GameController.selectedIndex % ( GameController.maxIndex + 1 ) );
        // Scrolls in step with the selection, so the last item approaches the bottom of the
        // screen.
        scrollOffset = ( listY * GameController.selectedIndex ) -
                       ( screenHeight * GameController.selectedIndex ) / ( GameController.maxIndex + 1 );

        scrolly = clampScroll( listAnchor, screenHeight );
        int n = scrolly + ( cubeWidth >> 1 );

        // Drawing the highlight.
        for ( int i = 0;  i <= GameController.maxIndex;  i++ )
            if ( menuItems[ i ] != null )
            {
                boolean selected = ( GameController.selectedIndex == i );

                if ( GameController.selectionTimers[ i ] > 0 )
                {
                    setBlendedColor( 0x00FF0000, 0x00CC0000, GameController.selectionTimers[ i ] );
                    // selectionTimers are on a 0..255 scale: the bar height is that fraction of
                    // menuWidth and is centred in the row.
                    final int hb = ( menuWidth * GameController.selectionTimers[ i ] ) >> 8,  // Height of highlight bg.
                              yp = ( menuWidth - hb ) >> 1;  // Used for centering up/down.

                    graphics.fillRect( iconAnchorX, n - cubeWidth + yp, screenWidth, hb );

                    // Edge lines appear only once the selected bar has grown past 144 of 255.
                    if ( ( selected ) && ( GameController.selectionTimers[ i ] > 144 ) )
                    {
                        // Adding dark lines above and below current selection text.
                        graphics.setColor( 0x00990000 );
                        graphics.drawLine( iconAnchorX, n - cubeWidth + yp, screenWidth, n - cubeWidth + yp );
                        graphics.drawLine( iconAnchorX, n - cubeWidth + yp + hb, screenWidth, n - cubeWidth + yp + hb );
                    }
                }

                graphics.setColor( ( selected ) ? 0x00FFFFFF : ( i > GameController.maxIndex ) ? 0x004C78A6 : 0x00FFFFFF );

                graphics.drawString( menuItems[ i ], screenWidth >> 1, n, Graphics.HCENTER | Graphics.TOP );
                
                n += listY;
            }
    }

    /** Draws a centered message, used when there is no menu text.  */
    private final static void drawMessage(String text)
    {
        graphics.setColor( 0xFFFFFF );

        int n = ( screenHeight - fontHeight ) >> 1,
            f =  screenWidth >> 1;

        graphics.drawString( text, f, n, Graphics.HCENTER | Graphics.TOP );
    }

    /** Draws a vertical gradient of fg..bg within the specified dimensions. Endpoints can be same color.  */
    public final static void fillGradient( int x1, int y1, final int x2, int y2, final int fg, final int bg )
    {
        if ( y2 < 1 )  // Nothing to draw.
            return;

        // The blend level is kept in 8.8 fixed point so the last line reaches 255. For example,
        // with y2 = 8 the step is 8160, and on the ninth line the level is 65280 >> 8 = 255, the
        // pure bg colour.
        final int step = 65280 / y2;
        int level = 0;
        // y2 becomes the last row, inclusive, so y2 + 1 lines are drawn; x2 is a width, not an end
        // x.
        y2 += y1;  // Reusing.

        final int fx = x2 + x1;

        while ( y1 <= y2 )
        {
            setBlendedColor( fg, bg, level >> 8 );
            graphics.drawLine( x1, y1, fx, y1++ );
            level += step;
        }
    }

    /** Utility method that blends two colors in 0x00RRGGBB format by c (0..255) and sets the result. */
    public static final void setBlendedColor( final int frgb, final int brgb, final int c )
    {
        // Colours must have a zero top byte, since the red channel is not masked. For example,
        // blending 0xFF0000 to 0xCC0000 at c = 128 gives red 255 - 6528 / 255 = 230.
        if ( c > 0xFE )
            graphics.setColor( brgb );
        else if ( c > 0x01 )
            graphics.setColor( ( ( frgb >> 16 ) + ( ( brgb >> 16 ) - ( frgb >> 16 ) ) * c / 0xFF ),
                               ( ( ( frgb >>  8 ) & 0xFF ) + ( ( ( brgb >>  8 ) & 0xFF ) - ( ( frgb >>  8 ) & 0xFF ) ) * c / 0xFF ),
                               ( ( ( frgb       ) & 0xFF ) + ( ( ( brgb       ) & 0xFF ) - ( ( frgb       ) & 0xFF ) ) * c / 0xFF ) );
        else
            graphics.setColor( frgb );
    }

    /** Draws an integer on screen using the 0..9 digit icons. Used for drawing timer and such. */
    private final static void drawNumber( int num, int x, int y, final int anchor )
    {
        int f, img, sign = ( anchor & Graphics.LEFT ) != 0 ? 1 : -1, n = sign;

        boolean gfx = iconImages.length > IMG_NUMBERS;  // If fonts or icons are used to draw numbers.

        // Left-anchored numbers are drawn from the highest digit rightwards, others from the lowest digit leftwards.
        if ( sign > 0 )
        {
            // For left anchors n becomes the highest power of ten, so 407 gives n = 100 and draws
            // 4, 0, 7 rightwards; other anchors draw 7, 0, 4 leftwards.
            for ( f = num;  ( f /= 10 ) > 0;  n *= 10 );
        }

        if ( !gfx )
        {
            graphics.setColor( 0x00FFFFFF );
            // Without digit icons each step advances one character width plus one pixel.
            sign *= 1 + font.charWidth( '0' );
        }

        // The body runs before the exit test, so zero still draws a single "0".
        while ( true )
        {
            f = ( sign > 0 ) ? ( num / n ) : num;

            f = ( f ) % 10;

            if ( gfx )
            {
                // Digit images run downward from IMG_NUMBERS, so digit 0 is at 113 and digit 9 is
                // at 104.
                img = IMG_NUMBERS - f;

                graphics.drawImage( iconImages[ img ],
                    x, y, anchor );

                x += ( 1 + iconImages[ img ].getWidth() ) * sign;
            }
            else
            {
                graphics.drawChar( (char) ( 0x30 + f ), x, y, anchor );

                x += sign;
            }

            if ( sign > 0 )
            {
                if ( ( n /= 10 ) < 1 )
                    num = 0;  // Equal to break.
            }
            else
                num /= 10;

            if ( num <= 0 )
                break;
        }
    }

    /** Eqivalent to drawNumber,although it just measures the entire integer instead. Used by the status bar. */
    private final static int measureNumber( int num )
    {
        int n, f, sign = 1, s = 0;

        boolean gfx = iconImages.length > IMG_NUMBERS;  // If fonts or icons are used to draw numbers.

        // Measures in left-to-right order only, summing each digit's width plus one pixel, the
        // same advance drawNumber uses.
        for ( n = 1, f = num;  ( f /= 10 ) > 0;  n *= 10 );

        if ( !gfx )
            sign *= 1 + font.charWidth( '0' );

        while ( true )
        {
            f = ( sign > 0 ) ? ( num / n ) : num;

            f = ( f ) % 10;

            if ( gfx )
            {
                s += sign * ( iconImages[ IMG_NUMBERS - f ].getWidth() + 1 );
            }
            else
            {
                s += sign;
            }

            if ( sign > 0 )
            {
                if ( ( n /= 10 ) < 1 )
                    num = 0;  // Equal to break.
            }
            else
                num /= 10;

            if ( num <= 0 )
                break;
        }

        return s;
    }

    public static final int doubleWidth( Image i )
    {
        return i.getWidth() << 1;
    }

    public static final int doubleHeight( Image i )
    {
        return i.getHeight() << 1;
    }

    /** Utility method, used for clamping the scrolling offset of various menu listings. */
    private final static int clampScroll( int n, int n2 )
    {
        // When content of height n fits in n2, the return value centres it. Otherwise scrollOffset
        // is clamped so the offset stays between n2 - n and 0. For example, 300 in 200 allows
        // -100..0.
        if ( n < n2 )
        {
            return ( n2 - n ) >> 1;
        }

        n2 = -( n - n2 );  // Reusing.
        n = -scrollOffset;

        n    = ( n   < n2 ) ? n2 : n;
        n    = ( n   > 0  ) ? 0  : n;
        // The clamped value is written back so later frames start from a valid scroll.
        scrollOffset = -n;

        return n;
    }
}
