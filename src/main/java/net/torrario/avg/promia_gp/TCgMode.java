/*
 * Runs the CG gallery as a phase-driven state machine that the caller advances by calling tick
 * until it returns false. show() attaches a thumbnail grid and a three-slot image flipper to the
 * host frame, and later ticks fill the grid and slide it in. Clicking an unlocked album queues its
 * unlocked files, which ticks download through tHttp if missing before the viewer slides down.
 * Swipes page between images, and an upward flick closes the viewer. The phase field, isAnimation
 * and cgViewCount are shared by tick and the listeners, so animation ends move the phase forward.
 */
package net.torrario.avg.promia_gp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

public class TCgMode {
    private static final String ImagePath = "bg/";
    private static final String MaskPartsFileName = "thum_mask";
    private static final int CGModeFontColor = 0xffe0e0e0;
    private static final int CGModeEnableFontColor = 0xffe0e0e0;
    private static final int CGModeDisableFontColor = 0xff606060;
    private static final int CGModeBackgroundColor = 0xc0000000;
    private static final int CGModeSelectCursorColor = 0x80808080;
    /**
     * Minimum movement in pixels over the last move event, horizontal or upward, that counts as a
     * fling when the finger lifts in the viewer.
     */
    private static final int CGViewFlipLimit = 10;
    private static final int CGViewScrollSpeed = 200;
    private static final int CGViewScrollLimit = 128;
    /**
     * Number of flipper slots; slot offsets run from -1 to FlipImageCount - 2, that is left of, on
     * and right of the screen.
     */
    private static final int FlipImageCount = 3;
    /**
     * Phases handled by tick; PShowCGView and PHideCGView must stay one below PTickCGView and
     * PCloseCGView, because animationListener advances the phase with phase++.
     */
    private final static int PNone = 0;
    private final static int PShowCGList = 1;
    private final static int PShowCGList1 = 2;
    private final static int PShowWaitCGList = 3;
    private final static int PTickCGList = 4;
    private final static int PCloseCGList = 5;
    private final static int PLoadImageCGView = 6;
    private final static int PShowCGView = 7;
    private final static int PTickCGView = 8;
    private final static int PHideCGView = 9;
    private final static int PCloseCGView = 10;
    private Context context;
    private FrameLayout frameLayout;
    private LinearLayout layout;
    private GridView gridView;
    private TextView textViewImageCount;
    private Paint textPaint;
    private Paint.FontMetrics fontMetrics;
    private Button button;
    private String[] cgviewFiles;
    private String ImageExt = ".jpg";
    private ProgressDialog progressDialog;
    private int cgViewCount;
    private ViewFlipper viewFlipper;
    private ImageView[] flipImageView;
    /**
     * Horizontal offset of each flipper slot in grid widths: -1 left of the screen, 0 visible, 1
     * right.
     */
    private int[] cgviewIndex;
    /**
     * Position in cgviewFiles of the image on screen; the slot holding it is this value modulo the
     * slot count.
     */
    private int cgviewCurrentIndex;
    /**
     * Bitmaps for cgviewFiles, loaded on demand; setCGView keeps only the current image and its
     * two neighbours and sets the rest to null.
     */
    private Bitmap[] cgviewBitmaps;
    /**
     * Current state, one of the P constants, or -1 while the grid slides out.
     */
    private int phase;
    /**
     * True while a viewer slide using one of the two listeners below runs; tick does nothing else
     * meanwhile.
     */
    private boolean isAnimation;
    /**
     * Raw screen X where the drag began, and the last processed X and Y; slots are translated by
     * lastX - firstX.
     */
    private float firstX,lastX,lastY;
    
    /**
     * Attached only to slot 0's slide, so it fires once per opening or closing; phase++ turns
     * PShowCGView into PTickCGView and PHideCGView into PCloseCGView.
     */
    private final Animation.AnimationListener animationListener = new Animation.AnimationListener(){
    public void onAnimationStart(Animation animation){
        isAnimation = true;
    }
    public void onAnimationEnd(Animation animation){
        isAnimation = false;
        phase++;
    }

    public void onAnimationRepeat(Animation animation)
    {
    }
    };
    
