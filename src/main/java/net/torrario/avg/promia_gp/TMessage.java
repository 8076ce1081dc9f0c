/*
 * Drives a script scene's text window. The outer methods switch the activity between a
 * character-by-character typing phase and a wait-for-input phase. The inner Message class draws
 * frame, face, name plate, text and key-wait icon into an off-screen bitmap, which an ImageView
 * laid over the surface shows. startMessage picks the phase, and tickMessage, run while typing,
 * calls Message.tick to draw the next character. tickMessageWait then waits for a DPAD center
 * press, skip, the auto timer or a no-wait message before re-initialising the script tick. Message
 * reads its layout from an XML resource once, rebuilds its bitmaps when the script changes mode or
 * frame type, and shares font size, face and frame settings with localdata.script.
 */
package net.torrario.avg.promia_gp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TMessage {

	private Avg activity;
	private TScreenStatus tScreenStatus;
	private Context context;

	public Message meswin;
	private GlobalData globaldata;
	/**
	 * When false, tickMessageWait moves to the next script step without waiting for a key.
	 */
	private boolean messageWait;
	/**
	 * Ticks left before the next character is drawn; speed 2 makes it 0, speed 1 makes it 1 and
	 * speed 0 makes it 2.
	 */
	private int messageWaitCounter;
	/**
	 * Time in milliseconds when the message finished; auto mode measures its delay from here.
	 */
	private long autoTimer;

	/**
	 * The context must be the Avg activity, since it is cast without a check. The outer fields are
	 * assigned before Message is built because Message's constructor and setMode read this class's
	 * context and tScreenStatus.
	 */
	@SuppressWarnings("deprecation")
	TMessage(Context context, TScreenStatus tScreenStatus) {
		this.context = context;
		activity = (Avg) context;
		globaldata = activity.globaldata;
		this.tScreenStatus = tScreenStatus;

		// 画像ロード
		meswin = new Message(context);
	}

	public void startMessage(boolean messageWait) {
		this.messageWait = messageWait;
		// Slower speed settings give a larger counter, so more ticks pass per character.
		messageWaitCounter = 2 - globaldata.environment.getMessageSpeed();
		// While skipping or at the fastest speed the whole text is drawn at once, the auto timer
		// starts and typing is bypassed for the wait phase.
		if (activity.isSkip() || globaldata.environment.getMessageSpeed() == 2) {
			meswin.setVisible(true);
			meswin.flashChar();
			autoTimer = System.currentTimeMillis();
			activity.setPhase(TStatus.PMessageWait);
		} else {
			activity.setPhase(TStatus.PMessageTick);
		}
	}

	public void restartMessage() {
		// Only the counter is reset; the string and its read position are left as they are.
		messageWaitCounter = 2 - globaldata.environment.getMessageSpeed();
		activity.setPhase(TStatus.PMessageTick);
	}

	public void tickMessage(TKey key) {
		// A DPAD center press or skip completes the message: the rest is flashed in one go and the
		// wait phase starts.
		if ((key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) || activity.isSkip()) {
			if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				// The key is consumed so the same press is not seen again by tickMessageWait,
				// where it would also advance past the message.
				key.clear();
				key.clearKeyCode();
			}
			messageWaitCounter = 0;
			meswin.flashChar();
			autoTimer = System.currentTimeMillis();
			activity.setPhase(TStatus.PMessageWait);
		} else {
			messageWaitCounter--;
			if (messageWaitCounter <= 0) {
				// tick draws the next character, or a run of name characters, and returns its wait
				// value, or -1 when nothing was left, which ends typing.
				int wait = meswin.tick();
				if (wait == -1) {
					autoTimer = System.currentTimeMillis();
					activity.setPhase(TStatus.PMessageWait);
				}
				// The next delay scales with the character's wait: at speed 0 a wait of 3 gives (2
				// - 0) * (3 + 1) = 8 ticks, and after -1 the counter becomes 0.
				messageWaitCounter = (2 - globaldata.environment.getMessageSpeed()) * (wait + 1);
			}
		}
	}

	public void tickMessageWait(TKey key) {
		// オートモード
		if (activity.isAuto()) {
			// Auto mode advances once (2 - autoSpeed) seconds have passed since the message
			// finished and no voice is playing; autoSpeed 0 waits 2000 ms and autoSpeed 1 waits
			// 1000 ms.
			if (autoTimer + (2 - globaldata.environment.getAutoSpeed()) * 1000 < System.currentTimeMillis() && !((Avg) context).tmediaplayer.isPlayingVoice()) {
				((Avg) context).localdata.script.setVoice(null);
				activity.setInitScriptTick();
			}
		}
		// A key press, skip, or a message started without waiting advances to the next script
		// step.
		if ((key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) || activity.isSkip() || !messageWait) {
			if (key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				key.clear();
				key.clearKeyCode();
			}
			// With voice cut enabled, a voice that is still playing is stopped when the player
			// advances.
			if (activity.tmediaplayer.isPlayingVoice() && ((Avg) context).globaldata.environment.getVoiceCut()) {
				activity.tmediaplayer.stopVoice(false);
			}
			// Turning off the key wait stops render from drawing the wait icon.
			meswin.setKeyWait(false);
			activity.localdata.script.setVoice(null);
			activity.setInitScriptTick();
			if (((Avg) context).isSkip()) {
				((Avg) context).nowait = true;
			}
		}
	}

	/**
	 * Hides the window if it is shown; setVisible(false) also raises the canvas renew flag.
	 */
	public void startMessageWindowOff() {
		if (meswin.getVisible()) {
			meswin.setVisible(false);
		}
	}

	/**
	 * Shows the window again on any call, whatever the wait argument is.
	 */
	public void tickMessageWindowOff(int wait) {
		meswin.setVisible(true);
	}

	/**
	 * Nothing is drawn while the window is hidden.
	 */
	public void renderMessageView(Canvas canvas) {
		if (meswin.getVisible()) {
			// Turning the drawing cache off and on discards the old capture, so getDrawingCache
			// builds a fresh bitmap of what the ImageView holds now.
			meswin.imageView.setDrawingCacheEnabled(false);
			meswin.imageView.setDrawingCacheEnabled(true);
			Bitmap bitmap = meswin.imageView.getDrawingCache();
			if (bitmap != null) {
				// The source rectangle is the surface size and the destination is the whole target
				// canvas, so the capture is scaled; a 1280x720 surface drawn onto a 640x360 canvas
				// is halved in each direction.
				canvas.drawBitmap(bitmap, new Rect(0, 0, ((Avg) context).tScreenStatus.surfaceWidth, ((Avg) context).tScreenStatus.surfaceHeight), new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
			}
		}
	}

	/**
	 * Holds the window's layout and bitmaps. Text goes into stringimage and the name into
	 * nameimage, and render composes them with the frame and face into imageBase, which the
	 * ImageView displays.
	 */
	class Message {
		/**
		 * ModeWindow uses the script's frame images at the bottom of the screen; ModeNovel covers
		 * the whole canvas with a filled frame and has no name plate.
		 */
		public final static int ModeWindow = 0;
		public final static int ModeNovel = 1;

		private int fontSize = 24;
		private int fontSizeDefault = 24;
		private int nameFontSize = 24;
		private int fontPitchX = 24;
		private int fontPitchY = 26;
		/**
		 * The gaps added to the font size between characters and between lines. They are set from
		 * the XML as pitch minus font size, so after setFontSize(24) with a line gap of 2 each
		 * line advances 26 pixels.
		 */
		private int fontPitchXAd = 0;
		private int fontPitchYAd = 2;
		private int winMessagex;
		private int winMessagey;
		private int novelMessagex;
		private int novelMessagey;
		private int winMessageLength;
		private int winLineCount;
		private int novelMessageLength;
		private int nameOffsetX;
		private int nameOffsetY;
		private int nameStringOffsetX;
		private int nameStringOffsetY;
		private int waitx;
		private int waity;
		private int exOffsetY;
		public int faceDefaultX;
		public int faceDefaultY;
		private Bitmap keywaitimage;
		private Bitmap frameimage;
		/**
		 * Frame type last read from the script; setMode rebuilds the bitmaps only when it or the
		 * mode changes.
		 */
		private int frameType;
		private Bitmap stringimage;
		private Bitmap exstringimage;
		public Bitmap faceimage;
		private Bitmap nameimagel;
		private Bitmap nameimagec;
		private Bitmap nameimager;
		private Bitmap nameimage;
		private TString string;
		private Canvas stringcanvas;
		private Canvas namecanvas;
		/**
		 * Count of characters drawn by putChar(); reputChar redraws this many.
		 */
		private int fcnt;
		private int mode;
		private int windowx;
		private int windowy;
		private int windowwidth;
		private int windowheight;
		private int fx;
		private int fy;
		/**
		 * Pen position after the last drawn character; in novel mode the key-wait icon is placed
		 * just after it.
		 */
		private int lastfx;
		private int lastfy;
		private int messagex;
		private int messagey;
		private int messagewidth;
		/**
		 * Set once the text is fully shown; together with keywait it lets render draw the animated
		 * key-wait icon.
		 */
		private boolean messagefinish;
		private boolean keywait;
		/**
		 * Animation counter for the key-wait icon, kept in 0..31.
		 */
		private int keywaitcount;
		private int messageLength;
		/**
		 * Width of the stretched centre of the name plate; 0 hides the plate.
		 */
		private int namewidth;
		private Avg avg;
		private Paint textPaint;
		private Paint.FontMetrics fontMetrics;
		private ImageView imageView;
		private boolean visible;
		/**
		 * canvasBase draws into imageBase, the canvas-sized bitmap that imageView shows.
		 */
		private Canvas canvasBase;
		private Bitmap imageBase;

		/**
		 * Reads the layout from the xml_meswin resource, builds the window-mode bitmaps and adds a
		 * surface-sized ImageView at the screen offsets. IO and parser errors are swallowed, which
		 * leaves any values not yet read at their defaults. A tag with non-numeric text throws
		 * NumberFormatException out of the constructor.
		 */
		@SuppressWarnings("deprecation")
		public Message(Context context) {
			this.avg = (Avg) context;

			// メッセージウィンドウの設定を読み込む
			XmlResourceParser xml = context.getResources().getXml(R.xml.xml_meswin);
			try {
				// Walks the parse events to the end of the document; only start tags with known
				// names are read, and nextText returns the element's text.
				for (int eventType = xml.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.next()) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						if (xml.getName().equals("FontSize")) {
							fontSizeDefault = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("WinOffsetX")) {
							winMessagex = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("WinOffsetY")) {
							winMessagey = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("NovelOffsetX")) {
							novelMessagex = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("NovelOffsetY")) {
							novelMessagey = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("PitchX")) {
							fontPitchX = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("PitchY")) {
							fontPitchY = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("WinLength")) {
							winMessageLength = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("WinLineCount")) {
							winLineCount = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("NovelLength")) {
							novelMessageLength = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("NameFontSize")) {
							nameFontSize = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("NameOffsetX")) {
							nameOffsetX = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("NameOffsetY")) {
							nameOffsetY = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("NameStringOffsetX")) {
							nameStringOffsetX = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("NameStringOffsetY")) {
							nameStringOffsetY = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("WaitX")) {
							waitx = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("WaitY")) {
							waity = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("ExWinOffsety")) {
							exOffsetY = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("FaceX")) {
							faceDefaultX = Integer.parseInt(xml.nextText());
						} else if (xml.getName().equals("FaceY")) {
							faceDefaultY = Integer.parseInt(xml.nextText());
						}
					}
				}
			} catch (IOException e) {
			} catch (XmlPullParserException e) {
			} finally {
				xml.close();
			}

			fontSize = fontSizeDefault;
			avg.localdata.script.setFontSizeDefault(fontSizeDefault);
			// The offsets keep the XML gap between characters and lines after setFontSize sets the
			// pitch equal to the font size; with FontSize 24 and PitchX 26 the offset is 2.
			fontPitchXAd = fontPitchX - fontSizeDefault;
			fontPitchYAd = fontPitchY - fontSizeDefault;
			avg.localdata.script.setFontSize(fontSize);
			// -1 is not a valid mode, so setMode(ModeWindow) below does not take its early return
			// and builds every bitmap.
			mode = -1;
			frameType = 0;
			setMode(ModeWindow);

			imageView = new ImageView(avg);
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.surfaceHeight, Gravity.LEFT | Gravity.TOP);
			fl.leftMargin = tScreenStatus.left;
			fl.topMargin = tScreenStatus.top;

			avg.addContentView(imageView, fl);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			imageBase = Bitmap.createBitmap(tScreenStatus.canvasWidth, tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
			canvasBase = new Canvas(imageBase);

			imageView.setImageBitmap(imageBase);

			// メッセージ用のPaintを生成
			this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			this.textPaint.setTextSize(this.fontSize);
			this.textPaint.setColor(Color.WHITE);
			this.textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));

			// メッセージ用のフォントデータを生成
			this.fontMetrics = this.textPaint.getFontMetrics();
			// The key-wait image holds 16 animation frames side by side, as render divides its
			// width by 16.
			keywaitimage = avg.tstorage.loadImage("keywait");
			visible = false;
			imageView.setVisibility(View.INVISIBLE);
			namewidth = 0;
		}

		/**
		 * Only hiding raises the canvas renew flag; showing just changes the view's visibility.
		 */
		public void setVisible(boolean visible) {
			if (this.visible != visible && !visible) {
				((Avg) context).tcanvas.setRenewFlag();
			}
			this.visible = visible;
			imageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}

		public void fadeVisible(boolean visible) {
			// Each direction uses its own wipe type, and render refreshes imageBase before the
			// renew flag is raised.
			if (this.visible != visible) {
				((Avg) context).tcanvas.setWipe(visible ? 3 : 4, null, 0);
				render();
				((Avg) context).tcanvas.setRenewFlag();
				// A fade-out keeps the window shown until TCanvas hides it at the wipe's last step;
				// with effects off or while skipping no wipe runs, so it hides at once.
				this.visible = visible || ((Avg) context).tcanvas.isWipe();
				imageView.setVisibility(this.visible ? View.VISIBLE : View.INVISIBLE);
			}
		}

		public boolean getVisible() {
			return this.visible;
		}

		/**
		 * A mode switch, or a change of the script's frame type within the same mode, rebuilds the
		 * frame, text and name bitmaps. Otherwise the call only clears messagefinish and returns.
		 * The new text bitmap is empty, so any text drawn before is lost.
		 */
		public void setMode(int mode) {
			messagefinish = false;
			if (this.mode != mode) {
				this.mode = mode;
				this.frameType = ((Avg) context).localdata.script.getFrameType();
				((Avg) context).localdata.script.setMessageMode(mode);
			} else {
				if (frameType == ((Avg) context).localdata.script.getFrameType()) {
					return;
				}
				this.frameType = ((Avg) context).localdata.script.getFrameType();
			}
			if (imageView != null) {
				// Resets any alpha left by setAlpha.
				imageView.setAlpha(255);
			}
			if (mode == Message.ModeWindow) {
				fx = messagex = winMessagex;
				fy = messagey = winMessagey;

				messageLength = winMessageLength;
				// The script supplies four image names: the frame, then the name plate's left,
				// centre and right parts.
				String[] frames = ((Avg) context).localdata.script.getFrameImage();
				if (frameimage != null) {
					// Old bitmaps are recycled before reloading to release their pixel memory.
					frameimage.recycle();
				}
				frameimage = avg.tstorage.loadImage(frames[0]);
				if (nameimagel != null) {
					nameimagel.recycle();
				}
				if (nameimagec != null) {
					nameimagec.recycle();
				}
				if (nameimager != null) {
					nameimager.recycle();
				}
				nameimagel = avg.tstorage.loadImage(frames[1]);
				nameimagec = avg.tstorage.loadImage(frames[2]);
				nameimager = avg.tstorage.loadImage(frames[3]);
				windowwidth = frameimage.getWidth();
				windowheight = frameimage.getHeight();
				// The frame is centred horizontally on the bottom edge; a 1200x300 frame on a
				// 1280x720 canvas lands at (40, 420).
				windowx = (tScreenStatus.canvasWidth - windowwidth) / 2;
				windowy = tScreenStatus.canvasHeight - windowheight;

				// Line width before wrapping is pitch plus gap times characters per line, e.g. (24
				// + 0) * 30 = 720.
				messagewidth = (fontPitchX + fontPitchXAd) * messageLength;

				stringimage = Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_8888);
				stringimage.eraseColor(Color.TRANSPARENT);
				stringcanvas = new Canvas(stringimage);

				// The name bitmap is as wide as the window and as tall as the plate's centre
				// image.
				nameimage = Bitmap.createBitmap(windowwidth, nameimagec.getHeight(), Bitmap.Config.ARGB_8888);
				nameimage.eraseColor(Color.TRANSPARENT);
				namecanvas = new Canvas(nameimage);

			} else if (mode == Message.ModeNovel) {
				fx = messagex = novelMessagex;
				fy = messagey = novelMessagey;
				messageLength = novelMessageLength;
				// In novel mode a canvas-sized bitmap filled with one colour takes the frame's
				// place and the window starts at the origin. The plate bitmaps are dropped, and
				// render draws a name only in window mode.
				frameimage = Bitmap.createBitmap(tScreenStatus.canvasWidth, tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
				frameimage.eraseColor(Color.TRANSPARENT - 0x40000000);
				nameimagel = null;
				nameimager = null;
				nameimagec = null;
				windowwidth = frameimage.getWidth();
				windowheight = frameimage.getHeight();

				windowx = 0;
				windowy = 0;

				messagewidth = (fontPitchX + fontPitchXAd) * messageLength;

				stringimage = Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_8888);
				stringimage.eraseColor(Color.TRANSPARENT);
				stringcanvas = new Canvas(stringimage);

				nameimage = null;
				namecanvas = null;
			}
		}

		public int getMode() {
			return mode;
		}

		public void render() {
			render(0, 0);
		}

		@SuppressLint("WrongCall")
		public void render(int offsetx, int offsety) {
			Canvas canvas = canvasBase;
			imageBase.eraseColor(Color.TRANSPARENT);

			if (visible) {
				TF.DrawBitmap(canvas, frameimage, windowx + offsetx, windowy + offsety);
				// A face the script names but that is not loaded yet, as after the window was
				// hidden, is loaded here unless the name is "clear".
				if (faceimage == null && !"clear".equals(((Avg) context).localdata.script.getFaceFileName())) {
					setFaceWindow(((Avg) context).localdata.script.getFaceFileName(), ((Avg) context).localdata.script.getFaceX(), ((Avg) context).localdata.script.getFaceY());
				}
				if (faceimage != null) {
					TF.DrawBitmap(canvas, faceimage, ((Avg) context).localdata.script.getFaceX(), ((Avg) context).localdata.script.getFaceY());

				}
				TF.DrawBitmap(canvas, stringimage, windowx + offsetx, windowy + offsety);
				if (mode == ModeWindow) {
					if (namewidth > 0) {
						// The plate sits above the window's top edge: left cap, centre stretched
						// to namewidth with the name text on it, then the right cap after the
						// stretched part.
						int x = windowx + nameOffsetX + offsetx;
						int y = windowy - nameimagel.getHeight() + nameOffsetY + offsety;
						TF.DrawBitmap(canvas, nameimagel, x, y);
						x += nameimagel.getWidth();
						canvas.drawBitmap(nameimagec, new Rect(0, 0, nameimagec.getWidth(), nameimagec.getHeight()), new Rect(x, y, x + namewidth, y + nameimagec.getHeight()), null);
						TF.DrawBitmap(canvas, nameimage, x + nameStringOffsetX, y + nameStringOffsetY);
						x += namewidth;
						TF.DrawBitmap(canvas, nameimager, x, y);
					}
				}
				if (messagefinish) {
					if (keywait) {
						// With index = keywaitcount >> 1, each of the 16 frames lasts two renders;
						// a count of 7 shows frame 3.
						int width = keywaitimage.getWidth() / 16;
						int height = keywaitimage.getHeight();
						int index = keywaitcount >> 1;
						int x = offsetx;
						int y = offsety;

						// Window mode pins the icon to the bottom-right corner, inset by waitx and
						// waity. Novel mode puts it 8 pixels after the last character, with its
						// bottom on the line's font size.
						if (mode == Message.ModeWindow) {
							x += windowx + windowwidth - width - waitx;
							y += windowy + windowheight - height - waity;
						} else if (mode == Message.ModeNovel) {
							x += lastfx + 8;
							y += lastfy + fontSize - keywaitimage.getHeight();
						}
						canvas.drawBitmap(keywaitimage, new Rect(index * width, 0, index * width + width, height), new Rect(x, y, x + width, y + height), null);

						keywaitcount++;
						// Masking with 31 wraps the counter after 32 renders, one pass through all
						// 16 frames.
						keywaitcount &= 31;
						((Avg) context).tcanvas.invalidate();
						imageView.invalidate();
					}
				}
			} else {
				// Dropping the face while hidden makes the next visible render reload it from the
				// script's face settings.
				faceimage = null;
			}
		}

		public void setAlpha(int alpha) {
			imageView.setAlpha(alpha);
		}

		public int getWindowLineCount() {
			return winLineCount;
		}

		/**
		 * Marks the message finished once putChar finds nothing left to draw.
		 */
		public int tick() {
			int wait = putChar();
			if (wait == -1) {
				messagefinish = true;
			}
			return wait;
		}

		/**
		 * Lays out a new message. The string is first parsed at the name font size to measure and
		 * draw the name plate, then parsed again at the body font size. The pen, the character
		 * count and the key-wait animation are reset.
		 */
		public void setString(String str) {
			// setNameFontSize changes the shared Paint and pitch, so the body font size is set
			// again further down.
			setNameFontSize(nameFontSize);
			string = new TString(str, nameFontSize);

			fcnt = 0;
			messagefinish = false;
			keywaitcount = 0;
			setVisible(true);
			if (mode == Message.ModeWindow) {
				fx = messagex;
				fy = messagey;

				stringimage.eraseColor(Color.TRANSPARENT);

				namewidth = string.getNameWidth(true);

				nameimage.eraseColor(Color.TRANSPARENT);

				String name = string.getName();
				if (name.length() == 1) {
					name = "\u3000\u3000\u3000\u3000\u3000" + name;
				} else if (name.length() == 2) {
					name = "\u3000\u3000\u3000\u3000 " + name;
				} else if (name.length() == 3) {
					name = "\u3000\u3000\u3000\u3000" + name;
				} else if (name.length() == 4) {
					name = "\u3000\u3000\u3000 " + name;
				} else if (name.length() == 5) {
					name = "\u3000\u3000\u3000" + name;
				} else if (name.length() == 6) {
					name = "\u3000\u3000 " + name;
				} else if (name.length() == 7) {
					name = "\u3000\u3000" + name;
				} else if (name.length() == 8) {
					name = "\u3000 " + name;
				} else if (name.length() == 9) {
					name = "\u3000" + name;
				} else if (name.length() == 10) {
					name = " " + name;
				}

				// The name is drawn in black one pixel down-right, then in white on top, which
				// gives it a shadow.
				drawChars(namecanvas, name, 1, 1, Color.BLACK);
				drawChars(namecanvas, name, 0, 0, Color.WHITE);
			} else if (mode == Message.ModeNovel) {
				string.setDefaultStringIndex();
			}
			// Both branches reset the Paint and pitch from the name size back to the body size; a
			// script size of 0 selects the XML default.
			if (fontSize != ((Avg) context).localdata.script.getFontSize()) {
				setFontSize(((Avg) context).localdata.script.getFontSize());
			} else {
				setFontSize(fontSize);
			}

			// The measuring string is replaced by one built with the body font size.
			string = new TString(str, fontSize);
		}

		/**
		 * Sets the body size, with 0 meaning the XML default, stores it in the script and makes
		 * the pitch equal to the size. The XML gap survives only in the offsets, so size 30 with a
		 * gap of 2 advances 32 per character.
		 */
		public void setFontSize(int size) {
			if (size == 0) {
				this.fontSize = fontSizeDefault;
			} else {
				this.fontSize = size;
			}
			avg.localdata.script.setFontSize(this.fontSize);

			this.textPaint.setTextSize(this.fontSize);
			this.fontMetrics = this.textPaint.getFontMetrics();

			this.fontPitchX = fontSize;
			this.fontPitchY = fontSize;
			messagewidth = (fontPitchX + fontPitchXAd) * messageLength;
		}

		/**
		 * Changes only the Paint, metrics and pitch; unlike setFontSize it leaves fontSize and the
		 * script unchanged.
		 */
		public void setNameFontSize(int size) {
			this.textPaint.setTextSize(size);
			this.fontMetrics = this.textPaint.getFontMetrics();

			fontPitchX = size;
			fontPitchY = size;
			messagewidth = (fontPitchX + fontPitchXAd) * messageLength;
		}

		/**
		 * Loads a face and moves it to the XML default position; "clear" removes the face and
		 * records that in the script.
		 */
		public void setFaceWindow(String filename) {
			if (!"clear".equals(filename)) {
				((Avg) context).localdata.script.setFaceFileName(filename);
				faceimage = ((Avg) context).tstorage.loadImage(((Avg) context).localdata.script.getFaceFileName());
				((Avg) context).localdata.script.setFaceX(faceDefaultX);
				((Avg) context).localdata.script.setFaceY(faceDefaultY);
			} else {
				((Avg) context).localdata.script.setFaceFileName("clear");
				faceimage = null;
			}
		}

		/**
		 * Keeps the given position instead of the defaults, which lets render restore a face from
		 * script state.
		 */
		public void setFaceWindow(String filename, int x, int y) {
			((Avg) context).localdata.script.setFaceFileName(filename);
			((Avg) context).localdata.script.setFaceX(x);
			((Avg) context).localdata.script.setFaceY(y);
			faceimage = ((Avg) context).tstorage.loadImage(((Avg) context).localdata.script.getFaceFileName());
		}

		/**
		 * Starts a new line at the left margin, one pitch plus the line gap lower.
		 */
		public void setCR() {
			fx = messagex;
			fy += fontPitchY + fontPitchYAd;
		}

		public void setKeyWait(boolean f) {
			keywait = f;
		}

		/**
		 * Marks the text finished and turns on the key-wait icon directly, without going through
		 * tick.
		 */
		public void setKeyWait2() {
			messagefinish = true;
			keywait = true;
		}

		/**
		 * The pen returns home and the text layer is erased; the name plate is not touched.
		 */
		public void clearString() {
			string = null;
			fx = messagex;
			fy = messagey;
			stringimage.eraseColor(Color.TRANSPARENT);
			((Avg) context).tcanvas.invalidate();
			imageView.invalidate();
		}

		/**
		 * Draws one character and returns its wait, while a run of name characters is drawn in the
		 * same call. A newline only moves the pen and the loop goes on. A null or '\0' character
		 * ends the loop, so the result is the wait of the last character drawn, or -1 if none.
		 */
		public int putChar() {
			int wait = -1;
			if (string != null) {
				while (true) {
					TCharacter c = string.getCharacter();

					if (c != null && c.character == '\n') {
						fx = messagex;
						fy += fontPitchY + fontPitchYAd;
						continue;
					} else if (c == null || c.character == '\0') {
						break;
					} else {
						// Wraps when the character would cross the right edge: with messagex 40
						// and width 720, a 24-pitch character at fx 740 moves to the next line.
						if ((fx + c.pitch) > messagex + messagewidth) {
							fx = messagex;
							fy += fontPitchY + fontPitchYAd;
						}
						if (!"".equals(c.excharacter)) {
							{
								// 外字
								BitmapFactory.Options option = new BitmapFactory.Options();
								option.inScaled = false;
								option.inPreferredConfig = Bitmap.Config.ARGB_8888;
								// Only these characters load a new external image named by
								// excharacter; any other external character reuses the image
								// loaded last.
								if (c.character == '\u2015' || c.character == '\u2026' || c.character == '\u5916' || c.character == '\uff5e'
										|| c.character == '\uff03' || c.character == '\uff20' || c.character == '\uff04' || c.character == '\u201d') {
									if (exstringimage != null) {
										exstringimage.recycle();
									}
									exstringimage = avg.tstorage.loadImage(c.excharacter);
								}
								stringcanvas.drawBitmap(exstringimage, fx, fy + exOffsetY, null);
								// With excharacter cleared, this TCharacter is drawn as plain text
								// if it is reached again.
								c.excharacter = "";
							}
						} else {
							// Each plain character gets a one-pixel black shadow below and to the
							// right of the coloured glyph.
							drawChar(stringcanvas, c.character, fx + 1, fy + 1, Color.BLACK);
							drawChar(stringcanvas, c.character, fx, fy, c.color);
						}
						((Avg) context).tcanvas.invalidate();
						imageView.invalidate();
						wait = c.wait;
						fx += c.pitch;
						lastfx = fx;
						lastfy = fy;
						fcnt++;
					}
					// 名前以外の文字は1文字ずつ表示する
					if (!c.isName) {
						break;
					}
				}
			}
			return wait;
		}

		/**
		 * Draws up to count characters at once for flashChar and reputChar, and does nothing when
		 * count is 0 or less. It records no wait and leaves messagefinish alone.
		 */
		public void putChar(int count) {
			// This local count shadows the field, so the field is never advanced here. It starts
			// at 0, so the argument is the number of characters to draw. Only a null character
			// ends the loop; unlike putChar(), '\0' is drawn like any other character.
			int fcnt = 0;
			if (string != null) {
				if (count > 0) {
					while (true) {
						TCharacter c = string.getCharacter();
						if (c != null && c.character == '\n') {
							fx = messagex;
							fy += fontPitchY + fontPitchYAd;
						} else if (c == null) {
							break;
						} else {
							if ((fx + c.pitch) > messagex + messagewidth) {
								fx = messagex;
								fy += fontPitchY + fontPitchYAd;
							}
							if (c.excharacter != "") {
								{
									// 外字
									BitmapFactory.Options option = new BitmapFactory.Options();
									option.inScaled = false;
									option.inPreferredConfig = Bitmap.Config.ARGB_8888;
									switch (c.character) {
									case '\uff03':
									case '\uff20':
									case '\uff04':
									case '\u201d':
									case '\u5916':
									case '\uff5e':
									case '\u2026':
									case '\u2015':
										if (exstringimage != null) {
											exstringimage.recycle();
										}
										// When the font is larger than the default, the _40
										// variant of the external image is loaded and its vertical
										// offset doubles.
										exstringimage = avg.tstorage.loadImage((fontSize > fontSizeDefault) ? (c.excharacter + "_40") : c.excharacter);
										break;
									default:
										break;
									}

									stringcanvas.drawBitmap(exstringimage, fx, fy + ((fontSize > fontSizeDefault) ? (exOffsetY * 2) : exOffsetY), null);
									c.excharacter = "";
								}
							} else {
								drawChar(stringcanvas, c.character, fx + 1, fy + 1, Color.BLACK);
								drawChar(stringcanvas, c.character, fx, fy, c.color);
							}
							((Avg) context).tcanvas.invalidate();
							imageView.invalidate();
							fx += c.pitch;
							lastfx = fx;
							lastfy = fy;
							fcnt++;
							if (fcnt >= count) {
								break;
							}
						}
					}
				}
			}
		}

		/**
		 * Draws as many characters as putChar() has counted, continuing from the string's current
		 * position.
		 */
		public void reputChar() {
			putChar(fcnt);
		}

		/**
		 * Setting messagefinish lets render show the key-wait icon, and the maximal fcnt makes a
		 * later reputChar draw everything too.
		 */
		public void flashChar() {
			// No message holds Integer.MAX_VALUE characters, so putChar(int) draws every
			// remaining character until the string runs out.
			fcnt = Integer.MAX_VALUE;
			putChar(Integer.MAX_VALUE);
			messagefinish = true;
		}

		/**
		 * 複数の文字列を表示する
		 * 
		 * @param canvas
		 *            Android描写用のキャンバス
		 * @param text
		 *            文字列
		 * @param x
		 *            文字列のX座標
		 * @param y
		 *            文字列のY座標
		 * @param color
		 *            文字色
		 * @return 表示する文字列に対応した色
		 */
		public int drawChars(Canvas canvas, String text, int x, int y, int color) {
			return drawChars(canvas, text, x, y, color, 0);
		}

		/**
		 * A newline returns to the starting x one line lower. The last character's colour is
		 * returned, so a caller can carry on in that colour.
		 */
		public int drawChars(Canvas canvas, String text, int x, int y, int color, int effect) {
			// 初期化時の色を持つTStringを構築する
			TString tcmes = new TString(text, color, this.fontSize);
			int left = x;

			// 指定された領域の中に準備された文字列を1文字ずつ全版する
			while (true) {
				TCharacter c = tcmes.getCharacter();

				// 次の文字が取得できない場合に処理を終了する
				if (c == null) {
					break;
				}

				// 次の文字が改行コードの場合に座標を改行前に戻してY座標を加算する
				if (c.character == '\n') {
					x = left;
					y += this.fontPitchY + this.fontPitchYAd;
				}
				// その他の文字の場合に文字色を更新して現在位置へ文字を描写してX座標を加算する
				else {
					color = c.color;
					x += drawChar(canvas, c.character, x, y, c.color, effect);
				}
			}

			// 表示処理終了時点での文字色を返却する
			return color;
		}

		/**
		 * 複数の文字列を表示する
		 * 
		 * @param canvas
		 *            Android描写用のキャンバス
		 * @param text
		 *            文字列
		 * @param x
		 *            文字列のX座標
		 * @param y
		 *            文字列のY座標
		 * @param color
		 *            文字色
		 * @return 表示する文字列に対応した色
		 */
		public int centeringChars(Canvas canvas, String text, int x, int y, int color) {
			return centeringChars(canvas, text, x, y, color, 0);
		}

		/**
		 * The pitches are summed to get the width, and drawing starts half of it to the left; text
		 * 120 wide centred on x = 400 starts at 340.
		 */
		public int centeringChars(Canvas canvas, String text, int x, int y, int color, int effect) {
			// 指定された文字列を表示すると仮定してその横幅を取得する
			TString tstr = new TString(text, this.fontSize);

			int width = 0;

			while (true) {
				TCharacter c = tstr.getCharacter();
				if (c == null) {
					break;
				} else {
					width += c.pitch;
				}
			}

			// 指定された座標から指定された文字列の横幅の半分だけ左へずらした位置から表示する
			return this.drawChars(canvas, text, x - width / 2, y, color, effect);
		}

		/**
		 * 文字を表示する
		 * 
		 * @param canvas
		 *            Android描写用のキャンバス
		 * @param character
		 *            文字
		 * @param x
		 *            文字のX座標
		 * @param y
		 *            文字のY座標
		 * @param color
		 *            文字色
		 * @return 文字幅
		 */
		public int drawChar(Canvas canvas, char character, int x, int y, int color) {
			return drawChar(canvas, character, x, y, color, 0);
		}

		/**
		 * y is the glyph's top; fontMetrics.top is negative, so subtracting it moves y down to the
		 * baseline. The returned advance is half the pitch for half-width characters: pitch 24
		 * plus gap 2 gives 26, or 13.
		 */
		public int drawChar(Canvas canvas, char character, int x, int y, int color, int effect) {
			char[] text = { character };

			// ベースラインの補正
			y -= this.fontMetrics.top;

			// 文字列を描写する
			this.textPaint.setColor(color);
			canvas.drawText(text, 0, 1, x, y, this.textPaint);

			// 文字幅を計算する
			if (TF.isHankaku(character)) {
				// 半角文字の場合に文字ピッチの半分を返却する
				return (this.fontPitchX + this.fontPitchXAd) / 2;
			} else {
				// 全角文字の場合に文字ピッチを返却する
				return (this.fontPitchX + this.fontPitchXAd);
			}
		}

	}
}
