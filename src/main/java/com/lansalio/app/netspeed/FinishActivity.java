/*
 * Shows the result screen after a speed test. It reads the peak and average speeds and the network
 * details from the launching Intent, saves the average as a new history_data row, and fills text
 * views with the speeds, a colored comparison sentence and a bandwidth or theoretical-speed line.
 * Speeds in KB/s are mapped to bar units by piecewise-linear conversions. A background thread then
 * animates a ProgressBar while drawing car bitmaps on a transparent SurfaceView: first the green
 * theoretical car on mobile networks, then the yellow measured car. The thread waits until
 * surfaceCreated sets isSurfaceCreated; when it finishes it enables the retest button and sets
 * canvasFlag, after which onStart repaints the last frame and the back key finishes the activity.
 * The history list loads the stored rows last-first, with an icon chosen from each average speed,
 * and a delete button empties both the table and the shown list.
 */
package com.lansalio.app.netspeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lansalio.app.netspeed.db.HistoryOpenHelper;
import com.lansalio.app.netspeed.util.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements SurfaceHolder.Callback only to track whether the drawing surface exists. onCreate
 * does all setup and starts the animation thread, and the surface callbacks, onStart and onKeyDown
 * react to how far that thread has got.
 */
public class FinishActivity extends Activity implements SurfaceHolder.Callback {

    private float maxSpeed; // 实际峰值网速
    /**
     * Only set on non-WIFI connections; it stays 0 on WIFI.
     */
    private float netWorkSpeed; // 理论网速
    private float floatAvgSpeed; // 实际平均网速
    private Thread mThread;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private Canvas canvas;
    private ProgressBar bar;
    private String maxSpeedSr; // 实际峰值网速String
    private String floatAvgSpeedStr; // 实际平均网速String
    /**
     * Network type code from the Intent, read only on non-WIFI connections; it is passed to Tools
     * both for the theoretical speed and for a type label.
     */
    private int netWorktype;
    private String netWorkName;
    /**
     * cnSpeedToBarSpeed replaces this in every branch before the comparison sentence is built, so
     * this default never reaches the screen.
     */
    private String trafficTool = "汽车";
    private String cnStr3; // 网速对比
                           // txtView3实际就是对cnStr3进行的设置
    private String bandwidth = null; // 带宽水平
    private HistoryOpenHelper historyHelper = null;
    private SQLiteDatabase db = null;
    private String DB_NAME = "history.db";
    /**
     * Set and cleared by the surface callbacks on the UI thread, and polled by the drawing
     * threads, which wait in 150 ms steps until it is true.
     */
    private boolean isSurfaceCreated = false;
    /**
     * Measured peak converted to bar units, between 0 and 195 for a non-negative speed; the yellow
     * car advances toward it in steps of 5.
     */
    int barSpeed = 0; // 实际转换成bar的速度
    /**
     * Theoretical speed in bar units; it stays 0 on WIFI, where no green car is drawn.
     */
    private int barNetWorkSpeed = 0; // 理论转换成bar的速度
    private Button retestButton;
    ListView listView = null;
    private TextView mMaxSpeedTitle;
    private TextView mTxtConnType;
    private TextView mMaxSpeed;
    private TextView mAvgSpeed;
    private LinearLayout mSpeedRult;
    private String speedType = "";
    private int avgSpeed; // 平均网速(整数)
    /**
     * Set once the animation thread has finished; it gates the repaint in onStart and the back-key
     * handling.
     */
    private boolean canvasFlag = false;
    /**
     * Screen width in pixels once onCreate has run, because the value from the Intent is
     * overwritten from DisplayMetrics; MySimpleAdapter reads it to choose larger text.
     */
    int width;
    private Bitmap bitmap = null; // 速度小车
    private Bitmap bitmapSecond = null; // 理论速度小车
    private int xCoordinateSpeed = 0; // 实际速度小车X坐标
    private int yCoordinateSpeed = 0; // 实际速度小车Y坐标
    private int xCoordinate = 0; // 理论速度小车X坐标
    private int yCoordinate = 0; // 理论速度小车Y坐标
    /**
     * Screen density in DPI; together with width it decides whether MySimpleAdapter enlarges the
     * history text.
     */
    int density;
    /**
     * Screen height in pixels; 40% of it is split into five history rows, and that row height
     * sizes the icons.
     */
    int height;

