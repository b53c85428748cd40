/*
 * Runs the title flow and main menu as one widget whose `kind` value selects both the key handling
 * in `handleTap` and the painting in `release`. The intro runs from kinds 20 and 21 into the music
 * prompt (kind 6). Kind 0 is the six-item main menu, which leads to help (3), settings (7), exit
 * (`layer` -1), the game or the rank screen. `bind` must run before painting, and `showIntro`
 * decides which two images it loads. The constructor reads a three-byte settings record from the
 * record store, writes zeroed defaults when the record cannot be read, and creates the shared
 * `MusicPlayer` on every path.
 */
package wolf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MenuScreen extends Widget {
    /**
     * Selected main-menu item, kept in 0..5 by the wrap-around in `handleTap`; the same range as
     * the six icons painted in kind 0.
     */
    private byte cursor;
    /**
     * Three persisted bytes, read in the constructor and written as one record by `saveSettings`.
     */
    private byte[] settings;
    private ImageHolder menuBackground;
    private ImageHolder menuIcons;
    private ImageHolder logo = null;
    private ImageHolder publisher = null;
    private String rulesText;
    /**
     * Help text wrapped into display lines, shown eight lines per page.
     */
    private Vector helpPages;
    boolean showIntro;
    private int pageIndex;
    private int pageCount;
    private String recordStoreName;
    private String musicPrompt;
    private String yesLabel;
    private String noLabel;
    /**
     * Added to the music prompt's base x of 163, so the prompt is centred at 123.
     */
    private int promptOffset;
    private int extraOffset;
    /**
     * Horizontal gap between the "on" and "off" labels in the settings screen; the highlight box
     * also shifts by this amount when music is off.
     */
    private int toggleWidth;
    private int toggleOffset;
    private int toggleX;
    private int toggleY;

    public MenuScreen() {
        this.rulesText = "游戏规则：\n本作采用俯视视角，玩家使用武器消灭敌人，打败关底BOSS可以进入下一关。在游戏过程中玩家可以更换特殊武器，乘坐坦克，解救人质可以获得高分。\n操作说明: \n方向键和数字键2，4，6，8控制移动方向；\n数字键5投掷手雷；\n数字键0开启/关闭自动射击；\n左软键打开道具商城；\n右软键打开游戏菜单。\n道具规则：\n霰弹枪：同时射出三个方向的子弹。\n火焰枪：喷射射程无限的火焰。\n火箭炮：发射威力巨大的火箭弹，摧毁沙包等掩体\n手雷：固定射程为4格，可以摧毁沙包等掩体。\nB弹：增加手雷数量5颗。\n坦克：玩家可以进入驾驶，发射数量无限的火箭弹，拥有5点额外的生命值。\n药箱：自动补满血格。\n客服电话：000-00000000-0000\n邮件：support@studio.example";
        this.showIntro = true;
        this.pageIndex = 0;
        this.recordStoreName = "GoGoGoOptions";
        this.musicPrompt = "是否开启音乐";
        this.yesLabel = "是";
        this.noLabel = "否";
        this.promptOffset = -40;
        this.extraOffset = 0;
        this.toggleWidth = 80;
        this.toggleOffset = 10;
        this.toggleX = 40;
        this.toggleY = 50;
        this.children = new Vector();
        this.settings = new byte[3];
        // Every path through this body returns, so it runs exactly once.
        while (true) {
            RecordStore store;
            byte[] record;
            try {
                // With create set to false, a missing store throws a `RecordStoreException`
                // subclass, which goes to the default-writing branch below.
                store = RecordStore.openRecordStore(this.recordStoreName, false);
                if (store.getNumRecords() == 0) {
                    store.closeRecordStore();
                    this.clearSettings();
                    this.saveSettings();
                    MusicPlayer.instance = new MusicPlayer();
                    return;
                }
                // Record ID 1 is the first record added to a new store, and `saveSettings` always
                // recreates the store before adding its single record.
                record = store.getRecord(1);
                store.closeRecordStore();
            }
            catch (RecordStoreException ignored) {
                this.clearSettings();
                this.saveSettings();
                MusicPlayer.instance = new MusicPlayer();
                return;
            }
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            try {
                // If the record is shorter than three bytes, the unread bytes keep their zeros
                // from the new array.
                dataInputStream.read(this.settings, 0, 3);
            }
            catch (IOException ignored) {
                this.clearSettings();
                this.saveSettings();
            }
            // The player is created even when defaults had to be written, so later code can rely
            // on `MusicPlayer.instance`.
            MusicPlayer.instance = new MusicPlayer();
            return;
        }
    }
    
    public final void bind(final GameCanvas canvas) {
        this.canvas = canvas;
        this.graphics = this.canvas.graphics;
        this.centerX = GameCanvas.screenWidth / 2;
        this.centerY = GameCanvas.screenHeight / 2;
        // The two branches fetch different image pairs, so the order of `loadNextImage` calls must
        // match the images the canvas has queued for this state.
        if (!this.showIntro) {
            this.menuBackground = this.canvas.loadNextImage();
            this.menuIcons = this.canvas.loadNextImage();
            return;
        }
        this.logo = this.canvas.loadNextImage();
        this.publisher = this.canvas.loadNextImage();
    }
    
    public final void update() {
        if (this.canvas != null) {
            this.canvas.releaseImages();
        }
    }
    
    /**
     * Folds two raw key encodings into one compact mask: each of the first five result bits is set
     * by either of two raw bits, and the last two have only one source. For example, keys = 0x4000
     * | 0x100 gives 4 + 8 = 12, and keys = 0x20 gives 16.
     */
    private static int keyMask(final int keys) {
        int mask = 0;
        if ((keys & 0x1000) != 0x0 || (keys & 0x10) != 0x0) {
            ++mask;
        }
        if ((keys & 0x2000) != 0x0 || (keys & 0x40) != 0x0) {
            mask += 2;
        }
        if ((keys & 0x4000) != 0x0 || (keys & 0x4) != 0x0) {
            mask += 4;
        }
        if ((keys & 0x8000) != 0x0 || (keys & 0x100) != 0x0) {
            mask += 8;
        }
        if ((keys & 0x10000) != 0x0 || (keys & 0x20) != 0x0) {
            mask += 16;
        }
        if ((keys & 0x20000) != 0x0) {
            mask += 32;
        }
        if ((keys & 0x40000) != 0x0) {
            mask += 64;
        }
        return mask;
    }
    
    public final void handleTap(final int keys, final int held) {
        switch (this.kind) {
            case 0: {
                // Mask bit 0x40 or 0x10 activates the item under the cursor; otherwise bits 0x4
                // and 0x8 move the cursor.
                if ((keyMask(keys) & 0x40) != 0x0 || (keyMask(keys) & 0x10) != 0x0) {
                    switch (this.cursor) {
                        case 0: {
                            // Stops the menu track and starts track 1 before handing control to
                            // the play scene through the loading screen.
                            MusicPlayer.instance.pausePlayback();
                            MusicPlayer.instance.release();
                            MusicPlayer.instance.play(1);
                            MusicPlayer.instance.startPlayback();
                            this.canvas.loadingScreen.begin(this, this.canvas.playScene, true);
                            return;
                        }
                        case 1: {
                            try {
                                this.canvas.midlet.platformRequest("http://wap.portal.example");
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // Reached whether or not the platform request failed, so this item
                                // always ends the application.
                                this.canvas.midlet.destroyApp(true);
                            }
                            catch (Exception ignored) {}
                            return;
                        }
                        case 2: {
                            this.kind = 3;
                            try {
                                this.helpPages = wrapText(this.rulesText, screenWidth - 8, GameCanvas.font);
                            }
                            catch (Exception ignored) {}
                            // Rounds up to whole pages of eight lines; for example, 17 lines give
                            // 17 / 8 + 1 = 3 pages, and 16 lines give exactly 2.
                            this.pageCount = ((this.helpPages.size() % 8 == 0) ? (this.helpPages.size() / 8) : (this.helpPages.size() / 8 + 1));
                            this.pageIndex = 0;
                            return;
                        }
                        case 3: {
                            this.kind = 7;
                            return;
                        }
                        case 4: {
                            this.canvas.loadingScreen.begin(this, this.canvas.rank, true);
                            return;
                        }
                        case 5: {
                            // `release` sees `layer` -1 while painting kind 0 and raises the
                            // canvas exit flag.
                            this.layer = -1;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                else {
                    if ((keyMask(keys) & 0x4) != 0x0) {
                        // Moving up from the first item wraps to the last (5), and moving down
                        // from 5 wraps back to 0.
                        if (this.cursor == 0) {
                            this.cursor = 5;
                            return;
                        }
                        --this.cursor;
                        return;
                    }
                    else {
                        if ((keyMask(keys) & 0x8) != 0x0) {
                            if (this.cursor == 5) {
                                this.cursor = 0;
                                return;
                            }
                            ++this.cursor;
                            return;
                        }
                        return;
                    }
                }
            }
            case 3: {
                // Any of three mask bits turns the page forward, wrapping from the last page to
                // the first; 0x4 turns it back, wrapping to the last page; 0x40 restores the
                // main-menu state.
                if ((keyMask(keys) & 0x20) != 0x0 || (keyMask(keys) & 0x10) != 0x0 || (keyMask(keys) & 0x8) != 0x0) {
                    ++this.pageIndex;
                    if (this.pageIndex > this.pageCount - 1) {
                        this.pageIndex = 0;
                        return;
                    }
                    return;
                }
                else if ((keyMask(keys) & 0x4) != 0x0) {
                    --this.pageIndex;
                    if (this.pageIndex < 0) {
                        this.pageIndex = this.pageCount - 1;
                        return;
                    }
                    return;
                }
                else {
                    if ((keyMask(keys) & 0x40) != 0x0) {
                        this.layer = 0;
                        this.cursor = 0;
                        this.kind = 0;
                        return;
                    }
                    return;
                }
            }
            case 4: {
                if ((keyMask(keys) & 0x40) != 0x0) {
                    this.layer = 0;
                    this.cursor = 0;
                    this.kind = 0;
                    return;
                }
                return;
            }
            case 5: {
                // Mask 0x20 sets `layer` to -1, and 0x40 switches to kind 4, where a later 0x40
                // returns to the main menu.
                if ((keyMask(keys) & 0x20) != 0x0) {
                    this.layer = -1;
                    return;
                }
                if ((keyMask(keys) & 0x40) != 0x0) {
                    this.kind = 4;
                    return;
                }
                return;
            }
            case 6: {
                // Music prompt from the intro: 0x40 turns music on and starts it, 0x20 turns it
                // off, and both rebuild the main menu and load it.
                if ((keyMask(keys) & 0x40) != 0x0) {
                    if (MusicPlayer.instance != null) {
                        MusicPlayer.musicOn = true;
                        MusicPlayer.instance.startPlayback();
                    }
                    this.canvas.mainMenu.resetMenu();
                    this.canvas.loadingScreen.begin(this, this.canvas.mainMenu, false);
                    return;
                }
                if ((keyMask(keys) & 0x20) != 0x0) {
                    MusicPlayer.musicOn = false;
                    this.canvas.mainMenu.resetMenu();
                    this.canvas.loadingScreen.begin(this, this.canvas.mainMenu, false);
                    return;
                }
                return;
            }
            case 7: {
                // Confirming applies the current toggle to the player: it starts playback when
                // music is on and pauses it when off, then rebuilds the menu.
                if ((keyMask(keys) & 0x20) != 0x0 || (keyMask(keys) & 0x10) != 0x0) {
                    if (MusicPlayer.musicOn) {
                        if (MusicPlayer.instance != null) {
                            MusicPlayer.instance.startPlayback();
                        }
                    }
                    else if (MusicPlayer.instance != null) {
                        MusicPlayer.instance.pausePlayback();
                    }
                    this.canvas.mainMenu.resetMenu();
                    return;
                }
                // Bits 0x1 and 0x2 both flip the single on/off flag, so either direction toggles
                // it.
                if ((keyMask(keys) & 0x1) != 0x0) {
                    MusicPlayer.musicOn = !MusicPlayer.musicOn;
                    return;
                }
                if ((keyMask(keys) & 0x2) != 0x0) {
                    MusicPlayer.musicOn = !MusicPlayer.musicOn;
                    return;
                }
                return;
            }
            default: {
            }
        }
    }
    
    /**
     * Restarts the player on track 0 and switches the widget out of intro mode. The two image
     * paths are listed in the same order as `bind`'s background-then-icons loads. `layer`,
     * `cursor` and `kind` are zeroed so the next frame paints the main menu with the first item
     * selected.
     */
    public final void resetMenu() {
        MusicPlayer.instance.release();
        MusicPlayer.instance.play(0);
        MusicPlayer.instance.startPlayback();
        this.showIntro = false;
        this.children.removeAllElements();
        this.children.addElement("/menu_background.png");
        this.children.addElement("/menu_cn.png");
        this.layer = 0;
        this.cursor = 0;
        this.kind = 0;
    }
    
    /**
     * Paints the current `kind` and advances the timed intro states.
     */
    public final void release() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 240, 320);
        switch (this.kind) {
            case 0: {
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The background is drawn at a negative offset, so it overhangs the top-left
                // corner of the screen.
                this.canvas.drawRegion(-32, -50, this.menuBackground.width, this.menuBackground.height, 0, 0, 0, this.menuBackground);
                this.graphics.setFont(GameCanvas.font);
                // The title is drawn four times, shifted one pixel in each direction, in one
                // colour, then once in the centre in a second colour, which outlines the text. The
                // same pattern is used for the prompt labels in kind 6.
                this.graphics.setColor(16711731);
                this.graphics.drawString(GameCanvas.title, 4, 298, 0);
                this.graphics.drawString(GameCanvas.title, 2, 298, 0);
                this.graphics.drawString(GameCanvas.title, 3, 297, 0);
                this.graphics.drawString(GameCanvas.title, 3, 299, 0);
                this.graphics.setColor(14019848);
                this.graphics.drawString(GameCanvas.title, 3, 298, 0);
                // Icons sit 24 px apart starting at y 105. The selected item uses frame `cursor`
                // and the others use frame i + 6, with frames 73 units apart in the strip. For
                // example, unselected item 2 uses 8 * 73 = 584.
                for (int i = 0; i < 6; ++i) {
                    if (i == this.cursor) {
                        this.canvas.drawRegion(90, 105 + i * 24, this.menuIcons.width / 12, this.menuIcons.height, 0, this.cursor * 73, 0, this.menuIcons);
                    }
                    else {
                        this.canvas.drawRegion(90, 105 + i * 24, this.menuIcons.width / 12, this.menuIcons.height, 0, (i + 6) * 73, 0, this.menuIcons);
                    }
                }
                if (this.layer == -1) {
                    this.canvas.exitFlag = true;
                    return;
                }
                break;
            }
            case 3: {
                this.graphics.setColor(0, 0, 0);
                this.graphics.fillRect(this.offsetX(0), this.offsetY(0), screenWidth, screenHeight);
                this.graphics.setColor(255, 210, 0);
                this.graphics.setFont(GameCanvas.font);
                this.graphics.drawString("帮    助", this.offsetX(this.centerX + 2), this.offsetY(2), 0x11);
                this.graphics.drawLine(this.offsetX(0), this.offsetY(20), this.offsetX(screenWidth), this.offsetY(20));
                this.graphics.drawLine(this.offsetX(0), this.offsetY(screenHeight - 20), this.offsetX(screenWidth), this.offsetY(screenHeight - 20));
                this.graphics.drawString("翻页", this.offsetX(3), this.offsetY(screenHeight - 18), 0);
                this.graphics.drawString("返回", this.offsetX(screenWidth - 35), this.offsetY(screenHeight - 18), 0);
                for (int line = this.pageIndex << 3; line < (this.pageIndex << 3) + 8; ++line) {
                    if (line < this.helpPages.size()) {
                        this.graphics.drawString((String)this.helpPages.elementAt(line), this.offsetX(5), this.offsetY(25 + (line - (this.pageIndex << 3)) * 18), 0);
                    }
                }
                // The page number and the "/total" part are drawn as two strings on either side of
                // the centre.
                this.graphics.drawString("" + (this.pageIndex + 1), this.offsetX(this.centerX - 5), this.offsetY(screenHeight - 18), 0);
                this.graphics.drawString("/" + this.pageCount, this.offsetX(this.centerX + 3), this.offsetY(screenHeight - 18), 0);
                break;
            }
            case 5: {
                this.graphics.setColor(6047302);
                this.graphics.fillRect(0, this.centerY - 9, screenWidth, 18);
                this.graphics.setColor(16777215);
                this.graphics.setFont(GameCanvas.font);
                this.graphics.drawString("确定要退出当前程序么？", this.centerX, this.centerY - 10, 17);
                this.graphics.setColor(6047302);
                this.graphics.fillRect(0, screenHeight - 18, screenWidth, 18);
                this.graphics.setColor(16777215);
                this.graphics.drawString("确定", 3, screenHeight - 18, 0);
                this.graphics.drawString("返回", screenWidth - 32, screenHeight - 18, 0);
                break;
            }
            case 6: {
                this.graphics.setClip(0, 0, 240, 320);
                this.graphics.setFont(GameCanvas.font);
                this.graphics.setColor(16711731);
                this.graphics.drawString(this.musicPrompt, 164 + this.promptOffset, 160, 33);
                this.graphics.drawString(this.musicPrompt, 162 + this.promptOffset, 160, 33);
                this.graphics.drawString(this.musicPrompt, 163 + this.promptOffset, 159, 33);
                this.graphics.drawString(this.musicPrompt, 163 + this.promptOffset, 161, 33);
                this.graphics.drawString(this.noLabel, 4, 298, 0);
                this.graphics.drawString(this.noLabel, 2, 298, 0);
                this.graphics.drawString(this.noLabel, 3, 297, 0);
                this.graphics.drawString(this.noLabel, 3, 299, 0);
                // The yes label uses anchor 24 (right and top), so it is right-aligned against x
                // 237. The no label is left-aligned at x 3.
                this.graphics.drawString(this.yesLabel, 236, 298, 24);
                this.graphics.drawString(this.yesLabel, 238, 298, 24);
                this.graphics.drawString(this.yesLabel, 237, 297, 24);
                this.graphics.drawString(this.yesLabel, 237, 299, 24);
                this.graphics.setColor(14019848);
                this.graphics.drawString(this.musicPrompt, 163 + this.promptOffset, 160, 33);
                this.graphics.drawString(this.noLabel, 3, 298, 0);
                this.graphics.drawString(this.yesLabel, 237, 298, 24);
                break;
            }
            case 7: {
                this.graphics.setColor(0, 0, 0);
                this.graphics.fillRect(this.offsetX(0), this.offsetY(0), screenWidth, screenHeight);
                this.graphics.setColor(16711680);
                // With the default geometry, the 24 px box starts at centerX/2 - 2, so its centre
                // is centerX/2 + 10, where the "on" label is centred. When music is off, it moves
                // 80 px right to centre on the "off" label at centerX/2 + 90. For a 240-wide
                // screen, that puts it at 70 or 150.
                this.graphics.drawRoundRect(this.offsetX(this.centerX / 2 - this.toggleWidth / 2 + this.toggleX - 2) + (MusicPlayer.musicOn ? 0 : this.toggleWidth), this.offsetY(this.centerY / 2 + this.toggleY - 2), 24, 24, 10, 10);
                this.graphics.setColor(255, 210, 0);
                this.graphics.setFont(GameCanvas.font);
                this.graphics.drawString("游戏设置", this.offsetX(this.centerX + 2), this.offsetY(2), 0x11);
                this.graphics.drawLine(this.offsetX(0), this.offsetY(22), this.offsetX(screenWidth), this.offsetY(22));
                this.graphics.drawLine(this.offsetX(0), this.offsetY(screenHeight - 20), this.offsetX(screenWidth), this.offsetY(screenHeight - 20));
                this.graphics.drawString("音乐开关", this.offsetX(this.centerX + 2), this.offsetY(this.centerY / 2), 0x11);
                this.graphics.drawString("开", this.offsetX(this.centerX / 2 + this.toggleOffset - this.toggleWidth / 2 + this.toggleX), this.offsetY(this.centerY / 2) + this.toggleY, 0x11);
                this.graphics.drawString("关", this.offsetX(this.centerX / 2 + this.toggleOffset + this.toggleWidth / 2 + this.toggleX), this.offsetY(this.centerY / 2) + this.toggleY, 0x11);
                this.graphics.drawString("确定", this.offsetX(3), this.offsetY(screenHeight - 18), 0);
                break;
            }
            case 20: {
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, 0, 240, 320);
                this.canvas.drawRegion(this.offsetX(this.centerX - this.logo.width / 2), this.offsetY(this.centerY - this.logo.height / 2 - 10), this.logo.width, this.logo.height, 0, 0, 0, this.logo);
                // Each painted frame advances `layer`; after 14 frames the first logo stage hands
                // over to kind 21, which after another 14 frames moves to the music prompt.
                if (++this.layer == 14) {
                    this.layer = 0;
                    this.kind = 21;
                }
                break;
            }
            case 21: {
                this.graphics.setClip(0, 0, 240, 320);
                this.graphics.setColor(16777215);
                this.graphics.fillRect(0, 0, 240, 320);
                this.canvas.drawRegion(this.centerX - this.logo.width / 2, this.centerY - this.logo.height / 2, this.logo.width, this.logo.height, 0, 0, 0, this.logo);
                if (++this.layer == 14) {
                    this.layer = 0;
                    this.kind = 6;
                }
                break;
            }
            case 22: {
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                this.canvas.drawRegion(this.centerX - this.publisher.width / 2, 50, this.publisher.width, this.publisher.height, 0, 0, 0, this.publisher);
                // This stage does not reset `layer`, so the menu hand-off fires only on the frame
                // where it reaches exactly 14.
                if (++this.layer == 14) {
                    this.canvas.mainMenu.resetMenu();
                    this.canvas.loadingScreen.begin(this, this.canvas.mainMenu, false);
                }
                break;
            }
        }
        // Restores the full-screen clip, because kinds 6 and 21 change the clip while painting.
        this.graphics.setClip(0, 0, 240, 320);
    }
    
    private void clearSettings() {
        for (int i = 2; i >= 0; --i) {
            this.settings[i] = 0;
        }
    }
    
    /**
     * Serialises the three setting bytes, then deletes and recreates the store so the single new
     * record gets ID 1, the ID the constructor reads. A missing store during the delete is
     * ignored. Any failure while writing leaves the settings unsaved without an error being
     * reported.
     */
    private void saveSettings() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.write(this.settings, 0, 3);
        }
        catch (IOException ignored) {
            return;
        }
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        try {
            RecordStore.deleteRecordStore(this.recordStoreName);
        }
        catch (RecordStoreException ignored) {}
        try {
            final RecordStore store = RecordStore.openRecordStore(this.recordStoreName, true);
            store.addRecord(byteArray, 0, byteArray.length);
            store.closeRecordStore();
        }
        catch (RecordStoreException ignored) {}
    }
}
