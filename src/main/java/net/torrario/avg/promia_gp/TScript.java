/*
 * Runs a line-based scene script: loadScript reads a file of text lines into scriptSource, and
 * each tick() call passes those lines to analysis(). analysis() sorts each line into blank,
 * comment, '#' command or message block, and advances scriptCounter past it. Commands drive the
 * owning Avg activity's canvas, audio, message window, flags, save slot and phase, and the tick
 * loop keeps going until a message is shown or a command hands control to a wait, menu, map or
 * other phase. Jumps (labels, else/endif, next, call/return) move scriptCounter or load another
 * file, and a save point records the line a later load resumes from. Flag expressions are split
 * into a binary tree, flattened onto stackTree and evaluated as reverse Polish on stackPolish.
 */
package net.torrario.avg.promia_gp;

import android.content.Context;
import android.os.Vibrator;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one loaded script at a time, together with its position, its read-marker index and the
 * expression stacks, so a single instance serves the whole game.
 */
public class TScript {
    
    /**
     * One choice built by setSelectMenu: caption is a script line after the command, index is the
     * option's position in the command's label list, label is the jump target, and enabled is the
     * result of the flag masks.
     */
    class Select {
        public String caption;
        public byte index;
        public boolean enabled;
        public String label;
    }
    
    /**
     * Next free slots of stackTree and stackPolish; both are reset to 0 at the start of every
     * expression evaluation.
     */
    private int stackTreePointer = 0;
    private int stackPolishPointer = 0;
    
    /**
     * Slot 0 follows the background move and slots 1 to 6 follow CG layers 0 to 5 (layer n uses
     * slot n+1). tick() returns early while a flagged slot's move is still running.
     */
    private boolean[] moveWait = new boolean[7];
    
    //定数定義
    private static final int ScNone = 0;
    /**
     * Result codes of analysis(); ScNone also covers a message block that collected no lines.
     */
    private static final int ScComment = 1;
    private static final int SCommand = 2;
    private static final int ScMessage = 3;
    private static final int ScMessageNoWait = 4;
    
    /**
     * Set by the '*' line that ends a message block: "*+" gives Continue. In novel mode a Normal
     * end appends a newline, and Continue lets the next message run on in the same line.
     */
    private static final int MessageEndCodeNormal = 0;
    private static final int MessageEndCodeContinue = 1;
    
    private static final String ScriptPath = "script/";
    private static final String BGPath = "bg/";
    private static final String CGPath = "cg/";
    private static final String SEPath = "se/";
    public static final String BGMPath = "bgm/";
    
    private static final String ScriptExt = ".src";
    /**
     * Not final because the constructor switches both BGExt and CGExt to ".img" when
     * settings.fileExtIsImg is set.
     */
    private String BGExt = ".jpg";
    private String CGExt = ".png";
    public static final String VoicePath = "voice";
    public static final String VoiceExt = ".snd";
    private static final String SEExt = ".snd";
    public static final String BGMExt = ".snd";
    private static final String EVPath = "ev/";
    private static final String InitialScriptFileName = "initial";
    
    private static final int SaveTitleLength = 18;
    /**
     * Capacity of each expression stack; one expression can hold at most 64 tree nodes and 64
     * pending values.
     */
    private static final int StackSize = 64;
    
    /**
     * Parallel to ColorValueTable: the name at index i selects the ARGB value at index i, so "#bgc
     * red" (index 4) loads 0xffff0000.
     */
    private static final String[] ColorNameTable = {
        "black", "blue", "gray", "green", "red", "white", "yellow",
        "purple", "aqua" };
    private static final int[] ColorValueTable = { 0xff000000, 0xff0000ff, 0xff808080, 0xff00ff00,
        0xffff0000, 0xffffffff, 0xffffff00, 0xffff00ff, 0xff00ffff };
    
    /**
     * Parallel to WipeValueTable: "scrollup" sits at index 20 and maps to code 23. The four scroll
     * names map to codes 23 to 26, which tick() also gives a scroll pitch.
     */
    private static final String[] WipeNameTable = { "flash", "fade", "htblind", "hbblind",
        "vlblind", "vrblind", "ttob", "btot", "ltor", "rtol", "hin", "hout", "vin", "vout",
        "hshutter", "vshutter", "boxin", "boxout", "rrotate", "lrotate", "scrollup",
        "scrolldown", "scrollleft", "scrollright", "shake", "shakev", "shakeh", "shake2",
        "shakev2", "shakeh2" };
    private static final int[] WipeValueTable = { 1, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
        17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 29, 30, 31, 32, 33, 34 };
    
    /**
     * Vibration length in milliseconds used by select, fselect and the map commands.
     */
    private static final int VibrateCount = 500;
    
    /**
     * Flag kinds chosen by the first letter in analysisFlag: 's' global, 't' title-menu boolean,
     * 'f' local, 'w' local shifted by settings.localFlagSize, and Value for literals and state
     * letters, which cannot be written.
     */
    private static final int FlagTypeGlobal = 0;
    private static final int FlagTypeTitleMenu = 1;
    private static final int FlagTypeLocal = 2;
    private static final int FlagTypeLocal2 = 3;
    private static final int FlagTypeValue = 4;
    
    /**
     * The owning activity, cast from the constructor's Context; every subsystem this class drives
     * is reached through it.
     */
    private Avg avg;
    /**
     * Lines of the current script file; null until the first successful loadScript.
     */
    private List<String> scriptSource;
    /**
     * Index of the next line analysis() will read; after a command or message it points past that
     * line.
     */
    private int scriptCounter;
    /**
     * Taken at the top of each tick pass, before analysis(), so it indexes the command line
     * itself; save points store it so a later load re-runs that command.
     */
    private int scriptCounterSave;
    private int loadErrorCounter;
    private String loadFileName;
    
    private String scriptNameSave;
    /**
     * Lines of the current message block, refilled by analysis() for each block.
     */
    private List<String> scriptmessage = new ArrayList<String>();
    /**
     * Words of the last command line, lowercased, with word 0 the command name without '#'.
     */
    private String[] scriptCommand;
    
    /**
     * Base index into the global read flags, taken from "#kidoku N"; -1 means the file has no such
     * line and no read marks are kept.
     */
    private int kidokuOffset;
    /**
     * For each '*' line, in file order, the index of the line after it; that equals scriptCounter
     * once the message ending at that '*' has been analysed.
     */
    private int[] kidokuPointerList;
    /**
     * Cleared by loadScript and reported by isLoading().
     */
    private boolean scriptLoadingFlag;
    private String[] stackTree = new String[StackSize];
    private int[] stackPolish = new int[StackSize];
    private int messageEndCode;
    
    /**
     * Options of the last menu, holding only the shown ones; decidedSelectMenu indexes it by
     * position among those.
     */
    private Select[] select;
    /**
     * Set by "#setselect"; keys the select-flag record that memory mode reads and
     * decidedSelectMenu writes.
     */
    public int selectNo;
    /**
     * Absolute System.currentTimeMillis() at which a wait or wait2 ends; the wait phases set by
     * tick() compare against it.
     */
    public long scriptWaitTimer;

    
    /**
     * The Context must be the Avg activity, or the cast throws ClassCastException. Its settings
     * must already exist, because they pick the image extensions here.
     */
    public TScript(Context context) {
        
        this.avg = (Avg)context;
        
        if (avg.settings.fileExtIsImg) {
            BGExt = ".img";
            CGExt = ".img";
        }
    }
    
    private void initialize() {}
    
    /**
     * Builds "script/" + name + ".src" and stores it as the status name before loading, so after a
     * failure the status holds the failed path, which nextScript, callScript and returnScript
     * restore. Success resets the counter to 0, rebuilds the read-marker index and clears every
     * move wait. Failure shows a toast and leaves scriptSource as it was.
     */
    public boolean loadScript(String name) {
        String filename =  ScriptPath + name + ScriptExt;
        
        avg.localdata.script.getStatus().setName(filename);
        
        List<String> lines = avg.tstorage.loadScript(filename);
        if (lines != null) {
            scriptSource = lines;
            scriptCounter = 0;
            scriptLoadingFlag = false;
            
            initializeKidoku();
            
            int i = 0;
            while(i < moveWait.length) {
                moveWait[i++] = false;
            }
            
            return true;
        }
        Toast.makeText(avg, "file not found:" + filename, Toast.LENGTH_SHORT).show();
        
        return false;
    }
    
    /**
     * Loads script/initial.src; the boolean result is dropped, so a missing file only shows the
     * toast.
     */
    public void loadInitialScript() {
        
        loadScript(InitialScriptFileName);
    }

   
    public boolean isLoading() {
        return scriptLoadingFlag;
    }

    /**
     * Stored without any range check; tick() ends at once if the value is at or beyond the line
     * count.
     */
    public void setScriptCounter(int value) {
        scriptCounter = value;
    }
    
    public int getScriptCounter() {
        return scriptCounter;
    }
    
    /**
     * Returns 0 before any script has loaded.
     */
    public int getScriptSourceSize() {
        if (scriptSource != null) {
            return scriptSource.size();
        }
        return 0;
    }
    