    /**
     * Later steps depend on fields set earlier. For example, trafficTool must be set by
     * cnSpeedToBarSpeed before the comparison sentence is formatted, and saveData must run before
     * the history query so the new result appears in the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.finish);

        // 获取上一个页面的Intent
        Intent intent = getIntent();
        // 获取手机屏幕宽度，决定字体大小
        width = intent.getIntExtra("width", 0);
        // 获取实际平均网速
        floatAvgSpeed = intent.getFloatExtra("avgSpeed", 0);
        // Truncated, not rounded: 6.99 KB/s gives 6.
        avgSpeed = (int) floatAvgSpeed;

        // Formatted in the default locale for display, unlike the Locale.US copy that goes to the
        // database.
        floatAvgSpeedStr = String.format("%.2f", floatAvgSpeed);

        mMaxSpeedTitle = (TextView) findViewById(R.id.txt_currspeed_title);
        mMaxSpeedTitle.setText(R.string.max_speed);
        mTxtConnType = (TextView) findViewById(R.id.txt_conntype);
        mMaxSpeed = (TextView) findViewById(R.id.txt_currspeed);
        mAvgSpeed = (TextView) findViewById(R.id.txt_avgspeed);

        // 获取网络类型值
        speedType = intent.getStringExtra("netType");
        // speedType is compared with the literal "WIFI" throughout; any other value, including
        // null from a missing extra, takes the mobile branches.
        mTxtConnType.setText(speedType);

        maxSpeed = intent.getFloatExtra("maxSpeed", 0);
        // 保留两位小数
        maxSpeedSr = String.format("%.2f", maxSpeed);
        mMaxSpeed.setText(maxSpeedSr + "KB/s");

        retestButton = (Button) findViewById(R.id.finish_retestBtnId);
        // Stays disabled until the animation thread finishes and re-enables it on the UI thread.
        retestButton.setEnabled(false);

        // 保存保留两位小数的平均网速
        // The history list reads a decimal point, so the stored text ignores the locale.
        saveData(String.format(Locale.US, "%.2f", floatAvgSpeed));

        // Only mobile connections have a theoretical speed; on WIFI, netWorkName, netWorktype,
        // netWorkSpeed and barNetWorkSpeed keep their defaults.
        if (!"WIFI".equals(speedType)) {
            netWorkName = intent.getStringExtra("netWorkName");
            netWorktype = intent.getIntExtra("netWorktype", 0);
            // 通过type计算理论网速
            netWorkSpeed = Tools.getNetWorkSpeed(netWorktype);
            // 对速度数据实施"汽车"类型换算--barNet
            barNetWorkSpeed = enSpeedToBarSpeed(netWorkSpeed);
        }
        // 对速度数据实施"汽车"类型换算--barMax
        barSpeed = cnSpeedToBarSpeed(maxSpeed);

        // 进行手机屏幕相关设置
        DisplayMetrics metrics = new DisplayMetrics();
        // The width taken from the Intent is replaced here by the display's pixel width, which
        // MySimpleAdapter reads later.
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels; // 屏幕宽度（像素）
        height = metrics.heightPixels; // 屏幕高度（像素）
        density = metrics.densityDpi; // 屏幕密度（DPI）

        surfaceView = (SurfaceView) findViewById(R.id.finish_surfaceId);
        // Puts the surface above the activity window, so its drawings are composited over the
        // layout views.
        surfaceView.setZOrderOnTop(true);
        surfaceHolder = surfaceView.getHolder();
        // A translucent surface lets cleared areas show the layout behind it.
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        bar = (ProgressBar) this.findViewById(R.id.finish_barId);
        // 回调函数
        surfaceHolder.addCallback(this);

        // Without the bar no animation runs, so the retest button stays disabled and canvasFlag
        // stays false.
        if (bar != null) {
            mThread = new Thread() {
                public void run() {
                    // Polls every 150 ms until surfaceCreated has run, because lockCanvas has no
                    // surface to draw on before that.
                    while (!isSurfaceCreated) {
                        try {
                            Thread.sleep(150);
                        } catch (InterruptedException e) {
                        }
                    }
                    // Starts as null; it only gets a bitmap inside the measured sweep, which runs
                    // no iteration when barSpeed is 0.
                    bitmap = null;
                    Paint paint = new Paint();
                    // Phase one, mobile only: the green theoretical car moves along the secondary
                    // progress.
                    if (!"WIFI".equals(speedType)) {
                        int length = bar.getWidth(); // progressBar的宽度
                        // Pixels per bar unit of the theoretical speed; a 400 px bar with
                        // barNetWorkSpeed 100 gives 4.
                        float spides = (float) length / barNetWorkSpeed; // 理论速度的点距
                        // Steps through 1, 6, 11 and so on without passing barNetWorkSpeed; for 61
                        // the last step is 61, for 100 it is 96.
                        for (int i = 1; i <= barNetWorkSpeed; i += 5) {
                            // Rounded pixel distance for step i; at 4 px per unit, step 96 gives
                            // 384.
                            int spide = (int) (i * spides + 0.5); // 当前点距
                            bar.setSecondaryProgress(i);
                            // The image depends only on the final barNetWorkSpeed, so the same
                            // vehicle is decoded again on every step.
                            bitmapSecond = getBitmapByBarSecondSpeed(barNetWorkSpeed);
                            // 得到canvas
                            canvas = surfaceHolder.lockCanvas();
                            // lockCanvas returns null when no surface is available; that frame is
                            // skipped, but the secondary progress has already advanced.
                            if (canvas != null) {
                                // 得到相关数值
                                int canvasHeight = canvas.getHeight();
                                int bitHeight = bitmapSecond.getHeight();
                                int bitWidth = bitmapSecond.getWidth();
                                // 自适应设置
                                int drawWidth;
                                int drawHeight;
                                // Keeps the bitmap's size when it fits the canvas height;
                                // otherwise scales it to that height with the same aspect ratio,
                                // so a 120x60 bitmap on a 40 px canvas becomes 80x40.
                                if (bitHeight <= canvasHeight) {
                                    drawWidth = bitWidth;
                                    drawHeight = bitHeight;
                                } else {
                                    drawHeight = canvasHeight;
                                    drawWidth = canvasHeight * bitWidth / bitHeight;
                                }
                                bitmapSecond =
                                        Bitmap.createScaledBitmap(bitmapSecond, drawWidth, drawHeight,
                                                false);
                                // 得到小车居中的X坐标
                                xCoordinate =
                                        getxCoordinate(barNetWorkSpeed, spide) + 15
                                                - bitmapSecond.getWidth() / 2;
                                // The x above passes barNetWorkSpeed as getxCoordinate's i and
                                // spide as its width, which gives spide * barNetWorkSpeed / 200.
                                // It then adds 15 px and subtracts half the car's width, so 384 px
                                // at 100 units gives 192 + 15 - w/2. These coordinates stay in
                                // fields so later frames can redraw the car at its final place.
                                yCoordinate = bar.getPaddingTop();
                                // setZOrderTop(true)处理时间差导致透明背景
                                canvas.drawRGB(26, 27, 27);
                                // Filling and then clearing leaves the whole surface transparent
                                // before each frame, so only the current car positions show.
                                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                // 绘制图象
                                canvas.drawBitmap(bitmapSecond, xCoordinate, yCoordinate, paint);
                                // 解锁
                                surfaceHolder.unlockCanvasAndPost(canvas);
                            }
                        }
                        // A single pause after the whole green sweep; the steps inside the sweep
                        // run without any delay between them.
                        try {
                            Thread.sleep(150); // 线程暂停150毫秒，之后扫描机制更新屏幕显示
                        } catch (InterruptedException e) {
                        }
                    }
                    // 对bitmap在进行扫描
                    for (int i = 0; i < barSpeed; i += 5) {
                        // Phase two walks 0, 5, 10 and so on while below barSpeed, so the last
                        // drawn step is the largest multiple of 5 under it: 60 for 61.
                        bar.setProgress(i);
                        // If the surface is gone, the progress still advances and only the drawing
                        // is skipped.
                        if (isSurfaceCreated) {
                            // 得到对应数值的bitmap
                            bitmap = getBitmapByBarSpeed(i); // 对网速进行扫描
                            // 得到canvas
                            canvas = surfaceHolder.lockCanvas();
                            if (canvas != null) {
                                // 得到相关数值
                                int canvasHeight = canvas.getHeight();
                                int bitHeight = bitmap.getHeight();
                                int bitWidth = bitmap.getWidth();
                                // 自适应设置
                                if (canvasHeight == 0) {
                                    // Keeps the scaled height at least 1, because
                                    // createScaledBitmap rejects a zero height.
                                    canvasHeight = 1;
                                }
                                int drawWidthSpeed;
                                int drawHeightSpeed;
                                if (bitHeight <= canvasHeight) {
                                    drawWidthSpeed = bitWidth;
                                    drawHeightSpeed = bitHeight;
                                } else {
                                    drawHeightSpeed = canvasHeight;
                                    drawWidthSpeed = canvasHeight * bitWidth / bitHeight;
                                }
                                bitmap =
                                        Bitmap.createScaledBitmap(bitmap, drawWidthSpeed,
                                                drawHeightSpeed, false);
                                // 得到小车居中的X坐标
                                int width = bar.getWidth(); // progressBar的宽度
                                // Uses this frame's bar width, shadowing the screen-width field
                                // only inside this block. x is width * i / 200 + 15 minus half the
                                // car width, so a 400 px bar at step 60 gives 120 + 15 - w/2.
                                xCoordinateSpeed =
                                        getxCoordinate(i, width) + 15 - bitmap.getWidth() / 2;
                                yCoordinateSpeed = bar.getPaddingTop();
                                // setZOrderTop(true)处理时间差导致透明背景
                                canvas.drawRGB(26, 27, 27);
                                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                // 绘制图象
                                if (!"WIFI".equals(speedType) && bitmapSecond != null) {
                                    // Redraws the green car at its final position so it stays
                                    // visible while the yellow car moves.
                                    canvas.drawBitmap(bitmapSecond, xCoordinate, yCoordinate, paint);
                                }
                                canvas.drawBitmap(bitmap, xCoordinateSpeed, yCoordinateSpeed,
                                        new Paint());
                                // 解锁
                                surfaceHolder.unlockCanvasAndPost(canvas);
                                if (barSpeed < i) {
                                    bitmap.recycle();
                                }
                            }
                        }
                        try {
                            // Paces the yellow sweep at one step per 150 ms, so barSpeed 61 takes
                            // 13 steps, close to two seconds.
                            Thread.sleep(150); // 线程暂停150毫秒，之后扫描机制更新屏幕显示
                        } catch (InterruptedException e) {
                        }
                    }
                    // The button must change on the UI thread; this Thread object only serves as a
                    // Runnable and is never started.
                    runOnUiThread(new Thread() {
                        public void run() {
                            retestButton.setEnabled(true);
                        }
                    });
                    // Set after the final frame, so onStart repaints and the back key finishes
                    // only once the animation is complete.
                    canvasFlag = true;
                }
            };
            mThread.start(); // 线程启动
        }

        // 2 显示对比结果
        TextView avgTxtView = (TextView) findViewById(R.id.finish_bandTxtId);
        // On mobile the sentence also includes a comparison from Tools between the peak and
        // theoretical speeds; WIFI uses a format that takes only the vehicle name.
        if (!"WIFI".equals(speedType)) {
            cnStr3 =
                    this.getString(R.string.like, trafficTool,
                            Tools.getNetWorkDevelop(maxSpeed, netWorkSpeed));
        } else {
            cnStr3 = this.getString(R.string.like_wifi, trafficTool);
        }

        // 将cnStr3中span_like与span_之间的文字用指定颜色显示
        int start3 = cnStr3.indexOf(this.getString(R.string.span_like))
                + this.getString(R.string.span_like).length();
        // The colored range runs from just after the span_like marker up to the span_ marker. If
        // span_ is absent from the formatted string, end3 is -1 and setSpan throws
        // IndexOutOfBoundsException.
        int end3 = cnStr3.indexOf(this.getString(R.string.span_));
        SpannableString spanStr3 = new SpannableString(cnStr3);
        ForegroundColorSpan fcs = new ForegroundColorSpan(0XFF00FF00);
        // A second span object is needed because calling setSpan again with the same object moves
        // it instead of adding a second range.
        ForegroundColorSpan fcs2 = new ForegroundColorSpan(0XFF00FF00);
        spanStr3.setSpan(fcs, start3, end3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (!"WIFI".equals(speedType)) {
            // The second colored range, mobile only, runs from after span_de to span_b, with the
            // same need for both markers to be present.
            int start4 = cnStr3.indexOf(this.getString(R.string.span_de))
                    + this.getString(R.string.span_de).length();
            int end4 = cnStr3.indexOf(this.getString(R.string.span_b));
            spanStr3.setSpan(fcs2, start4, end4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        avgTxtView.setText(spanStr3);

        // 3 显示实际峰值
        mSpeedRult = (LinearLayout) findViewById(R.id.finish_speedTvId_linear);
        TextView speedTxtView = (TextView) findViewById(R.id.finish_speedTvId);
        TextView bandwidthTxtView = (TextView) findViewById(R.id.finish_bandwidthTvId);
        if (!"WIFI".equals(speedType)) {
            // Joins the network name with Tools' label for the type code; the speed is printed by
            // float concatenation, so 100 becomes "100.0KB/s".
            speedTxtView.setText(getString(R.string.speed_result_theory, netWorkName + Tools.getNetType(netWorktype), netWorkSpeed + "KB/s"));
            bandwidthTxtView.setText(getString(R.string.speed_result_mobile_real, maxSpeedSr, Tools.getNetWorkLike(maxSpeed)));
        } else {
            // WIFI has no theoretical speed, so that row is hidden and the peak is paired with a
            // label from bandwidthData instead.
            mSpeedRult.setVisibility(View.GONE);
            bandwidthTxtView.setText(getString(R.string.speed_result_real, maxSpeedSr, bandwidthData(maxSpeed)));
        }

        // 显示平均值；显示为6.66KB/s
        mAvgSpeed.setText(floatAvgSpeedStr + "KB/s");

        // 历史记录显示
        // 获取手机屏幕的高度，从而实现List的动态显示 屏幕只需要显示5行即可
        ListView listView = (ListView) findViewById(R.id.finish_listId);
        // Five rows fill 40% of the screen height: 1920 px gives 768, so each row is 153 px, which
        // becomes the icon height.
        int listHeight = (int) (height * 0.4); // 测试结果界面中列表高度比例为0.4
        int itemHeight = listHeight / 5;
        if (historyHelper == null) {
            // saveData ran earlier in onCreate and left historyHelper set, so that same helper is
            // reopened here.
            historyHelper = new HistoryOpenHelper(this, DB_NAME, null, 2);
        }
        db = historyHelper.getReadableDatabase();
        // No ORDER BY is given, so rows come in the table's own order; the list is reversed below.
        Cursor cursor = db.query("history_data", null, null, null, null, null, null);
        list = new ArrayList<Map<String, Object>>();
        while (cursor.moveToNext()) {
            Map<String, Object> map = new HashMap<String, Object>();
            // Relies on the fixed-length layout written by saveData; a shorter string would make
            // the substrings below throw.
            String date = cursor.getString(cursor.getColumnIndex("date"));
            // yyyy-MM-dd HH-mm-ss
            String tmp = date.substring(0, 10); // yyyy-MM-dd
            String date1 =
                    tmp.substring(0, 4) + this.getString(R.string.date_year) + tmp.substring(5, 7)
                            + this.getString(R.string.date_month) + tmp.substring(8, 10)
                            + this.getString(R.string.date_day);
            // Characters 11 to 18 are the time; its hyphens become colons for display.
            String date2 = date.substring(11, 19);
            date2 = date2.replace('-', ':');
            String avgSpeed = cursor.getString(cursor.getColumnIndex("avgSpeed"));
            // Pads to two decimals for display: "6.5" has its dot at 1 and length 3, so a 0 is
            // added. A value with no dot is shown as 0.00.
            int indexOfDot = avgSpeed.indexOf('.');
            if (indexOfDot == -1) { // 不存在的话返回-1
                avgSpeed = "0.00";
            } else if (avgSpeed.length() - indexOfDot == 2) {
                avgSpeed += "0";
            }
            // The icon is chosen from the truncated value, so 31.99 still counts as below 32.
            float f = Float.parseFloat(avgSpeed); // 测试的平均网速
            Bitmap tool = judgeTrafficTool((int) f);
            int toolWidth = tool.getWidth();
            int toolHeight = tool.getHeight();
            int drawedHeight = itemHeight;
            // Scales the icon to the row height and keeps its aspect ratio: a 200x100 icon in a
            // 153 px row becomes 306x153.
            int drawedWidth = itemHeight * toolWidth / toolHeight;
            tool = Bitmap.createScaledBitmap(tool, drawedWidth, drawedHeight, false);
            map.put("date1", date1);
            map.put("date2", date2);
            map.put("avgSpeed", avgSpeed);
            map.put("tool", tool);
            list.add(map);
        }
        // 将list进行逆转，使最新的记录排在前面
        Collections.reverse(list);
        // 如果list大于100条，则只保留最新的50条数据（仅从内存中删除）
        if (list.size() > 100) {
            // With more than 100 rows loaded, removes entries from the end down to index 50,
            // keeping indexes 0 to 49; 120 rows leave 50.
            for (int i = list.size() - 1; i >= 50; i--) {
                list.remove(i);
            }
        }
        cursor.close();
        db.close();
        historyHelper.close();
        // Binds the keys date1, date2, avgSpeed and tool to the row views in that order; list is
        // the same object that deleteAll clears.
        final SimpleAdapter simpleAdapter =
                new MySimpleAdapter(this, list, R.layout.historylist, new String[] {"date1",
                        "date2", "avgSpeed", "tool"}, new int[] {R.id.hisDate1Id, R.id.hisDate2Id,
                        R.id.hisSpeed1Id, R.id.hisIconId});
        simpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                // Bitmaps go straight into ImageViews; returning false lets SimpleAdapter bind the
                // strings itself.
                if ((view instanceof ImageView) & (data instanceof Bitmap)) {
                    ImageView iv = (ImageView) view;
                    Bitmap bm = (Bitmap) data;
                    iv.setImageBitmap(bm);
                    return true;
                }
                return false;
            }

        });

        listView.setAdapter(simpleAdapter);

        // 注册历史记录中的删除按钮
        ImageView deleteAllBtn = (ImageView) findViewById(R.id.finish_deleteBtnId);
        deleteAllBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new android.app.AlertDialog.Builder(FinishActivity.this)
                        .setTitle(R.string.delete_title)
                        .setMessage(R.string.delete_mg)
                        .setPositiveButton(R.string.sure,
                                new android.content.DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // deleteAll empties the adapter's own list, so the notify
                                        // calls redraw an empty list.
                                        deleteAll();
                                        simpleAdapter.notifyDataSetChanged();
                                        simpleAdapter.notifyDataSetInvalidated();
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new android.content.DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
            }
        });

        // 注册再次测试按钮
        if (retestButton != null) {
            // Retest just closes this screen.
            retestButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Empties both the in-memory list shown by the adapter and every row of history_data; the
     * caller must notify the adapter afterwards, as the dialog handler does.
     */
    private void deleteAll() {
        // 删除List
        list.clear();
        // 删除数据库所有
        if (historyHelper == null) {
            historyHelper = new HistoryOpenHelper(this, DB_NAME, null, 2);
        }
        db = historyHelper.getWritableDatabase();
        String sql = "delete from history_data";
        db.execSQL(sql);
        db.close();
        historyHelper.close();
    }

