/*
 * Runs the game's title screen as a phase state machine advanced once per frame by tick(key). The
 * constructor reads each button's image, position and initial visibility flag from an XML resource
 * into a fixed array indexed by the Menu constants. start or restart then calls initialize, which
 * loads the background, picks music, resets script, flag and log state and sets phase to
 * PInitialize. Later ticks check the needed data files, may run a download or a help screen, start
 * the music and enter PTick, where keyAction turns touch input into a button index that is
 * dispatched. CG, BGM and memory screens run in their own phases until their tick returns false,
 * and render draws only the buttons that both the title flags and the current page allow.
 */
package net.torrario.avg.promia_gp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TTitleMenu {
    /**
     * Phase values that tick switches on. PTitleHelpMode is set apart at 100, and tick also sets
     * phase to -1 while the abort dialog is open; -1 matches no case, so ticks do nothing until a
     * dialog listener sets PEnd.
     */
    private static final int PTitleHelpMode = 100;
    private static final int PNone = 0;
    private static final int PInitialize = 1;
    private static final int PCheckDownLoad = 2;
    private static final int PCheckDownLoadWait = 3;
    private static final int PLoadBGM = 4;
    private static final int PTick = 5;
    private static final int PTick2 = 6;
    private static final int PTickCGMode = 7;
    private static final int PTickBGMMode = 8;
    private static final int PTickMemoryMode = 9;
    private static final int PEnd = 10;

    /**
     * Each value is both a slot in items and an index into the title menu flags. MenuBufferCount
     * is the array length, so a new button needs a value below it, and getFlagName's name array
     * must keep the same order.
     */
    public static final int MenuStart = 0;
    public static final int MenuContinue = 1;
    public static final int MenuCGMode = 2;
    public static final int MenuBGMMode = 3;
    public static final int MenuMemoryMode = 4;
    public static final int MenuConfig = 5;
    public static final int MenuSite = 6;
    public static final int MenuEnd = 7;
    public static final int MenuExtra = 8;
    public static final int MenuReturn = 9;
    public static final int MenuStart1 = 10;
    public static final int MenuBufferCount = 11;

    /**
     * ModeMemoryMode makes the next PTick open the memory screen directly. ModeStart1 survives a
     * later start call, so page and cursor are kept.
     */
    public static final int ModeNormal = 0;
    public static final int ModeMemoryMode = 1;
    public static final int ModeStart1 = 2;

    /**
     * Returns the name at the same position as the Menu constant, e.g. 10 gives "Start1". An index
     * of 11 or more returns null, while a negative index throws ArrayIndexOutOfBoundsException.
     */
    public String getFlagName(int index) {
        String[] names = {"Start", "Continue", "CGMode", "BGMMode", "MemoryMode", "Config", "Site", "End", "Extra", "Return", "Start1"};
        if (index < MenuBufferCount) {
            return names[index];
        } else {
            return null;
        }
    }

    private Context context;
    private int phase;
    private int mode;

    private TVIEW tview;
    private TMenu[] items;
    private int selected;
    /**
     * 0 is the main page and 1 is the extra page; checkButton uses it to choose which buttons are
     * drawn and react.
     */
    private int page;
    private TTitleHelp tthelp;

    /**
     * Becomes true after the first PInitialize tick, so later initializations skip the file check
     * and download.
     */
    private boolean checkDownLoad = false;
    private Bitmap bg = null;
    private Bitmap trial = null;
    private String bgm = null;
    private String bgm2 = null;
    /**
     * se is a prefix: initialize appends the flag value and ".snd" to build se2, so prefix
     * "se_title" with flag 3 gives "se_title3.snd".
     */
    private String se = null;
    private String se2 = null;

    /**
     * render reads visible; start resets cursor and page.
     */
    class TVIEW {
        boolean visible;
        int cursor;
        int page;
    }

    /**
     * Leaves phase at PNone, so tick does nothing until start or restart runs initialize. Tags not
     * listed are ignored. An IOException or XmlPullParserException ends parsing quietly, leaving
     * the remaining buttons null, and every loop over items skips null slots.
     */
    TTitleMenu(Context c) {
        context = c;
        phase = PNone;
        tview = new TVIEW();
        items = new TMenu[MenuBufferCount];
        XmlResourceParser xml = c.getResources().getXml(R.xml.xml_titlemenu);
        try {
            int event = xml.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    if (xml.getName().equals("start")) {
                        // nextText reads the tag's text and stops on its end tag, so the following
                        // xml.next() moves on to the next element.
                        setTMenu(MenuStart, xml.nextText());
                    } else if (xml.getName().equals("continue")) {
                        setTMenu(MenuContinue, xml.nextText());
                    } else if (xml.getName().equals("cgmode")) {
                        setTMenu(MenuCGMode, xml.nextText());
                    } else if (xml.getName().equals("bgmmode")) {
                        setTMenu(MenuBGMMode, xml.nextText());
                    } else if (xml.getName().equals("memorymode")) {
                        setTMenu(MenuMemoryMode, xml.nextText());
                    } else if (xml.getName().equals("config")) {
                        setTMenu(MenuConfig, xml.nextText());
                    } else if (xml.getName().equals("site")) {
                        setTMenu(MenuSite, xml.nextText());
                    } else if (xml.getName().equals("end")) {
                        setTMenu(MenuEnd, xml.nextText());
                    } else if (xml.getName().equals("extra")) {
                        setTMenu(MenuExtra, xml.nextText());
                    } else if (xml.getName().equals("return")) {
                        setTMenu(MenuReturn, xml.nextText());
                    } else if (xml.getName().equals("start1")) {
                        setTMenu(MenuStart1, xml.nextText());
                    } else if (xml.getName().equals("bgm")) {
                        bgm = xml.nextText();
                    } else if (xml.getName().equals("bgm2")) {
                        bgm2 = xml.nextText();
                    } else if (xml.getName().equals("se")) {
                        se = xml.nextText();
                    }
                }
                event = xml.next();
            }
        } catch (IOException e) {
        } catch (XmlPullParserException e) {
        } finally {
            // Runs on success and on both caught exceptions, so the parser is always released.
            xml.close();
        }
    }

    /**
     * Expects comma-separated "image,x,y,flag": "btn_start,100,400,true" loads image btn_start,
     * places it at (100,400) and turns flag i on. Fewer than four fields or non-numeric
     * coordinates throw runtime exceptions, which the constructor's catch blocks do not catch.
     */
    private void setTMenu(int i, String s) {
        String[] str = s.split(",");
        items[i] = new TMenu(((Avg) context).tstorage.loadImage(str[0]), Integer.parseInt(str[1]), Integer.parseInt(str[2]));
        ((Avg) context).globaldata.flags.setTitleMenuFlag(i, str[3].equals("true"));
    }

    /**
     * True if any existing button is focused and has an image, because getFocused also requires
     * the image.
     */
    private boolean isFocus() {
        for (int i = 0; i < items.length; i++) {
            if ((items[i] != null) && items[i].getFocused()) return true;
        }
        return false;
    }

    /**
     * Clears focus on every button, and requests one extra redraw only if at least one button
     * actually lost focus.
     */
    private void resetFocus() {
        boolean lostFocus = false;
        for (int i = 0; i < items.length; i++) {
            if ((items[i] != null) && items[i].getFocused()) {
                items[i].setFocused(false);
                lostFocus = true;
            }
        }
        if (lostFocus) ((Avg) context).tcanvas.setWipe(1, null, 0);
    }

    /**
     * When mode is already ModeStart1, the argument is ignored and cursor, page and selected stay
     * as they were. Otherwise the view goes back to page 0 with no selection and takes the given
     * mode.
     */
    public void start(int mode) {
        if (this.mode == ModeStart1) {
            this.mode = ModeStart1;
        } else {
            tview.cursor = 0;
            tview.page = 0;
            selected = -1;
            page = 0;
            this.mode = mode;
        }
        initialize();
    }

    public void restart() {
        initialize();
    }

    /**
     * With the flag option on, the background name takes the flag value, e.g. a flag value of 2
     * loads "title2". The site button is shown only when the game has not been bought. Playback
     * stops, global data is saved, and memory, script, flag and log state is cleared before the
     * next tick begins the startup sequence.
     */
    public void initialize() {
        if (((Avg) context).settings.TitleBgFlagNumUse) {
            int titleFlagNum = ((Avg) context).globaldata.flags.getGlobalFlag(((Avg) context).settings.TitleBgFlagNum);
            bg = ((Avg) context).tstorage.loadImage("title" + titleFlagNum);
        } else {
            bg = ((Avg) context).tstorage.loadImage("title");
        }

        if (((Avg) context).settings.TitleBgmFlagNumUse) {
            int titleBgmFlagNum = ((Avg) context).globaldata.flags.getGlobalFlag(((Avg) context).settings.TitleBgmFlagNum);
            // Only a flag value of exactly 1 switches to the second BGM; any other value keeps the
            // current bgm.
            if (titleBgmFlagNum == 1) {
                bgm = bgm2;
            }
        }
        if (((Avg) context).settings.TitleSeFlagNumUse) {
            int titleSeFlagNum = ((Avg) context).globaldata.flags.getGlobalFlag(((Avg) context).settings.TitleSeFlagNum);
            se2 = se + titleSeFlagNum + ".snd";
        }
        // The trial image is loaded once and reused by later initializations.
        if (trial == null) {
            trial = ((Avg) context).tstorage.loadImage("trial");
        }
        ((Avg) context).globaldata.flags.setTitleMenuFlag(MenuSite, !((Avg) context).authentication.bought);
        ((Avg) context).tmediaplayer.stopall(true);
        ((Avg) context).tstorage.saveGlobalData();
        tview.visible = true;
        ((Avg) context).setGameMenuEnabled(false);
        ((Avg) context).memoryScriptFile = null;
        ((Avg) context).memoryLabelName = null;
        ((Avg) context).localdata.script.initialize();
        ((Avg) context).localdata.flags.initialize();
        ((Avg) context).tlog.clear();
        phase = PInitialize;
    }

    /**
     * Only stops rendering; phase stays as it is, so tick still runs.
     */
    public void hide() {
        if (tview != null) tview.visible = false;
    }

    /**
     * Returns at once while the save/load screen is showing. If the game menu is busy while a
     * title button is focused, that focus is dropped so two things are not highlighted together.
     */
    public void tick(TKey key) {
        int command;
        if (((Avg) context).tSaveLoad.getVisible()) return;
        if ((((Avg) context).tGameMenuBeta != null) && ((Avg) context).tGameMenuBeta.isBusy() && isFocus()) {
            resetFocus();
        }

        switch (phase) {
            case PInitialize:
                ((Avg) context).tcanvas.setWipe(2, null, 0);
                // The file check runs only on the first initialization; after that the sequence
                // goes straight to music, or to help if help is available.
                if (checkDownLoad) {
                    phase = PLoadBGM;
                    initTitleHelp();
                    break;
                }
                phase = PLoadBGM;

                boolean bought = ((Avg) context).authentication.bought;
                // Bought copies check the "file" entries and trial copies the "trial" entries. The
                // first missing file resets the stored download stage to 0, and break leaves only
                // the while loop.
                XmlResourceParser xml = context.getResources().getXml(R.xml.xml_downloadfiles2);
                try {
                    int event = xml.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        if (event == XmlPullParser.START_TAG) {
                            if (xml.getName().equals(bought ? "file" : "trial")) {
                                String filename = xml.nextText();
                                if (!((Avg) context).tstorage.checkFile(filename)) {
                                    ((Avg) context).globaldata.environment.setDownloadedFiles(0);
                                    break;
                                }
                            }
                        }
                        event = xml.next();
                    }
                } catch (IOException e) {
                } catch (XmlPullParserException e) {
                } finally {
                    xml.close();
                }

                // Bought copies need stage 2, while trial copies only need a nonzero stage: stage
                // 1 starts a full download when bought but is accepted for a trial.
                int downLoadStage = ((Avg) context).globaldata.environment.getDownloadedFiles();
                if (bought) {
                    if (downLoadStage != 2) {
                        ((Avg) context).tDownloadFiles2.start(true);
                        phase = PCheckDownLoad;
                    }
                } else {
                    if (downLoadStage == 0) {
                        ((Avg) context).tDownloadFiles2.start(false);
                        phase = PCheckDownLoad;
                    }
                }
                // Help is offered only when no download was started; initTitleHelp may change
                // phase to PTitleHelpMode.
                if (phase == PLoadBGM) {
                    initTitleHelp();
                }
                checkDownLoad = true;

                break;
            // Waits for the downloader to finish. A result of 1 shows a dialog whose OK and cancel
            // both set PEnd, which closes the app on the next tick; any other result continues to
            // help and music.
            case PCheckDownLoad: //ダウンロード確認
                if (!((Avg) context).tDownloadFiles2.isBusy()) {
                    if (((Avg) context).tDownloadFiles2.getResult() == 1) {
                        AlertDialog.Builder abortDialog = new AlertDialog.Builder(context);
                        abortDialog.setMessage("処理を中断しました\nゲームを終了します");
                        abortDialog.setPositiveButton("確認", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                phase = PEnd;
                            }
                        });
                        abortDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                phase = PEnd;
                            }
                        });
                        abortDialog.setCancelable(true);
                        abortDialog.create().show();
                        phase = -1;//アラートが出ている間処理を止める
                    } else {
                        phase = PLoadBGM;
                        initTitleHelp();
                    }
                }
                break;
            case PCheckDownLoadWait:
                break;
            case PTitleHelpMode:
                // Help keeps input until its tick returns false, then the music starts.
                if (!tthelp.tick(key)) {
                    phase = PLoadBGM;
                }
                break;
            // Plays the title BGM looping on the BGM channel and, if enabled, the SE once on
            // channel 1. BGM and memory modes come back through this phase so the title music
            // restarts, while CG mode returns straight to PTick.
            case PLoadBGM:
                ((Avg) context).tmediaplayer.play(TMediaPlayer.ChannelBGM, bgm, true, 0);
                if (((Avg) context).settings.TitleSeFlagNumUse) {
                    ((Avg) context).tmediaplayer.play(1, se2, false, 1);
                }
                phase = PTick;
                break;
            case PTick:
                // A pending memory-mode request is handled once, before any input, and mode is
                // reset so it does not fire again.
                if (mode == ModeMemoryMode) {
                    mode = ModeNormal;
                    ((Avg) context).tmemorymode.show();
                    phase = PTickMemoryMode;
                } else {
                    if (mode == ModeStart1) {
                        mode = ModeNormal;
                    }

                    // Back on the extra page returns to the main page; back on the main page
                    // closes the app.
                    if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        if (page == 1) {
                            page = 0;
                            ((Avg) context).tcanvas.setWipe(1, null, 0);
                        } else {
                            ((Avg) context).avgFinish();
                        }
                    } else {
                        // keyAction returns -1 unless a tap released a focused button, so this
                        // switch usually matches nothing.
                        command = keyAction(key);
                        switch (command) {
                            // Hands control to the script: music stops, the title is hidden and
                            // the background is cleared to black before the phase change.
                            case MenuStart:
                                ((Avg) context).tmediaplayer.stop(TMediaPlayer.ChannelBGM, true);
                                bg = null;
                                tview.visible = false;
                                ((Avg) context).cleanScript();
                                ((Avg) context).tcanvas.loadBGColor(0xFF000000);
                                ((Avg) context).tcanvas.setWipe(2, null, 0);
                                ((Avg) context).setPhase(TStatus.PScriptInitialStart);
                                break;
                            // Opens the load screen; tick returns early while it is visible.
                            case MenuContinue:
                                ((Avg) context).tSaveLoad.showLoad(6);
                                break;
                            case MenuCGMode:
                                ((Avg) context).tcgmode.show();
                                phase = PTickCGMode;
                                break;
                            case MenuBGMMode:
                                ((Avg) context).tbgmmode.show();
                                phase = PTickBGMMode;
                                break;
                            case MenuMemoryMode:
                                ((Avg) context).tmemorymode.show();
                                phase = PTickMemoryMode;
                                break;
                            case MenuConfig:
                                ((Avg) context).tconfig.show();
                                break;
                            case MenuSite:
                                showPurchaseDialog();
                                break;
                            case MenuEnd:
                                ((Avg) context).avgFinish();
                                break;
                            case MenuExtra:
                                // Extra and Return only switch page; checkButton then swaps which
                                // buttons are drawn and hit-tested.
                                page = 1;
                                break;
                            case MenuReturn:
                                page = 0;
                                break;
                            case MenuStart1:
                                ((Avg) context).tmediaplayer.stop(TMediaPlayer.ChannelBGM, true);
                                bg = null;
                                tview.visible = false;
                                ((Avg) context).tcanvas.setWipe(2, null, 0);
                                ((Avg) context).cleanScript();
                                ((Avg) context).setPhase(TStatus.PScriptInitialStart1);
                                // Remembered so a later start call keeps the current view instead
                                // of resetting it.
                                mode = ModeStart1;
                                break;
                        }
                    }
                }
                break;
            case PTickCGMode:
                // The CG screen owns input until its tick returns false.
                if (!((Avg) context).tcgmode.tick(key)) {
                    phase = PTick;
                }
                break;
            case PTickBGMMode:
                if (!((Avg) context).tbgmmode.tick(key)) {
                    phase = PLoadBGM;
                }
                break;
            case PTickMemoryMode:
                // If a scene was chosen, memoryScriptFile is set and the game switches to memory
                // playback with the title hidden; phase stays at PTickMemoryMode until the next
                // initialize. Otherwise the title music restarts.
                if (!((Avg) context).tmemorymode.tick(key)) {
                    if (((Avg) context).memoryScriptFile != null) {
                        ((Avg) context).setPhase(TStatus.PScriptMemoryStart);
                        bg = null;
                        tview.visible = false;
                    } else {
                        phase = PLoadBGM;
                    }
                }
                break;
            case PEnd:
                ((Avg) context).avgFinish();
                break;
        }
        // Consumes the back key so it is not handled again elsewhere in this frame.
        if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) key.setKeyCode(0);
    }

    /**
     * True while a sub-screen or help owns input; PTick and the startup phases return false.
     */
    public boolean isBusy() {
        return (phase == PTickCGMode) || (phase == PTickBGMMode) || (phase == PTickMemoryMode) || (phase == PTitleHelpMode);
    }

    /**
     * Every loop skips buttons that are null, whose title flag is off, or that are hidden on the
     * current page. A press focuses the first button under the down point. A tap returns the
     * focused button and clears focus and key. A move keeps focus only while both the down and
     * current points are inside the button. A fling that starts on a button clears the key and
     * cancels focus.
     */
    private int keyAction(TKey key) {
        switch (key.getStatus()) {
            case TKey.S_Down:
                TPoint point = key.getDownPoint();
                for (int i = 0; i < items.length; i++) {
                    if ((items[i] != null) && ((Avg) context).globaldata.flags.getTitleMenuFlag(i) && checkButton(i)) {
                        if ((point != null) && items[i].checkPos(point.x, point.y)) {
                            items[i].setFocused(true);
                            break;
                        }
                    }
                }
                return -1;
            case TKey.S_SingleTap:
            case TKey.S_DoubleTap:
            case TKey.S_LongTap:
                // If no button is focused, the tap returns -1 but still clears the key and any
                // focus.
                int result = -1;
                for (int i = 0; i < items.length; i++) {
                    if ((items[i] != null) && ((Avg) context).globaldata.flags.getTitleMenuFlag(i) && checkButton(i)) {
                        if (items[i].getFocused()) {
                            result = i;
                        }
                        items[i].setFocused(false);
                    }
                }
                key.clear();
                key.clearKeyCode();
                return result;
            case TKey.S_Move:
            case TKey.S_LongMove:
                TPoint downPoint = key.getDownPoint();
                TPoint currentPoint = key.getCurrentPoint();
                for (int i = 0; i < items.length; i++) {
                    if ((items[i] != null) && ((Avg) context).globaldata.flags.getTitleMenuFlag(i) && checkButton(i)) {
                        if ((downPoint != null) && (currentPoint != null)) {
                            // Pressing on Start and dragging off it removes focus, so the tap that
                            // follows returns -1 and the drag cancels the button.
                            if (items[i].checkPos(downPoint.x, downPoint.y) && items[i].checkPos(currentPoint.x, currentPoint.y)) {
                                items[i].setFocused(true);
                            } else {
                                items[i].setFocused(false);
                            }
                        } else {
                            items[i].setFocused(false);
                        }
                    }
                }
                break;
            case TKey.S_Fling:
                TPoint flingStart = key.getDownPoint();
                for (int i = 0; i < items.length; i++) {
                    if ((items[i] != null) && ((Avg) context).globaldata.flags.getTitleMenuFlag(i) && checkButton(i)) {
                        if ((flingStart != null) && items[i].checkPos(flingStart.x, flingStart.y)) {
                            key.clear();
                            key.clearKeyCode();
                        }
                        items[i].setFocused(false);
                    }
                }
                break;
        }
        return -1;
    }

    /**
     * Page 0 hides Start1, Return, CG, BGM and Memory. Page 1 hides Start, Continue, Config, Site,
     * End and Extra, leaving CG, BGM, Memory, Return and Start1. Any other page value allows every
     * button.
     */
    private boolean checkButton(int index) {
        if (page == 0) {
            switch (index) {
                case MenuStart1:
                case MenuReturn:
                    return false;
                case MenuCGMode:
                case MenuBGMMode:
                case MenuMemoryMode:
                    return false;
            }
        } else if (page == 1) {
            switch (index) {
                case MenuStart:
                case MenuContinue:
                    return false;
                case MenuConfig:
                case MenuSite:
                case MenuEnd:
                case MenuExtra:
                    return false;
            }
        }
        return true;
    }

    /**
     * Buttons are drawn under the same three checks that keyAction uses, so only drawn buttons
     * respond to touch.
     */
    public void render(Canvas canvas) {
        if (tview.visible) {
            if (bg != null) {
                TF.DrawBitmap(canvas, bg, 0, 0);
            } else {
                canvas.drawRGB(0, 0, 0);
            }
            for (int i = 0; i < items.length; i++) {
                if ((items[i] != null) && ((Avg) context).globaldata.flags.getTitleMenuFlag(i) && checkButton(i)) items[i].render(canvas);
            }
        }
    }

    public void showPurchaseDialog() {
        ((Avg) context).tAuthentication.showPurchaseDialog();
    }

    /**
     * Index 6 is MenuSite; the button is hidden once the game is bought, and a redraw is
     * requested.
     */
    public void siteButtonhide() {
        ((Avg) context).globaldata.flags.setTitleMenuFlag(6, !((Avg) context).authentication.bought);
        ((Avg) context).tcanvas.setWipe(1, null, 0);
    }

    public int getMode() {
        return mode;
    }

    /**
     * The image holds two equal halves side by side: the left half is drawn normally and the right
     * half when focused.
     */
    class TMenu {
        private Bitmap image;
        private int x;
        private int y;
        private boolean focus;
        private boolean visible;

        TMenu(Bitmap img, int px, int py) {
            image = img;
            x = px;
            y = py;
            visible = true;
            focus = false;
        }

        public void render(Canvas canvas) {
            if (image == null) return;
            // For a 400x80 image, the unfocused source is (0,0)-(200,80) and the focused source is
            // (200,0)-(400,80); the destination is always 200x80 at (x,y).
            int x1 = 0;
            int y1 = 0;
            int x2 = image.getWidth() / 2;
            int y2 = image.getHeight();
            if (focus) {
                x1 += x2;
                x2 += x2;
            }
            if (visible) {
                canvas.drawBitmap(image, new Rect(x1, y1, x2, y2), new Rect(x, y, x + x2 - x1, y + y2 - y1), null);
            }
        }

        public void setPos(int px, int py) {
            x = px;
            y = py;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        /**
         * Same 400x80 image placed at (100,50): x from 100 to 299 and y from 50 to 129 hit.
         * getVisible is checked first, so a null image returns false before its size is read.
         */
        public boolean checkPos(int px, int py) {
            if ((getVisible()) && (x <= px) && (px < x + (image.getWidth() / 2)) && (y <= py) && (py < y + image.getHeight())) {
                return true;
            } else {
                return false;
            }
        }

        public void setVisible(boolean flag) {
            visible = flag;
        }

        public boolean getVisible() {
            return visible && (image != null);
        }

        /**
         * Requests a redraw only when focus actually changes, so repeated move events do not
         * redraw every frame.
         */
        public void setFocused(boolean flag) {
            if (focus != flag) {
                ((Avg) context).tcanvas.setWipe(1, null, 0);
            }
            focus = flag;
        }

        public boolean getFocused() {
            return focus && (image != null);
        }
    }

    /**
     * The helper is created once and reused. If it reports nothing available, phase stays as the
     * caller set it, which is always PLoadBGM.
     */
    private void initTitleHelp() {
        if (tthelp == null) tthelp = new TTitleHelp(context);
        if (tthelp.checkAvailable()) {
            phase = PTitleHelpMode;
            tthelp.createFrame();
        }
    }
}