    /**
     * Reads the line at scriptCounter, sorts it by its first non-blank character and always leaves
     * scriptCounter past what it consumed. The caller needs a loaded script and scriptCounter
     * inside it.
     */
    private int analysis() {
        int size = scriptSource.get(scriptCounter).length();
        int pos = 0;
        char c=0;
        
        // Spaces and tabs are skipped; c ends up holding the first other character.
        while (pos < size) {
            c = scriptSource.get(scriptCounter).charAt(pos);
            
            if (' ' == c || '\t' == c) {
                pos++;
            } else {
                break;
            }
        }
        // An empty or all-blank line is skipped as ScNone.
        if (pos == size) {
            scriptCounter++;
            return ScNone;
        } else if (';' == c || '.' == c) {
            scriptCounter++;
            return ScComment;
        } else if ('#' == c) {
            scriptCommand = null;
            
            String cmd = scriptSource.get(scriptCounter);
            // Everything from the first ';' is dropped, so a ';' cannot appear inside an argument.
            final int p = cmd.indexOf(';');
            if (p > 0)
                cmd = cmd.substring(0, p);
            
            // First pass counts words: it starts at 1 and adds one each time a non-space follows a
            // run of spaces. For "#cg 1 ev01" it counts 3; tabs do not separate words.
            int commandCount = 1;
            boolean space = false;
            int i = pos+1;
            while (i < cmd.length()) {
                if (space) {
                    if (' ' != cmd.charAt(i)) {
                        commandCount++;
                        space = false;
                    }
                } else if (' ' == cmd.charAt(i)) {
                    space = true;
                }
                i++;
            }
            // Second pass fills the array. A word is closed at each space, so a space right after
            // '#' makes word 0 an empty string.
            scriptCommand = new String[commandCount];
            commandCount = 0;
            int start = pos+1;
            space = false;
            i = pos+1;
            while (i < cmd.length()) {
                if (space) {
                    if (' ' != cmd.charAt(i)) {
                        start = i;
                        space = false;
                    }
                } else if (' ' == cmd.charAt(i)) {
                    scriptCommand[commandCount] = cmd.substring(start, i).toLowerCase();
                    commandCount++;
                    space = true;
                }
                i++;
            }
            // A trailing space already closed the last word; otherwise the final word runs to the
            // end of the line.
            if (!space) {
                scriptCommand[commandCount] = cmd.substring(start, cmd.length()).toLowerCase();
            }
            
            scriptCounter++;
            return SCommand;
        } else {
            // A message block: text lines are collected until a blank, '*' or '+' line, or until
            // window mode has filled its line count.
            scriptmessage.clear();
            messageEndCode = MessageEndCodeNormal;
            
            int ret = ScMessage;
            int line = 0;
            int lineMax = avg.tMessage.meswin.getWindowLineCount();
            
            // novel mode reads until a terminator, window mode stops at the window's line count
            while (avg.tMessage.meswin.getMode() == 1 || line < lineMax) {
                String s = scriptSource.get(scriptCounter);
                size = s.length();
                // Text starts after any leading space as TF.skipSpace finds it, so indentation is
                // not shown.
                pos = TF.skipSpace(s, 0);
                
                // A blank line ends the block; the increment after the loop then skips that blank
                // line.
                if (pos == size) {
                    break;
                }
                
                if ('*' == scriptSource.get(scriptCounter).charAt(pos)) {
                    messageEndCode = MessageEndCodeNormal;
                    // A '*' alone at the end of the line has no next character; the exception is
                    // caught so the end code stays Normal.
                    try {
                        if ('+' == scriptSource.get(scriptCounter).charAt(pos + 1)) {
                            messageEndCode = MessageEndCodeContinue;
                        }
                    } catch (StringIndexOutOfBoundsException e) {
                         // 無視
                    }
                    break;
                } else if ('+' == scriptSource.get(scriptCounter).charAt(pos)) {
                    ret = ScMessageNoWait;
                    break;
                } else if (0 == line && '【' == scriptSource.get(scriptCounter).charAt(pos)) {
                    scriptmessage.add(scriptSource.get(scriptCounter++).substring(pos, size));
                } else {
                    scriptmessage.add(scriptSource.get(scriptCounter++).substring(pos, size));
                    line++;
                }
            }
            // Skips the terminator line. When window mode stops at lineMax, the following line is
            // skipped whatever it holds, and the end code stays Normal.
            scriptCounter++;
            // A block with no text, such as a '*' line right after a command, counts as nothing to
            // show.
            if (0 == scriptmessage.size()) {
                return ScNone;
            }
            return ret;
        }
    }
    
    
    /**
     * Runs script lines until one must halt; it is called repeatedly while the script phase is
     * active. Commands that end with break stop this tick, and all others fall through to the next
     * line in the same call.
     */
    public void tick() {
        if(scriptCounter >= scriptSource.size()) {
            return;
        }
        
        // While any flagged move is still running the whole tick is skipped; a finished move
        // clears its flag so it is not checked again.
        for (int i=0; i<moveWait.length; i++) {
            
            if (moveWait[i]) {
                if (avg.tcanvas.isMove(i)) {
                    return;
                }
                moveWait[i] = false;
            }
        }
        
        // Each pass first saves the file name and the line about to be read, so save points and
        // failed loads can refer back to this exact line.
        do {
            scriptNameSave = avg.localdata.script.getStatus().getName();
            scriptCounterSave = scriptCounter;
            
            int result = analysis();
            
            // Commands are matched on word 0; a name that matches nothing, such as "#label", does
            // nothing and the loop moves on.
            if (SCommand == result) {
                // "#bga" acts as "#bg" only when adultMode is off; with it on, the "bga" branch
                // below clears to colour 0 instead.
                if ("bg".equals(scriptCommand[0]) || ("bga".equals(scriptCommand[0]) && !avg.settings.adultMode)) {
                    String filename = null;
                    // The directory depends on settings.packDataType. With type 2, "ev03" goes to
                    // "ev/ev03" and a name without a "bg" or "ev" prefix goes to "cg/" with the CG
                    // extension. A type outside 0 to 4 leaves the filename null.
                    if (avg.settings.packDataType == 0 ) {
                        filename = BGPath + scriptCommand[1] + BGExt;
                    } else if (avg.settings.packDataType == 1) {
                        filename = BGPath + scriptCommand[1] + BGExt;
                    } else if (avg.settings.packDataType == 2) {
                        // substring(0, 2) needs an image name of at least two characters.
                        if ("bg".equals(scriptCommand[1].substring(0, 2))) {
                            filename = BGPath + scriptCommand[1] + BGExt;
                        } else if ("ev".equals(scriptCommand[1].substring(0, 2))) {
                            filename = EVPath + scriptCommand[1] + BGExt;
                        } else {
                            filename = CGPath + scriptCommand[1] + CGExt;
                        }
                    } else if (avg.settings.packDataType == 3) {
                        // With type 3, names starting "ea" to "ee" load from "ev/" and everything
                        // else loads from "bg/".
                        if ("ea".equals(scriptCommand[1].substring(0, 2)) || 
                                "eb".equals(scriptCommand[1].substring(0, 2)) || 
                                "ec".equals(scriptCommand[1].substring(0, 2)) ||
                                "ed".equals(scriptCommand[1].substring(0, 2)) ||
                                "ee".equals(scriptCommand[1].substring(0, 2))
                                ) {
                            filename = EVPath + scriptCommand[1] + BGExt;
                        } else {
                            filename = BGPath + scriptCommand[1] + BGExt;
                        }
                    } else if (avg.settings.packDataType == 4) {
                        filename = BGPath + scriptCommand[1] + BGExt;
                    }
                    avg.tcanvas.loadBGImage(filename);
                    // Shown images that the album knows set their album flag, which stays in
                    // global data.
                    int albumIndex = avg.albumdata.getAlbumGlobalIndex(scriptCommand[1]);
                    if (albumIndex != -1){
                        avg.globaldata.flags.setAlbumFlag(albumIndex, true);
                    }
                    // Words 2 and 3 are an optional position; they are read as plain numbers, not
                    // expressions.
                    if (scriptCommand.length >= 4) {
                        avg.tcanvas.setBGPos(TF.strToInt(scriptCommand[2]),
                                TF.strToInt(scriptCommand[3]));
                    }
                } else if ("bga".equals(scriptCommand[0])) {
                    avg.tcanvas.loadBGColor(0);
                } else if ("bgc".equals(scriptCommand[0])) {
                    // A known colour name selects its table value; any other word is parsed as a
                    // number and OR-ed with 0xff000000 so it is always opaque. For example 255
                    // becomes 0xff0000ff.
                    int i;
                    
                    for (i = 0; i < ColorNameTable.length; i++) {
                        if (scriptCommand[1].equals(ColorNameTable[i])) {
                            break;
                        }
                    }
                    if (i >= ColorNameTable.length) {
                        i = TF.strToInt(scriptCommand[1])|0xff000000;
                        avg.tcanvas.loadBGColor(i);
                    } else {
                        avg.tcanvas.loadBGColor(ColorValueTable[i]);
                    }
                } else if ("bgpos".equals(scriptCommand[0])) {
                    avg.tcanvas.setBGPos(TF.strToInt(scriptCommand[1]),
                            TF.strToInt(scriptCommand[2]));
                } else if ("bgposadd".equals(scriptCommand[0])) {
                    avg.tcanvas.addBGPos(TF.strToInt(scriptCommand[1]), TF.strToInt(scriptCommand[2]));
                } else if ("cg".equals(scriptCommand[0]) || ("cga".equals(scriptCommand[0]) && !avg.settings.adultMode) ) {
                    String filename = null;
                    if (avg.settings.packDataType == 0 ) {
                        // Type 0 tries "cg/" first and falls back to "bg/" with the BG extension
                        // when the pack lookup returns nonzero.
                        filename = CGPath + scriptCommand[2] + CGExt;
                        if (avg.tstorage.isFileExistsPack(filename) != 0) {
                            filename = BGPath + scriptCommand[2] + BGExt;
                        }
                        
                    } else if (avg.settings.packDataType == 1) {
                        // Type 1 takes the directory from the first letter, so "a01" loads from
                        // "ax/a01" plus the CG extension.
                        filename = scriptCommand[2].substring(0, 1)+"x/" + scriptCommand[2] + CGExt;
                    } else if (avg.settings.packDataType == 2) {
                        if ("bg".equals(scriptCommand[2].substring(0, 2))) {
                            filename = BGPath + scriptCommand[2] + BGExt;
                        } else if ("ev".equals(scriptCommand[2].substring(0, 2))) {
                            filename = EVPath + scriptCommand[2] + BGExt;
                        } else {
                            filename = CGPath + scriptCommand[2] + CGExt;
                        }
                    } else if (avg.settings.packDataType == 3) {
                        filename = CGPath + scriptCommand[2] + CGExt;
                    } else if (avg.settings.packDataType == 4) {
                        char c = scriptCommand[2].charAt(0);
                        // Type 4 sends names starting with '0' to '8' to "cg/" ('9' is excluded by
                        // the strict less-than) and all others to "cg2/".
                        if (c >= '0' && c < '9') {
                            filename = CGPath + scriptCommand[2] + CGExt;
                        } else {
                            filename = "cg2/" + scriptCommand[2] + CGExt;
                        }
                    }
                    avg.tHttp.clearErrorStatus();
                    int no = TF.strToInt(scriptCommand[1]);
                    avg.tcanvas.loadCGImage(no, filename);
                    String albumImageName = scriptCommand[2];
                    // Album entries for "sd" images are looked up with a "bg" prefix, so "sd01"
                    // marks "bgsd01".
                    if ("sd".equals(scriptCommand[2].substring(0, 2))) {
                        albumImageName = "bg" + scriptCommand[2];
                        
                    } else {
                        albumImageName = scriptCommand[2];
                    }
                    int albumIndex = avg.albumdata.getAlbumGlobalIndex(albumImageName);
                    if (albumIndex != -1){
                        avg.globaldata.flags.setAlbumFlag(albumIndex, true);
                    }
                    // Without both position words the layer is reset to 0,0 rather than keeping
                    // its old place.
                    if (scriptCommand.length < 5) {
                        avg.tcanvas.setCGPos(no, 0, 0);
                    } else {
                        avg.tcanvas.setCGPos(no, getExpression(scriptCommand[3]), getExpression(scriptCommand[4]));
                    }
                } else if ("clearcg".equals(scriptCommand[0])) {
                    // "all" removes every CG layer; any other word is read as a layer number.
                    if ("all".equals(scriptCommand[1])) {
                        avg.tcanvas.destroyCGImage();
                    } else {
                        avg.tcanvas.destroyCGImage(TF.strToInt(scriptCommand[1]));
                    }
                } else if ("face".equals(scriptCommand[0])) {
                    // "clear" is passed on as is; otherwise word 1 names a file under "cg/", with
                    // words 2 and 3 as an optional position.
                    if ("clear".equals(scriptCommand[1])) {
                        avg.tMessage.meswin.setFaceWindow("clear");
                    } else if (scriptCommand.length < 4) {
                        avg.tMessage.meswin.setFaceWindow(CGPath+scriptCommand[1] + CGExt);
                    } else {
                        avg.tMessage.meswin.setFaceWindow(CGPath+scriptCommand[1] + CGExt, TF.strToInt(scriptCommand[2]), TF.strToInt(scriptCommand[3]));
                    }
                } else if ("cgpos".equals(scriptCommand[0])) {
                    avg.tcanvas.setCGPos(TF.strToInt(scriptCommand[1]),
                            TF.strToInt(scriptCommand[2]), TF.strToInt(scriptCommand[3]));
                } else if ("cgposadd".equals(scriptCommand[0])) {
                    avg.tcanvas.addCGPos(TF.strToInt(scriptCommand[1]), TF.strToInt(scriptCommand[2]), TF.strToInt(scriptCommand[3]));
                } else if ("cgpriority".equals(scriptCommand[0])) {
                    // Each digit of word 1 gives the layer for priority slot i, so "210" puts
                    // layer 2 in slot 0, layer 1 in slot 1 and layer 0 in slot 2; a non-digit
                    // gives a value outside 0 to 9.
                    for (int i = 0; i < scriptCommand[1].length(); i++) {
                        avg.tcanvas.setCGPriority(scriptCommand[1].charAt(i) - '0', i);
                    }
                } else if ("setscale".equals(scriptCommand[0])) {
                    if ("bg".equals(scriptCommand[1])) {
                        // Image slots are TImage.BGIndex for the background and TImage.CGIndex
                        // plus the layer number for CGs.
                        avg.localdata.image[TImage.BGIndex].setScale(TF.strToInt(scriptCommand[2]));
                    } else if ("cg".equals(scriptCommand[1])) {
                        avg.localdata.image[TF.strToInt(scriptCommand[2]) + TImage.CGIndex].setScale(TF.strToInt(scriptCommand[3]));
                    }
                } else if ("setalpha".equals(scriptCommand[0])) {
                    int alpha = TF.strToInt(scriptCommand[2]);
                    avg.localdata.image[TF.strToInt(scriptCommand[1]) + TImage.CGIndex].setAlpha(alpha);
                } else if ("move".equals(scriptCommand[0])) {
                    // Every "#move bg" ends the tick. Five words move to x,y with 1000 as the
                    // third argument, six or more words pass words 4 and 5 as well, and four words
                    // start nothing.
                    if ("bg".equals(scriptCommand[1])) {
                        if ("wait".equals(scriptCommand[2])) {
                            moveWait[0] = true;
                            break;
                        } else if (scriptCommand.length == 5) {
                            avg.tcanvas.setBGMove(TF.strToInt(scriptCommand[2]),
                                    TF.strToInt(scriptCommand[3]), 1000);
                        } else if (scriptCommand.length >= 6) {
                            int alpha = TF.strToInt(scriptCommand[5]);
                            avg.tcanvas.setBGMove(TF.strToInt(scriptCommand[2]),
                                    TF.strToInt(scriptCommand[3]), TF.strToInt(scriptCommand[4]), alpha);
                        }
                        break;
                    } else if ("cg".equals(scriptCommand[1])) {
                        // "#move cg wait" waits on all six CG slots, and "#move cg n wait" waits
                        // on slot n+1 only. That check reads word 3, so the command needs at least
                        // four words.
                        if ("wait".equals(scriptCommand[2])) {
                            for (int i = 1; i < 7; i++) {
                                moveWait[i] = true;
                            }
                            break;
                        } else if ("wait".equals(scriptCommand[3])) {
                            moveWait[TF.strToInt(scriptCommand[2]) + 1] = true;
                            break;
                        }
                        
                        // Six words move layer, x and y with 1000 as the last argument; seven or
                        // more pass words 5 and 6 instead.
                        if (scriptCommand.length == 6) {
                            avg.tcanvas.setCGMove(TF.strToInt(scriptCommand[2]), TF.strToInt(scriptCommand[3]), 
                                    TF.strToInt(scriptCommand[4]), 1000);
                        } else if (scriptCommand.length >= 7) {
                            avg.tcanvas.setCGMove(TF.strToInt(scriptCommand[2]), TF.strToInt(scriptCommand[3]),
                                    TF.strToInt(scriptCommand[4]), TF.strToInt(scriptCommand[5]), TF.strToInt(scriptCommand[6]));
                        }
                        break;
                    } else if ("wait".equals(scriptCommand[1])) {
                        for (int i = 0; i < 7; i++) {
                            moveWait[i] = true;
                        }
                        break;
                    }
                } else if ("wipe".equals(scriptCommand[0]) || "wipe2".equals(scriptCommand[0])) {
                    // Word 2 is the duration and defaults to 0; every wipe ends the tick so the
                    // effect can run.
                    int time = 0;
                    if (scriptCommand.length >= 3) {
                        time=TF.strToInt(scriptCommand[2]);
                    }
                    int i;
                    for (i = 0; i < WipeNameTable.length; i++) {
                        if (scriptCommand[1].equals(WipeNameTable[i])) {
                            if ("wipe".equals(scriptCommand[0])) {
                                avg.tcanvas.setWipe(WipeValueTable[i], null, time);
                            } else {
                                avg.tcanvas.setWipe2(WipeValueTable[i], null, time);
                            }
                            // scroll wipes take the third argument as scroll pitch
                            if (WipeValueTable[i] == 23 || 
                                    WipeValueTable[i] == 24 ||
                                    WipeValueTable[i] == 25 ||
                                    WipeValueTable[i] == 26 ) {
                                // For scroll wipes the same word 2 is also the pitch, which
                                // defaults to 1.
                                int pitch = 1;
                                if (scriptCommand.length >= 3) {
                                    pitch = TF.strToInt(scriptCommand[2]);
                                }
                                avg.tcanvas.setScrollPitch(pitch);
                                
                            }
                            break;
                        }
                    }
                    // i equals the table length only when the search found no name.
                    if (i >= WipeNameTable.length) {
                        // unknown name: wipe with an image file
                        avg.tcanvas.setWipe(27, scriptCommand[1], time);
                    }
                    break;
                } else if ("bgm".equals(scriptCommand[0])) {
                    // "stop" also clears the recorded BGM. A number is formatted to two digits, so
                    // "#bgm 7 30" plays "bgm/bgm07.snd" with fade 30 and records both for later
                    // loads.
                    if ("stop".equals(scriptCommand[1])) {
                        avg.tmediaplayer.stop(TMediaPlayer.ChannelBGM, true);
                        avg.localdata.script.setBGM(null, 0);
                    } else {
                        int fadeLen = 0;
                        if (scriptCommand.length >= 3) {
                            fadeLen = TF.strToInt(scriptCommand[2]);
                        }
                        String filename = BGMPath + String.format("bgm%02d", TF.strToInt(scriptCommand[1])) + BGMExt;
                        avg.tmediaplayer.play(TMediaPlayer.ChannelBGM, filename, false, fadeLen);
                        avg.localdata.script.setBGM(filename, fadeLen);
                    }
                } else if ("se".equals(scriptCommand[0])) {
                    // Sound effects use channel 1; "wait" starts the sound-effect wait and ends
                    // the tick.
                    if ("stop".equals(scriptCommand[1])) {
                        avg.tmediaplayer.stop(1,true);
                    } else if ("wait".equals(scriptCommand[1])) {
                        avg.startSEWait();
                        break;
                    } else {
                        // The fade length is 1 unless word 2 is given.
                        int fadeLen = 1;
                        if (scriptCommand.length >= 3) {
                            fadeLen = TF.strToInt(scriptCommand[2]);
                        }
                        String filename = SEPath + scriptCommand[1] + SEExt;
                        avg.tmediaplayer.play(1, filename, false, fadeLen);
                    }
                } else if ("se2".equals(scriptCommand[0])) {
                    int fadeLen = 1;
                    if (scriptCommand.length >= 3) {
                        fadeLen = TF.strToInt(scriptCommand[2]);
                    }
                    // The name is used without the "se/" directory, with ".resogg" added.
                    String filename = scriptCommand[1] + ".resogg";
                    avg.tmediaplayer.play(1, filename, false, fadeLen);
                } else if ("voice".equals(scriptCommand[0])) {
                    // "wait" clears the recorded voice before waiting. Any other word records the
                    // voice, which the log entry for the next message takes, and plays it only
                    // when the volume is above 0, voice mode is on and skipping is off.
                    if ("stop".equals(scriptCommand[1])) {
                        avg.tmediaplayer.stop(TMediaPlayer.ChannelVoice,true);
                    } else if ("wait".equals(scriptCommand[1])) {
                        avg.localdata.script.setVoice(null);
                        avg.startVoiceWait();
                        break;
                    } else {
                        avg.localdata.script.setVoice(scriptCommand[1]);
                        if (avg.globaldata.environment.getVoiceVolume() > 0) {
                            if (avg.globaldata.environment.getVoiceMode() && !avg.isSkip()) {
                                avg.tmediaplayer.playVoice(scriptCommand[1]);
                            }
                        }
                    }
                } else if ("setmemory".equals(scriptCommand[0])) {
                    avg.globaldata.flags.setMemoryFlag(TF.strToInt(scriptCommand[1]), true);
                } else if ("endmemory".equals(scriptCommand[0])) {
                    // Outside memory mode this command is ignored and the script goes on.
                    if(avg.isMemorymodeFlag()) {
                        avg.cleanScript();
                        avg.setPhase(TStatus.PTitleMemoryModeReturn);
                        break;
                    }
                } else if ("if".equals(scriptCommand[0])) {
                    // "#if expr label" jumps when true and does nothing when false. "#if expr"
                    // alone goes on into the block when true; when false it moves past the
                    // matching #else or #endif.
                    if (checkExpression(scriptCommand[1])) {
                        if (scriptCommand.length >= 3) {
                            // A failed jump has already put scriptCounter back on this line, so
                            // ending the tick retries the command on the next one.
                            if (!gotoLabelorFile(scriptCommand[2])) {
                                break;
                            }
                        }
                    } else {
                        if (scriptCommand.length < 3) {
                            scriptCounter = gotoElse(scriptCounter);
                        }
                    }
                } else if ("else".equals(scriptCommand[0])) {
                    // Reaching #else means the true branch has finished, so control moves past the
                    // matching #endif.
                    scriptCounter = gotoEndif(scriptCounter);
                } else if ("endif".equals(scriptCommand[0])) {
                    
                } else if ("goto".equals(scriptCommand[0])) {
                    if (!gotoLabelorFile(scriptCommand[1])) {
                        break;
                    }
                } else if ("next".equals(scriptCommand[0])) {
                    // Records this command's line, saves to slot 0 and only then loads the next
                    // file; "next2" does the same without saving.
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                    if (!nextScript(scriptCommand[1])) {
                        break;
                    }
                } else if ("next2".equals(scriptCommand[0])) {
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    if (!nextScript(scriptCommand[1])) {
                        break;
                    }
                    
                } else if ("call".equals(scriptCommand[0])) {
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                    // Word 1 is "file" or "file:label". callScript stores the return point, and
                    // the label is then searched in the new file, falling back to loading a file
                    // of that name.
                    String[] fileAndLabel = scriptCommand[1].split(":");
                    if (!callScript(fileAndLabel[0])) {
                        break;
                    }
                    if (fileAndLabel.length >= 2) {
                        gotoLabelorFile(fileAndLabel[1]);
                    }
                } else if ("call2".equals(scriptCommand[0])) {
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    String[] fileAndLabel = scriptCommand[1].split(":");
                    if (!callScript(fileAndLabel[0])) {
                        break;
                    }
                    if (fileAndLabel.length >= 2) {
                        gotoLabelorFile(fileAndLabel[1]);
                    }
                } else if ("return".equals(scriptCommand[0])) {
                    // Records the line and saves before returning; "return2" returns without
                    // saving.
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                    if (!returnScript()) {
                        break;
                    }
                } else if ("return2".equals(scriptCommand[0])) {
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    if (!returnScript()) {
                        break;
                    }
                } else if ("select".equals(scriptCommand[0])) {
                    // Menus stop skip and auto mode unless debugFlag is set, so a choice is never
                    // passed over.
                    if (!avg.debugFlag) {
                        avg.setSkipFlag(false);
                        avg.setAutoFlag( false);
                        avg.tcanvas.setIconMode(0);
                    }
                    vibrate(VibrateCount);
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                    
                    // Every word after the command is a label, and the captions are on the lines
                    // after the command. When no option is shown, tick goes on past the caption
                    // lines.
                    if (setSelectMenu(scriptCommand.length - 1, -1, -1, 1)) {
                        avg.tSelect.makeSelect(select);
                        avg.setPhase(TStatus.PSelectTick);
                        break;
                    }
                } else if ("fselect".equals(scriptCommand[0])) {
                    if (!avg.debugFlag) {
                        avg.setSkipFlag(false);
                        avg.setAutoFlag(false);
                        avg.tcanvas.setIconMode(0);
                    }
                    vibrate(VibrateCount);
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                    
                    // Words 1 and 2 are flag references giving the shown and enabled bit masks,
                    // and labels start at word 3. For example, with f5 holding 3, only options 0
                    // and 1 are shown.
                    if (setSelectMenu(scriptCommand.length - 3, getFlag(analysisFlag(scriptCommand[1])),
                            getFlag(analysisFlag(scriptCommand[2])), 3)) {
                        avg.tSelect.makeSelect(select);
                        avg.setPhase(TStatus.PSelectTick);
                        break;
                    }
                } else if ("setselect".equals(scriptCommand[0])) {
                    selectNo = TF.strToInt(scriptCommand[1]);
                } else if ("offskip".equals(scriptCommand[0])) {
                    avg.setSkipFlag( false);
                    avg.setAutoFlag(false);
                    avg.tcanvas.setIconMode(0);
                } else if ("map0".equals(scriptCommand[0])) {
                    // Hides the message window and saves before the map takes over; map0 and map1
                    // differ only in the map number.
                    vibrate(VibrateCount);
                    avg.tMessage.meswin.setVisible( false);
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                    avg.tMap.start(0);
                    break;
                } else if ("map1".equals(scriptCommand[0])) {
                    vibrate(VibrateCount);
                    avg.tMessage.meswin.setVisible( false);
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                    avg.tMap.start(1);
                    break;
                } else if ("map".equals(scriptCommand[0])) {
                    // "clean" stops skip and auto, saves, resets the map and continues the script;
                    // only "start" ends the tick.
                    if ("clean".equals(scriptCommand[1])) {
                        avg.setSkipFlag( false);
                        avg.setAutoFlag( false);
                        avg.tcanvas.setIconMode(0);
                        avg.localdata.script.getStatus().setName2(scriptNameSave);
                        avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                        avg.tSaveLoad.save(0);
                        avg.tGeneralMap.initialize();
                        System.gc();
                    } else if ("bg".equals(scriptCommand[1])) {
                        avg.tGeneralMap.setBG(BGPath + scriptCommand[2] + BGExt);
                    } else if ("set".equals(scriptCommand[1])) {
                        // Word 6 is a condition expression; the item is added only when it is
                        // true, and word 7 is an optional extra.
                        if (checkExpression(scriptCommand[6])) {
                            avg.tGeneralMap.setItem(TF.strToInt(scriptCommand[2]), scriptCommand[3],
                                    TF.strToInt(scriptCommand[4]), TF.strToInt(scriptCommand[5]),
                                    ((scriptCommand.length < 8) ? null : scriptCommand[7]));
                        }
                    } else if ("disabled".equals(scriptCommand[1])) {
                        avg.tGeneralMap.setDisabled( TF.strToInt(scriptCommand[2]));
                    } else if ("enabled".equals(scriptCommand[1])) {
                        avg.tGeneralMap.setEnabled( TF.strToInt(scriptCommand[2]));
                    } else if ("window".equals(scriptCommand[1])) {
                        avg.tGeneralMap.setWindow( TF.strToInt(scriptCommand[2]),
                                TF.strToInt(scriptCommand[3]), TF.strToInt(scriptCommand[4]));
                    } else if ("start".equals(scriptCommand[1])) {
                        vibrate(VibrateCount);
                        avg.tMessage.meswin.setVisible( false);
                        avg.tGeneralMap.start();
                        break;
                    }
                } else if ("title".equals(scriptCommand[0])) {
                    // Clears the script before switching to the title phase.
                    avg.cleanScript();
                    avg.setPhase(TStatus.PTitleStart);
                    break;
                } else if ("menu".equals(scriptCommand[0])) {
                    if ("enabled".equals(scriptCommand[1]) || "on".equals(scriptCommand[1])) {
                        avg.setGameMenuEnabled(true);
                    } else if ("disabled".equals(scriptCommand[1]) || "off".equals(scriptCommand[1])) {
                        avg.setGameMenuEnabled(false);
                    }
                } else if ("autosave".equals(scriptCommand[0])) {
                    if ("enabled".equals(scriptCommand[1]) || "on".equals(scriptCommand[1])) {
                        avg.localdata.script.setAutoSave(true);
                    } else if ("disabled".equals(scriptCommand[1]) || "off".equals(scriptCommand[1])) {
                        avg.localdata.script.setAutoSave(false);
                    }
                } else if ("mes".equals(scriptCommand[0])) {
                    // Novel mode (mode 1) fades the window while window mode toggles it at once.
                    // "cr" and "clear" keep the recorded message in step with the window, and
                    // every "mes" form ends the tick.
                    if ("on".equals(scriptCommand[1])) {
                        if (avg.tMessage.meswin.getMode() == 1) {
                            avg.tMessage.meswin.fadeVisible(true);
                        } else {
                            avg.tMessage.meswin.setVisible(true);
                        }
                    } else if ("off".equals(scriptCommand[1])) {
                        if (avg.tMessage.meswin.getMode() == 1) {
                            avg.tMessage.meswin.fadeVisible(false);
                        } else {
                            avg.tMessage.meswin.setVisible(false);
                        }
                    } else if ("cr".equals(scriptCommand[1])) {
                        avg.tMessage.meswin.setCR();
                        avg.localdata.script.setMessage(avg.localdata.script.getMessage() + "\n");
                    } else if ("clear".equals(scriptCommand[1])) {
                        avg.tMessage.meswin.clearString();
                        avg.localdata.script.setMessage("");
                    }
                    break;
                } else if ("mesmode".equals(scriptCommand[0])) {
                    // Window mode takes an optional frame image number that defaults to 0; novel
                    // mode clears the recorded message because it starts a new page.
                    if ("window".equals(scriptCommand[1])) {
                        if (scriptCommand.length > 2) {
                            avg.localdata.script.setFrameImage(TF.strToInt(scriptCommand[2]));
                        } else {
                            avg.localdata.script.setFrameImage(0);
                        }
                        avg.tMessage.meswin.setMode(0);
                    } else if ("novel".equals(scriptCommand[1])) {
                        avg.tMessage.meswin.setMode(1);
                        avg.localdata.script.setMessage("");
                    }
                    break;
                } else if ("fontsize".equals(scriptCommand[0])) {
                    if ("default".equals(scriptCommand[1])) {
                        // "default" passes size 0.
                        avg.tMessage.meswin.setFontSize(0);
                    } else {
                        avg.tMessage.meswin.setFontSize(TF.strToInt(scriptCommand[1]));
                    }
                    break;
                } else if ("savetitle".equals(scriptCommand[0])) {
                    avg.localdata.script.setSaveTitle(scriptCommand[1]);
                } else if ("savepoint".equals(scriptCommand[0])) {
                    avg.localdata.script.getStatus().setName2(scriptNameSave);
                    avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    avg.tSaveLoad.save(0);
                } else if ("vibration".equals(scriptCommand[0])) {
                    // The vibration mode is checked here and again inside vibrate().
                    if (avg.globaldata.environment.getVibrationMode()) {
                        vibrate(TF.strToInt(scriptCommand[1]));
                    }
                } else if ("wait".equals(scriptCommand[0])) {
                    // Stores an absolute deadline word 1 milliseconds ahead; the wait phase
                    // compares the clock against it.
                    scriptWaitTimer = System.currentTimeMillis() + TF.strToInt(scriptCommand[1]);
                    avg.setPhase(TStatus.PWaitTick);
                    break;
                } else if ("wait2".equals(scriptCommand[0])) {
                    scriptWaitTimer = System.currentTimeMillis() + TF.strToInt(scriptCommand[1]);
                    avg.setPhase(TStatus.PWait2Tick);
                    break;
                } else if ("keywait".equals(scriptCommand[0])) {
                    avg.startKeyWait();
                    break;
                } else if ("staff".equals(scriptCommand[0])) {
                    avg.setSkipFlag( false);
                    avg.setAutoFlag(false);
                    avg.tcanvas.setIconMode(0);
                    // Word 1 sets the staff roll colour and otherwise settings.staffRollColor is
                    // used; skip and auto are stopped first.
                    avg.tStaffRoll.start((scriptCommand.length >= 2) ? TF.strToInt(scriptCommand[1]) : avg.settings.staffRollColor);
                    break;
                } else if ("movie".equals(scriptCommand[0])) {
                    avg.tmovie.play(scriptCommand[1]);
                    break;
                } else if ("buycheck".equals(scriptCommand[0])) {
                    // Only a word 2 of "android" starts the check, but the tick ends either way;
                    // the command needs at least three words.
                    if ("android".equals(scriptCommand[2])) {
                        avg.avgAuthentication();
                    }
                    break;
                } else if ("downloadfiles".equals(scriptCommand[0])) {
                    avg.tDownloadFiles2.start(true);
                    break;
                } else if ("storedialog".equals(scriptCommand[0])) {
                    avg.ttitlemenu.showPurchaseDialog();
                    break;
                } else if ("clearboughtflag".equals(scriptCommand[0])) {
                    avg.authentication.bought = false;
                    avg.authentication.save();
                } else if ("cleartext".equals(scriptCommand[0])) {
                    avg.tcanvas.clearStringArray();
                } else if ("text".equals(scriptCommand[0])) {
                    // Word 1 is the text, which is lowercase because command words are lowercased,
                    // and words 2 to 5 are numbers passed on.
                    avg.tcanvas.addStringArray(
                            scriptCommand[1],
                            TF.strToInt(scriptCommand[2]), TF.strToInt(scriptCommand[3]),
                            TF.strToInt(scriptCommand[4]), TF.strToInt(scriptCommand[5]));
                } else if ("text1".equals(scriptCommand[0])) {
                    // The expression value is right-aligned in six columns, so 42 shows as "
                    // 42".
                    avg.tcanvas.addStringArray(
                            String.format("%6d", getExpression(scriptCommand[1])),
                            TF.strToInt(scriptCommand[2]), TF.strToInt(scriptCommand[3]),
                            TF.strToInt(scriptCommand[4]), TF.strToInt(scriptCommand[5]));
                } else if ("textf1".equals(scriptCommand[0])) {
                    // Word 1 is a format string, and since words are split on spaces and
                    // lowercased it can hold neither; "%03d" with a value of 7 gives "007".
                    avg.tcanvas.addStringArray(
                            String.format(scriptCommand[1], getExpression(scriptCommand[2])),
                            TF.strToInt(scriptCommand[3]), TF.strToInt(scriptCommand[4]),
                            TF.strToInt(scriptCommand[5]), TF.strToInt(scriptCommand[6]));
                } else if ("textf2".equals(scriptCommand[0])) {
                    avg.tcanvas.addStringArray(
                            String.format(scriptCommand[1], getExpression(scriptCommand[2]), getExpression(scriptCommand[3])),
                            TF.strToInt(scriptCommand[4]), TF.strToInt(scriptCommand[5]),
                            TF.strToInt(scriptCommand[6]), TF.strToInt(scriptCommand[7]));
                } else if ("clearmtext".equals(scriptCommand[0])) {
                    avg.tcanvas.clearStringArrayMes();
                } else if ("mtext".equals(scriptCommand[0])) {
                    avg.tcanvas.addStringArrayMes(scriptCommand[1]);
                } else if ("mtextf1".equals(scriptCommand[0])) {
                    avg.tcanvas.addStringArrayMes(
                            String.format(scriptCommand[1], getExpression(scriptCommand[2])));
                } else if ("mtextf2".equals(scriptCommand[0])) {
                    avg.tcanvas.addStringArrayMes(
                            String.format(scriptCommand[1], getExpression(scriptCommand[2]), getExpression(scriptCommand[3])));
                } else if ("set".equals(scriptCommand[0])) {
                    // Word 1 names the target flag and word 2 the source, which may be a literal,
                    // so "#set f3 10" stores 10 in local flag 3; a literal target is ignored.
                    setFlag(analysisFlag(scriptCommand[1]), getFlag(analysisFlag(scriptCommand[2])));
                } else if ("add".equals(scriptCommand[0])) {
                    FlagParam param1 = analysisFlag(scriptCommand[1]);
                    FlagParam param2 = analysisFlag(scriptCommand[2]);
                    
                    // Both operands are read before the write, so "#add f1 f1" doubles local flag
                    // 1.
                    setFlag(param1, (getFlag(param1) + getFlag(param2)));
                } else if ("sub".equals(scriptCommand[0])) {
                    FlagParam param1 = analysisFlag(scriptCommand[1]);
                    FlagParam param2 = analysisFlag(scriptCommand[2]);
                    
                    setFlag(param1, (getFlag(param1) - getFlag(param2)));
                } else if ("mul".equals(scriptCommand[0])) {
                    FlagParam param1 = analysisFlag(scriptCommand[1]);
                    FlagParam param2 = analysisFlag(scriptCommand[2]);
                    
                    setFlag(param1, (getFlag(param1) * getFlag(param2)));
                } else if ("div".equals(scriptCommand[0])) {
                    FlagParam param1 = analysisFlag(scriptCommand[1]);
                    FlagParam param2 = analysisFlag(scriptCommand[2]);
                    
                    int quotient = 0;
                    
                    // Division by zero throws ArithmeticException, which is caught so the target
                    // becomes 0; other quotients truncate toward zero, so -7 / 2 gives -3.
                    try {
                        quotient = getFlag(param1) / getFlag(param2);
                    } catch (Exception e) {
                        quotient = 0;
                    }
                    setFlag(param1, quotient);
                } else if ("and".equals(scriptCommand[0])) {
                    FlagParam param1 = analysisFlag(scriptCommand[1]);
                    FlagParam param2 = analysisFlag(scriptCommand[2]);
                    
                    setFlag(param1, (getFlag(param1) & getFlag(param2)));
                } else if ("or".equals(scriptCommand[0])) {
                    FlagParam param1 = analysisFlag(scriptCommand[1]);
                    FlagParam param2 = analysisFlag(scriptCommand[2]);
                    
                    setFlag(param1, (getFlag(param1) | getFlag(param2)));
                } else if ("xor".equals(scriptCommand[0])) {
                    FlagParam param1 = analysisFlag(scriptCommand[1]);
                    FlagParam param2 = analysisFlag(scriptCommand[2]);
                    
                    setFlag(param1, (getFlag(param1) ^ getFlag(param2)));
                } else if ("rnd".equals(scriptCommand[0])) {
                    FlagParam param1 = analysisFlag(scriptCommand[1]);
                    FlagParam param2 = analysisFlag(scriptCommand[2]);
                    
                    // For a positive n the result is 0 to n-1, so 6 gives 0 to 5; 0 gives 0.
                    int value = (int)(Math.random() * getFlag(param2));
                    setFlag(param1, value);
                } else if ("dmg".equals(scriptCommand[0])) {
                    
                    FlagParam param1 = analysisFlag(scriptCommand[1]);
                    FlagParam param2 = analysisFlag(scriptCommand[2]);
                    // Adds a random 0 to 99 to the source value.
                    int value = getFlag(param2) + (int)(Math.random() * 100);
                    setFlag(param1, value);
                    
                }
                
            } else if (ScMessage == result || ScMessageNoWait == result) {
                // The block's lines are joined with newlines into one message.
                String message = scriptmessage.get(0);
                for ( int i = 1; i < scriptmessage.size(); i++) {
                    if (null == scriptmessage.get(i)) {
                        break;
                    }
                    message = message + "\n" + scriptmessage.get( i);
                }
                
                // Novel mode records the line after the block, so a load does not show it again,
                // and appends to the recorded text; a Normal end adds a newline and a Continue end
                // does not.
                if (avg.tMessage.meswin.getMode() == 1) {
                    avg.localdata.script.getStatus().setName2(avg.localdata.script.getStatus().getName());
                    avg.localdata.script.getStatus().setCounter(scriptCounter);
                    avg.tlog.add(message, avg.localdata.script.getVoice());
                    
                    if (MessageEndCodeNormal == messageEndCode) {
                        message = message + "\n";
                    }
                    avg.localdata.script.setMessage(avg.localdata.script.getMessage()+message);
                    
                } else {
                    // With scriptLoadType 0 the save point is the line where this pass began, so a
                    // load shows the message again; otherwise it is the line after the block.
                    if (0 == avg.settings.scriptLoadType) {
                        avg.localdata.script.getStatus().setName2(scriptNameSave);
                        avg.localdata.script.getStatus().setCounter(scriptCounterSave);
                    } else {
                        avg.localdata.script.getStatus().setName2(avg.localdata.script.getStatus().getName());
                        avg.localdata.script.getStatus().setCounter(scriptCounter);
                    }
                    avg.tlog.add(message, avg.localdata.script.getVoice());
                    avg.localdata.script.setMessage(message);
                }
                
                avg.tMessage.meswin.setString(message);
                avg.tMessage.meswin.setKeyWait(true);
                // Only ScMessage waits for a key; a '+' ending gives the no-wait form.
                avg.tMessage.startMessage(ScMessage == result);
                avg.tKey.clearKeyCode();
                
                // After a '*' ending, scriptCounter equals that '*' line's list entry, so the
                // third '*' under "#kidoku 100" uses read flag 102. A '+' ending matches no entry
                // and records nothing.
                if (kidokuOffset >= 0) {
                    for(int i = 0; i < kidokuPointerList.length; i++) {
                        if (kidokuPointerList[i] == scriptCounter) {
                            // Skipping stops at unread text unless the skip-all setting is on; the
                            // flag is set afterwards, so the next pass skips it.
                            if (avg.getSkipFlag() && !avg.globaldata.environment.getSkipMode() && !avg.globaldata.flags.getKidokuFlag(kidokuOffset + i)) {
                                avg.setSkipFlag(false);
                                avg.tcanvas.setIconMode(0);
                            }
                            avg.globaldata.flags.setKidokuFlag(kidokuOffset + i, true);
                            break;
                        }
                    }
                } else if (avg.getSkipFlag() && !avg.globaldata.environment.getSkipMode()) {
                    avg.setSkipFlag(false);
                    avg.tcanvas.setIconMode(0);
                }
                
                // Showing a message always ends the tick.
                break;
            }
        } while(scriptSource != null && scriptCounter < scriptSource.size());
    }
    