    /**
     * 存储历史数据
     * 
     * @param speed 平均网速
     */
    private void saveData(String speed) {
        // Creates the helper on first use; onCreate calls this before anything else opens the
        // database.
        if (historyHelper == null) {
            historyHelper = new HistoryOpenHelper(this, DB_NAME, null, 2);
        }
        db = historyHelper.getWritableDatabase();
        Calendar calendar = new GregorianCalendar();
        Date date = calendar.getTime();
        // Uses hyphens in the time part; onCreate's history parsing depends on this exact layout
        // and length.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        String dateStr = sdf.format(date);
        ContentValues value = new ContentValues();
        value.put("avgSpeed", speed);
        value.put("date", dateStr);
        // 将新插入记录的_id设置为原有记录数+1
        Cursor cursor = db.query("history_data", null, null, null, null, null, null);
        // Rows are counted before the insert. The update then sets every row whose _id is above
        // that count, normally just the new one, to count + 1. With 3 rows numbered 1 to 3, the
        // new row becomes 4 whatever id insert gave it.
        int count = cursor.getCount();
        cursor.close();
        db.insert("history_data", null, value);
        String sql = "update history_data set _id = " + (count + 1) + " where _id > " + count;
        db.execSQL(sql);
        db.close();
        historyHelper.close();
    }

