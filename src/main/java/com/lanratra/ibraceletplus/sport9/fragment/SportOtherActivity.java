/*
 * Runs one workout session for a counted sport mode, showing elapsed time, a running total and a
 * per-minute rate. The play button asks the device to start or stop through
 * MainActivity.startSport and shows a loading dialog. The running state flips only when a
 * switch-success broadcast arrives, and that broadcast also starts or stops the one-second tick.
 * Count reports arrive as broadcasts and become handler messages with what=2, which set steps;
 * each tick (what=1) compares steps with the previous tick to fill a five-sample window from which
 * the rate is computed. Ending a running session saves a history row before asking the device to
 * stop.
 */
package com.lanratra.ibraceletplus.sport9.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanratra.ibraceletplus.sport9.BleFragmentActivity;
import com.lanratra.ibraceletplus.sport9.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.sport9.R;
import com.lanratra.ibraceletplus.sport9.bean.SportAttr;
import com.lanratra.ibraceletplus.sport9.bean.WorkoutItem;
import com.lanratra.ibraceletplus.sport9.newui.MainActivity;
import com.lanratra.ibraceletplus.sport9.util.DateUtil;
import com.lanratra.ibraceletplus.sport9.widget.LoadingDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

/**
 * init, called from onCreate, registers the broadcast receiver, and onDestroy unregisters it, so
 * the receiver is live for the whole life of the activity.
 */
public class SportOtherActivity extends BleFragmentActivity {
    private String TAG = getClass().getSimpleName();
    /**
     * True from a confirmed start until a confirmed stop; only the switch-success branch of the
     * receiver flips it, so a failed or pending request leaves it unchanged.
     */
    private boolean bStart = false;
    private TextView times;
    private LoadingDialog operatingDialog;
    /**
     * Elapsed seconds of the session: one increment per tick, reset to 0 by the play button before
     * each start.
     */
    private long count = 0;
    private Thread calcDataThread;

    private boolean flag = true;
    private int sport_mode; //运动模式
    /**
     * Offset added to each reported count; both places that assign it set it to zero.
     */
    private int stpesstart = 0;
    private double dCurBatteryProgress;
    /**
     * Set on each start so the first count report after it is only shown, without updating steps.
     */
    private boolean firstStepCount = true;
    /**
     * Sliding window of per-tick count deltas with their timestamps; it grows to five, is used for
     * the rate, then loses its oldest entry.
     */
    private Queue<WorkoutItem> queueWorkoutItem = new LinkedList<WorkoutItem>();
    /**
     * Latest count reported by the device, plus stpesstart.
     */
    protected int steps;
    /**
     * lastCount is steps as of the previous tick; speed is the rate per minute from the last full
     * window.
     */
    protected int lastCount = 0, speed = 0;
    private TextView tvSportCount;
    private TextView tvSportCountTitle;
    private TextView tvSportSpeed;
    private TextView tvSportSpeedTitle;
    private ImageView ivSportMode; //icon

    private TextView tvSportType, tvSportBenefit, tvSportMoves;
    private ImageView tvSportPlay;

