/*
 * Draws a circular activity dashboard: a ring background bitmap inset by half a tile size, four
 * item tiles with icons on its edges, a progress arc, and text in the middle that depends on the
 * selected mode. The bitmaps and the bitmap paint are static, so every instance draws with
 * whatever set was last decoded by a constructor or installed through the static setters. The
 * constructor loads bitmaps, then reads XML attributes and builds paints from them. Callers push
 * data through setProgress or setModeInfo and pick the highlighted tile with setmSelectMode.
 * onDraw lays everything out from the current view size, and only setProgress requests a redraw.
 */
package com.lanratra.ibraceletplus.sport9.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.sport9.R;

/**
 * 该类可显示圆环并根据进度动态更新进度条。
 *
 */
public class PremierSportTasksView extends View {

    /** 数据颜色* */
    private int mDataTextColor;

    /** 描述文字颜色* */
    private int mDescTextColor;

    /** 圆环背景颜色* */
    private int mRingBgColor;

    /** 内圆环颜色* */
    private int mRingColor;

    /** 外部圆环颜色* */
    private int mOuterRingColor;

    /** 外部圆环厚度 * */
    private float mOuterStrokeWidth;

    /** 内部圆环厚度* */
    private float mStrokeWidth;

    /** 内部圆环半径* */
    private float mRadius;

    /** 进度圆弧半径* */
    private float mRingRadius;

    /**
     * Derived in initAttrs as the inner radius plus half the outer stroke width; with the defaults
     * of 80 and 20 that gives 90.
     */
    private float mOuterRingRadius;

    /** 圆弧到圆环之间的距离* */
    private float mMargin;

    /** 文字尺寸* */
    private float mTextLargeSize;

    /**
     * Middle size is used for titles and small size for secondary lines; each is read from its own
     * attribute with a default of 20.
     */
    private float mTextMiddleSize;
    private float mTextSmallSize;

    /** 画笔* */
    private Paint mRingPaint;
    private Paint mRingBgPaint;
    private Paint mOuterRingPaint;
    private Paint mLargeTextPaint;
    private Paint mMiddleTextPaint;
    private Paint mSmallTextPaint;
    /**
     * Static, so the single paint used for every bitmap draw is shared by all instances and
     * replaced whenever a new view is constructed.
     */
    private static Paint mRingBmpPaint;

    /** 画布中心X* */
    private int mXCenter;

    /** 画布中心Y* */
    private int mYCenter;
    /**
     * Scratch width that is overwritten before each centred drawText, so each text row is centred
     * on mXCenter by subtracting half its own width.
     */
    private float mTxtWidth;
    /**
     * Line height of the large text paint, computed once in initVariable and used as the vertical
     * spacing unit for every text row, whichever paint draws it.
     */
    private float mTxtHeight;
    /**
     * These bitmaps are static and shared by all instances; each constructor decodes them again,
     * and the static setters let other code swap icons for every view at once.
     */
    private static Bitmap ring_base_bmp;
    private static Bitmap ring_sleep_base_bmp;
    private static Bitmap small_ring_base_bmp;
    private static Bitmap main_item_normal_bmp;
    private static Bitmap main_item_selected_bmp;
    private static Bitmap main_item_running_bmp;
    private static Bitmap main_item_sleep_bmp;
    private static Bitmap main_item_friend_bmp;
    private static Bitmap main_item_health_bmp;
    private static Bitmap ring_sleep_action_bmp;//sleep on action
    private static Bitmap ring_sleep_mode_bmp;
    private static Bitmap ring_edit_goal_bmp;
    private static Bitmap ring_sleep_action_sleeping_bmp;//sleeping action
    /**
     * Set to a uniform scale in the constructor; onDraw does not read it.
     */
    private Matrix matrix;

    /**
     * Step-mode strings set together by setProgress and drawn only when mSelectMode is 1; a null
     * string is simply skipped.
     */
    private String mTitle;
    private String mCount;
    private String mCaloriesTitle;
    private String mCalories;
    private String mSubTitle;
    private String mPurposeCount;
    /**
     * Strings for modes 2 to 4, stored by setModeInfo and drawn only while those modes are
     * selected.
     */
    private String mModeTitle;
    private String mModeData;
    private String mModeState;
    private String mModeAction;
    /**
     * Chooses the sleep ring background over the running one, and in mode 4 chooses the sleeping
     * action icon over the plain sleep action icon.
     */
    private boolean mModeIsSleep;