    /**
     * 中国网速类型判断
     * 
     * @param speed 实际网速
     * @return barSpeed
     */
    private int cnSpeedToBarSpeed(float speed) {
        // Maps KB/s to bar units piecewise: the first 32 KB/s span 25 units, then bands start at
        // 15, 45, 75, 100, 140 and 165, and most of them scale to 30 units. It also names the
        // vehicle for the comparison sentence. For 100 KB/s: (100 - 64) * 30 / 64 + 45 = 61.875,
        // truncated to 61.
        int barSpeed = 0;
        if (speed < 32) { // 自行车
            this.trafficTool = this.getString(R.string.bike);
            barSpeed = (int) (speed * 25 / 32);
        } else if (speed >= 32 && speed < 64) { // 电动车
            this.trafficTool = this.getString(R.string.battery_ca);
            barSpeed = (int) ((speed - 32) * 30 / 32 + 15);
        } else if (speed >= 64 && speed < 128) { // 摩托车
            this.trafficTool = this.getString(R.string.motorcycle);
            barSpeed = (int) ((speed - 64) * 30 / 64 + 45);
        } else if (speed >= 128 && speed < 256) { // 汽车
            this.trafficTool = this.getString(R.string.car);
            barSpeed = (int) ((speed - 128) * 30 / 128 + 75);
        } else if (speed >= 256 && speed < 512) { // 高铁
            this.trafficTool = this.getString(R.string.train);
            barSpeed = (int) ((speed - 256) * 30 / 256 + 100);
        } else if (speed >= 512 && speed < 1024) { // 飞机
            this.trafficTool = this.getString(R.string.plane);
            barSpeed = (int) ((speed - 512) * 30 / 512 + 140);
        } else if (speed >= 1024 && speed < 1280) { // 飞机
            this.trafficTool = this.getString(R.string.plane);
            // This band divides by 1024, so 1279 KB/s gives 255 * 30 / 1024 + 165 = 172.47, and
            // the band ends near 172.
            barSpeed = (int) ((speed - 1024) * 30 / 1024 + 165);
        } else { // 光
            this.trafficTool = this.getString(R.string.light);
            // 1280 KB/s and above take the fixed top value, as does NaN, because every comparison
            // with it is false.
            barSpeed = 195;
        }
        return barSpeed;
    }