    /**
     * Does nothing when vibration is turned off in the settings.
     */
    private void vibrate(long milliSec) {
       if (avg.globaldata.environment.getVibrationMode()) {
          Vibrator vibrator = (Vibrator)avg.getSystemService(Context.VIBRATOR_SERVICE);
          vibrator.vibrate(milliSec);
       }
    }
    
    /**
     * A label in the current file sets scriptCounter to its own line; that "#label" line then
     * matches no command and is passed over. Otherwise the name is loaded as a file, and false
     * means both failed.
     */
    public boolean gotoLabelorFile(String name) {
        int line = gotoLabel(name);
        
        if (line != -1) {
            scriptCounter = line;
            return true;
        }
        
        return nextScript(name);
    }
    
    /**
     * Scans from the top, so the first matching "#label" wins. The label text is lowercased before
     * comparing, so the argument must already be lowercase, as command words are.
     */
    private int gotoLabel(String label) {
        int line;
        
        for (line = 0; line < scriptSource.size(); line++) {
            int size = scriptSource.get(line).length();
            int pos = TF.skipSpace(scriptSource.get(line), 0);
            
            // Only five characters after '#' are compared, case-insensitively, and the label name
            // is the next word after any spaces.
            if (pos < size && '#' == scriptSource.get(line).charAt(pos++) &&
                    size >= pos+5 && "label".equals(scriptSource.get(line).substring(pos, pos+5).toLowerCase())) {
                int p = TF.skipSpace(scriptSource.get(line), pos+5);
                int p2 = TF.skipWord(scriptSource.get(line), p);
                String l = scriptSource.get(line).substring(p, p2).toLowerCase();
                if (label.equals(l)) {
                    break;
                }
            }
        }
        if (line < scriptSource.size()) {
            return line;
        }
        
        return -1;
    }
    
