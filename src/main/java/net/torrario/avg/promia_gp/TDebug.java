/*
 * Builds an in-game debug overlay: a translucent ListView laid over the host FrameLayout that
 * shows a nine-entry main menu or a list of game flags, settings or script names. The int field
 * mode drives everything: show, back and the item click listener move it between hidden, main menu
 * and each submenu, and ListAdapter.getView reads it to choose between a stored caption and text
 * built from live values by getFlagName. Boolean rows toggle in place, while numeric flags open a
 * keypad dialog that builds a clamped number and writes it on confirm. A separate status TextView
 * shows the running script's name and counter.
 */
package net.torrario.avg.promia_gp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The context passed in must be an Avg instance, because the constructor and most methods cast it
 * to Avg to reach the flags, settings, canvas and script engine.
 */
public class TDebug {
    private Context context;

    private static final int BackgroundColor = 0xc0000000;	// メニュー全体の背景色
    private static final int FontSize = 24;		// 項目テキストのサイズ
    private static final int SelectCursorColor = 0x80808080;	// メニュー項目選択時のカーソル色

    /**
     * Parent supplied by the caller: show adds layout to it and back removes it, while the status
     * TextView is added and removed on its own.
     */
    private FrameLayout frameLayout;
    /**
     * Root view of the menu, tinted with BackgroundColor and holding only listView; it is built
     * once and stays alive between show calls, attached only while the menu is visible.
     */
    private LinearLayout layout;

    private ListView listView;
    private TextView textView;
    private ListAdapter listAdapter;

    // reserved id of main menu
    private static final int MainMenuIDGlobalFlag = 0;
    private static final int MainMenuIDTitleFlag = 1;
    private static final int MainMenuIDAlbumFlag = 2;
    private static final int MainMenuIDMemoryFlag = 3;
    private static final int MainMenuIDSelectFlag = 4;
    private static final int MainMenuIDOtherFlag = 5;
    private static final int MainMenuIDLocalFlag = 6;
    private static final int MainMenuIDScript = 7;
    private static final int MainMenuIDStatus = 8;

    // reserved id of other flag menu
    private static final int OtherMenuIDAdult = 0;
    private static final int OtherMenuIDBuy = 1;

    private static final String DebugMenuCaptionGlobalFlag = "global flag";
    private static final String DebugMenuCaptionTitleFlag = "title flag";
    private static final String DebugMenuCaptionAlbumFlag = "album flag";
    private static final String DebugMenuCaptionMemoryFlag = "memory flag";
    private static final String DebugMenuCaptionSelectFlag = "select flag";
    private static final String DebugMenuCaptionOtherFlag = "other flag";
    private static final String DebugMenuCaptionLocalFlag = "local flag";
    private static final String DebugMenuCaptionScript = "script jump";
    private static final String DebugMenuCaptionStatus = "status";
    private static final String DebugMenuCaptionAdultFlag = "adult(a)";
    private static final String DebugMenuCaptionBuyFlag = "buy(b)";

    /**
     * Decides both which menu is on screen and how getView and getFlagName render rows; ModeHidden
     * means layout is detached from frameLayout.
     */
    private int mode; // current mode
    private static final int ModeHidden = 0;	//　デバッグメニュー非表示中
    private static final int ModeMainMenu = 1; //　メインメニュー表示中
    private static final int ModeGlobalFlagMenu = 2; //　グローバルフラグメニュー表示中
    private static final int ModeTitleFlagMenu = 3; // タイトルフラグメニュー表示中
    private static final int ModeAlbumFlagMenu = 4; // アルバムフラグメニュー表示中
    private static final int ModeMemoryFlagMenu = 5; // メモリーフラグメニュー表示中
    private static final int ModeSelectFlagMenu = 6; // セレクトフラグメニュー表示中
    private static final int ModeOtherFlagMenu = 7; // その他フラグメニュー表示中
    private static final int ModeLocalFlagMenu = 8; // ローカルフラグメニュー表示中
    private static final int ModeScriptMenu = 9; // スクリプトジャンプメニュー表示中