    /**
     * 国外网速类型判断
     * 
     * @param speed 理论网速
     * @return barSpeed
     */
    private int enSpeedToBarSpeed(float speed) {
        // Uses the same bands as cnSpeedToBarSpeed but names no vehicle, and its 256 and 512 KB/s
        // bands start at 105 and 135. For 300 KB/s: (300 - 256) * 30 / 256 + 105 = 110.2,
        // truncated to 110.
        int barSpeed = 0;
        if (speed < 32) {
            barSpeed = (int) (speed * 25 / 32);
        } else if (speed >= 32 && speed < 64) {
            barSpeed = (int) ((speed - 32) * 30 / 32 + 15);
        } else if (speed >= 64 && speed < 128) {
            barSpeed = (int) ((speed - 64) * 30 / 64 + 45);
        } else if (speed >= 128 && speed < 256) {
            barSpeed = (int) ((speed - 128) * 30 / 128 + 75);
        } else if (speed >= 256 && speed < 512) {
            barSpeed = (int) ((speed - 256) * 30 / 256 + 105);
        } else if (speed >= 512 && speed < 1024) {
            barSpeed = (int) ((speed - 512) * 30 / 512 + 135);
        } else if (speed >= 1024 && speed < 1280) {
            barSpeed = (int) ((speed - 1024) * 30 / 1024 + 165);
        } else {
            barSpeed = 195;
        }
        return barSpeed;
    }