    /**
     * Returns the line after the #endif that matches the current level, or -1 if there is none. A
     * nested #if is skipped whole through recursion, and an #else at this level is passed over.
     */
    private int gotoEndif(int line) {
        while (line < scriptSource.size()) {
            int size = scriptSource.get(line).length();
            int pos = TF.skipSpace(scriptSource.get(line), 0);
            
            if (pos < size && '#' == scriptSource.get(line).charAt(pos++)) {
                // #endif is tested before #if because "if" is also the start of "ifx"-style
                // prefixes compared here by two characters.
                if (size >= pos+5 && "endif".equals(scriptSource.get(line).substring(pos, pos+5).toLowerCase())) {
                    return line+1;
                } else if (size >= pos+2 && "if".equals(scriptSource.get(line).substring(pos, pos+2).toLowerCase())) {
                    line = gotoEndif(line+1);
                    continue;
                }
            }
            line++;
        }
        return -1;
    }
    
    /**
     * Returns the line after the first #else or #endif at this nesting level. For lines "#if b",
     * "#endif", "#else" starting at the first, the nested pair is skipped and the result is the
     * line after "#else".
     */
    private int gotoElse(int line) {
        while (line < scriptSource.size()) {
            int size = scriptSource.get(line).length();
            int pos = TF.skipSpace(scriptSource.get(line), 0);
            
            if (pos < size && '#' == scriptSource.get(line).charAt(pos++)) {
                if (size >= pos+4 && "else".equals(scriptSource.get(line).substring(pos, pos+4).toLowerCase())) {
                    return line + 1;
                } else if (size >= pos+5 && "endif".equals(scriptSource.get(line).substring(pos, pos+5).toLowerCase())) {
                    return line + 1;
                } else if (size >= pos+2 && "if".equals(scriptSource.get(line).substring(pos, pos+2).toLowerCase())) {
                    line = gotoEndif(line + 1);
                    continue;
                }
            }
            line++;
        }
        return -1;
    }
    