    /**
     * Stores the values without requesting a redraw, so they show on the next draw, such as the
     * one triggered by setProgress. The progress passed here also replaces the arc's progress.
     */
    public void setModeInfo(int progress, String mTitle, String date, String time, String mode, boolean isSleep) {
        this.mProgress = progress;
        this.mModeTitle = mTitle;
        this.mModeData = date;
        this.mModeState = time;
        this.mModeAction = mode;
        this.mModeIsSleep = isSleep;
    }

    /**
     * A negative value suppresses the arc and all centre text, because onDraw wraps both in a
     * check for progress of at least zero.
     */
    private int mProgress;

    /**
     * Progress is a share of this value; 25 gives a sweep of 360 * 25 / 100 = 90 degrees.
     */
    private int mTotalProgress = 100;

    /**
     * Built lazily on the first draw using the centre at that moment, then kept for later draws.
     */
    private SweepGradient mRingShader = null;

    /**
     * Static accessors read by onDraw; because the fields are static, they return the values set
     * by the latest constructor or setter.
     */
    public static Paint getRingBmpPaint() {
        return mRingBmpPaint;
    }

    public static Bitmap getRingBmp() {
        return ring_base_bmp;
    }

    public static Bitmap getRingSleepBmp() {
        return ring_sleep_base_bmp;
    }

    public static Bitmap getSmallRingBmp() {
        return small_ring_base_bmp;
    }

    public static Bitmap getMainItemNormalBmp() {
        return main_item_normal_bmp;
    }

    public static Bitmap getMainItemSelectedBmp() {
        return main_item_selected_bmp;
    }

    /**
     * 1-running 2-friends 3-health 4-sleep
     */
    private int mSelectMode = 1;

    /**
     * Returns the tile highlight code: 1 top, 2 left, 3 bottom, 4 right. Setting it does not
     * invalidate the view.
     */
    public int getmSelectMode() {
        return mSelectMode;
    }

    public void setmSelectMode(int mSelectMode) {
        this.mSelectMode = mSelectMode;
    }

    public static Bitmap getMain_item_running_bmp() {
        return main_item_running_bmp;
    }

    /**
     * Replaces the icon for every instance; a null icon would make onDraw fail when it reads the
     * icon's width.
     */
    public static void setMain_item_running_bmp(Bitmap main_item_running_bmp) {
        PremierSportTasksView.main_item_running_bmp = main_item_running_bmp;
    }

    public static Bitmap getMain_item_sleep_bmp() {
        return main_item_sleep_bmp;
    }

    public static void setMain_item_sleep_bmp(Bitmap main_item_sleep_bmp) {
        PremierSportTasksView.main_item_sleep_bmp = main_item_sleep_bmp;
    }

    public static Bitmap getMain_item_friend_bmp() {
        return main_item_friend_bmp;
    }

    public static void setMain_item_friend_bmp(Bitmap main_item_friend_bmp) {
        PremierSportTasksView.main_item_friend_bmp = main_item_friend_bmp;
    }

    public static Bitmap getMain_item_health_bmp() {
        return main_item_health_bmp;
    }

    public static void setMain_item_health_bmp(Bitmap main_item_health_bmp) {
        PremierSportTasksView.main_item_health_bmp = main_item_health_bmp;
    }

    public static Bitmap getRing_sleep_action_bmp() {
        return ring_sleep_action_bmp;
    }

    public static void setRing_sleep_action_bmp(Bitmap ring_sleep_action_bmp) {
        PremierSportTasksView.ring_sleep_action_bmp = ring_sleep_action_bmp;
    }

    public static Bitmap getRing_sleep_mode_bmp() {
        return ring_sleep_mode_bmp;
    }

    public static void setRing_sleep_mode_bmp(Bitmap ring_sleep_mode_bmp) {
        PremierSportTasksView.ring_sleep_mode_bmp = ring_sleep_mode_bmp;
    }

    public static Bitmap getRing_edit_goal_bmp() {
        return ring_edit_goal_bmp;
    }

    public static void setRing_edit_goal_bmp(Bitmap ring_edit_goal_bmp) {
        PremierSportTasksView.ring_edit_goal_bmp = ring_edit_goal_bmp;
    }

    public static Bitmap getRing_sleep_action_sleeping_bmp() {
        return ring_sleep_action_sleeping_bmp;
    }