    /**
     * 中国所用带宽范围
     * 
     * @param speed 实际网速
     */
    private String bandwidthData(float speed) {
        // Picks a bandwidth label for the WIFI peak from fixed KB/s bands, stores it in bandwidth
        // and returns it. 300 KB/s falls in 256 to 384 and gives "2~3M"; 1280 or more gives the
        // leased_line string.
        if (speed < 32) {
            this.bandwidth = "Dial-up";
            // 猫拨号
        } else if (speed >= 32 && speed < 64) {
            this.bandwidth = "256K~512K";
        } else if (speed >= 64 && speed < 128) {
            this.bandwidth = "512K~1M";
        } else if (speed >= 128 && speed < 256) {
            this.bandwidth = "1~2M";
        } else if (speed >= 256 && speed < 384) {
            this.bandwidth = "2~3M";
        } else if (speed >= 384 && speed < 512) {
            this.bandwidth = "3~4M";
        } else if (speed >= 512 && speed < 640) {
            this.bandwidth = "4~5M";
        } else if (speed >= 640 && speed < 768) {
            this.bandwidth = "5~6M";
        } else if (speed >= 768 && speed < 896) {
            this.bandwidth = "6~7M";
        } else if (speed >= 896 && speed < 1024) {
            this.bandwidth = "7~8M";
        } else if (speed >= 1024 && speed < 1280) {
            this.bandwidth = "8~10M";
        } else {
            this.bandwidth = getString(R.string.leased_line);
            // 专线
        }
        return this.bandwidth;
    }