    @SuppressLint("HandlerLeak")
    private Handler calcDataHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // what=1 is a one-second tick from tickTask.
            if (msg.what == 1){
                if (flag) {
                    count++;
                    times.setText(DateUtil.getTime(count));

                    // A negative delta, e.g. when steps is reset to 0 on a new start while
                    // lastCount is still higher, is clamped to 0 so it cannot lower the window
                    // sum.
                    int delta = 0;
                    delta = steps - lastCount;
                    delta = delta < 0 ? 0 : delta;

                    WorkoutItem itemWorkoutItem = new WorkoutItem();
                    itemWorkoutItem.setCount(delta);
                    itemWorkoutItem.setTimestamp(System.currentTimeMillis());
                    queueWorkoutItem.offer(itemWorkoutItem);
                    Log.i("start workout", String.format("cur delta steps: [%1$03d]", delta));

                    // Rate is only computed once five samples are queued; the first four ticks
                    // leave the speed text unchanged.
                    if (queueWorkoutItem.size() >= 5) {
                        int deltaSteps = 0;
                        for (WorkoutItem itemWork : queueWorkoutItem) {
                            Log.w("start workout", "Quene item value: " + String.valueOf(itemWork.getCount()));
                            deltaSteps = deltaSteps + itemWork.getCount();
                        }
                        long passedSecond;
                        float seconds;
                        Object[] items = queueWorkoutItem.toArray();
                        // Example: five samples spanning 4 s give passedSecond 4 and seconds 4/4 =
                        // 1.0; with deltas summing to 10, speed = 10*60/(5*1.0) = 120 per minute.
                        // The span is truncated to whole seconds by the long division.
                        passedSecond = ((WorkoutItem) items[queueWorkoutItem.size()-1]).getTimestamp() - ((WorkoutItem) items[0]).getTimestamp();
                        passedSecond /= 1000;
                        seconds = passedSecond * 1.0f/ (queueWorkoutItem.size() -1);
                        speed = (int) ((deltaSteps * 60) / (queueWorkoutItem.size() * seconds));
                        String valueText = "";
                        Log.e("start workout", String.format("delta steps: [%1$03d], passed second: [%2$02d], per times second: [%3$f]", deltaSteps, passedSecond, seconds));

                        switch (sport_mode) {
                            case 1:
                            case 2:
                            case 3:
                                valueText = "" + speed;
                                break;
                            case 4:
                            case 5:
                                // speed is per minute, so speed*60 is the count for one hour,
                                // passed to calcDistance for an hourly distance figure.
                                int distance = calcDistance(speed * 60);
                                DecimalFormat df = new DecimalFormat(",###");
                                int settingType = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
                                // Both unit settings format distance/1000 with two decimals; any
                                // other setting value leaves valueText empty, so the speed text is
                                // cleared.
                                switch (settingType) {
                                    case 0:
                                        df.applyPattern(",##0.00");
                                        valueText = df.format(distance/1000.0);
                                        break;
                                    case 1:
                                        df.applyPattern(",##0.00");
                                        valueText = df.format(distance/1000.0);
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        tvSportSpeed.setText(valueText);
                        // Dropping the oldest sample leaves four, so the next tick makes five
                        // again and the rate is recomputed every second over the latest window.
                        queueWorkoutItem.poll();
                    }
                    // Saved after the window step so the next tick's delta covers only the counts
                    // that arrived in between.
                    lastCount = steps;
                }
            }else if (msg.what == 2){
                // msg.obj holds the Integer boxed by the receiver from the sportCount extra.
                int stepcount=(Integer) msg.obj;
                String valueText = "";
                // The first report after a start only goes to the screen; steps is not updated
                // here, so the tick deltas begin from the second report.
                if (firstStepCount) {
                    firstStepCount = false;
                    stpesstart = 0;
                    lastCount = 0;

                    switch (sport_mode) {
                        case 1:
                        case 2:
                        case 3:
                            tvSportCount.setText(String.valueOf(stepcount));
                            break;
                        case 4:
                        case 5:
                            int distance = calcDistance(stepcount);
                            DecimalFormat df = new DecimalFormat(",###");
                            int settingType = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
                            switch (settingType) {
                                case 0:
                                    String distanceUnit = getResources().getString(R.string.distance_unit_km);
                                    df.applyPattern(",##0.00");
                                    valueText =  df.format(distance/1000.0);
                                    break;
                                case 1:
                                    distanceUnit = getResources().getString(R.string.distance_unit_mile);
                                    df.applyPattern(",##0.00");
                                    valueText = df.format(distance/1000.0);
                                    break;
                            }
                            tvSportCount.setText(valueText);
                            break;
                    }
                } else {
                    // Later reports replace steps outright; the reported value is a running total,
                    // not an increment.
                    steps = stepcount + stpesstart;

                    Log.i("ble ", " 读取steps="+steps);
                    // Modes 1 to 3 show the raw count, while modes 4 and 5 show
                    // calcDistance(steps)/1000 with two decimals whatever the unit setting.
                    switch (sport_mode) {
                        case 1:
                        case 2:
                        case 3:
                            tvSportCount.setText(String.valueOf(steps));
                            break;
                        case 4:
                        case 5:
                            int distance = calcDistance(steps);
                            DecimalFormat df = new DecimalFormat(",###");
                            int settingType = Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"));
                            switch (settingType) {
                                case 0:
                                    valueText = getResources().getString(R.string.distance_unit_km);
                                    df.applyPattern(",##0.00");
                                    valueText =  df.format(distance/1000.0);
                                    break;
                                case 1:
                                    valueText = getResources().getString(R.string.distance_unit_mile);
                                    df.applyPattern(",##0.00");
                                    valueText = df.format(distance/1000.0);
                                    break;
                            }
                            tvSportCount.setText(valueText);
                            break;
                    }
                }
            }
        }
    };
    // Ticks the workout timer once per second
    Runnable tickTask=new Runnable() {

        @Override
        public void run() {
            // The message is sent from whichever thread runs this task, and the handler delivers
            // it on its own looper.
            Message m=new Message();
            m.what=1;

            calcDataHandler.sendMessage(m);
            // Reposts itself, so later ticks run on the handler's thread. Only the first run
            // happens on the started thread; later ticks repeat every second until
            // removeCallbacksAndMessages(null) clears them.
            calcDataHandler.postDelayed(this,1000);

        }
    };
    private int iconIndex = 0;
    private AnimationDrawable animationDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android rejects the window feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题
        bStopService = false;
        // mode selects the texts and the count/distance display (1 to 5); index selects the icon
        // from SportAttr.iaOtherWhite.
        sport_mode = getIntent().getIntExtra("mode", 1);
        iconIndex = getIntent().getIntExtra("index", 0);
        setContentView(R.layout.activity_sport_other);
        init();
    }

    @Override
    protected void onDestroy() {
        // Removes pending ticks so no more what=1 messages are queued after the views are gone.
        calcDataHandler.removeCallbacks(tickTask);
        if (calcDataThread != null) {
            calcDataThread.interrupt();
            calcDataThread = null;
        }

        // Pairs with registerReceiver in init.
        unregisterReceiver(receiver);
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While a session runs, checkState shows the exit prompt, and super.onKeyDown is
            // skipped so the default back handling does not close the activity.
            if (checkState()) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns bStart; when true it also shows an exit prompt whose OK saves, stops and finishes,
     * and when false the caller closes the activity itself.
     */
    private boolean checkState() {
        // 运动中急退出
        if (bStart) {
            new AlertDialog.Builder(SportOtherActivity.this).setMessage(getResources().getString(R.string.action_switch_sport_mode_exit_prompt)).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Modes 1 to 3 save no distance and a zero speed; modes 4 and 5 save the
                    // distance from calcDistance(steps) and the last speed.
                    switch (sport_mode) {
                        case 1:
                        case 2:
                        case 3:
                            saveSportHistory(count, 0, steps, 0, 0, 1);
                            break;
                        case 4:
                        case 5:
                            int distance = calcDistance(steps);
                            saveSportHistory(count, distance, steps, 0, speed, 1);
                            break;
                    }

                    // startExcercise creates and shows a new loading dialog; it is dismissed at
                    // once and the activity finishes without waiting for the switch broadcast.
                    startExcercise(sport_mode, false);
                    operatingDialog.dismiss();
                    SportOtherActivity.this.finish();
                }
            }).setNegativeButton(R.string.action_cancel, null).show();
        }
        return bStart;
    }

    /**
     * Writes one history row keyed by the current time; flagStartEnd is passed as 1 by every
     * caller here.
     */
    protected void saveSportHistory(long count, int distance, int steps, int heat, int speed, int flagStartEnd) {
        String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
        String deviceAddress = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper).getBleDeviceAddress();
        // A null device address is stored as an empty string.
        deviceAddress = deviceAddress != null ? deviceAddress : "";

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date();
        String curDateStr = dateFormat.format(curDate);
        // The id is the current epoch milliseconds as text, so two saves in the same millisecond
        // get the same id.
        String id = String.valueOf(curDate.getTime());
        IBraceletplusSQLiteHelper
                .insertRunningHistoryKeyinfo(iBraceletplusHelper,
                        id, curDateStr, sport_mode, count,
                        distance, steps, heat, speed, flagStartEnd,
                        deviceAddress, userId);
    }

    /**
     * Binds views, sets mode-specific texts, wires the back and play buttons and registers the
     * receiver for switch and data broadcasts.
     */
    private void init() {

        findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes directly only when no session is running; otherwise the prompt from
                // checkState decides.
                if (checkState()) {
                    return;
                }else {
                    finish();
                }
            }
        });

        //运动画面
        tvSportCount = (TextView) findViewById(R.id.tvSportCount);
        ivSportMode = (ImageView)findViewById(R.id.ivSportMode);
        tvSportSpeed = (TextView) findViewById(R.id.tvSportSpeed);
        times = (TextView) findViewById(R.id.start_walk_times);
        tvSportType = (TextView) findViewById(R.id.tvSportType);
        tvSportBenefit = (TextView) findViewById(R.id.tvSportBenefit);
        tvSportMoves = (TextView) findViewById(R.id.tvSportMoves);
        tvSportCountTitle = (TextView) findViewById(R.id.tvSportCountTitle);
        tvSportSpeedTitle = (TextView) findViewById(R.id.tvSportSpeedTitle);
        // iconIndex picks the icon. sport_mode picks the texts below.
        ivSportMode.setImageResource(SportAttr.iaOtherWhite[iconIndex]);

        // Modes 1 to 3 use count titles; modes 4 and 5 put the unit name from the DistanceUnit
        // setting (0 km, 1 mile) into the distance and speed titles and start both values at 0.00.
        switch (sport_mode) {
            case 1:
                tvSportType.setText(R.string.sport_mode_jumping_rope);
                tvSportBenefit.setText(R.string.sport_mode_jumping_rope_benefit);
                tvSportMoves.setText(R.string.sport_mode_jumping_rope_moves);

                tvSportCountTitle.setText(R.string.sport_total_data_count);
                tvSportSpeedTitle.setText(R.string.sport_speed_data_minute);
                break;
            case 2:
                tvSportType.setText(R.string.sport_mode_jumping_jack);
                tvSportBenefit.setText(R.string.sport_mode_jumping_jack_benefit);
                tvSportMoves.setText(R.string.sport_mode_jumping_jack_moves);

                tvSportCountTitle.setText(R.string.sport_total_data_count);
                tvSportSpeedTitle.setText(R.string.sport_speed_data_minute);
                break;
            case 3:
                tvSportType.setText(R.string.sport_mode_sit_up);
                tvSportBenefit.setText(R.string.sport_mode_sit_up_benefit);
                tvSportMoves.setText(R.string.sport_mode_sit_up_moves);

                tvSportCountTitle.setText(R.string.sport_total_data_count);
                tvSportSpeedTitle.setText(R.string.sport_speed_data_minute);
                break;

            case 4:
                tvSportType.setText(R.string.sport_mode_treadmill);
                tvSportBenefit.setText(R.string.sport_mode_treadmill_benefit);
                tvSportMoves.setText(R.string.sport_mode_treadmill_moves);
                String distanceUnit = "";
                // The stored setting is parsed with Integer.valueOf, so it must be numeric text;
                // other numbers leave the unit name empty.
                switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"))) {
                    case 0:
                        distanceUnit = getResources().getString(R.string.distance_unit_km);
                        break;
                    case 1:
                        distanceUnit = getResources().getString(R.string.distance_unit_mile);
                        break;
                }
                tvSportCountTitle.setText(String.format("%1$s(%2$s)", getResources().getString(R.string.premier_daily_running_distance), distanceUnit));
                tvSportSpeedTitle.setText(String.format(getResources().getString(R.string.sport_speed_data_hour), distanceUnit));
                tvSportCount.setText("0.00");
                tvSportSpeed.setText("0.00");
                break;
            case 5:
                tvSportType.setText(R.string.sport_mode_swimming);
                tvSportBenefit.setText(R.string.sport_mode_swimming_benefit);
                tvSportMoves.setText(R.string.sport_mode_swimming_moves);
                distanceUnit = "";
                switch (Integer.valueOf(IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0"))) {
                    case 0:
                        distanceUnit = getResources().getString(R.string.distance_unit_km);
                        break;
                    case 1:
                        distanceUnit = getResources().getString(R.string.distance_unit_mile);
                        break;
                }
                tvSportCountTitle.setText(String.format("%1$s(%2$s)", getResources().getString(R.string.premier_daily_running_distance), distanceUnit));
                tvSportSpeedTitle.setText(String.format(getResources().getString(R.string.sport_speed_data_hour), distanceUnit));
                tvSportCount.setText("0.00");
                tvSportSpeed.setText("0.00");
                break;
            default:
                break;
        }

        calcDataHandler.post(calcDataThread);

        tvSportPlay = (ImageView) findViewById(R.id.tvSportPlay);
        // Toggles the session, but the request is only sent here; bStart and the tick change when
        // the success broadcast arrives.
        tvSportPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stopping saves the history row first, using count, steps and speed as they stand
                // before the device is told to stop.
                if (bStart) {
                    switch (sport_mode) {
                        case 1:
                        case 2:
                        case 3:
                            saveSportHistory(count, 0, steps, 0, speed, 1);
                            break;
                        case 4:
                        case 5:
                            int distance1 = calcDistance(steps);
                            saveSportHistory(count, distance1, steps, 0, speed, 1);
                            break;
                        default:
                            break;
                    }

                    startExcercise(sport_mode, false);


                } else {
                    // Resets all counters and the window before requesting a start, so a restart
                    // does not carry totals or old samples; stpesstart is set after steps, so it
                    // becomes 0.
                    speed = 0;
                    steps = 0;
                    count = 0;
                    firstStepCount = true;
                    stpesstart = steps;
                    queueWorkoutItem.clear();
                    times.setText(DateUtil.getTime(count));
                    switch (sport_mode) {
                        case 1:
                        case 2:
                        case 3:
                            tvSportSpeed.setText(String.valueOf(speed));
                            tvSportCount.setText(String.valueOf(count));
                            break;
                        case 4:
                        case 5:
                            DecimalFormat df = new DecimalFormat(",##0.00");
                            tvSportSpeed.setText(df.format(speed));
                            tvSportCount.setText(df.format(count));
                            break;
                        default:
                            break;
                    }

                    // The device is asked to start; the icon and timer change only on the success
                    // broadcast.
                    startExcercise(sport_mode, true);
                }

            }
        });


        IntentFilter filter = new IntentFilter();
        filter.addAction("sport9.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS");
        filter.addAction("sport9.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR");
        filter.addAction("sport9.ACTION_NOTIFY_SPORT_DATA");
        registerReceiver(receiver,filter);
    }

    // 开始运动
    protected void startExcercise(int sport_mode, boolean bStart) {
        // bStart is sent as 1 to start and 0 to stop.
        MainActivity.startSport(this.getActivity(), sport_mode, bStart?1:0);//bStart=true 开始运动 bStart=false 终止运动

        // A new dialog is made on each call and replaces the field; the receiver dismisses
        // whichever one is current.
        operatingDialog = new LoadingDialog(SportOtherActivity.this);
        operatingDialog.setTips(getResources().getString(R.string.action_switch_sport_mode_prepaire));
        operatingDialog.setCanceledOnTouchOutside(false);

        // The dialog cannot be closed by an outside touch, so it stays until a success or error
        // broadcast, or checkState, dismisses it.
        operatingDialog.show();
    }

    /**
     * Handles the three actions registered in init: switch success, switch error and count data.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //UI更新操作
            String action = intent.getAction();
            // Handled only after startExcercise has created the dialog; a success broadcast before
            // any request is ignored and bStart does not flip.
            if (action.equals("sport9.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS")) {
                if (operatingDialog != null) {
                    operatingDialog.hide();
                    operatingDialog.dismiss();
                    // bStart is still the old state here: true means a stop was confirmed, false
                    // means a start was confirmed.
                    if (bStart) {
                        if (calcDataThread != null) {
                            calcDataThread.interrupt();
                            calcDataThread = null;
                        }
                        // Clears every pending message and callback on the handler, which stops
                        // the self-reposting tickTask and drops count messages still queued.
                        calcDataHandler.removeCallbacksAndMessages(null);
                        tvSportPlay.setImageResource(R.mipmap.btn_otsport_restart_nor);
                    } else {
                        // The thread runs tickTask once; that run sends the first tick and hands
                        // the repeats to the handler, so the thread itself ends right after.
                        if (calcDataThread == null) {
                            calcDataThread = new Thread(tickTask);

                            calcDataThread.start();
                        }
                        tvSportPlay.setImageResource(R.mipmap.btn_otsport_end_nor);

                    }

                    // Flipped after the branch, so the branch above reads the state before this
                    // confirmation.
                    bStart = !bStart;
                }

            } else if (action.equals("sport9.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR")) {
                // On error bStart is left as it was, so !bStart below is the same request that
                // just failed.
                if (operatingDialog != null) {
                    operatingDialog.hide();
                    operatingDialog.dismiss();
                    //显示提示框
                    new AlertDialog.Builder(SportOtherActivity.this)
                            .setMessage(getResources().getString(R.string.action_switch_sport_mode_error))
                            .setPositiveButton(R.string.action_ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Sets the button background, while the success path
                                            // changes the image, so the two drawables are
                                            // separate.
                                            tvSportPlay.setBackgroundResource(R.drawable.sport_stop);
                                            // OK sends the failed request again.
                                            startExcercise(sport_mode, !bStart);
                                        }
                                    })
                            .show();
                }
            } else if (action.equals("sport9.ACTION_NOTIFY_SPORT_DATA")) {
                intent.getIntExtra("sportMode", 0);
                // A missing extra counts as 0, which the handler shows like any other report.
                int sportDataCount = intent.getIntExtra("sportCount", 0);
                Message msgCount= Message.obtain();
                msgCount.obj=sportDataCount;
                msgCount.what=2;

                // Routes the count through the handler so steps and the views change in the same
                // order as the ticks read them.
                calcDataHandler.sendMessage(msgCount);

            }
        }
    };
}