    /**
     * True when the canvas is wider than 16:9, in which case the status TextView is sized to the
     * drawing surface instead of filling the whole frame.
     */
    private boolean w16over;
    /**
     * State of the open keypad dialog: tvFlagMenu shows stringFlagMenu, which is the flag's row
     * text, followed by the number being typed in intFlagMenu.
     */
    private TextView tvFlagMenu;
    /**
     * Kept as a long so that appending a digit to a value near the int limits cannot overflow
     * before ClickListener clamps it back into the int range.
     */
    private long intFlagMenu;
    private String stringFlagMenu;
    /**
     * Row last tapped; showFlagMenuDialog and its confirm button use it as the flag index, so it
     * must be set before the dialog is built.
     */
    private int lastPosition;

    /**
     * Builds the whole view tree once but leaves it detached; show attaches it to frameLayout
     * later.
     */
    TDebug(Context context, FrameLayout frameLayout) {
        this.context = context;
        this.frameLayout = frameLayout;

        layout = new LinearLayout(context);
        layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(BackgroundColor);

        StateListDrawable drawable = new StateListDrawable();
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(SelectCursorColor);
        // Only the pressed state gets the grey rectangle, so a cursor appears while a row is being
        // touched and no highlight shows otherwise.
        drawable.addState(new int[] {android.R.attr.state_pressed}, shape);

        listAdapter = new ListAdapter(context);

        listView = new ListView(context);
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();

        listView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        listView.setOnItemClickListener(onItemClickListener);
        listView.setOnItemLongClickListener(onItemLongClickListener);
        // A transparent cache hint keeps the translucent BackgroundColor visible behind the list
        // while it scrolls.
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setSelector(drawable);
        layout.addView(listView);

        mode = ModeHidden;

        Avg avg = (Avg)context;
        float aspect = (float)avg.tcanvas.getWidth() / avg.tcanvas.getHeight();
        // Example: a 2400x1080 canvas gives about 2.22, above 16/9 (about 1.78), so w16over is
        // set; a 1920x1080 canvas gives exactly 16/9 and leaves it false.
        if (aspect > (float)16 / (float)9) {
            w16over = true;
        }
    }

    /**
     * Does nothing while any menu is already up, which keeps layout from being added to
     * frameLayout twice; makeMainMenu sets mode, so the next call sees a non-hidden mode.
     */
    public void show() {
        if (mode == ModeHidden) {
            makeMainMenu();
            frameLayout.addView(layout);
        }
    }

    /**
     * Steps one level out: any submenu returns to the main menu by rebuilding it, the main menu
     * detaches layout and hides the navigation bar, and a hidden menu ignores the call. The status
     * TextView is left alone, so it stays on screen after the menu closes.
     */
    public void back() {
        switch (mode) {
            case ModeHidden:
                break;

            case ModeMainMenu:
                frameLayout.removeView(layout);
                mode = ModeHidden;
                ((Avg)context).hideNavigationBar();
                break;

            case ModeGlobalFlagMenu:
            case ModeTitleFlagMenu:
            case ModeAlbumFlagMenu:
            case ModeMemoryFlagMenu:
            case ModeSelectFlagMenu:
            case ModeOtherFlagMenu:
            case ModeLocalFlagMenu:
            case ModeScriptMenu:
                makeMainMenu();
                break;
        }
    }

    public boolean getVisibility() {
        return (mode != ModeHidden);
    }