    public boolean nextScript(String fileName) {
        String name = avg.localdata.script.getStatus().getName();
        
        if (!loadScript(fileName)) {
            avg.localdata.script.getStatus().setName(name);
            --scriptCounter;
            return false;
        }
        
        avg.localdata.script.getStatus().setName2(fileName);
        avg.localdata.script.getStatus().setCounter(0);
        return true;
    }
    
    /**
     * The saved counter already points past the call line, so returning resumes after it. The
     * status is pushed only when the load succeeds; on failure the counter goes back onto the call
     * line for a retry.
     */
    private boolean callScript(String fileName) {
        ScriptStatus ss = new ScriptStatus();
        ss.name = avg.localdata.script.getStatus().getName();
        ss.counter = scriptCounter;
        
        if (!loadScript(fileName)) {
            avg.localdata.script.getStatus().setName(ss.name);
            scriptCounter = ss.counter;
            --scriptCounter;
            return false;
        }
        
        avg.localdata.script.pushStack(ss);
        return true;
    }

    /**
     * Reloads the file named in the popped status and restores its counter. If that load fails,
     * the status is pushed back and the return line is retried next tick.
     */
    private boolean returnScript() {
        ScriptStatus ss = avg.localdata.script.popStack();
        String name = avg.localdata.script.getStatus().getName();
        
        if (!loadScript(ss.name)) {
            avg.localdata.script.pushStack(ss);
            avg.localdata.script.getStatus().setName(name);
            --scriptCounter;
            return false;
        }
        
        scriptCounter = ss.counter;
        return true;
    }
    
