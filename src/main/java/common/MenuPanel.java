/*
 * Drives a carousel menu on a game canvas. Each of ten menus is a list of string ids, and one item
 * is shown at a time, cycled with left and right. handleKey sets the target menu and cursor
 * (menuIndex, cursor), changes shared GameCore settings, and starts an animation. paint advances
 * the animation each frame; once the old item has slid past hiddenY, it calls buildMenus and
 * copies the target into displayedMenu and displayedCursor. Keys are ignored until both animations
 * stop, and each menu records its parent so the -51 key can return to it.
 */
package common;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.GameCanvas;

public final class MenuPanel
{

    public MenuPanel(GameCanvas gamecanvas)
    {
        // Indexed by menu number: where the -51 key returns to from each menu, and which cursor it
        // restores there.
        parentMenus = new int[10];
        parentCursors = new int[10];
        titleIds = (new int[] {
            13, 14, 15, 37, 12, 4, 153, 1, 36, 22
        });
        // The off-screen drop point sits a quarter screen below restingY; for a 200-pixel screen,
        // restingY is 200 and hiddenY is 250.
        hiddenY = GameCore.screenHeight + (GameCore.screenHeight >> 2);
        shown = false;
        GameCore.selectFont(0);
        owner = gamecanvas;
        restingY = GameCore.screenHeight;
        // Back from menu 0 leads to menu 4.
        parentMenus[0] = 4;
        scrollX = GameCore.centerX;
        background = GameCore.loadImage("BACK");
        buildMenus();
    }

    /**
     * Rebuilds every menu's item list from current GameCore state. It runs each time a menu
     * finishes sliding out, so labels that depend on settings (sound 20 or 21, vibration 23 or 24)
     * and on save status are refreshed. It ends by restarting the slide-in from hiddenY.
     */
    public final void buildMenus()
    {
        int ai[][] = {
            {
                14, 15, 44, 16, 17, 11
            }, new int[0], new int[0], new int[0], {
                30, 29
            }, {
                7, 8, 9
            }, new int[0], {
                56
            }, new int[0], new int[0]
        };
        // The language entry 37 appears only when more than one language exists.
        if(GameCore.languageCount > 1)
            ai[2] = (new int[] {
                37, 20 + (!GameCore.soundEnabled ? 1 : 0), 23 + (!GameCore.vibrationEnabled ? 1 : 0)
            });
        else
            ai[2] = (new int[] {
                20 + (!GameCore.soundEnabled ? 1 : 0), 23 + (!GameCore.vibrationEnabled ? 1 : 0)
            });
        byte byte0 = GameCore.configBytes[13];
        // Menu 1 is {41, 18} for an unfinished save, {18} for a finished one and {18} with no
        // save. When any challenge bit is set, 153 is appended last.
        if(GameCore.gameSaved)
        {
            if(!GameCore.gameFinished)
            {
                ai[1] = new int[2 + (byte0 != 0 ? 1 : 0)];
                ai[1][0] = 41;
                ai[1][1] = 18;
            } else
            {
                ai[1] = new int[1 + (byte0 != 0 ? 1 : 0)];
                ai[1][0] = 18;
            }
            if(byte0 != 0)
                ai[1][ai[1].length - 1] = 153;
        } else
        {
            ai[1] = new int[1];
            ai[1][0] = 18;
        }
        ai[3] = new int[GameCore.languageCount];
        for(int i = 0; i < GameCore.languageCount; i++)
            ai[3][i] = 25 + i;

        if(byte0 != 0)
        {
            // one entry in menu 6 for every bit set in configBytes[13]
            boolean aflag[] = new boolean[8];
            int k = 0;
            int l = 0;
            // Example: byte0 = 5 (bits 0 and 2) gives k = 2 and menu 6 = {79, 81}. When byte0 is
            // 0, menu 6 stays empty and 153 is never offered.
            for(int i1 = 0; i1 < 8; i1++)
            {
                if((byte0 & 1 << i1) != 0)
                {
                    aflag[l] = true;
                    k++;
                }
                l++;
            }

            ai[6] = new int[k];
            int j = 0;
            for(int j1 = 0; j1 < 8; j1++)
                if(aflag[j1])
                {
                    ai[6][j] = 79 + j1;
                    j++;
                }

        }
        // Menu 5 opens on its second item, overriding the cursor = 0 that handleKey sets on
        // entering a new menu.
        if(menuIndex == 5)
            cursor = 1;
        menuItems = ai;
        slideDir = 1;
        itemY = hiddenY;
        owner.rightKey = 4;
        owner.leftKey = 5;
    }