    /**
     * Creates the status overlay at most once, and statusRender fills in its text. It becomes the
     * newest child of frameLayout, so it draws above the children already there.
     */
    public void showTextView() {
        if (textView == null) {
            textView = new TextView(context);

            // On wide canvases the text is limited to the surface width and shifted by the
            // surface's left offset, so it lines up with the game picture instead of spanning the
            // whole frame.
            if (w16over) {
                FrameLayout.LayoutParams fparam = new FrameLayout.LayoutParams(
                        ((Avg)context).tScreenStatus.surfaceWidth,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.LEFT | Gravity.CENTER);
                fparam.leftMargin = ((Avg)context).tScreenStatus.left;
                textView.setLayoutParams(fparam);
            }
            else {
                textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
            }

            // Bottom gravity keeps the status line at the lower edge, and the dark shadow keeps it
            // legible over any picture.
            textView.setGravity(Gravity.BOTTOM);
            textView.setShadowLayer(1f, 2f, 2f, 0xff202020);
            frameLayout.addView(textView);
        }
    }

    /**
     * Setting the field to null marks the overlay as hidden, since both the status menu item and
     * statusRender test textView for null.
     */
    private void hideTextView() {
        if (textView != null) {
            frameLayout.removeView(textView);
            textView = null;
        }
    }

    /*
    フラグメインメニューを表示
     */
    private void makeMainMenu() {
        // Row order must match the MainMenuID constants, because onItemClick dispatches on the row
        // position; inserting a caption here shifts every later entry.
        listAdapter.clearItem();
        listAdapter.addItem(DebugMenuCaptionGlobalFlag);
        listAdapter.addItem(DebugMenuCaptionTitleFlag);
        listAdapter.addItem(DebugMenuCaptionAlbumFlag);
        listAdapter.addItem(DebugMenuCaptionMemoryFlag);
        listAdapter.addItem(DebugMenuCaptionSelectFlag);
        listAdapter.addItem(DebugMenuCaptionOtherFlag);
        listAdapter.addItem(DebugMenuCaptionLocalFlag);
        listAdapter.addItem(DebugMenuCaptionScript);
        listAdapter.addItem(DebugMenuCaptionStatus);
        listAdapter.notifyDataSetChanged();

        // Set both on entry from show and on return from a submenu; getView reads it to show the
        // stored captions.
        mode = ModeMainMenu;

        ((Avg)context).showNavigationBar();
    }

    /**
     * Fills the list with one placeholder row (null caption) per entry; in submenu modes getView
     * ignores the caption and asks getFlagName for each row's text. The parameter shadows the mode
     * field, which is only updated on the last line, so every comparison here uses the requested
     * mode.
     */
    private void makeFlagMenu(int mode) {
        listAdapter.clearItem();

        if (mode == ModeGlobalFlagMenu) {
            for (int i = 0; i < ((Avg) context).settings.globalFlagSize; i++) {
                listAdapter.addItem(null);
            }
        }
        else if (mode == ModeTitleFlagMenu) {
            // The title flag menu has one row per title menu item, t00 to t10.
            for (int i = 0; i < TTitleMenu.MenuBufferCount; i++) {
                listAdapter.addItem(null);
            }
        }
        else if (mode == ModeAlbumFlagMenu) {
            for (int i = 0; i < ((Avg) context).settings.albumFlagSize; i++) {
                listAdapter.addItem(null);
            }
        }
        else if (mode == ModeMemoryFlagMenu) {
            for (int i = 0; i < ((Avg) context).settings.memoryFlagSize; i++) {
                listAdapter.addItem(null);
            }
        }
        else if (mode == ModeSelectFlagMenu) {
            for (int i = 0; i < ((Avg) context).settings.selectFlagSize; i++) {
                listAdapter.addItem(null);
            }
        }
        else if (mode == ModeOtherFlagMenu) {
            // Exactly two rows, matching OtherMenuIDAdult (0) and OtherMenuIDBuy (1).
            listAdapter.addItem(null);
            listAdapter.addItem(null);
        }
        else if (mode == ModeLocalFlagMenu) {
            // Both local flag ranges share one list: rows below localFlagSize are the first range,
            // and the rest continue the numbering from localFlagSize onward.
            for (int i = 0; i < (((Avg) context).settings.localFlagSize + ((Avg) context).settings.localFlagSize2); i++) {
                listAdapter.addItem(null);
            }
        }
        else if (mode == ModeScriptMenu) {
            for (int i = 0; i < ScriptMenuID.length; i++) {
                listAdapter.addItem(null);
            }
        }

        listAdapter.notifyDataSetChanged();

        this.mode = mode;
    }

