/*
 * Integer phase codes, such as those TStaffRoll passes to setPhase. They are grouped by range:
 * title 1 to 6, downloads 10, save and load 20, selection, maps, authentication and global save
 * data 30 to 38, script 40 to 47, waits and messages 50 to 60, and a dialog 70.
 */
package net.torrario.avg.promia_gp;

/**
 * システムのステータス。
 */
class TStatus {
	
	public static final int PDownloadFilesTick = 10;
	public static final int PSaveLoadTick = 20;
	public static final int PSelectTick = 30;
	public static final int PMapTick = 31;
	public static final int PMapEnd = 32;
	public static final int PGeneralMapTick = 33;
	public static final int PGeneralMapEnd = 34;	
	public static final int PAuthenticationWait = 35;
	public static final int PAuthenticationFailWait = 36;	
	public static final int PGlobalSavedataFail = 37;	
	public static final int PGlobalSavedataFailWait = 38;		
	public static final int PTitleStart = 1;
	public static final int PTitleReturn = 2;
	public static final int PTitleScreenModeReturn = 3;
	public static final int PTitleSiteReturn = 4;
	public static final int PTitleMemoryModeReturn = 5;
	public static final int PTitleTick = 6;
	public static final int PScriptInitialStart = 40;
	public static final int PScriptInitialStart1 = 41;
	public static final int PScriptLoadStart = 42;
	public static final int PScriptLoad = 43;
	public static final int PScriptMemoryStart = 44;
	public static final int PScriptStart = 45;
	public static final int PScriptTick = 46;
	public static final int PScriptWaitedToRead = 47;
	/**
	 * PWaitStart and PWait share the value 50, so a phase set with either one matches both.
	 */
	public static final int PWaitStart = 50;
	public static final int PWait = 50;
	public static final int PWaitTick = 51;
	public static final int PWait2Tick = 52;
	public static final int PKeyWaitStart = 53;
	public static final int PKeyWaitTick = 54;
	public static final int PSEWaitTick = 55;	
	public static final int PVoiceWaitTick = 56;
	public static final int PMessageRestart = 57;
	public static final int PMessageTick = 58;	
	public static final int PMessageWait = 59;
	public static final int PMessageWindowOffTick = 60;
	public static final int PWaitedToDialog = 70;		
	/**
	 * PWaitLast and PStaffRollTick share the value 64, so comparing a phase against them cannot
	 * tell the two apart.
	 */
	public static final int PWaitLast = 64;
	public static final int PStaffRollTick = 64;
}// class