    /**
     * Ends a page swipe by setting cgViewCount to 1, which starts tick's countdown to setCGView.
     */
    private final Animation.AnimationListener cgviewAnimationListener = new Animation.AnimationListener(){
        public void onAnimationStart(Animation animation){
            isAnimation = true;
        }
        public void onAnimationEnd(Animation animation){
            isAnimation = false;
            cgViewCount = 1;
        }

        public void onAnimationRepeat(Animation animation)
        {
        }
    };
    
    /**
     * Acts only while the grid is idle and the album has an unlocked item. The list keeps the
     * unlocked item indexes in order, so the viewer pages only through unlocked images, and the
     * next tick starts loading them.
     */
    private final AdapterView.OnItemClickListener cglistOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	if (phase == PTickCGList && gridCGModeAdapter.isEnabled(position)) {
        		List<Integer> list = new ArrayList<Integer>();
        		for (int i = 0,count = ((Avg)context).albumdata.getAlbumItemCount(position);i < count;i++) {
        			if (((Avg)context).globaldata.flags.getAlbumFlag(((Avg)context).albumdata.getAlbumGlobalIndex(position, i))) {
        				list.add(i);
        			}
        		}
        		// Both arrays are sized to the unlocked count; bitmaps start null and setCGView
        		// loads them.
        		cgviewBitmaps = new Bitmap[list.size()];
        		cgviewFiles = new String[list.size()];
        		for (int i = 0;i < list.size();i++) {
        			cgviewFiles[i] = ((Avg)context).albumdata.getAlbumFileName(position,list.get(i));
        		}
        		cgviewCurrentIndex = 0;
        		phase = PLoadImageCGView;
        	}
        }        
    };
            
    /**
     * Grid adapter with one CGMode per album; a locked album shows the shared mask image instead
     * of its thumbnail.
     */
    private class GridCGModeAdapter extends BaseAdapter {
        private Context context;
        private List<CGMode> list;
        private Bitmap maskBitmap;

        public GridCGModeAdapter(Context context) {
            this.context = context;
            list = new ArrayList<CGMode>();
            Avg avg = (Avg) context;
            // The mask is scaled once by the screen magnification into a new ARGB_8888 bitmap,
            // e.g. an 80x60 source at magnification 1.5 becomes 120x90.
            Bitmap bitmap = avg.tstorage.loadImage(ImagePath + MaskPartsFileName + ImageExt);
            maskBitmap = Bitmap.createBitmap((int) (bitmap.getWidth() * avg.tScreenStatus.magnification), (int) (bitmap.getHeight() * avg.tScreenStatus.magnification), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(maskBitmap);
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect dst = new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
            canvas.drawBitmap(bitmap, src, dst, null);
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

		/**
		 * An album is clickable only if it has a thumbnail file name and at least one of its items
		 * has its album flag set; an out-of-range index gives false through the caught exception.
		 */
		public boolean isEnabled(int position) {
	    	boolean flag = false;
	    	try {
	        	if (((CGMode)getItem(position)).getItem() != null) {
			    	for (int i = 0,count = ((Avg)context).albumdata.getAlbumItemCount(position);i < count;i++) {
			    		if (((Avg)context).globaldata.flags.getAlbumFlag(((Avg)context).albumdata.getAlbumGlobalIndex(position, i))) {
			    			flag = true;
			    			break;
			    		}
			    	}
	        	}
	    	} catch (IndexOutOfBoundsException e) {
	    	}
			return flag;
		}

		public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the recycled ImageView where possible; an album with no thumbnail name gets a
         * fresh empty ImageView, so a recycled view never keeps another album's picture.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            CGMode cgThum = (CGMode) getItem(position);
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(context);
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }
            if (isEnabled(position)) {
	            imageView.setImageBitmap(cgThum.getBitmap());
			} else {
	            if (cgThum.getItem() != null) {
		            imageView.setImageBitmap(maskBitmap);
	            } else {
	                imageView = new ImageView(context);
	                imageView.setPadding(8, 8, 8, 8);
	            }
			}
            return imageView;
        }

        public void addItem(String filename,int index) {
            list.add(new CGMode(filename, index));
        }

        public void clearItem() {
            list.clear();
        }
    }

    private GridCGModeAdapter gridCGModeAdapter;

    /**
     * One grid cell: the scaled thumbnail with the album's unlocked/total count drawn on it. It
     * reads the outer context, textPaint and fontMetrics, so it can only be built after the
     * TCgMode constructor has run.
     */
    public class CGMode {
        private String item;
        private Bitmap bitmap;

        public CGMode(String filename,int position) {
            item = filename;
            // A null file name leaves bitmap null, and getView then shows an empty view for the
            // cell.
            if (item != null) {
            	Avg avg = (Avg)context;
                Bitmap bitmap = avg.tstorage.loadImage(ImagePath + filename + ImageExt);
                this.bitmap = Bitmap.createBitmap((int) (bitmap.getWidth() * avg.tScreenStatus.magnification), (int) (bitmap.getHeight() * avg.tScreenStatus.magnification), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(this.bitmap);
                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect dst = new Rect(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
                canvas.drawBitmap(bitmap, src, dst, null);
        		int flags = 0;
        		int index = 0;
        		int count = 0;
	            // The album's first flag index is the sum of the item counts of all earlier
	            // albums, e.g. counts 4 and 6 before album 2 give 10, so flags 10 to 10 + count -
	            // 1 are counted.
	            for (int i = 0;i < position;i++) {
	            	index += ((Avg)context).albumdata.getAlbumItemCount(i);
	            }
	            count = ((Avg)context).albumdata.getAlbumItemCount(position);
            	for (int j = 0;j < count;j++) {
            		if (((Avg)context).globaldata.flags.getAlbumFlag(index + j)) {
            			flags++;
            		}
            	}
        		// outlined "unlocked/total" label drawn over the thumbnail
        		int y = Math.abs(new Float(fontMetrics.top).intValue());
				// The stroke pass goes at (3, 3 + y) and the fill at (2, 2 + y), where y is the
				// distance from baseline to font top, so the white text sits up and left of its
				// black outline.
				textPaint.setStrokeWidth(2.0f);
				textPaint.setColor(0xff000000);
				textPaint.setStyle(Paint.Style.STROKE);
            	canvas.drawText(String.valueOf(flags) + "/" + count,3.0f,3.0f + y,textPaint);
				// textPaint is shared by every cell, so each cell sets the stroke state and then
				// the fill state again before drawing.
				textPaint.setStrokeWidth(0.0f);
				textPaint.setColor(0xffffffff);
				textPaint.setStyle(Paint.Style.FILL);
            	canvas.drawText(String.valueOf(flags) + "/" + count,2.0f,2.0f + y,textPaint);
            }
        }

        public String getItem() {
            return item;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    /**
     * Builds both views without attaching them: a full-surface vertical layout with the grid above
     * a bar holding the count text and close button, and the three-slot flipper. Sizes scale by
     * magnification, e.g. at 1.5 the bar is 72 px high and grid columns are 144 px wide.
     */
    TCgMode(Context context, FrameLayout frame, TScreenStatus screenStatus) {
        this.context = context;
        frameLayout = frame;
        
        Avg avg = (Avg) context;
        int buttonSize = (int) (48 * avg.tScreenStatus.magnification);
        // The extension chosen here is used for every mask, thumbnail and full image path.
        if (avg.settings.fileExtIsImg) {
            ImageExt = ".img";
        }
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(16.0f);
        textPaint.setColor(0xffffffff);
        textPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        // Metrics are taken after size and typeface are set; CGMode uses them to place its label
        // baseline.
        fontMetrics = textPaint.getFontMetrics();
        layout = new LinearLayout(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
        		screenStatus.surfaceWidth,
        		screenStatus.surfaceHeight,
        		Gravity.LEFT | Gravity.TOP);
        layoutParams.leftMargin = screenStatus.left;
        layoutParams.topMargin = screenStatus.top;
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(CGModeBackgroundColor);
        this.context = context;
        cglistGestureDetector = new GestureDetector(context,cglistOnGestureListener);
        gridCGModeAdapter = new GridCGModeAdapter(this.context);
        gridView = new GridView(this.context);
        // The grid leaves buttonSize pixels of the surface height for the bottom bar.
        layoutParams = new FrameLayout.LayoutParams(screenStatus.surfaceWidth, screenStatus.surfaceHeight - buttonSize,Gravity.CENTER);
        gridView.setLayoutParams(layoutParams);
        gridView.setAdapter(gridCGModeAdapter);
        gridCGModeAdapter.notifyDataSetChanged();
        gridView.setOnTouchListener(cglistOnTouchListener);
        gridView.setOnItemClickListener(cglistOnItemClickListener);
        gridView.setSelector(new PaintDrawable(CGModeSelectCursorColor));
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setColumnWidth((int)(96 * avg.tScreenStatus.magnification));
        gridView.setCacheColorHint(Color.TRANSPARENT);
        gridView.setFadingEdgeLength(0);
        // This local frameLayout shadows the field and is only the bottom bar; the field stays the
        // host frame passed in.
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT));
        textViewImageCount = new TextView(context);
        textViewImageCount.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        textViewImageCount.setPadding(4,4,4,4);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.close_back));
        button = new Button(context);
        button.setBackgroundResource(R.drawable.xml_close_button);
        button.setHeight(buttonSize);
        button.setWidth((int)(80 * avg.tScreenStatus.magnification));
        button.setOnClickListener(new Button.OnClickListener() {
        	public void onClick(View v) {
        		// The close button is ignored unless the grid is idle, so it cannot interrupt a
        		// slide or the viewer.
        		if ((phase == PTickCGList)) {
        			hideCGList();
        		}
        	}
        });
        linearLayout.addView(button);

        layout.addView(gridView);
        frameLayout.addView(textViewImageCount);
        frameLayout.addView(linearLayout);
        layout.addView(frameLayout);
        // The grid starts hidden; the start of show1's slide-in makes it visible.
        layout.setVisibility(View.INVISIBLE);
        
        viewFlipper = new ViewFlipper(context);
        flipImageView = new ImageView[FlipImageCount];
        cgviewIndex = new int[FlipImageCount];
        for (int i = 0;i < FlipImageCount;i++) {
        	flipImageView[i] = new ImageView(context);
        }
        viewFlipper.setVisibility(View.INVISIBLE);
        viewFlipper.setOnTouchListener(cgviewOnTouchListener);
        viewFlipper.setOnClickListener(cgviewOnClickListener);
    	FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
        		screenStatus.surfaceWidth,
        		screenStatus.surfaceHeight,
        		Gravity.CENTER);
    	viewFlipper.setLayoutParams(layoutParams2);
        // Each slot gets an id equal to its array index.
        for (int i = 0;i < FlipImageCount;i++) {
        	viewFlipper.addView(flipImageView[i]);
        	flipImageView[i].setId(i);
        }
    }

    /**
     * Starts the mode. It counts unlocked items over all albums, treating each album's items as
     * consecutive flag indexes, and shows unlocked/total in the bottom bar. It then attaches the
     * grid and flipper to the host frame and sets the first phase.
     */
    public void show() {
    	LogUtil.log("System.gc()");
    	System.gc();
    	int unlocked = 0;
    	int total = 0;
    	int count = 0;
    	int albumCount = ((Avg)context).albumdata.getAlbumGroupCount();
    	// The total += count step uses this album's count after the inner loop, so total ends
    	// as the item count of all albums, while index walks the global flag range.
    	for (int i = 0,index = 0;i < albumCount;i++,total += count) {
    		count = ((Avg)context).albumdata.getAlbumItemCount(i);
    		for (int j = 0;j < count;j++,index++) {
    			if (((Avg)context).globaldata.flags.getAlbumFlag(index)) {
    				unlocked++;
    			}
    		}
    	}
    	textViewImageCount.setText(unlocked + "/" + total);
    	frameLayout.addView(layout);
    	frameLayout.addView(viewFlipper);
    	cgViewCount = 0;
        phase = PShowCGList;
    }

    /**
     * Called by tick on the second tick after show(). It builds one CGMode per album, each loading
     * and scaling its thumbnail, then slides the grid down from one layout height above. The
     * listener sets PTickCGList when the slide ends, after tick has stored PShowWaitCGList.
     */
    public void show1() {
    	int count = ((Avg)context).albumdata.getAlbumGroupCount();
    	for (int i = 0;i < count;i++) {
    		gridCGModeAdapter.addItem(((Avg)context).albumdata.getThumFileName(i), i);
    	}
    	gridView.setSelection(0);
    	gridCGModeAdapter.notifyDataSetChanged();
        final TranslateAnimation animation = new TranslateAnimation(0.0f,0.0f,-layout.getHeight(),0.0f);
        animation.setDuration(250);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new Animation.AnimationListener(){
            public void onAnimationStart(Animation animation){
            	layout.setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animation animation){
                phase = PTickCGList;
            }

            public void onAnimationRepeat(Animation animation){
            }
        });
        layout.setAnimation(animation);
    	gridCGModeAdapter.notifyDataSetChanged();
    	((Avg)context).tcanvas.invalidate();
    }

	/**
	 * Slides the grid up by its own height. Phase -1 matches no case in tick, so ticks only wait
	 * until the end listener hides the layout, drops the thumbnails and sets PCloseCGList.
	 */
	private void hideCGList() {
		final TranslateAnimation animation = new TranslateAnimation(0.0f,0.0f,0.0f,-layout.getHeight());
        animation.setDuration(250);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
		    	layout.setVisibility(View.INVISIBLE);
		    	gridCGModeAdapter.clearItem();
		    	phase = PCloseCGList;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		layout.setAnimation(animation);
		// still busy while the list slides out
		phase = -1;
    	gridCGModeAdapter.notifyDataSetChanged();
    	((Avg)context).tcanvas.invalidate();
	}
        
    /**
     * Puts slot 0 on screen, slot 1 one grid width right and slot 2 one width left, dropping all
     * three from one grid height above. The slot of the current image is brought to the front, and
     * the end of slot 0's slide moves PShowCGView to PTickCGView.
     */
    public void showCGView() {
    	for (int i = 0;i < flipImageView.length;i++) {
    		cgviewIndex[i] = (i == 2) ? -1 : i;
            TranslateAnimation animation = new TranslateAnimation(cgviewIndex[i] * gridView.getWidth(),cgviewIndex[i] * gridView.getWidth(),-gridView.getHeight(),0.0f);
            animation.setDuration(CGViewScrollSpeed);
            animation.setFillAfter(true);
            animation.setFillEnabled(true);
    		if (i == 0) {
    	        animation.setAnimationListener(animationListener);
    		}
    		flipImageView[i].setAnimation(animation);
    		flipImageView[i].setVisibility(View.INVISIBLE);
    	}
    	flipImageView[(cgviewCurrentIndex + flipImageView.length) % flipImageView.length].bringToFront();
    	viewFlipper.setVisibility(View.VISIBLE);
    	phase = PShowCGView;
    	viewFlipper.invalidate();
    }
    
    /**
     * Slides every slot up by one grid height from its current horizontal position, including any
     * drag offset; slot 0's end moves PHideCGView to PCloseCGView, and the next tick hides the
     * flipper.
     */
    public void hideCGView() {
    	for (int i = 0;i < flipImageView.length;i++) {
            TranslateAnimation animation = new TranslateAnimation(lastX - firstX + cgviewIndex[i] * gridView.getWidth(),lastX - firstX + cgviewIndex[i] * gridView.getWidth(),0.0f,-gridView.getHeight());
            animation.setDuration(CGViewScrollSpeed);
            animation.setFillAfter(true);
            animation.setFillEnabled(true);
    		if (i == 0) {
    	        animation.setAnimationListener(animationListener);
    		}
    		flipImageView[i].setAnimation(animation);
    	}
    	phase = PHideCGView;
    	viewFlipper.invalidate();
    }
    
    public boolean getVisible() {
        return layout.getVisibility() == View.VISIBLE;
    }

    /**
     * Advances the mode once per call and returns true while it stays active; it returns false
     * only in PCloseCGList, after both views are removed and key state is cleared. The back key is
     * handled first; then tick waits while tHttp is busy, an animation runs or a page swipe is
     * settling.
     */
    public boolean tick(TKey key) {
    	if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
    		if (phase == PTickCGList) {
    			hideCGList();
        		return true;
    		} else if (phase == PLoadImageCGView) {
    			// Back during loading cancels a running transfer and closes the grid instead of
    			// returning to it.
    			if (((Avg)context).tHttp.isBusy()) {
    				((Avg)context).tHttp.cancel(false);
    			}
    			phase = PTickCGList;
    			hideCGList();
        		return true;
    		} else if (phase == PTickCGView) {
    		    LogUtil.log("key.getKeyBack():PTickCGView");
    			hideCGView();
    			return true;
    		}
    	}
    	if (((Avg)context).tHttp.isBusy()) {
    		return true;
    	}
    	if (isAnimation) {
    		return true;
    	} else if (cgViewCount > 0) {
    		// Counts ticks after a swipe ends: the listener sets 1, the next ticks give 2 and then
    		// 3, which calls setCGView, and setCGView resets it to 0.
    		cgViewCount++;
    		if (cgViewCount == 3) {
    			setCGView();
    		}
    		return true;
    	}
    	switch(phase) {
    	// One idle tick passes after show() before the grid is filled and animated.
    	case PShowCGList:
    	    phase = PShowCGList1;
    		break;
    	case PShowCGList1:
    	    show1();
    	    phase = PShowWaitCGList;
    		break;
    	case PCloseCGList:
    		frameLayout.removeView(viewFlipper);
    	    frameLayout.removeView(layout);
    		((Avg)context).tKey.clear();
			((Avg)context).tKey.clearKeyCode();
    	    phase = PNone;
    		return false;
    	case PLoadImageCGView:
    		// The error status is read and cleared on each load tick, so a failed transfer returns
    		// to the grid once.
    		int error = ((Avg)context).tHttp.getErrorStatus();
			((Avg)context).tHttp.clearErrorStatus();
    		if (error == THttp.ErrorFailed) {
    			if (progressDialog != null) {
    				progressDialog.dismiss();
    				progressDialog = null;
    			}
    			phase = PTickCGList;
    			return true;
    		}
			// A non-zero isFileExistsPack result starts a download of that file and ends the tick.
			// While tHttp is busy the early return holds ticks back, and the following tick checks
			// the files again, so files are fetched one at a time until none is requested.
			for (int i = 0;i < cgviewBitmaps.length;i++) {
	 			if (((Avg)context).tstorage.isFileExistsPack(ImagePath + cgviewFiles[i] + ImageExt) != 0) {
	 				((Avg)context).tHttp.executeCgi((ImagePath + cgviewFiles[i] + ImageExt).toLowerCase(),"this","pack",true);
		    		// The dialog is created once and reused across downloads; cancelling it during
		    		// a transfer stops the transfer and returns to the grid.
		    		if (progressDialog == null) {
		    			progressDialog = new ProgressDialog(context);
		    			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    			progressDialog.setTitle("通信中");
		    			progressDialog.setMessage("しばらくお待ちください");
		    			progressDialog.setCancelable(true);
		    			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    				public void onCancel(DialogInterface dialog) {
		    					if (((Avg)context).tHttp.isBusy()) {
		    		    			((Avg)context).tHttp.cancel(false);
		    		    			phase = PTickCGList;
		    		    			progressDialog = null;
		    					}
		    				}
		    			});
		    			progressDialog.show();
		    		}
					return true;
				}
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// No file was requested: the current image and its neighbours are bound to slots, and
			// the viewer slides in.
			setCGView();
			showCGView();
    		break;
    	case PCloseCGView:
			// Dropping both arrays ends the viewer; the next album click rebuilds them.
			viewFlipper.setVisibility(View.INVISIBLE);
			cgviewBitmaps = null;
			cgviewFiles = null;
			phase = PTickCGList;
    		break;
    	}
    	return true;
    }

    /**
     * True from show() until the tick that removes the views.
     */
    public boolean isBusy() {
        return phase != PNone;
    }
    
	/**
	 * Binds the previous, current and next images to slots. For i from -1 to 1, the image index
	 * wraps over cgviewBitmaps and the slot index over the three slots. With 5 images and current
	 * 0, images 4, 0 and 1 go to slots 2, 0 and 1, and bitmaps 2 and 3 become null. With one
	 * image, all three slots show image 0.
	 */
	private void setCGView() {
		boolean[] flag = new boolean[cgviewBitmaps.length];
		for (int i = -1;i < flipImageView.length - 1;i++) {
		    int n = (cgviewCurrentIndex + i + cgviewBitmaps.length) % cgviewBitmaps.length; 
	    	if (cgviewBitmaps[n] == null) {
	        	cgviewBitmaps[n] = ((Avg)context).tstorage.loadImage(ImagePath + cgviewFiles[n] + ImageExt);
	    	}
	    	flag[n] = true;
	    	flipImageView[(cgviewCurrentIndex + i + flipImageView.length) % flipImageView.length].setImageBitmap(cgviewBitmaps[n]);
		}
		flipImageView[(cgviewCurrentIndex + flipImageView.length) % flipImageView.length].bringToFront();
		for (int i = 0;i < cgviewBitmaps.length;i++) {
			if (!flag[i]) {
				cgviewBitmaps[i] = null;
			}
		}
		cgViewCount = 0;
	} 
	
    private GestureDetector cglistGestureDetector;
    /**
     * Feeds the gesture detector but returns false, so the grid's own scrolling and item clicks
     * still run.
     */
    private final View.OnTouchListener cglistOnTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            cglistGestureDetector.onTouchEvent(event);
        	return false;
        }        
    };
                
    private final GestureDetector.SimpleOnGestureListener cglistOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
        } 
    };
    
    private final View.OnClickListener cgviewOnClickListener = new View.OnClickListener() {
    	public void onClick(View v) {
    	}
    };

    /**
     * Drags the three slots horizontally, only in PTickCGView, and decides on release whether to
     * page, stay or close. Offsets are raw screen pixels; returning false leaves the event to the
     * flipper.
     */
    private final View.OnTouchListener cgviewOnTouchListener = new View.OnTouchListener() {
    	private int velocityX;
    	private int velocityY;
    	private boolean isScroll;
    	private boolean onTouch = false;
    	public boolean onTouch(View v, MotionEvent event) {
    		if (phase == PTickCGView) {
	    		viewFlipper.invalidate();
	    		float x = event.getRawX();
	    		float y = event.getRawY();
	        	switch(event.getAction()) {
	        		case MotionEvent.ACTION_DOWN:
	        			// A touch that starts during an animation leaves onTouch false, so the
	        			// later moves and the release are ignored.
	        			if (!isAnimation && (phase == PTickCGView)) {
	            			firstX = lastX = x;
	            			lastY = y;
	            			velocityY = velocityX = 0;
	            			isScroll = false;
	            			onTouch = true;
	        			}
	        			break;
	            	case MotionEvent.ACTION_MOVE:
	            		if (onTouch) {
	                		// Velocity is the movement since the previous event, taken before x is
	                		// clamped.
	                		velocityX = (int) (x - lastX);
	                		velocityY = (int) (y - lastY);
	            			// The drag cannot go right from the first image or left from the last
	            			// one.
	            			if ((cgviewCurrentIndex == 0) && (x > firstX)) {
	            				x = firstX;
	            			} else if ((cgviewCurrentIndex == cgviewFiles.length - 1) && (x < firstX)) {
	            				x = firstX;
	            			}
	            			if (!isScroll) {
	            				// Dead zone: until the finger moves 32 px scaled by density / 1.5
	            				// (64 px at density 3.0), x is held at firstX. Once crossed,
	            				// isScroll stays true for the rest of the drag.
	            				if (firstX - x < (int)(((Avg)context).tScreenStatus.density / 1.5F * 32.0F) && firstX - x > (int)(((Avg)context).tScreenStatus.density / 1.5F * -32.0F)) {
	            					x = firstX;
	            				} else {
	            					isScroll = true;
	            				}
	            			}
	            			
	            			// The drag offset is capped at one grid width either way.
	            			if (x - firstX < -gridView.getWidth()) {
	            				x = firstX - gridView.getWidth();
	            			}
	            			if (x - firstX > gridView.getWidth()) {
	            				x = firstX + gridView.getWidth();
	            			}
	            			for (int i = 0;i < flipImageView.length;i++) {
	                            // Zero-length fill-after animations move each slot from its
	                            // previous offset to the new one at once.
	                            TranslateAnimation animation = new TranslateAnimation(lastX - firstX + cgviewIndex[i] * gridView.getWidth(),x - firstX + cgviewIndex[i] * gridView.getWidth(),0.0f,0.0f);
	                            animation.setDuration(0);
	                            animation.setFillAfter(true);
	                            animation.setFillEnabled(true);
	                    		flipImageView[i].setAnimation(animation);
	                    	}
	                    	flipImageView[(cgviewCurrentIndex + flipImageView.length) % flipImageView.length].bringToFront();
	            			lastX = x;
	            			lastY = y;
	            		}
	                	break;
	                case MotionEvent.ACTION_UP:
	            		if (onTouch) {
	            			onTouch = false;
	        			    int direction = 0;
	        			    // Position rule: on a 480 px grid, releasing 250 px left of the start
	        			    // gives -250 + 240 <= 0, so direction 1 (next image); 200 px left
	        			    // gives 40, so direction 0.
	        			    if (x - firstX + gridView.getWidth() / 2 <= 0) {
	        			        direction = 1;
	        			    } else if (x - firstX + gridView.getWidth() / 2 >= gridView.getWidth()) {
	        			        direction = -1;
	        			    }
	            			// A mostly horizontal last move of at least CGViewFlipLimit overrides
	            			// the position rule. A mostly vertical upward one closes the viewer,
	            			// but only when the position rule chose no page turn.
	            			if ((velocityX >= 0 ? velocityX : -velocityX) > (velocityY >= 0 ? velocityY : -velocityY)) {
	            				if (velocityX >= CGViewFlipLimit) {
	                			    direction = -1;
	            				} else if (velocityX <= -CGViewFlipLimit) {
	                			    direction = 1;
	            				}
	            			} else if (velocityY <= -CGViewFlipLimit && direction == 0) {
	            				hideCGView();
	            				break;
	            			}
	            			// Paging is blocked at both ends of the list.
	            			if ((cgviewCurrentIndex == 0) && (direction == -1)) {
	            				direction = 0;
	            			} else if ((cgviewCurrentIndex == cgviewFiles.length - 1) && (direction == 1)) {
	            				direction = 0;
	            			}
	                    	cgviewCurrentIndex += direction;
	                    	for (int i = 0;i < flipImageView.length;i++) {
	                    		float lastPosition = lastX - firstX + cgviewIndex[i] * gridView.getWidth();
	                    		// Each slot shifts one place against the direction and slides to
	                    		// the unwrapped offset. An offset of 2 then wraps to -1 and -2
	                    		// wraps to 1, so the slot waits on the other side. Direction 1
	                    		// turns 0, 1, -1 into -1, 0, 1, and slot 2 first slides out to -2
	                    		// widths.
	                    		cgviewIndex[i] -= direction;
	                    		float currentPosition = cgviewIndex[i] * gridView.getWidth();
	                    		if (cgviewIndex[i] >= flipImageView.length - 1) {
	                    			cgviewIndex[i] = -1;
	                    		} else if (cgviewIndex[i] < -1) {
	                    			cgviewIndex[i] = flipImageView.length - 2;
	                    		}
	                            // Slot 0's slide carries cgviewAnimationListener, whose end starts
	                            // the cgViewCount countdown to setCGView.
	                            TranslateAnimation animation = new TranslateAnimation(lastPosition,currentPosition,0.0f,0.0f);
	                            animation.setDuration(CGViewScrollSpeed);
	                            animation.setFillAfter(true);
	                            animation.setFillEnabled(true);
	                    		if (i == 0) {
	                    	        animation.setAnimationListener(cgviewAnimationListener);
	                    		}
	                    		flipImageView[i].setAnimation(animation);
	                    	}
	                    	flipImageView[(cgviewCurrentIndex + flipImageView.length) % flipImageView.length].bringToFront();
	                    	// Offsets are reset, so the next drag starts each slot from its
	                    	// cgviewIndex position.
	                    	lastX = firstX = 0.0f;
	            		}
	                    break;
	        	}
    		}
    		return false;
        }
    };
}