    /**
     * Handles one key: left and right wrap the cursor, fire acts on the selected id, and -51 goes
     * back. Each accepted key starts either a horizontal scroll or a vertical slide-out.
     */
    public final void handleKey(int key)
    {
        // Input is dropped mid-animation, so the target and the displayed item cannot drift
        // further apart.
        if(scrollDir != 0 || slideDir != 0)
            return;
        // Menu 4 draws no item, so fire there just leaves via the owner.
        if(displayedMenu == 4 && (key == -50 || key == Canvas.FIRE))
        {
            owner.goBack();
        } else
        if(key == Canvas.LEFT && menuItems[menuIndex].length > 1)
        {
            scrollDir = -1;
            // The cursor wraps at both ends, e.g. left from 0 in a 3-item menu lands on 2.
            cursor = cursor <= 0 ? menuItems[menuIndex].length - 1 : cursor - 1;
        } else
        if(key == Canvas.RIGHT && menuItems[menuIndex].length > 1)
        {
            scrollDir = 1;
            cursor = cursor == menuItems[menuIndex].length - 1 ? 0 : cursor + 1;
        } else
        if(key == Canvas.FIRE || key == -50)
        {
            int menuId = menuItems[menuIndex][cursor];
            int parentMenu = menuIndex;
            int parentCursor = cursor;
            // Item 18, and item 14 when nothing is saved, skip straight to the menu 5 choice in
            // the else branch below.
            if(menuId != 18 && (GameCore.gameSaved || menuId != 14))
            {
                // This is the new-game reset, reached either by confirming with 56 or through the
                // confirmPending recursion from menu 5.
                if(menuId == 56 || confirmPending)
                {
                    // Indices 0 to 13 inclusive are cleared, which includes the challenge bits in
                    // configBytes[13], so menu 6 is empty afterwards.
                    for(int j1 = 0; j1 < 14; j1++)
                        GameCore.configBytes[j1] = 0;

                    GameCore.configBytes[8] = -1;
                    GameCore.configBytes[9] = -1;
                    GameCore.configBytes[10] = -1;
                    GameCore.configBytes[11] = -1;
                    confirmPending = false;
                    GameCore.heartsForSale = 1;
                    GameCore.dirty = false;
                    GameCore.challengeMode = false;
                    GameCore.gold = 0;
                    GameCore.gameSaved = false;
                    GameCore.configBytes[2] = 0;
                    GameCore.difficulty = savedCursor;
                    // For example, difficulty 1 stores 2.
                    GameCore.configBytes[1] = (byte)(3 - GameCore.difficulty);
                    GameCore.gameFinished = false;
                    GameCore.configBytes[0] = 1;
                    owner.showScreen(128);
                    GameCore.saveConfig(false);
                } else
                {
                    if(menuId == 11)
                        menuIndex = 4;
                    else
                    if(menuId == 14)
                        menuIndex = 1;
                    else
                    if(menuId == 15)
                        menuIndex = 2;
                    else
                    if(menuId == 37)
                        menuIndex = 3;
                    else
                    if(menuId == 20 || menuId == 21)
                    {
                        // Toggling the setting saves it at once and starts or stops the looping
                        // sound in slot 1 to match.
                        GameCore.soundEnabled = !GameCore.soundEnabled;
                        GameCore.saveConfig(false);
                        if(GameCore.soundEnabled)
                        {
                            GameCore.loadSound(1, 0, 0);
                            GameCore.playSound(1, true);
                        } else
                        {
                            GameCore.stopSoundSlot(1);
                        }
                    } else
                    if(menuId == 23 || menuId == 24)
                    {
                        GameCore.vibrationEnabled = !GameCore.vibrationEnabled;
                        GameCore.saveConfig(false);
                        // A one-second vibration confirms that vibration was switched on.
                        if(GameCore.vibrationEnabled)
                            GameCanvas.vibrate(1000);
                    } else
                    if(menuId == 78)
                    {
                        // Cycles 0 to 1 to 2 and back to 0; any other value is left unchanged but
                        // still saved.
                        switch(GameCore.progress)
                        {
                        case 0:
                            GameCore.progress = 1;
                            break;

                        case 1:
                            GameCore.progress = 2;
                            break;

                        case 2:
                            GameCore.progress = 0;
                            break;
                        }
                        GameCore.saveConfig(false);
                    } else
                    if(menuIndex == 5)
                    {
                        // The menu 5 cursor becomes the difficulty, and it is kept in savedCursor
                        // for the later reset.
                        savedCursor = cursor;
                        GameCore.difficulty = savedCursor;
                        if(GameCore.challengeMode)
                        {
                            owner.showScreen(128);
                        } else
                        {
                            if(!GameCore.gameSaved)
                            {
                                // nothing to continue: start a new game right away
                                confirmPending = true;
                                // The recursive call gets past the animation guard because
                                // slideDir and scrollDir are still 0 here. Its item,
                                // menuItems[5][0], is 7, which passes the filter, and
                                // confirmPending then selects the reset branch.
                                cursor = displayedCursor = 0;
                                handleKey(-50);
                                return;
                            }
                            // Menu 7 holds only 56, so selecting it confirms the reset over the
                            // existing save.
                            menuIndex = 7;
                        }
                    } else
                    if(menuId == 36)
                        menuIndex = 8;
                    else
                    if(menuId == 22)
                        menuIndex = 9;
                    else
                    if(menuId == 29)
                        owner.goBack();
                    else
                    if(menuId == 30)
                        menuIndex = 0;
                    else
                    if(menuId == 44)
                        owner.showScreen(68);
                    else
                    if(menuId == 17)
                        owner.showScreen(66);
                    else
                    if(menuId == 16)
                        owner.showScreen(65);
                    else
                    {
                        // Language ids start at 25, so id 27 loads language 2. The -51 call then
                        // returns to the parent menu, and the return skips the parent bookkeeping
                        // below.
                        if(menuId >= 25 && menuId < 25 + GameCore.languageCount)
                        {
                            GameCore.loadLanguage(menuId - 25);
                            System.gc();
                            GameCore.saveConfig(false);
                            handleKey(-51);
                            return;
                        }
                        // Continue saves the current state, reloads it and opens screen 128 in
                        // normal mode.
                        if(menuId == 41)
                        {
                            GameCore.saveConfig(false);
                            GameCore.dirty = false;
                            GameCore.challengeMode = false;
                            GameCore.gameSaved = true;
                            GameCore.loadConfig();
                            owner.showScreen(128);
                        } else
                        if(menuIndex == 6)
                        {
                            GameCore.dirty = true;
                            GameCore.challengeMode = true;
                            // Challenge items were built as 79 plus a bit index, so this recovers
                            // the bit, e.g. 81 gives 2.
                            GameCore.challenge = menuItems[menuIndex][cursor] - 79;
                            menuIndex = 5;
                        } else
                        if(menuId == 153)
                            menuIndex = 6;
                    }
                }
            } else
            {
                GameCore.challengeMode = false;
                menuIndex = 5;
            }
            // The parent is recorded only when the menu changes, so staying in place keeps the old
            // back target.
            if(parentMenu != menuIndex)
            {
                cursor = 0;
                parentMenus[menuIndex] = parentMenu;
                parentCursors[menuIndex] = parentCursor;
            }
            // Slide-out runs even when the menu is unchanged, e.g. after a toggle, so buildMenus
            // relabels the item before it slides back in.
            slideDir = -1;
        } else
        if(key == -51)
        {
            // The cursor must be read before menuIndex changes, since both come from the entry of
            // the menu being left.
            cursor = parentCursors[menuIndex];
            menuIndex = parentMenus[menuIndex];
            slideDir = -1;
        }
        // Setting itemY to hiddenY makes the slide-out finish on the next paint instead of
        // animating.
        if(displayedMenu == 4 || displayedMenu == 1 && menuIndex == 4)
            itemY = hiddenY;
    }