    /**
     * 交通工具的解码
     */
    private Bitmap judgeTrafficTool(int speed) {
        // Chooses one of seven list icons using the same 32 to 512 KB/s breaks as
        // cnSpeedToBarSpeed, with one icon for the whole 512 to 1280 range; each call decodes a
        // new bitmap.
        Resources res = getResources();
        Bitmap toolBitmap;
        if (speed < 32) {
            toolBitmap = BitmapFactory.decodeResource(res, R.drawable.tool1);
        } else if (speed < 64) {
            toolBitmap = BitmapFactory.decodeResource(res, R.drawable.tool2);
        } else if (speed < 128) {
            toolBitmap = BitmapFactory.decodeResource(res, R.drawable.tool3);
        } else if (speed < 256) {
            toolBitmap = BitmapFactory.decodeResource(res, R.drawable.tool4);
        } else if (speed < 512) {
            toolBitmap = BitmapFactory.decodeResource(res, R.drawable.tool5);
        } else if (speed < 1280) {
            toolBitmap = BitmapFactory.decodeResource(res, R.drawable.tool6);
        } else {
            toolBitmap = BitmapFactory.decodeResource(res, R.drawable.tool7);
        }
        return toolBitmap;
    }

    /**
     * 依据网速数值计算小车的X坐标
     */
    private int getxCoordinate(int i, int width) {
        // Takes i two-hundredths of width in integer math, multiplying first to keep precision:
        // width 400 and i 60 give 120.
        return width * i / 200;
    }

    /**
     * 获取不同bar速度的理论bitmap标志
     */
    private Bitmap getBitmapByBarSecondSpeed(int speed) {
        // Chooses the green vehicle for a bar value, using the bar scale's band starts as upper
        // limits. The int is compared with 172.5, so 172 is still a plane and 173 is light; 61
        // units gives the motorcycle.
        Resources res = getResources();
        Bitmap bitmap;
        if (speed <= 15) { // 自行车
            bitmap = BitmapFactory.decodeResource(res, R.drawable.bike_green);
        } else if (speed <= 45) { // 电动车
            bitmap = BitmapFactory.decodeResource(res, R.drawable.battery_car_green);
        } else if (speed <= 75) { // 摩托车
            bitmap = BitmapFactory.decodeResource(res, R.drawable.motorcycle_green);
        } else if (speed <= 100) { // 汽车
            bitmap = BitmapFactory.decodeResource(res, R.drawable.car_green);
        } else if (speed <= 130) { // 高铁
            bitmap = BitmapFactory.decodeResource(res, R.drawable.train_green);
        } else if (speed <= 172.5) { // 飞机
            bitmap = BitmapFactory.decodeResource(res, R.drawable.plane_green);
        } else { // 光速
            bitmap = BitmapFactory.decodeResource(res, R.drawable.light_green);
        }
        return bitmap;
    }