    /*
    サブメニュー項目名をフラグの値から作成
     */
    private String getFlagName(int id) {
        // Builds a row label from the live value of flag id in the current mode, so the text is
        // recomputed on every getView and after each edit. Example in the global menu: id 3
        // holding 7 gives "g03 7".
        if (mode == ModeGlobalFlagMenu) {
            return String.format("g%02d %d", id, ((Avg)context).globaldata.flags.getGlobalFlag(id));
        }
        else if (mode == ModeTitleFlagMenu) {
            // Title rows show the item name right-aligned to 10 characters, then the index such as
            // (t04), then true or false padded to 5 characters.
            return String.format("%10s(t%02d) %-5s",
                        ((Avg)context).ttitlemenu.getFlagName(id),
                id,
                ((Avg)context).globaldata.flags.getTitleMenuFlag(id));
        }
        else if (mode == ModeAlbumFlagMenu) {
            return String.format("CG%03d %-5s", id, ((Avg)context).globaldata.flags.getAlbumFlag(id));
        }
        else if (mode == ModeMemoryFlagMenu) {
            return String.format("Memory%02d %-5s", id, ((Avg)context).globaldata.flags.getMemoryFlag(id));
        }
        else if (mode == ModeSelectFlagMenu) {
            return String.format("Select%02d %d", id, ((Avg)context).globaldata.flags.getSelectFlag(id));
        }
        else if (mode == ModeOtherFlagMenu) {
            if (id == OtherMenuIDAdult) {
                return String.format("%8s %-5s", DebugMenuCaptionAdultFlag, ((Avg) context).settings.adultMode);
            }
            else if (id == OtherMenuIDBuy) {
                return String.format("%8s %-5s", DebugMenuCaptionBuyFlag, ((Avg) context).authentication.bought);
            }
        }
        else if (mode == ModeLocalFlagMenu) {
            // Example with localFlagSize 50: id 12 gives "f12" and its value, while id 52 gives
            // "f52(w02)" and its value, the w number being the index within the second range.
            if (id < ((Avg) context).settings.localFlagSize) {
                return String.format("f%02d %d", id, ((Avg)context).localdata.flags.getLocalFlag(id));
            }
            else {
                return String.format("f%02d(w%02d) %d", id, id - ((Avg) context).settings.localFlagSize, ((Avg)context).localdata.flags.getLocalFlag(id));
            }
        }
        else if (mode == ModeScriptMenu) {
            return ScriptMenuID[id];
        }
        // Returned for any mode, or other-flag id, that has no branch above, so the caller then
        // gets a null label.
        return null;
    }

    /**
     * Drives navigation and editing. Each tap records its row and then acts by mode: main-menu
     * rows open a submenu or toggle the status overlay, boolean submenus flip the value in place,
     * numeric submenus open the keypad dialog, and the script menu jumps.
     */
    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Stored before the switch because showFlagMenuDialog and its confirm button read
            // lastPosition instead of the position argument.
            lastPosition = position;