    /**
     * Bit i of shownFlags shows option i. In memory mode, bit i of the select flags recorded for
     * selectNo must also be set. An option is enabled when bit i is set in both shownFlags and
     * enabledFlags. Example: shownFlags 5 with three options shows options 0 and 2. int shifts use
     * i mod 32, so only the first 32 options have distinct bits.
     */
    private boolean setSelectMenu(int max, int shownFlags, int enabledFlags, int labelStart) {
        // shown[i] records the filter result so the second pass builds only the visible options.
        boolean[] shown = new boolean[max];
        int count = 0;
        
        for (int i = 0; i < max; i++) {
            int bit = 1 << i;
            
            if ((shownFlags & bit) == 0 || 
                    (avg.isMemorymodeFlag()
                    && (bit & avg.globaldata.flags.getSelectFlag(selectNo)) == 0)) {
                shown[i] = false;
            } else {
                shown[i] = true;
                count++;
            }
        }
        
        // With nothing shown, the menu's caption lines (one per option) are skipped, and false
        // lets tick carry on.
        if (0 == count) {
            scriptCounter = scriptCounter + max;
            return false;
        }
        
        select = new Select[count];
        
        count = 0;
        
        for (int i = 0; i < max; i++) {
            if (shown[i]) {
                select[count] = new Select();
                select[count].label = scriptCommand[i + labelStart];
                // Each option takes one caption line from the script with leading space removed;
                // the counter advances for hidden options too, so it always ends after all
                // captions.
                select[count].caption = scriptSource.get(scriptCounter).substring(
                        TF.skipSpace(scriptSource.get(scriptCounter), 0), scriptSource.get(scriptCounter).length());
                // The original option position, not the visible one, is what the select flags
                // store.
                select[count].index = (byte)i;
                select[count].enabled = (0 != (shownFlags & enabledFlags & 1 << i));
                count++;
            }
            scriptCounter++;
        }
        return true;
    }
    
    /**
     * num is the position among the shown options. The label is tried in this file, then as a
     * script file. If that file cannot be loaded, the status name is set to its path, and the
     * phases PScriptLoad and PScriptWaitedToRead are set around setPhaseStack().
     */
    public void decidedSelectMenu(int num) {
        
        LogUtil.log("--decidedSelectMenu");
        
        // A label that is neither in this file nor loadable falls to the download path: the
        // expected script path is stored and the load phases are set around the phase stack.
        if (!gotoLabelorFile(select[num].label)) {
            LogUtil.log("--decidedSelectMenu:http");
            avg.localdata.script.getStatus().setName(ScriptPath + select[num].label + ScriptExt);
            avg.setPhase(TStatus.PScriptLoad);
            avg.setPhaseStack();
            avg.setPhase(TStatus.PScriptWaitedToRead);
        } else {
            avg.setPhase(TStatus.PScriptTick);
        }

        // Records which original option was taken when select-flag recording is on; memory mode
        // later filters menus by these bits.
        if (avg.isSelectFlag()) {
            avg.globaldata.flags.addSelectFlag(selectNo, select[num].index);
        }
        
        // Local flag 0 receives the position among the shown options, so scripts can branch on f0
        // after a menu.
        avg.localdata.flags.setLocalFlag(0, num);
    }
    