    /**
     * 获取不同bar速度的实际bitmap标志
     */
    private Bitmap getBitmapByBarSpeed(int speed) {
        // Yellow counterpart with the same thresholds, called on each step of the measured sweep,
        // so the vehicle changes as the car passes 15, 45, 75, 100 and 130 units.
        Resources res = getResources();
        Bitmap bitmap;
        if (speed <= 15) { // 自行车
            bitmap = BitmapFactory.decodeResource(res, R.drawable.bike_yellow);
        } else if (speed <= 45) { // 电动车
            bitmap = BitmapFactory.decodeResource(res, R.drawable.battery_car_yellow);
        } else if (speed <= 75) { // 摩托车
            bitmap = BitmapFactory.decodeResource(res, R.drawable.motorcycle_yellow);
        } else if (speed <= 100) { // 汽车
            bitmap = BitmapFactory.decodeResource(res, R.drawable.car_yellow);
        } else if (speed <= 130) { // 高铁
            bitmap = BitmapFactory.decodeResource(res, R.drawable.train_yellow);
        } else if (speed <= 172.5) { // 飞机
            bitmap = BitmapFactory.decodeResource(res, R.drawable.plane_yellow);
        } else { // 光速
            bitmap = BitmapFactory.decodeResource(res, R.drawable.light_yellow);
        }
        return bitmap;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 对canvas在进行重新绘制
     */
    @Override
    protected void onStart() {
        // On the first start canvasFlag is false and the animation thread does the drawing. On
        // later starts after it has finished, the last frame is repainted, because the surface is
        // destroyed and recreated while the activity is hidden.
        super.onStart();
        if (canvasFlag) {
            onresumCanvas();
        }
    }

    /**
     * Registers this activity as a surface callback again. Then, on a new thread, waits for
     * isSurfaceCreated and draws one frame from the bitmaps and coordinates the animation left
     * behind.
     */
    private void onresumCanvas() {
        surfaceView = (SurfaceView) findViewById(R.id.finish_surfaceId);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        new Thread() {
            @Override
            public void run() {
                while (!isSurfaceCreated) {
                    try {
                        Thread.sleep(150); // 线程暂停150毫秒，之后扫描机制更新屏幕显示
                    } catch (InterruptedException e) {
                    }
                }
                Canvas canvasr = surfaceHolder.lockCanvas();
                Paint paint = new Paint();
                if (canvasr != null) {
                    canvasr.drawRGB(26, 27, 27);
                    canvasr.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    // 绘制图象
                    if (!"WIFI".equals(speedType) && bitmapSecond != null) {
                        canvasr.drawBitmap(bitmapSecond, xCoordinate, yCoordinate, paint);
                    }
                    // A speed below one bar unit leaves no car to draw.
                    if (bitmap != null) {
                        canvasr.drawBitmap(bitmap, xCoordinateSpeed, yCoordinateSpeed, paint);
                    }
                    // 解锁
                    surfaceHolder.unlockCanvasAndPost(canvasr);
                }
            };
        }.start();
    }

    /**
     * Size changes are ignored; each frame reads the canvas height when it locks the canvas.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isSurfaceCreated = true;
    }

    /**
     * Clearing the flag makes the measured sweep skip drawing, and makes a later repaint thread
     * wait for a new surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isSurfaceCreated = false;
    }

    /**
     * History rows shown by the adapter; built in onCreate and emptied in place by deleteAll, so
     * the adapter sees the change.
     */
    List<Map<String, Object>> list;

    /**
     * Adds larger text for wide, lower-density screens on top of the normal SimpleAdapter binding.
     */
    class MySimpleAdapter extends SimpleAdapter {

        public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Uses the activity's pixel width and DPI, so a 720 px wide screen at 160 dpi
            // qualifies and one at 320 dpi does not. hisSpeed2Id is not among the bound keys, so
            // only its size is set here.
            if (width > 560 && density < 240) {
                TextView hisDate1 = (TextView) view.findViewById(R.id.hisDate1Id);
                TextView hisDate2 = (TextView) view.findViewById(R.id.hisDate2Id);
                TextView hisSpeed1 = (TextView) view.findViewById(R.id.hisSpeed1Id);
                TextView hisSpeed2 = (TextView) view.findViewById(R.id.hisSpeed2Id);
                hisDate1.setTextSize(20.0f);
                hisDate2.setTextSize(20.0f);
                hisSpeed1.setTextSize(32.0f);
                hisSpeed2.setTextSize(24.0f);
            }
            return view;
        }

    }

    /**
     * Back finishes the activity only after the animation; before that, the key goes to the
     * default handling. Any other key returns false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (canvasFlag) {
                finish();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

}