            switch (mode) {
                case ModeMainMenu:
                    switch (position) {
                        case MainMenuIDGlobalFlag:
                            makeFlagMenu(ModeGlobalFlagMenu);
                            break;
                        case MainMenuIDTitleFlag:
                            makeFlagMenu(ModeTitleFlagMenu);
                            break;
                        case MainMenuIDAlbumFlag:
                            makeFlagMenu(ModeAlbumFlagMenu);
                            break;
                        case MainMenuIDMemoryFlag:
                            makeFlagMenu(ModeMemoryFlagMenu);
                            break;
                        case MainMenuIDSelectFlag:
                            makeFlagMenu(ModeSelectFlagMenu);
                            break;
                        case MainMenuIDOtherFlag:
                            makeFlagMenu(ModeOtherFlagMenu);
                            break;
                        case MainMenuIDLocalFlag:
                            makeFlagMenu(ModeLocalFlagMenu);
                            break;
                        case MainMenuIDScript:
                            makeFlagMenu(ModeScriptMenu);
                            break;
                        case MainMenuIDStatus:
                            // Works as a toggle: a null textView means the overlay is currently
                            // off.
                            if (textView == null) showTextView();
                            else hideTextView();
                            break;
                    }
                    break;

                case ModeGlobalFlagMenu:
                    showFlagMenuDialog();
                    break;

                // Boolean flags need no dialog: the value is negated, and notifyDataSetChanged
                // redraws the row with new text from getFlagName.
                case ModeTitleFlagMenu:
                    ((Avg)context).globaldata.flags.setTitleMenuFlag(position, !(((Avg)context).globaldata.flags.getTitleMenuFlag(position)));
                    listAdapter.notifyDataSetChanged();
                    break;

                case ModeAlbumFlagMenu:
                    ((Avg)context).globaldata.flags.setAlbumFlag(position, !(((Avg)context).globaldata.flags.getAlbumFlag(position)));
                    listAdapter.notifyDataSetChanged();
                    break;

                case ModeMemoryFlagMenu:
                    ((Avg)context).globaldata.flags.setMemoryFlag(position, !(((Avg)context).globaldata.flags.getMemoryFlag(position)));
                    listAdapter.notifyDataSetChanged();
                    break;

                case ModeSelectFlagMenu:
                    showFlagMenuDialog();
                    break;

                case ModeOtherFlagMenu:
                    // Row 0 flips adultMode in the settings object; row 1 flips the bought flag
                    // and calls authentication.save right away.
                    if (position == OtherMenuIDAdult) {
                        ((Avg)context).settings.adultMode = !((Avg)context).settings.adultMode;
                    }
                    else if (position == OtherMenuIDBuy) {
                        ((Avg)context).authentication.bought = !((Avg)context).authentication.bought;
                        ((Avg)context).authentication.save();
                    }
                    listAdapter.notifyDataSetChanged();
                    break;

                case ModeLocalFlagMenu:
                    showFlagMenuDialog();
                    break;

                case ModeScriptMenu:

                    ((Avg)context).tScript.nextScript(ScriptMenuID[position]);

                    // reset sound, images and message window before the jump
                    ((Avg)context).tmediaplayer.stop(TMediaPlayer.ChannelBGM, true);
                    ((Avg)context).localdata.script.setBGM(null, 0);
                    ((Avg)context).tcanvas.destroyCGImage();
                    ((Avg)context).tMessage.meswin.setFaceWindow("clear");
                    ((Avg)context).tMessage.meswin.clearString();
                    ((Avg)context).tcanvas.loadBGColor(0xff000000);
                    ((Avg)context).tcanvas.setWipe(2, null, 0);

                    // After the jump is requested and the scene cleared, a fresh ScriptStatus
                    // naming the first ScriptMenuID entry with counter 1 is pushed onto the local
                    // script stack.
                    ScriptStatus status = new ScriptStatus();
                    status.name = ScriptMenuID[0];
                    status.counter = 1;
                    ((Avg)context).localdata.script.pushStack(status);

                    // mode is still ModeScriptMenu here, so back returns to the main menu instead
                    // of closing the debug overlay.
                    back();
                    break;
            }

        }
    };

    private final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning true reports the long press as handled, so nothing visible happens on a
            // long press.
            return true;
        }
    };

    /**
     * Keypad handler shared by all twelve buttons, with each button's tag choosing the action: 0
     * to 9 append a digit, 10 negates, and 11 clears. Every press rewrites tvFlagMenu with the row
     * text and the current number.
     */
    class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The tag is an Integer set in showFlagMenuDialog; concatenating it with an empty
            // string turns it into text for parseInt.
            int i = Integer.parseInt("" + view.getTag());
            if (i <= 9) {
                // Digits extend the number away from zero in its own sign. Typing 1 then 2 gives
                // 12, and typing 5 on -12 gives -12*10-5 = -125.
                if (intFlagMenu >= 0) {
                    intFlagMenu = intFlagMenu * 10 + i;
                    // Clamps to the int maximum: 214748364 followed by 8 would give 2147483648, so
                    // the value becomes 2147483647, and any further digit leaves it there.
                    if (intFlagMenu > 0x7fffffff) intFlagMenu = 0x7fffffff;
                }
                else {
                    intFlagMenu = intFlagMenu * 10 - i;
                    // (long)0x80000000 is -2147483648, because the literal is already the int
                    // minimum before the cast; anything below it is pinned there.
                    if (intFlagMenu < (long)0x80000000) intFlagMenu = (long)0x80000000;
                }
            }
            else if (i == 10) {
                // Negating 0 leaves 0, so a negative number is entered by typing its digits first
                // and pressing the minus key afterwards. Negating the int minimum gives
                // 2147483648, which the next line pins to 2147483647.
                intFlagMenu *= -1;
                if (intFlagMenu > 0x7fffffff) intFlagMenu = 0x7fffffff;
            }
            else if (i == 11) {
                intFlagMenu = 0;
            }

            tvFlagMenu.setText(stringFlagMenu + intFlagMenu);
        }
    };

    /**
     * Builds and shows a numeric keypad dialog for the flag at lastPosition. The first row holds
     * the label and the right-aligned minus and C keys, and the next two rows hold digits 0 to 4
     * and 5 to 9. The number always starts at 0, not at the flag's current value, which stays
     * visible in the label.
     */
    private void showFlagMenuDialog() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout hlayout1 = new LinearLayout(context);
        hlayout1.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout hlayout2 = new LinearLayout(context);
        hlayout2.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout hlayout3 = new LinearLayout(context);
        hlayout3.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout hlayout4 = new LinearLayout(context);
        hlayout4.setOrientation(LinearLayout.HORIZONTAL);
        hlayout4.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lparam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        hlayout4.setLayoutParams(lparam);

        tvFlagMenu = new TextView(context);
        // The label is captured once when the dialog opens; the two newlines put the typed number
        // on its own line below it.
        stringFlagMenu = getFlagName(lastPosition) + "\n\n";
        intFlagMenu = 0;
        tvFlagMenu.setText(stringFlagMenu + intFlagMenu);
        tvFlagMenu.setPadding(8, 4, 0, 4);

        ClickListener cl = new ClickListener();

        Button b1 = new Button(context);
        b1.setText(" ０ ");
        b1.setTag(0);
        b1.setOnClickListener(cl);

        Button b2 = new Button(context);
        b2.setText(" １ ");
        b2.setTag(1);
        b2.setOnClickListener(cl);

        Button b3 = new Button(context);
        b3.setText(" ２ ");
        b3.setTag(2);
        b3.setOnClickListener(cl);

        Button b4 = new Button(context);
        b4.setText(" ３ ");
        b4.setTag(3);
        b4.setOnClickListener(cl);

        Button b5 = new Button(context);
        b5.setText(" ４ ");
        b5.setTag(4);
        b5.setOnClickListener(cl);

        Button b6 = new Button(context);
        b6.setText(" ５ ");
        b6.setTag(5);
        b6.setOnClickListener(cl);

        Button b7 = new Button(context);
        b7.setText(" ６ ");
        b7.setTag(6);
        b7.setOnClickListener(cl);

        Button b8 = new Button(context);
        b8.setText(" ７ ");
        b8.setTag(7);
        b8.setOnClickListener(cl);

        Button b9 = new Button(context);
        b9.setText(" ８ ");
        b9.setTag(8);
        b9.setOnClickListener(cl);

        Button b10 = new Button(context);
        b10.setText(" ９ ");
        b10.setTag(9);
        b10.setOnClickListener(cl);

        // Tags 10 and 11 mark the two non-digit keys, which ClickListener checks after the digit
        // range.
        Button b11 = new Button(context);
        b11.setText(" － ");
        b11.setTag(10);
        b11.setOnClickListener(cl);

        Button b12 = new Button(context);
        b12.setText(" Ｃ ");
        b12.setTag(11);
        b12.setOnClickListener(cl);

        hlayout4.addView(b11);
        hlayout4.addView(b12);

        hlayout1.addView(tvFlagMenu);
        hlayout1.addView(hlayout4);

        hlayout2.addView(b1);
        hlayout2.addView(b2);
        hlayout2.addView(b3);
        hlayout2.addView(b4);
        hlayout2.addView(b5);
        hlayout3.addView(b6);
        hlayout3.addView(b7);
        hlayout3.addView(b8);
        hlayout3.addView(b9);
        hlayout3.addView(b10);

        layout.addView(hlayout1);
        layout.addView(hlayout2);
        layout.addView(hlayout3);

        AlertDialog.Builder adbuilder = new AlertDialog.Builder(context);
        adbuilder.setView(layout);
        // On confirm, the number is cast to int and written to the flag of whichever numeric menu
        // is open; ClickListener has already kept it inside the int range, so the cast loses
        // nothing. The list is then refreshed so the row shows the new value.
        adbuilder.setPositiveButton("決定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (mode == ModeGlobalFlagMenu) {
                    ((Avg) context).globaldata.flags.setGlobalFlag(lastPosition, (int)intFlagMenu);
                }
                else if (mode == ModeSelectFlagMenu) {
                    ((Avg) context).globaldata.flags.setSelectFlag(lastPosition, (int)intFlagMenu);
                }
                else if (mode == ModeLocalFlagMenu) {
                    ((Avg)context).localdata.flags.setLocalFlag(lastPosition, (int)intFlagMenu);
                }
                listAdapter.notifyDataSetChanged();
            }
        });
        // Cancelling writes nothing and simply discards intFlagMenu; the next dialog resets it to
        // 0.
        adbuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // 背面のボタンが押されたときなどの処理
        adbuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
        adbuilder.setCancelable(true);
        adbuilder.create().show();
    }

    /**
     * If the status overlay is shown, sets it to a blank line followed by script name, counter and
     * source size, for example "common_001_002: 15/240". When textView is null it does nothing.
     */
    public void statusRender() {
        if (textView != null) {
            String str = "\n" +
                    ((Avg)context).localdata.script.getStatus().getName() + ": " +
                    ((Avg)context).tScript.getScriptCounter() + "/" + ((Avg)context).tScript.getScriptSourceSize();
            textView.setText(str);
        }
    }

    /**
     * Holds one Status per row. In the main menu each Status carries the caption, while in
     * submenus only the row count matters, because the text comes from getFlagName.
     */
    private class ListAdapter extends BaseAdapter {
        private Context context;
        private List<Status> list;

        public ListAdapter(Context context) {
            this.context = context;
            list = new ArrayList<Status>();
        }

        public int getCount() {
            return list.size();
        }

        public long getItemId(int position) {
            return position;
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Creates a row (a centred TextView of FontSize inside a LinearLayout) only when no
         * recycled view is passed in, and stores a ViewHolder in its tag. Every call then sets the
         * text according to the current mode.
         */
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;

            Status item = (Status)getItem(position);

            // reuse recycled row views
            if (view == null) {
                holder = new ViewHolder();
                holder.tvCaption = new TextView(this.context);
                holder.tvCaption.setPadding(0, 4, 0, 4);
                holder.tvCaption.setTextSize(FontSize);
                holder.tvCaption.setGravity(Gravity.CENTER_HORIZONTAL);

                LinearLayout layout = new LinearLayout(context);
                layout.setGravity(Gravity.CENTER_HORIZONTAL);
                layout.addView(holder.tvCaption);
                view = layout;
                view.setTag(holder);
            }
            else {
                holder = (TDebug.ViewHolder)view.getTag();
            }
            switch (mode) {
                case ModeHidden:
                    // No text is set while hidden, so a recycled row keeps whatever text it had.
                    break;

                case ModeMainMenu:
                    holder.tvCaption.setText(item.getCaption());
                    break;

                case ModeGlobalFlagMenu:
                case ModeTitleFlagMenu:
                case ModeAlbumFlagMenu:
                case ModeMemoryFlagMenu:
                case ModeSelectFlagMenu:
                case ModeOtherFlagMenu:
                case ModeLocalFlagMenu:
                case ModeScriptMenu:
                    // The row position doubles as the flag index, which is why makeFlagMenu adds
                    // rows in index order.
                    holder.tvCaption.setText(getFlagName(position));
                    break;
            }
            return view;
        }

        /**
         * null is passed for submenu rows; the caption is only read in the main menu.
         */
        public void addItem(String caption) {
            list.add(new Status(caption));
        }

        /**
         * Called at the start of every menu build so that rows from the previous menu never
         * remain.
         */
        public void clearItem() {
            list.clear();
        }
    }

    /**
     * Row model that carries only the caption.
     */
    private class Status {
        private String caption;

        public Status(String caption) {
            this.caption = caption;
        }

        public String getCaption() {
            return caption;
        }
    }

    /**
     * Kept in the row's tag so getView can reach the TextView of a recycled row without searching
     * the view tree.
     */
    private class ViewHolder {
        TextView tvCaption;
    }

    /**
     * Script names for the jump menu, in row order: a tapped row passes its entry to nextScript,
     * and entry 0 is also the name pushed onto the script stack. A few names appear twice, giving
     * two rows for the same script.
     */
    private static final String[] ScriptMenuID = {
            "scenario",

            "common_001_001",
            "common_001_002",
            "common_001_003",
            "common_001_004",
            "common_001_005",
            "common_001_006",
            "common_001_007",

            "common_002_001",
            "common_002_002",
            "common_002_003",
            "common_002_004",
            "common_002_005",
            "common_002_006",

            "common_003_001",
            "common_003_002",
            "common_003_003",
            "common_003_004",
            "common_003_005",
            "common_003_006",

            "common_004_000",
            "l_sc04_01a",
            "l_sc04_01",
            "l_sc04_02a",
            "l_sc04_02b",
            "l_sc04_02",
            "l_005_100_01",
            "l_005_100_02",
            "l_005_100_03",
            "l_005_100_04",
            "l_005_100_05",
            "l_005_100_06",
            "l_005_100_07",
            "l_005_100_08",
            "l_005_100_09",

            "common_006_125",
            "common_006_140",
            "common_006_160",
            "common_006_225",
            "common_006_140",
            "common_006_520",

            "common_007_120",
            "common_007_130",
            "common_007_140",
            "common_007_140",
            "common_007_160",
            "common_007_170",
            "common_007_220",
            "common_007_230",
            "common_007_150",
            "common_007_320",
            "common_007_250",
            "common_007_420",
            "common_007_350",
            "common_007_520",
            "common_007_450",
            "common_007_620",

            "common_008_120",
            "common_008_130",
            "common_008_140",
            "common_008_150",
            "common_008_160",
            "common_008_170",
            "common_008_220",
            "common_008_230",
            "common_008_250",
            "common_008_320",
            "common_008_330",
            "common_008_350",
            "common_008_420",
            "common_008_450",

            "common_009_120",
            "common_009_130",
            "common_009_140",
            "common_009_150",
            "common_009_160",
            "common_09_170",
            "common_009_220",
            "common_009_230",
            "common_009_250",
            "common_09_270",
            "common_009_350",
            "common_009_450",

            "common_010_120",
            "common_010_130",
            "common_010_140",
            "common_010_150",
            "common_010_160",
            "common_10_170",
            "common_010_230",
            "common_010_240",
            "common_10_270",
            "common_010_330",
            "common_10_370",
            "common_010_430",
            "common_10_470",

            "common_011_120",
            "common_011_130",
            "common_011_140",
            "common_011_150",
            "common_011_160",
            "common_11_170",
    };
}