    /**
     * Only the first character is checked, case-insensitively. 's', 't', 'f' and 'w' parse the
     * rest as an index, 'b', 'd', 'p', 'm' and 'a' ignore the rest and return state as a Value,
     * and anything else parses the whole string as a literal. For example, "s12" is global 12 and
     * "-5" is the value -5; an empty string throws.
     */
    private FlagParam analysisFlag(String str) {
        int i = 0;
        char c = str.charAt(0);
        FlagParam p = new FlagParam();
        
        if ('s' == c || 'S' == c) {
            p.type = FlagTypeGlobal;
            i = 1;
        } else if ('t' == c || 'T' == c) {
            p.type = FlagTypeTitleMenu;
            i = 1;
        } else if ('f' == c || 'F' == c) {
            p.type = FlagTypeLocal;
            i = 1;
        } else if ('w' == c || 'W' == c) {
            p.type = FlagTypeLocal2;
            i = 1;
        } else if ('b' == c || 'B' == c) {
            p.type = FlagTypeValue;
            i = 0;
            p.index = avg.authentication.bought ? 1 : 0;
            return p;
        } else if ('d' == c || 'D' == c) {
            p.type = FlagTypeValue;
            i = 0;
            p.index = avg.globaldata.environment.getDownloadedFiles();
            return p;
        } else if ('p' == c || 'P' == c) {
            p.type = FlagTypeValue;
            i = 0;
            p.index = avg.isSkip() ? 1 : 0;
            return p;
        } else if ('m' == c || 'M' == c) {
            p.type = FlagTypeValue;
            i = 0;
            p.index = avg.isMemorymodeFlag() ? 1 : 0;
            return p;
        } else if ('a' == c || 'A' == c) {
            p.type = FlagTypeValue;
            i = 0;
            p.index = avg.settings.adultMode ? 1 : 0;
            return p;
        } else {
            p.type = FlagTypeValue;
            i = 0;
        }
        p.index = TF.strToInt(str.substring(i, str.length()));
        
        return p;
    }
    
    private int getFlag(FlagParam param) {
        if (FlagTypeGlobal == param.type) {
            return avg.globaldata.flags.getGlobalFlag(param.index);
        } else if (FlagTypeTitleMenu == param.type) {
            return (avg.globaldata.flags.getTitleMenuFlag(param.index)) ? 1 : 0;
        } else if (FlagTypeLocal == param.type) {
            return avg.localdata.flags.getLocalFlag(param.index);
        } else if (FlagTypeLocal2 == param.type) {
            // 'w' flags share the local array after the first localFlagSize entries, so w0 is the
            // slot right after the 'f' range.
            return avg.localdata.flags.getLocalFlag(avg.settings.localFlagSize + param.index);
        } else {
            // For Value the index field carries the number itself.
            return param.index;
        }
    }
    
    /**
     * Value references are not stored, so a literal or state letter as a target does nothing;
     * title-menu flags keep only value != 0.
     */
    private void setFlag(FlagParam param, int value) {
        if (FlagTypeGlobal == param.type) {
            avg.globaldata.flags.setGlobalFlag(param.index, value);
        } else if (FlagTypeTitleMenu == param.type) {
            avg.globaldata.flags.setTitleMenuFlag(param.index, (value != 0));
        } else if (FlagTypeLocal == param.type) {
            avg.localdata.flags.setLocalFlag(param.index, value);
        } else if (FlagTypeLocal2 == param.type) {
            avg.localdata.flags.setLocalFlag(avg.settings.localFlagSize + param.index, value);
        }
    }
    
    
    /**
     * The first pass finds the "#kidoku N" line, with the last one winning, and counts '*' lines;
     * the second pass records the line after each one. The number must start exactly one character
     * after "#kidoku", so "#kidoku 120" gives 120 and two spaces give no number.
     */
    private void initializeKidoku() {
        kidokuOffset = -1;
        int count = 0;
        
        for (int line = 0; line < scriptSource.size(); line++) {
            String s = scriptSource.get(line);
            int pos = TF.skipSpace(s, 0);
            
            if (pos + 7 <= s.length()) {
                if ("#kidoku".equals(s.substring(pos, pos+7).toLowerCase())) {
                    pos = pos + 7 + 1;
                    int pos2;
                    
                    for (pos2 = pos; pos2 < s.length(); pos2++) {
                        char c = s.charAt(pos2);
                        if (('0' > c) || (c > '9')) {
                            break;
                        }
                    }
                    if (pos < pos2) {
                        kidokuOffset = TF.strToInt(s.substring(pos, pos2));
                    }
                }
            }
            if (pos < s.length()) {
                if ('*' == s.charAt(pos)) {
                    count++;
                }
            }
        }
        // Without #kidoku the list is not rebuilt; tick only reads it when the offset is 0 or
        // more.
        if (-1 == kidokuOffset) {
            return;
        }
        kidokuPointerList = new int[count];
        
        int n = 0;
        for (int line = 0; line < scriptSource.size(); line++) {
            String s = scriptSource.get(line);
            int pos = TF.skipSpace(s, 0);
            if (pos < s.length()) {
                if ('*' == s.charAt(pos)) {
                    kidokuPointerList[n++] = line + 1;
                }
            }
        }
    }
    
    /**
     * Returns true when the expression's value is nonzero. For "f1==3" the tree is "==" with left
     * "f1" and right "3", stackTree holds "==", "3", "f1", and popping pushes f1, pushes 3, then
     * compares them.
     */
    public boolean checkExpression(String expression) {
        Node tree = new Node();
        
        tree.expression = null;
        tree.left = null;
        tree.right = null;
        tree.expression = expression;
        
        divideExpression(tree);
        
        int c = 0;
        
        stackTreePointer = 0;
        stackPolishPointer = 0;
        traverseTree(tree);
        
        // Popping stackTree gives the nodes in post-order, so each operator finds its operands on
        // top of stackPolish, right operand above left.
        while(0 < stackTreePointer) {
            String name = popStackTree();
            
            if ("||".equals(name)) {
                // The non-short-circuit '|' makes both pops always happen; with "||" a true first
                // value would leave the second operand on the stack and misalign the rest.
                if (popStackPolish() != 0 | popStackPolish() != 0) {
                    c = 1;
                } else {
                    c = 0;
                }
                pushStackPolish(c);
            } else if ("&&".equals(name)) {
                if (popStackPolish() == 0 | popStackPolish() == 0) {
                    c = 0;
                } else {
                    c = 1;
                }
                pushStackPolish(c);
            } else if ("|".equals(name)) {
                c = popStackPolish();
                c |= popStackPolish();
                pushStackPolish(c);
            } else if ("^".equals(name)) {
                c = popStackPolish();
                c ^= popStackPolish();
                pushStackPolish(c);
            } else if ("&".equals(name)) {
                c = popStackPolish();
                c &= popStackPolish();
                pushStackPolish(c);
            } else if ("==".equals(name)) {
                if (popStackPolish() != popStackPolish()) {
                    c = 0;
                } else {
                    c = 1;
                }
                pushStackPolish(c);
            } else if ("!=".equals(name)) {
                if (popStackPolish() == popStackPolish()) {
                    c = 0;
                } else {
                    c = 1;
                }
                pushStackPolish(c);
            } else if ("<".equals(name)) {
                c = popStackPolish();
                if (popStackPolish() >= c) {
                    c = 0;
                } else {
                    c = 1;
                }
                pushStackPolish(c);
            } else if (">".equals(name)) {
                c = popStackPolish();
                if (popStackPolish() <= c) {
                    c = 0;
                } else {
                    c = 1;
                }
                pushStackPolish(c);
            } else if ("<=".equals(name)) {
                c = popStackPolish();
                if (popStackPolish() > c) {
                    c = 0;
                } else {
                    c = 1;
                }
                pushStackPolish(c);
            } else if (">=".equals(name)) {
                c = popStackPolish();
                if (popStackPolish() < c) {
                    c = 0;
                } else {
                    c = 1;
                }
                pushStackPolish(c);
            } else if ("+".equals(name)) {
                c = popStackPolish();
                c += popStackPolish();
                pushStackPolish(c);
            } else if ("-".equals(name)) {
                c = popStackPolish();
                // The first pop is the right operand, so the result is left minus right; "/" and
                // "%" keep the same order and throw on a zero divisor.
                c = popStackPolish() - c;
                pushStackPolish(c);
            } else if ("*".equals(name)) {
                c = popStackPolish();
                c *= popStackPolish();
                pushStackPolish(c);
            } else if ("/".equals(name)) {
                c = popStackPolish();
                c = popStackPolish() / c;
                pushStackPolish(c);
            } else if ("%".equals(name)) {
                c = popStackPolish();
                c = popStackPolish() % c;
                pushStackPolish(c);
            } else if ("neg".equals(name)) {
                c = -(popStackPolish());
                pushStackPolish(c);
            } else if ("!".equals(name)) {
                if (popStackPolish() != 0) {
                    c = 0;
                } else {
                    c = 1;
                }
                pushStackPolish(c);
            } else if ("~".equals(name)) {
                c = popStackPolish();
                c = ~c;
                pushStackPolish(c);
            } else {
                // A leaf is read as a literal or flag reference through expressionToInt.
                c = expressionToInt(name);
                pushStackPolish(c);
            }
        }
        if (0 != (c = popStackPolish())) {
            return true;
        }
        return false;
    }
    