    public static void setRing_sleep_action_sleeping_bmp(Bitmap ring_sleep_action_sleeping_bmp) {
        PremierSportTasksView.ring_sleep_action_sleeping_bmp = ring_sleep_action_sleeping_bmp;
    }

    /**
     * Only the XML-inflation constructor exists, so the view gets its sizes and colours from
     * layout attributes.
     */
    public PremierSportTasksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrix = new Matrix();
        matrix.postScale(0.42f, 0.42f);
        // Decoding assigns the static fields, so building a second view replaces the bitmaps that
        // an earlier view draws with.
        ring_base_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.running_bg);
        ring_sleep_base_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_bg);
        ring_sleep_action_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_action);
        ring_sleep_action_sleeping_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_action_sleeping);
        ring_sleep_mode_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.sleep_mode);
        ring_edit_goal_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.edit_goal);
        small_ring_base_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.running_small);

        main_item_normal_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.main_item_normal);
        main_item_selected_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.main_item_selected);
        main_item_running_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.main_item_running);
        main_item_sleep_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.main_item_sleep);
        main_item_friend_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.main_item_friend);
        main_item_health_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.main_item_health);
        // The shared paint is reset to the battery_full_color resource, with anti-aliasing and
        // fill style, each time a view is created.
        mRingBmpPaint = new Paint();
        mRingBmpPaint.setColor(getResources().getColor(R.color.battery_full_color));
        mRingBmpPaint.setAntiAlias(true); // 消除锯齿
        mRingBmpPaint.setStyle(Paint.Style.FILL);
        // initAttrs must run before initVariable because the paints copy the colours, stroke
        // widths and text sizes that initAttrs reads.
        initAttrs(context, attrs);
        initVariable();
    }

    /**
     * 初始化属性值
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        // Reads attributes through the theme so values from styles also apply; each getDimension
        // or getColor falls back to the literal default when an attribute is absent.
        TypedArray typeArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PremierSportTasksView, 0, 0);
        // 半径
        mRadius = typeArray.getDimension(R.styleable.PremierSportTasksView_radius, 80);
        // 圆环的颜色
        mRingColor = typeArray.getColor(R.styleable.PremierSportTasksView_ringColor, Color.WHITE);
        // 圆环背景的颜色
        mRingBgColor = typeArray.getColor(R.styleable.PremierSportTasksView_ringBgColor, Color.WHITE);
        // 圆环的宽度
        mStrokeWidth = typeArray.getDimension(R.styleable.PremierSportTasksView_strokeWidth, 5);
        // 外圆环的颜色
        mOuterRingColor = typeArray.getColor(R.styleable.PremierSportTasksView_outerRingColor, Color.WHITE);
        // 外圆环的宽度
        mOuterStrokeWidth = typeArray.getDimension(R.styleable.PremierSportTasksView_outerStrokeWidth, 20);
        // 数据文字的颜色
        mDataTextColor = typeArray.getColor(R.styleable.PremierSportTasksView_dataTextColor, Color.WHITE);
        // 描述文字颜色
        mDescTextColor = typeArray.getColor(R.styleable.PremierSportTasksView_descTextColor, Color.WHITE);
        // 圆弧到圆环之间的距离
        mMargin = typeArray.getDimension(R.styleable.PremierSportTasksView_margin, 20);
        // 文字大小
        mTextLargeSize = typeArray.getDimension(R.styleable.PremierSportTasksView_textLargeSize, 20);
        mTextMiddleSize = typeArray.getDimension(R.styleable.PremierSportTasksView_textMiddleSize, 20);
        mTextSmallSize = typeArray.getDimension(R.styleable.PremierSportTasksView_textSmallSize, 20);
        // The TypedArray is recycled only after every value has been copied into a field, as
        // Android requires.
        typeArray.recycle();

        // Puts the arc on the middle of the inner stroke outside mRadius: with the defaults, 80 +
        // 5 / 2 = 82.5.
        mRingRadius = mRadius + mStrokeWidth / 2;
        mOuterRingRadius = mRadius + mOuterStrokeWidth / 2;
    }

    private void initVariable() {

        // The background and outer paints both use the outer stroke width, while the progress
        // paint below uses the inner width.
        mRingBgPaint = new Paint();
        mRingBgPaint.setAntiAlias(true); // 消除锯齿
        mRingBgPaint.setColor(mRingBgColor);
        mRingBgPaint.setStyle(Paint.Style.STROKE);
        mRingBgPaint.setStrokeWidth(mOuterStrokeWidth);

        // This paint later gets the sweep gradient in onDraw, which replaces its solid colour when
        // filling the arc.
        mRingPaint = new Paint();
        mRingPaint.setAntiAlias(true); // 消除锯齿
        mRingPaint.setColor(mRingColor);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStrokeWidth);

        mOuterRingPaint = new Paint();
        mOuterRingPaint.setAntiAlias(true);
        mOuterRingPaint.setColor(mOuterRingColor);
        mOuterRingPaint.setStyle(Paint.Style.STROKE);
        mOuterRingPaint.setStrokeWidth(mOuterStrokeWidth);

        mLargeTextPaint = new Paint();
        mLargeTextPaint.setAntiAlias(true); // 消除锯齿
        mLargeTextPaint.setStyle(Paint.Style.FILL);
        mLargeTextPaint.setColor(mDataTextColor);
        mLargeTextPaint.setTextSize(mTextLargeSize);

        // The middle and small text paints both take the description colour; only the large paint
        // uses the data colour.
        mMiddleTextPaint = new Paint();
        mMiddleTextPaint.setAntiAlias(true); // 消除锯齿
        mMiddleTextPaint.setStyle(Paint.Style.FILL);
        mMiddleTextPaint.setColor(mDescTextColor);
        mMiddleTextPaint.setTextSize(mTextMiddleSize);

        mSmallTextPaint = new Paint();
        mSmallTextPaint.setAntiAlias(true); // 消除锯齿
        mSmallTextPaint.setStyle(Paint.Style.FILL);
        mSmallTextPaint.setColor(mDescTextColor);
        mSmallTextPaint.setTextSize(mTextSmallSize);

        // 计算文字高度
        Paint.FontMetrics fms = mLargeTextPaint.getFontMetrics();
        // Ascent is negative, so descent minus ascent is the full line height; rounding up keeps
        // it a whole number of pixels.
        mTxtHeight = (int) Math.ceil(fms.descent - fms.ascent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sizes stay zero when a bitmap is missing, which puts the ring at the origin and
        // collapses the offsets below.
        int ringBmpWidth = 0;
        int ringBmpHeight = 0;

        int itemBmpWidth = 0;
        int itemBmpHeight = 0;

        // The centre is taken from the size at each draw, so layout adapts to resizing, apart from
        // the cached shader.
        mXCenter = getWidth() / 2;
        mYCenter = getHeight() / 2;
        // No position array is given, so white and green spread evenly around the circle.
        if (mRingShader == null) {
            mRingShader = new SweepGradient(mXCenter, mYCenter, new int[]{Color.WHITE, Color.GREEN}, null);
            Matrix mMatrix = new Matrix();
            // Rotating by -90 degrees moves the gradient's start to twelve o'clock, matching the
            // arc's start angle, so the arc fades from white at the top.
            mMatrix.setRotate(-90, mXCenter, mYCenter);
            mRingShader.setLocalMatrix(mMatrix);
            mRingPaint.setShader(mRingShader);
        }

        // Tile size sets the ring's inset: the ring is drawn half a tile in from the top-left, so
        // tile centres sit on the ring image's edges.
        if (getMainItemSelectedBmp() != null) {
            itemBmpWidth = getMainItemSelectedBmp().getWidth();
            itemBmpHeight = getMainItemSelectedBmp().getHeight();
        }

        int halfItemWidth = itemBmpWidth / 2;
        int halfItemHeight = itemBmpHeight / 2;
        // With a 60 by 60 tile the ring's top-left corner lands at (30, 30).
        float ringLeft = halfItemWidth;
        float ringTop = halfItemHeight;

        RectF mArcRect;
        // The running ring's size is measured even in sleep mode, so text rows in modes 2 to 4 are
        // placed from the running image's height.
        Bitmap mRingBitmap = getRingBmp();
        if (mRingBitmap != null) {
            ringBmpWidth = mRingBitmap.getWidth();
            ringBmpHeight = mRingBitmap.getHeight();
        }
        // The arc bounds are filled in later, and only when progress is not negative.
        mArcRect = new RectF();

        //模式big ring or sleep ring
        if (mModeIsSleep) {
            // The sleep background is drawn at the same inset as the running ring.
            Bitmap bmpSleepRing = PremierSportTasksView.getRingSleepBmp();
            if (bmpSleepRing != null) {
                canvas.drawBitmap(bmpSleepRing, ringLeft, ringTop, PremierSportTasksView.getRingBmpPaint());
            }
        } else {
            if (mRingBitmap != null) {
                canvas.drawBitmap(mRingBitmap, ringLeft, ringTop, PremierSportTasksView.getRingBmpPaint());
            }
        }
        //icon
        if (mSelectMode == 1) {
            // Tiles sit at top centre, left middle, bottom centre and right middle; the mode picks
            // which one uses the selected image, and any other mode draws no tiles.
            canvas.drawBitmap(getMainItemSelectedBmp(), mXCenter - halfItemWidth, 0, PremierSportTasksView.getRingBmpPaint());
            canvas.drawBitmap(getMainItemNormalBmp(), 0, mYCenter - halfItemHeight, PremierSportTasksView.getRingBmpPaint());
            canvas.drawBitmap(getMainItemNormalBmp(), mXCenter - halfItemWidth, getHeight() - itemBmpHeight, PremierSportTasksView.getRingBmpPaint());
            canvas.drawBitmap(getMainItemNormalBmp(), getWidth() - itemBmpWidth, mYCenter - halfItemHeight, PremierSportTasksView.getRingBmpPaint());
        } else if (mSelectMode == 2) {
            canvas.drawBitmap(getMainItemNormalBmp(), mXCenter - halfItemWidth, 0, PremierSportTasksView.getRingBmpPaint());
            canvas.drawBitmap(getMainItemSelectedBmp(), 0, mYCenter - halfItemHeight, PremierSportTasksView.getRingBmpPaint());
            canvas.drawBitmap(getMainItemNormalBmp(), mXCenter - halfItemWidth, getHeight() - itemBmpHeight, PremierSportTasksView.getRingBmpPaint());
            canvas.drawBitmap(getMainItemNormalBmp(), getWidth() - itemBmpWidth, mYCenter - halfItemHeight, PremierSportTasksView.getRingBmpPaint());
        } else if (mSelectMode == 3) {
            canvas.drawBitmap(getMainItemNormalBmp(), mXCenter - halfItemWidth, 0, PremierSportTasksView.getRingBmpPaint());
            canvas.drawBitmap(getMainItemNormalBmp(), 0, mYCenter - halfItemHeight, PremierSportTasksView.getRingBmpPaint());
            canvas.drawBitmap(getMainItemSelectedBmp(), mXCenter - halfItemWidth, getHeight() - itemBmpHeight, PremierSportTasksView.getRingBmpPaint());
            canvas.drawBitmap(getMainItemNormalBmp(), getWidth() - itemBmpWidth, mYCenter - halfItemHeight, PremierSportTasksView.getRingBmpPaint());
        } else if (mSelectMode == 4) {
            canvas.drawBitmap(getMainItemNormalBmp(), mXCenter - halfItemWidth, 0, PremierSportTasksView.getRingBmpPaint());
            canvas.drawBitmap(getMainItemNormalBmp(), 0, mYCenter - halfItemHeight, PremierSportTasksView.getRingBmpPaint());
            canvas.drawBitmap(getMainItemNormalBmp(), mXCenter - halfItemWidth, getHeight() - itemBmpHeight, PremierSportTasksView.getRingBmpPaint());
            canvas.drawBitmap(getMainItemSelectedBmp(), getWidth() - itemBmpWidth, mYCenter - halfItemHeight, PremierSportTasksView.getRingBmpPaint());
        }

        //内部icon
        int xRunningIcon = getMain_item_running_bmp().getWidth();
        int yRunningIcon = getMain_item_running_bmp().getHeight();

        int xFriendIcon = getMain_item_friend_bmp().getWidth();
        int yFriendIcon = getMain_item_friend_bmp().getHeight();

        int xHealthIcon = getMain_item_health_bmp().getWidth();
        int yHealthIcon = getMain_item_health_bmp().getHeight();

        int xSleepIcon = getMain_item_sleep_bmp().getWidth();
        int ySleepIcon = getMain_item_sleep_bmp().getHeight();
        // Each icon is centred on its tile's centre: running on top, friend on the left, health at
        // the bottom, sleep on the right. Halving uses integer division.
        canvas.drawBitmap(getMain_item_running_bmp(), mXCenter - xRunningIcon / 2, ringTop - yRunningIcon / 2, PremierSportTasksView.getRingBmpPaint());
        canvas.drawBitmap(getMain_item_friend_bmp(), ringLeft - xFriendIcon / 2, mYCenter - yFriendIcon / 2, PremierSportTasksView.getRingBmpPaint());
        canvas.drawBitmap(getMain_item_health_bmp(), mXCenter - xHealthIcon / 2, getHeight() - ringTop - yHealthIcon / 2, PremierSportTasksView.getRingBmpPaint());
        canvas.drawBitmap(getMain_item_sleep_bmp(), getWidth() - ringLeft - xSleepIcon / 2, mYCenter - ySleepIcon / 2, PremierSportTasksView.getRingBmpPaint());

        if (mProgress >= 0) {
            // Square bounds of side 2 * mRingRadius centred on the view; right equals centre plus
            // radius.
            mArcRect.left = mXCenter - mRingRadius;
            mArcRect.top = mYCenter - mRingRadius;
            mArcRect.right = mXCenter - mRingRadius + mRingRadius * 2;
            mArcRect.bottom = mYCenter - mRingRadius + mRingRadius * 2;
            // Sweeps clockwise from twelve o'clock; progress 50 gives 180 degrees. The progress is
            // cast to float first so the division is not truncated.
            canvas.drawArc(mArcRect, -90, 360 * ((float) mProgress / mTotalProgress), false, mRingPaint);


            //text 内容
            switch (mSelectMode) {
                // Rows are spaced in units of mTxtHeight around the centre. With a height of 40
                // and a centre y of 300, baselines fall at 230, 270, 300, 326.7, 360 and 389.2.
                case 1:
                    if (mTitle != null) {
                        mTxtWidth = mMiddleTextPaint.measureText(mTitle, 0, mTitle.length());
                        canvas.drawText(mTitle, mXCenter - mTxtWidth / 2f, (float) (mYCenter - 1.75 * mTxtHeight), mMiddleTextPaint);
                    }
                    if (mCount != null) {
                        mTxtWidth = mLargeTextPaint.measureText(mCount, 0, mCount.length());
                        canvas.drawText(mCount, mXCenter - mTxtWidth / 2f, (float) (mYCenter - 0.75 * mTxtHeight), mLargeTextPaint);
                    }

                    if (mCaloriesTitle != null) {
                        mTxtWidth = mSmallTextPaint.measureText(mCaloriesTitle, 0, mCaloriesTitle.length());
                        canvas.drawText(mCaloriesTitle, mXCenter - mTxtWidth / 2f, mYCenter, mSmallTextPaint);
                    }
                    if (mCalories != null) {
                        mTxtWidth = mSmallTextPaint.measureText(mCalories, 0, mCalories.length());
                        canvas.drawText(mCalories, mXCenter - mTxtWidth / 2f, mYCenter + mTxtHeight * 2f / 3f, mSmallTextPaint);
                    }
                    if (mSubTitle != null) {
                        mTxtWidth = mSmallTextPaint.measureText(mSubTitle, 0, mSubTitle.length());
                        canvas.drawText(mSubTitle, mXCenter - mTxtWidth / 2f, (float) (mYCenter + 1.5 * mTxtHeight), mSmallTextPaint);
                    }
                    if (mPurposeCount != null) {
                        mTxtWidth = mSmallTextPaint.measureText(mPurposeCount, 0, mPurposeCount.length());
                        canvas.drawText(mPurposeCount, mXCenter - mTxtWidth / 2f, (float) (mYCenter + 2.23 * mTxtHeight), mSmallTextPaint);
                    }
                    int xEditGoalIcon = getRing_edit_goal_bmp().getWidth();
                    int yEditGoalIcon = getRing_edit_goal_bmp().getHeight();
                    // The edit-goal icon's top is placed at 1.58 times the centre y, for example
                    // 474 when the centre is 300, below the last text row.
                    canvas.drawBitmap(getRing_edit_goal_bmp(), mXCenter - xEditGoalIcon / 2, (float) (1.58 * mYCenter), PremierSportTasksView.getRingBmpPaint());
                    break;
                // Modes 2 and 3 share one layout and draw no action icon.
                case 2:
                case 3:
                    if (mModeTitle != null) {
                        mTxtWidth = mMiddleTextPaint.measureText(mModeTitle, 0, mModeTitle.length());
                        // Offsets count from the ring background's top edge; ringBmpHeight /
                        // 3 is integer division, so a height of 500 gives 166.
                        canvas.drawText(mModeTitle, mXCenter - mTxtWidth / 2f, ringTop + ringBmpHeight / 3 - mTxtHeight / 3f, mMiddleTextPaint);
                    }
                    if (mModeData != null) {
                        mTxtWidth = mLargeTextPaint.measureText(mModeData, 0, mModeData.length());
                        // The large data row sits at half the ring image height, less half a line,
                        // so with a height of 500 its baseline is ringTop + 250 - mTxtHeight / 2.
                        canvas.drawText(mModeData, mXCenter - mTxtWidth / 2f, ringTop + ringBmpHeight / 2 - mTxtHeight / 2f, mLargeTextPaint);
                    }
                    if (mModeState != null) {
                        mTxtWidth = mSmallTextPaint.measureText(mModeState, 0, mModeState.length());
                        canvas.drawText(mModeState, mXCenter - mTxtWidth / 2f, ringTop + ringBmpHeight / 2 + mTxtHeight / 2f, mSmallTextPaint);
                    }

                    if (mModeAction != null) {
                        mTxtWidth = mSmallTextPaint.measureText(mModeAction, 0, mModeAction.length());
                        // 2 * ringBmpHeight / 3 is integer arithmetic; a height of 500 gives 333.
                        canvas.drawText(mModeAction, mXCenter - mTxtWidth / 2f, ringTop + 2 * ringBmpHeight / 3 + mTxtHeight, mSmallTextPaint);
                    }
                    break;
                // The same rows as modes 2 and 3 are drawn, but the action line sits higher and a
                // sleep action icon is added.
                case 4:
                    if (mModeTitle != null) {
                        mTxtWidth = mMiddleTextPaint.measureText(mModeTitle, 0, mModeTitle.length());
                        canvas.drawText(mModeTitle, mXCenter - mTxtWidth / 2f, ringTop + ringBmpHeight / 3 - mTxtHeight / 3f, mMiddleTextPaint);
                    }
                    if (mModeData != null) {
                        mTxtWidth = mLargeTextPaint.measureText(mModeData, 0, mModeData.length());
                        canvas.drawText(mModeData, mXCenter - mTxtWidth / 2f, ringTop + ringBmpHeight / 2 - mTxtHeight / 2f, mLargeTextPaint);
                    }
                    if (mModeState != null) {
                        mTxtWidth = mSmallTextPaint.measureText(mModeState, 0, mModeState.length());
                        canvas.drawText(mModeState, mXCenter - mTxtWidth / 2f, ringTop + ringBmpHeight / 2 + mTxtHeight / 2f, mSmallTextPaint);
                    }

                    if (mModeAction != null) {
                        mTxtWidth = mSmallTextPaint.measureText(mModeAction, 0, mModeAction.length());
                        // 3 * ringBmpHeight is divided by 5 in integers, so a height of 500 puts
                        // this row at ringTop + 300 + mTxtHeight.
                        canvas.drawText(mModeAction, mXCenter - mTxtWidth / 2f, ringTop + 3 * ringBmpHeight / (3 + 2) + mTxtHeight, mSmallTextPaint);
                    }
                    // Chooses the sleeping icon when the sleep flag is set; both icons are centred
                    // and topped at 3 * mYCenter / 2 in integer arithmetic, so a centre of 301
                    // gives 451.
                    if (mModeIsSleep) {
                        int xSleepingRingIcon = getRing_sleep_action_sleeping_bmp().getWidth();
                        canvas.drawBitmap(getRing_sleep_action_sleeping_bmp(), mXCenter - xSleepingRingIcon / 2, 3 * mYCenter / 2, PremierSportTasksView.getRingBmpPaint());
                    } else {
                        int xSleepRingIcon = getRing_sleep_action_bmp().getWidth();
                        canvas.drawBitmap(getRing_sleep_action_bmp(), mXCenter - xSleepRingIcon / 2, 3 * mYCenter / 2, PremierSportTasksView.getRingBmpPaint());
                    }
                    break;
            }
        }
    }

    /**
     * Replaces all step-mode strings and the progress at once. postInvalidate can be called from
     * any thread and schedules onDraw on the UI thread.
     */
    public void setProgress(int progress, String title, String count, String calorieTitle, String calorie, String subTitle, String purposeCount) {
        mProgress = progress;
        mCount = count;
        mTitle = title;
        mCalories = calorie;
        mCaloriesTitle = calorieTitle;
        mSubTitle = subTitle;
        mPurposeCount = purposeCount;
        postInvalidate();
    }

}