    /**
     * Draws one frame and advances the animations, so it must be called every frame for menu
     * changes to complete.
     */
    public final void paint(Graphics g)
    {
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        g.drawImage(background, 0, 0, 0);
        if(shown)
        {
            // vertical slide: in towards restingY, out past hiddenY before switching menus
            if(slideDir != 0)
            {
                // Each step is proportional to the distance from restingY plus 1, giving an eased
                // motion. With a 200-pixel screen and scrollSpeed 16, the slide-in goes 250, then
                // 237 (step 13), then 227 (step 10). Slide-out grows from a step of 1 at restingY.
                itemY += slideDir <= 0 ? ((itemY - restingY) * owner.scrollSpeed >> 6) + 1 : -((itemY - restingY) * owner.scrollSpeed >> 6) - 1;
                if(slideDir > 0 && itemY < restingY)
                {
                    itemY = restingY;
                    slideDir = 0;
                }
                if(slideDir < 0 && itemY > hiddenY)
                {
                    slideDir = 1;
                    // buildMenus resets itemY to hiddenY and slideDir to 1, so the new item slides
                    // in from below.
                    buildMenus();
                    displayedMenu = menuIndex;
                    displayedCursor = cursor;
                }
            }
            // horizontal scroll: the item leaves on one side and comes back from the other
            if(scrollDir > 0)
            {
                int i;
                // Phase one speeds the old item off to the left. Once it is past -centerX, the new
                // item jumps to 3 × centerX and phase two eases it back to centerX.
                if(scrollX <= GameCore.centerX)
                {
                    // Clamping to at least 1 keeps the item moving in the scroll direction even
                    // when the product is zero or negative.
                    if((i = ((GameCore.centerX - scrollX) * owner.scrollSpeed >> 7) + 1) <= 0)
                        i = 1;
                    scrollX -= i;
                    if(scrollX < -GameCore.centerX)
                    {
                        displayedCursor = cursor;
                        scrollX = GameCore.centerX * 3;
                    }
                } else
                {
                    if((i = ((scrollX - GameCore.centerX) * owner.scrollSpeed >> 7) + 1) <= 0)
                        i = 1;
                    scrollX -= i;
                    if(scrollX <= GameCore.centerX)
                    {
                        scrollX = GameCore.centerX;
                        scrollDir = 0;
                    }
                }
            } else
            if(scrollDir < 0)
            {
                int j;
                if(scrollX >= GameCore.centerX)
                {
                    // Mirrors the rightward case. The item accelerates off to the right, wraps to
                    // -centerX and eases back in from the left.
                    if((j = ((GameCore.centerX - (GameCore.screenWidth - scrollX)) * owner.scrollSpeed >> 7) + 1) <= 0)
                        j = 1;
                    scrollX += j;
                    if(scrollX > GameCore.centerX * 3)
                    {
                        displayedCursor = cursor;
                        scrollX = -GameCore.centerX;
                    }
                } else
                {
                    if((j = ((GameCore.centerX - scrollX) * owner.scrollSpeed >> 7) + 1) <= 0)
                        j = 1;
                    scrollX += j;
                    if(scrollX >= GameCore.centerX)
                    {
                        scrollX = GameCore.centerX;
                        scrollDir = 0;
                    }
                }
            }
        }
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        // The bar's position and size come from the owning canvas.
        int barY = GameCore.screenHeight - owner.barAreaHeight + owner.barOffset;
        g.setColor(11347490);
        g.fillRect(0, barY, GameCore.screenWidth, owner.barHeight);
        if(shown)
        {
            GameCore.drawText(g, GameCore.getString(titleIds[displayedMenu]), GameCore.centerX, GameCore.screenHeight - owner.barHeight, 9);
            // Menu 4 shows only its title, with no item or arrows.
            if(displayedMenu != 4)
            {
                GameCore.selectFont(1);
                GameCore.drawText(g, GameCore.getString(menuItems[displayedMenu][displayedCursor]), scrollX, itemY, 9);
                if(scrollDir == 0 && slideDir == 0 && menuItems[menuIndex].length > 1)
                {
                    // Arrows sit one character outside half the label width. For a 6-character
                    // label with charWidth 8, k = 24 + 8 = 32, so the arrows are drawn at scrollX
                    // ± 24.
                    int k = (GameCore.getString(menuItems[displayedMenu][displayedCursor]).length() * GameCore.charWidth >> 1) + GameCore.charWidth;
                    GameCore.drawText(g, "< ", scrollX - k + GameCore.charWidth, itemY, 10);
                    GameCore.drawText(g, " >", scrollX + k - GameCore.charWidth, itemY, 8);
                }
            }
            GameCore.selectFont(0);
        }
        // On menu 4 the right soft key shows label 2 instead of rightKey.
        owner.drawKeys(g, owner.leftKey, displayedMenu != 4 ? owner.rightKey : 2);
    }

    /**
     * String ids per menu, replaced on every buildMenus call.
     */
    private int menuItems[][];
    private int parentMenus[];
    private int parentCursors[];
    private int titleIds[];
    /**
     * The target selection; during animation it can be ahead of displayedMenu and displayedCursor,
     * which are what is drawn.
     */
    private int menuIndex;
    private int cursor;
    private GameCanvas owner;
    public Image background;
    /**
     * When set, the next fire resets and starts a new game.
     */
    private boolean confirmPending;
    private int scrollX;
    private int itemY;
    /**
     * -1, 0 or 1; zero means idle.
     */
    private int scrollDir;
    private int slideDir;
    private int displayedMenu;
    private int displayedCursor;
    private int savedCursor;
    private int restingY;
    private int hiddenY;
    public boolean shown;

}