    /**
     * Same evaluation as checkExpression, but returns the integer itself. It is used for positions
     * and for numbers shown as text.
     */
    public int getExpression(String express) {
        Node tree = new Node();
        
        tree.expression = null;
        tree.left = null;
        tree.right = null;
        tree.expression = express;
        
        divideExpression(tree);
        
        stackTreePointer = 0;
        stackPolishPointer = 0;
        traverseTree(tree);
        
        int c = 0;
        
        while(0 < stackTreePointer) {
            String name = popStackTree();
            
            if ("||".equals(name)) {
                // Both operands are popped here too, whatever the first one holds, for the same
                // stack-alignment reason as in checkExpression.
                if (0 != popStackPolish() | 0 != popStackPolish()) {
                    c = 1;
                } else {
                    c = 0;
                }
                pushStackPolish(c);
            } else if ("&&".equals(name)) {
                if (0 == popStackPolish() | 0 == popStackPolish()) {
                    c = 0;
                } else {
                    c = 1;
                }
                pushStackPolish(c);
            } else if ("|".equals(name)) {
                c = popStackPolish();
                c |= popStackPolish();
                pushStackPolish(c);
            } else if ("^".equals(name)) {
                c = popStackPolish();
                c ^= popStackPolish();
                pushStackPolish(c);
            } else if ("&".equals(name)) {
                c = popStackPolish();
                c &= popStackPolish();
                pushStackPolish(c);
            } else if ("==".equals(name)) {
                if (popStackPolish() != popStackPolish()) {
                    c = 0;
                } else {
                    c = 1;
                }
                pushStackPolish(c);
            } else if ("!=".equals(name)) {
                if (popStackPolish() == popStackPolish()) {
                    c = 0;
                } else {
                    c = 1;
                }
                pushStackPolish(c);
            } else if ("<".equals(name)) {
                c = popStackPolish();
                if (popStackPolish() >= c) {
                    c = 0;
                } else {
                    c = 1;
                }
                pushStackPolish(c);
            } else if (">".equals(name)) {
                c = popStackPolish();
                if (popStackPolish() <= c) {
                    c = 0;
                } else {
                    c = 1;
                }
                pushStackPolish(c);
            } else if ("<=".equals(name)) {
                c = popStackPolish();
                if (popStackPolish() > c) {
                    c = 0;
                } else {
                    c = 1;
                }
                pushStackPolish(c);
            } else if (">=".equals(name)) {
                c = popStackPolish();
                if (popStackPolish() < c) {
                    c = 0;
                } else {
                    c = 1;
                }
                pushStackPolish(c);
            } else if ("+".equals(name)) {
                c = popStackPolish();
                c += popStackPolish();
                pushStackPolish(c);
            } else if ("-".equals(name)) {
                c = popStackPolish();
                c = popStackPolish() - c;
                pushStackPolish(c);
            } else if ("*".equals(name)) {
                c = popStackPolish();
                c *= popStackPolish();
                pushStackPolish(c);
            } else if ("/".equals(name)) {
                c = popStackPolish();
                c = popStackPolish() / c;
                pushStackPolish(c);
            } else if ("%".equals(name)) {
                c = popStackPolish();
                c = popStackPolish() % c;
                pushStackPolish(c);
            } else if ("neg".equals(name)) {
                c = -(popStackPolish());
                pushStackPolish(c);
            } else if ("!".equals(name)) {
                if (0 != popStackPolish()) {
                    c = 0;
                } else {
                    c = 1;
                }
                pushStackPolish(c);
            } else if ("~".equals(name)) {
                c = popStackPolish();
                c = ~c;
                pushStackPolish(c);
            } else {
                c = expressionToInt(name);
                pushStackPolish(c);
            }
        }
        System.gc();
        return popStackPolish();
    }
    
    /**
     * Splits node.expression at its lowest-priority operator into left and right children and
     * recurses. Unary operators get no left child, and the node's text becomes the operator or one
     * of the tokens "neg", "!" or "~" that the evaluators dispatch on. Text with no operator stays
     * a leaf.
     */
    private void divideExpression(Node node) {
        if (node == null) {
            return;
        }
        Operator op = getLowestPriorityOperatorPos(node.expression);
        
        if (op.pos == -1) {
            return;
        }
        
        Node left = null;
        Node right = new Node();
        
        if (op.operator == 0) {
            left = new Node();
            left.left = null;
            left.right = null;
            left.expression = node.expression.substring(0, op.pos);
            left.expression = removeExpressionBracket(left.expression);
            // One-character pieces are leaves and are not split further.
            if (1 < left.expression.length()) {
                divideExpression(left);
            }
        }
        
        right.left = null;
        right.right = null;
        right.expression = node.expression.substring(op.pos + op.size, node.expression.length());
        right.expression = removeExpressionBracket(right.expression);
        if (1 < right.expression.length()) {
            divideExpression(right);
        }
        
        // Ties go to the rightmost operator, so "10-3-2" splits at the second '-' into "10-3" and
        // "2", giving (10-3)-2 = 5.
        if (1 < node.expression.length()) {
            if (op.operator == 1) {
                node.expression = "neg";
            } else if (op.operator == 2) {
                node.expression = "!";
            } else if (op.operator == 3) {
                node.expression = "~";
            } else {
                node.expression = node.expression.substring(op.pos, op.pos+op.size);
            }
        }
        node.left = left;
        node.right = right;
        
    }
    /**
     * Finds the split point of an expression: the operator with the lowest priority value, where
     * each enclosing bracket level adds 12. Values are "=" 1, "||" 2, "&&" 3, "|" and "^" 4, "&" 6,
     * "==" and "!=" 7, relational 8, "+" and a binary "-" 9, "*", "/" and "%" 10, and unary "-",
     * "!" and "~" 12. Example: in "(a+b)*c" the "+" scores 9+12=21 and the "*" scores 10, so the
     * split is at "*".
     */
    private Operator getLowestPriorityOperatorPos(String express) {
        
        Operator ret = new Operator();
        ret.pos = -1;
        
        if (express == null) {
            return ret;
        }
        
        // Plain characters score 65536, which never beats the starting 0xffff, so an expression
        // without operators returns pos -1.
        int lowestPriority = 0xffff;
        int p = 0;
        int size = express.length();
        int numOfBrackets = 0;
        
        while (p < size) {
            char c = express.charAt(p);
            int priority = 0;
            int op = 0;
            int len = 2;
            
            if ('(' == c) {
                numOfBrackets++;
                p++;
                continue;
            } else if (')' == c) {
                numOfBrackets--;
                p++;
                continue;
            } else if ('|' == c) {
                if ('|' == express.charAt(p+1)) {
                    priority = 2;
                } else {
                    priority = 4;
                    len = 1;
                }
            } else if ('&' == c) {
                if ('&' == express.charAt(p+1)) {
                    priority = 3;
                } else {
                    priority = 6;
                    len = 1;
                }
            } else if ('^' == c) {
                priority = 4;
                len = 1;
            } else if ('=' == c) {
                if ('=' == express.charAt(p+1)) {
                    priority = 7;
                } else {
                    priority = 1;
                    len = 1;
                }
            } else if ('!' == c) {
                if ('=' == express.charAt(p+1)) {
                    priority = 7;
                } else {
                    priority = 12;
                    op = 2;
                    len = 1;
                }
            } else if ('<' == c) {
                if ('=' == express.charAt(p+1)) {
                    priority = 8;
                } else {
                    priority = 8;
                    len = 1;
                }
            } else if ('>' == c) {
                if ('=' == express.charAt(p+1)) {
                    priority = 8;
                } else {
                    priority = 8;
                    len = 1;
                }
            } else if ('+' == c) {
                priority = 9;
                len = 1;
            } else if ('-' == c) {
                // '-' is unary at the start, or after '(' or another operator character; in "3*-2"
                // the '-' scores 12, the '*' scores 10, and the split is at '*'.
                if (p == 0) {
                    priority = 12;
                    op = 1;
                    len = 1;
                } else {
                    char c2 = express.charAt(p-1);
                    if ( c2 != '=' && 
                            c2 != '|' && c2 != '&' && c2 != '^' && c2 != '!' && c2 != '<' && c2 != '>' &&
                            c2 != '+' && c2 != '-' && c2 != '*' && c2 != '/' && c2 != '%' && c2 != '(') {
                        priority = 9;
                        len = 1;
                    } else {
                        priority = 12;
                        op = 1;
                        len = 1;
                    }
                }
            } else if ('*' == c) {
                priority = 10;
                len = 1;
            } else if ('/' == c) {
                priority = 10;
                len = 1;
            } else if ('%' == c) {
                priority = 10;
                len = 1;
            } else if ('~' == c) {
                priority = 12;
                op = 3;
                len = 1;
            } else {
                priority = 65536;
                len = 1;
            }
            
            priority += 12 * numOfBrackets;
            // Using <= keeps the rightmost of equal priorities, which makes binary operators group
            // from the left.
            if(priority <= lowestPriority) {
                lowestPriority = priority;
                ret.pos = p;
                ret.size = len;
                ret.operator = op;
            }
            // Moving by the operator's length stops the second character of "==", "<=" and the
            // like from being scored again.
            p += len;
        }
        return ret;
    }
    
    /**
     * Strips outer brackets only when they enclose the whole text, repeating for nested pairs:
     * "((a))" becomes "a", while "(a)+(b)" is returned unchanged because the depth reaches 0
     * inside. An empty string throws at charAt(0).
     */
    private String removeExpressionBracket(String expression) {
        if (expression == null) {
            return expression;
        }
        
        int len = expression.length();
        if ('(' == expression.charAt(0) && ')' == expression.charAt(len-1)) {
            int depth = 1;
            
            for (int i = 1; i < len-1; i++) {
                if ('(' == expression.charAt(i)) {
                    depth++;
                }
                if (')' == expression.charAt(i)) {
                    depth--;
                }
                // the outer brackets do not enclose the whole expression
                if (depth == 0) {
                    return expression;
                }
            }
            expression = removeExpressionBracket(expression.substring(1, expression.length()-1));
        }
        return expression;
    }
    
    /**
     * Pushes each node before its right and then its left subtree; popping the stack later yields
     * left, right, node, which is reverse Polish order.
     */
    private void traverseTree(Node node) {
        if (node == null) {
            return;
        }
        
        pushStackTree(node.expression);
        if (node.right != null) {
            traverseTree(node.right);
        }
        if (node.left != null) {
            traverseTree(node.left);
        }
    }
    
    /**
     * A leading '-' is removed and the flag or literal value negated, so "-f2" gives minus local
     * flag 2.
     */
    private int expressionToInt(String str) {
        FlagParam p = null;
        int minus = 0;
        
        if ('-' == str.charAt(0)) {
            minus = 1;
            str = str.substring(1, str.length());
        }
        p = analysisFlag(str);
        if (minus != 0) {
            return -getFlag(p);
        } else {
            return getFlag(p);
        }
    }
    
    /**
     * No bounds check is made; a 65th entry throws ArrayIndexOutOfBoundsException.
     */
    private void pushStackTree(String str) {
        stackTree[stackTreePointer++] = str;
    }
    private String popStackTree() {
        return stackTree[--stackTreePointer];
    }
    
    private void pushStackPolish(int i) {
        stackPolish[stackPolishPointer++] = i;
    }
    private int popStackPolish() {
        return stackPolish[--stackPolishPointer];
    }
    
}
