/*
 * Runs a live workout screen for one of five band-counted exercises. The start/stop button asks
 * the band to switch through MainActivity.startSport and waits behind a loading dialog; only the
 * success broadcast flips bStart, starts or stops the once-per-second tick, and swaps the button
 * and animation. Count broadcasts and ticks both become messages on calcDataHandler, so they are
 * handled on the main thread, like the click handlers. Each tick adds the steps gained since the
 * previous tick to a five-sample queue, from which a per-minute rate is derived. Stopping from the
 * button or from the exit prompt saves a history row before the stop request is sent.
 */
package com.lanratra.ibraceletplus.sport9.theme.premier;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanratra.ibraceletplus.sport9.BleFragmentActivity;
import com.lanratra.ibraceletplus.sport9.IBraceletplusSQLiteHelper;
import com.lanratra.ibraceletplus.sport9.R;
import com.lanratra.ibraceletplus.sport9.bean.BleDeviceItem;
import com.lanratra.ibraceletplus.sport9.bean.WorkoutItem;
import com.lanratra.ibraceletplus.sport9.newui.MainActivity;
import com.lanratra.ibraceletplus.sport9.util.DateUtil;
import com.lanratra.ibraceletplus.sport9.widget.LineChartView;
import com.lanratra.ibraceletplus.sport9.widget.LoadingDialog;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class SportActivity extends BleFragmentActivity {
	private static final int MAX_ITEM = 10;
	/**
	 * Size of the speed window. A rate is computed once this many per-second samples are queued,
	 * and the oldest is dropped right after, so every later tick computes over the latest five.
	 */
	private static final int LINE_MAX = 5;
	private static final int LINE_MIN = 0;
	private static final String[] lineLabels = new String[MAX_ITEM];
	private static final float[][] lineValues = new float[2][MAX_ITEM];
	@SuppressWarnings("unused")
	private String TAG = "SportActivity";
	/**
	 * True while a session runs. It is set only by the success broadcast after the band confirms
	 * the switch, not when the button is pressed.
	 */
	private boolean bStart = false;
	/**
	 * Elapsed seconds of the session, one per tick. It is shown through DateUtil.getTime and saved
	 * as the passed-seconds value of the history row.
	 */
	private long count = 0;
	private boolean flag = true;
	/**
	 * Offset added to each reported count to get steps. It is only ever set to 0, at session start
	 * and on the first count message.
	 */
	private int stpesstart = 0;
	@SuppressWarnings("unused")
	private float distance = 0.0f;
	@SuppressWarnings("unused")
	private float heat = 0.0f;
	private int sport_mode;
	
	@SuppressWarnings("unused")
	private int index = 0;
	/**
	 * While true, the next count message re-baselines the session instead of updating steps. The
	 * start button sets it again.
	 */
	private boolean firstStepCount = true;

	private TextView times;

	/**
	 * Per-second samples, each holding the steps gained in that tick and its wall-clock time.
	 */
	private Queue<WorkoutItem> queueWorkoutItem = new LinkedList<WorkoutItem>();
	/**
	 * Value of steps at the previous tick. The current steps minus this value gives the gain for
	 * the tick.
	 */
	protected int lastCount = 0;
	/**
	 * Counts per minute over the last five ticks. It also decides whether the exercise animation
	 * plays.
	 */
	protected int speed = 0;
	private ImageView ivSportMode;
	private AnimationDrawable animationDrawable;
	private TextView tvSportType;
	private TextView tvSportBenefit;
	private TextView tvSportMoves;
	private RelativeLayout mLineTooltip;
	private Paint mLineGridPaint;
	private TextView tvSportCount;
	private TextView tvSportCountTitle;
	private TextView tvSportSpeed;
	private TextView tvSportSpeedTitle;
	private TextView tvSportPlay;
	private static LineChartView mLineChart;
	private final TimeInterpolator enterInterpolator = new DecelerateInterpolator(1.5f);
	private final TimeInterpolator exitInterpolator = new AccelerateInterpolator();
	/**
	 * Latest band total plus stpesstart. It is read by the tick and saved with the history row.
	 */
	protected int steps;
	//每秒计时的线程
	private Thread calcDataThread;
	//切换运动模式时的等待框
	private LoadingDialog operatingDialog;
	/**
	 * what=1 is a one-second tick from tickTask, and what=2 is a band count boxed in obj.
	 */
	@SuppressLint("HandlerLeak")
	private Handler calcDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String dis_count = "";
			// 定时读取当前的步数对象
			if (msg.what == 1) {
				// flag is only assigned at its declaration, so every tick is processed.
				if (flag) {
					++count;
					times.setText(DateUtil.getTime(count));
					// Gain since the last tick. A negative value is clamped to 0 so it cannot
					// lower the window sum; for example, a tick that runs after a restart reset
					// steps to 0 while lastCount still holds 40.
					int crrentCount = steps - lastCount;
					if (crrentCount < 0)
						crrentCount = 0;
					WorkoutItem workoutItem = new WorkoutItem();
					workoutItem.setCount(crrentCount);
					workoutItem.setTimestamp(System.currentTimeMillis());
					queueWorkoutItem.offer(workoutItem);
					Log.i("start workout", String.format("cur delta steps: [%1$03d]", crrentCount));
					//计算速度
					if (queueWorkoutItem.size() >= LINE_MAX) {
						int deltaSteps = 0;
						for (Iterator<WorkoutItem> iterator = queueWorkoutItem.iterator(); iterator.hasNext();) {
							WorkoutItem _workoutItem = iterator.next();
							Log.w("start workout", "Quene item value: " + String.valueOf(_workoutItem.getCount()));
							deltaSteps += _workoutItem.getCount();
						}
						Object[] objects = queueWorkoutItem.toArray();
						
						// Span from the oldest to the newest sample. Five samples cover four tick
						// intervals, which is why the next step divides by size - 1.
						long dif = ((WorkoutItem)objects[queueWorkoutItem.size() - 1]).getTimestamp() - ((WorkoutItem)objects[0]).getTimestamp();
						long passedSeconds = dif / 1000;
						
						// Average tick interval in whole seconds. For example, samples 4020 ms
						// apart give passedSeconds 4 after integer division, and 4 / 4 = 1.0.
						float perTimeSeconds = (passedSeconds * 1.0f)/(queueWorkoutItem.size() - 1);
						// The window sum divided by samples × interval gives counts per second,
						// and times 60 gives counts per minute. Example: gains 2,3,2,3,2 sum to
						// 12, so 12*60 / (5*1.0) = 144.
						speed = (int)(deltaSteps *60 / (queueWorkoutItem.size() * perTimeSeconds));
						Log.e("start workout", String.format("delta steps: [%1$03d], passed second: [%2$02d], per times second: [%3$f]", deltaSteps, passedSeconds, perTimeSeconds));

						switch (sport_mode) {
							case 1://跳绳
							case 2://跳跃操
							case 3://仰卧起坐
								//总统计次数
								dis_count = ""+speed;
								break;
							case 4://快跑
							case 5://游泳
								//运动距离（公里）/（英里）
								int distance = BleFragmentActivity.calcDistance(speed * 60);
								DecimalFormat df2 = new DecimalFormat(",###");
								String unit = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0");
								// Integer.valueOf throws NumberFormatException for a non-numeric
								// setting. Any value other than 0 or 1 leaves dis_count empty,
								// which blanks the label.
								int _unit = Integer.valueOf(unit);
								switch (_unit) {
								case 0:
									//计算千米
									df2.applyPattern(",##0.00");
									// Both units use the same pattern. For example, 1234.5 is
									// shown as 1,234.50.
									dis_count = df2.format(distance/1000.0);
									break;
								case 1:
									df2.applyPattern(",##0.00");
									dis_count = df2.format(distance/1000.0);
									break;
								}
								break;
							default:
								break;
						}
						tvSportSpeed.setText(dis_count);
						// The oldest sample is dropped only after computing, so the window slides
						// by one each tick.
						queueWorkoutItem.poll();
					}
					lastCount = steps;
					
					// This check runs on every tick. Before the first rate is computed, speed
					// keeps its previous value, which is 0 after a start.
					if (speed > 0) {
						animationDrawable.start();
					} else {
						animationDrawable.stop();
					}
				}
			}
			else if(msg.what == 2) {
				// 收到手环发来的运动数据
				int crrentCount =  (Integer)msg.obj;
				// The first message after a start only resets the baselines and shows the raw
				// count. steps is not updated until the next message.
				if(firstStepCount) { // 首次完全初始化
					//设置第一次的数据为0
					firstStepCount = false;
					stpesstart = 0;
					lastCount = 0;
					
					// 显示数据
					switch (sport_mode) {
						case 1://跳绳
						case 2://跳跃操
						case 3://仰卧起坐
							//总统计次数
							tvSportCount.setText(String.valueOf(crrentCount));
							break;
						case 4://快跑
						case 5://游泳
							String distanceText="";
							int distance = BleFragmentActivity.calcDistance(crrentCount);
							DecimalFormat df2 = new DecimalFormat(",###");
							String unit = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0");
							int _unit = Integer.valueOf(unit);
							switch (_unit) {
							case 0:
								//计算千米
								df2.applyPattern(",##0.00");
								distanceText = df2.format(distance/1000.0);
								break;
							case 1:
								df2.applyPattern(",##0.00");
								distanceText = df2.format(distance/1000.0);
								break;
							}
							//运动距离（公里）/（英里）
							tvSportCount.setText(distanceText);
							break;
						default:
							break;
					}
				} else {
					//获取实际每时段的步数：当前步数-初始步数
					steps = crrentCount + stpesstart;
					Log.i("ble ", " 读取steps="+steps);
					
					DecimalFormat df2 = new DecimalFormat(",###");

					switch (sport_mode) {
						case 1://跳绳
						case 2://跳跃操
						case 3://仰卧起坐
							//总统计次数
							tvSportCount.setText(String.valueOf(steps));
							break;
						case 4://快跑
						case 5://游泳
							//运动距离（公里）/（英里）
							int distance = BleFragmentActivity.calcDistance(steps);
							String unit = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0");
							int _unit = Integer.valueOf(unit);
							switch (_unit) {
							case 0:
								//计算千米
								df2.applyPattern(",##0.00");
								dis_count = df2.format(distance/1000.0);
								break;
							case 1:
								df2.applyPattern(",##0.00");
								dis_count = df2.format(distance/1000.0);
								break;
							}
							//运动距离（公里）/（英里）
							tvSportCount.setText(dis_count);
							break;
						default:
							break;
					}
				}
			}
		}
	};
	/**
	 * Started on calcDataThread when a start succeeds. That thread sends only the first tick;
	 * later ticks keep coming until the handler's callbacks are removed.
	 */
	Runnable tickTask = new Runnable() {//每秒计时的任务
		public void run() {
			// 发送计时消息到UI线程
			Message ms = new Message();//每1s刷新一次显示
			ms.what = 1;
			calcDataHandler.sendMessage(ms);
			// Reposts itself, so the next tick runs on the UI thread through the handler.
			calcDataHandler.postDelayed(this, 1000);// 1秒执行一次
		}
	};
	/**
	 * Handles the band's replies: switch success, switch error and counts. The first two act only
	 * once startExcercise has created operatingDialog.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("sport9.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS")) {
				if (operatingDialog != null) {
					operatingDialog.hide();
					operatingDialog.dismiss();
					// bStart still holds the state from before the switch and is flipped at the
					// end, so true here means a stop was just confirmed.
					if(bStart) {
						// Clearing the handler's whole queue below also discards count messages
						// that are still waiting.
						if (SportActivity.this.calcDataThread != null) {
							SportActivity.this.calcDataThread.interrupt();
							SportActivity.this.calcDataThread = null;
						}
						// The per-second loop lives in this handler's queue (tickTask reposts
						// itself), so clearing the queue is what actually stops the ticks;
						// interrupting the thread alone would not.
						calcDataHandler.removeCallbacksAndMessages(null);
						tvSportPlay.setBackgroundResource(R.drawable.sport_start);
						tvSportPlay.setText(R.string.sport_start);
						animationDrawable.stop();
					}else{
						// A new thread is made for each start, because the stop branch and
						// onDestroy null the reference.
						if (calcDataThread == null) {
							calcDataThread = new Thread(tickTask);
							calcDataThread.start();
						}
						tvSportPlay.setBackgroundResource(R.drawable.sport_stop);
						tvSportPlay.setText(R.string.sport_stop);
						animationDrawable.start();
					}
					
					SportActivity.this.bStart = !bStart;
				}
			} else if (action.equals("sport9.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR")) {
				if (operatingDialog != null) {
					operatingDialog.hide();
					operatingDialog.dismiss();
					new AlertDialog.Builder(SportActivity.this)
					.setTitle(R.string.app_info)
					.setMessage(getResources().getString(R.string.action_switch_sport_mode_error))
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the button image changes here. The text and bStart change only
							// when a success broadcast arrives.
							tvSportPlay.setBackgroundResource(R.drawable.sport_stop);
							
							// On failure, OK sends the switch that failed again.
							startExcercise(sport_mode, !bStart);
						}
					})
					.show();
				}
			} else if (action.equals("sport9.ACTION_NOTIFY_SPORT_DATA")) {
				int sportMode = intent.getIntExtra("sportMode", 0);
				int sportCount = intent.getIntExtra("sportCount", 0);
				// The count is queued as a handler message so it is processed in order with the
				// ticks. A missing extra arrives as 0.
				Message msg = Message.obtain();
				msg.obj = sportCount;
				msg.what = 2;
				calcDataHandler.sendMessage(msg);
			}
		}
	};
	/**
	 * getInt returns 0 when sport_mode is missing, which leaves the mode-specific texts unset.
	 * requestWindowFeature must come before setContentView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除ActionBar
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		bStopService = false;
		sport_mode = getIntent().getExtras().getInt("sport_mode");
		setContentView(R.layout.activity_sport);
		init();
	}
	
	/**
	 * removeCallbacks drops only the pending tick repost, not tick messages already queued. The
	 * receiver registered in init is unregistered here.
	 */
	@Override
	protected void onDestroy() {
		// Removes the pending repost of the tick task.
		calcDataHandler.removeCallbacks(tickTask);
		if (this.calcDataThread != null) {
			this.calcDataThread.interrupt();
			this.calcDataThread = null;
		}
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While a session runs, Back shows the exit prompt instead. Returning without calling the
		// superclass skips the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && checkState()) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Returns true while a session runs, after showing a confirm dialog: OK saves, sends a stop
	 * and closes the screen, and Cancel leaves the session running. Returns false when idle, so
	 * callers close right away.
	 */
	private boolean checkState() {
		if (bStart) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.app_info)
			.setMessage(getResources().getString(R.string.action_switch_sport_mode_exit_prompt))
			.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {@Override
				public void onClick(DialogInterface dialog, int which) {
					// For modes 1–3 this path saves speed 0, while the stop button saves the
					// current speed.
					switch (sport_mode) {
						case 1://跳绳
						case 2://跳跃操
						case 3://仰卧起坐
							//总统计次数
							saveSportHistory(count, 0, steps, 0, 0, 1);
							break;
						case 4://快跑
						case 5://游泳
							//运动距离（公里）/（英里）
							int distance = BleFragmentActivity.calcDistance(steps);
							saveSportHistory(count, distance, steps, 0, speed, 1);
							break;
						default:
							break;
					}
					
					startExcercise(sport_mode, false);
					// startExcercise has just created and shown a new loading dialog, so it is
					// dismissed before finishing.
					operatingDialog.dismiss();
					SportActivity.this.finish();
				}
			})
			.setNegativeButton(R.string.action_cancel, null)
			.show();
			
			return true;
		}
		return false;
	}

	/**
	 * Stamps the row with the current time, both as epoch milliseconds and as text in the default
	 * time zone. It also adds sport_mode, the stored user id (empty if unset) and the device
	 * address (empty if null).
	 */
	protected void saveSportHistory(long _passedsec, int _distance, int _step, int _heat, int _speed, int _finished) {
		String userId = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "userid", "");
		BleDeviceItem item = IBraceletplusSQLiteHelper.getBleDeviceInfo(iBraceletplusHelper);
		String bledeviceaddress = item.getBleDeviceAddress() != null ? item.getBleDeviceAddress() : "";
		SimpleDateFormat nowtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		String timeString = nowtime.format(date);
		String timestamp = String.valueOf(date.getTime());
	
		IBraceletplusSQLiteHelper.insertRunningHistoryKeyinfo(iBraceletplusHelper, timestamp, timeString, sport_mode, 
				_passedsec, _distance, _step, _heat, _speed, _finished, bledeviceaddress, userId);
	}

	/**
	 * Called once from onCreate after setContentView. It binds the views, fills the mode texts,
	 * wires both buttons and registers the receiver.
	 */
	private void init() {
		findViewById(R.id.llBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkState()) {
					return;
				}
				
				SportActivity.this.finish();
			}
		});

		tvSportCount = (TextView) findViewById(R.id.tvSportCount);
		ivSportMode = (ImageView) findViewById(R.id.ivSportMode);
		tvSportSpeed = (TextView) findViewById(R.id.tvSportSpeed);
		times = (TextView) findViewById(R.id.start_walk_times);
		tvSportType = (TextView) findViewById(R.id.tvSportType);
		tvSportBenefit = (TextView) findViewById(R.id.tvSportBenefit);
		tvSportMoves = (TextView) findViewById(R.id.tvSportMoves);
		tvSportCountTitle = (TextView) findViewById(R.id.tvSportCountTitle);
		tvSportSpeedTitle = (TextView) findViewById(R.id.tvSportSpeedTitle);

		// Modes 1–3 show a total and a per-minute rate. Modes 4 and 5 show distance and an hourly
		// rate labelled with the DistanceUnit setting.
		switch (sport_mode) {
		case 1://跳绳
			ivSportMode.setImageResource(R.drawable.anim_jumprope); 
			tvSportType.setText(R.string.sport_mode_jumping_rope);
			tvSportBenefit.setText(R.string.sport_mode_jumping_rope_benefit);
			tvSportMoves.setText(R.string.sport_mode_jumping_rope_moves);
			tvSportCountTitle.setText(R.string.sport_total_data_count);
			tvSportSpeedTitle.setText(R.string.sport_speed_data_minute);
			break;

		case 2://跳跃操
			ivSportMode.setImageResource(R.drawable.anim_jumpjack); 
			tvSportType.setText(R.string.sport_mode_jumping_jack);
			tvSportBenefit.setText(R.string.sport_mode_jumping_jack_benefit);
			tvSportMoves.setText(R.string.sport_mode_jumping_jack_moves);
			tvSportCountTitle.setText(R.string.sport_total_data_count);
			tvSportSpeedTitle.setText(R.string.sport_speed_data_minute);
			break;

		case 4://快跑
			ivSportMode.setImageResource(R.drawable.anim_treadmill); 
			tvSportType.setText(R.string.sport_mode_treadmill);
			tvSportBenefit.setText(R.string.sport_mode_treadmill_benefit);
			tvSportMoves.setText(R.string.sport_mode_treadmill_moves);
			String dis_text="";
			String unit = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0");
			int _unit = Integer.valueOf(unit);
			switch (_unit) {
			case 0:
				dis_text = getResources().getString(R.string.distance_unit_km);
				break;
			case 1:
				dis_text = getResources().getString(R.string.distance_unit_mile);
				break;
			}
			// Puts the unit in parentheses after the label; an unknown unit leaves them empty.
			String titleDis = String.format("%1$s(%2$s)", getResources().getString(R.string.premier_daily_running_distance), dis_text);
			tvSportCountTitle.setText(titleDis);
			tvSportSpeedTitle.setText(String.format(getResources().getString(R.string.sport_speed_data_hour), dis_text));
			tvSportCount.setText("0.00");
			tvSportSpeed.setText("0.00");
			break;
		case 5://游泳
			ivSportMode.setImageResource(R.drawable.anim_swimming);
			tvSportType.setText(R.string.sport_mode_swimming);
			tvSportBenefit.setText(R.string.sport_mode_swimming_benefit);
			tvSportMoves.setText(R.string.sport_mode_swimming_moves);

			String dis_text1="";
			String unit1 = IBraceletplusSQLiteHelper.getRunningData(iBraceletplusHelper, "DistanceUnit", "0");
			int _unit1 = Integer.valueOf(unit1);
			switch (_unit1) {
			case 0:
				dis_text1 = getResources().getString(R.string.distance_unit_km);
				break;
			case 1:
				dis_text1 = getResources().getString(R.string.distance_unit_mile);
				break;
			}
			String titleDis1 = String.format("%1$s(%2$s)", getResources().getString(R.string.premier_daily_running_distance), dis_text1);
			tvSportCountTitle.setText(titleDis1);
			tvSportSpeedTitle.setText(String.format(getResources().getString(R.string.sport_speed_data_hour), dis_text1));
			tvSportCount.setText("0.00");
			tvSportSpeed.setText("0.00");
			break;

		case 3://仰卧起坐
			ivSportMode.setImageResource(R.drawable.anim_situp); 
			tvSportType.setText(R.string.sport_mode_sit_up);
			tvSportBenefit.setText(R.string.sport_mode_sit_up_benefit);
			tvSportMoves.setText(R.string.sport_mode_sit_up_moves);
			tvSportCountTitle.setText(R.string.sport_total_data_count);
			tvSportSpeedTitle.setText(R.string.sport_speed_data_minute);
			break;

		default:
			break;
		}
		
		// The image set above must be an AnimationDrawable for this cast. It stays stopped until a
		// start succeeds and a tick sees a nonzero rate.
		animationDrawable = (AnimationDrawable) ivSportMode.getDrawable();
		animationDrawable.stop();
		
		calcDataHandler.post(calcDataThread);
		tvSportPlay = (TextView) findViewById(R.id.tvSportPlay);
		// A click only sends a request. The button text and the tick change when the success
		// broadcast arrives.
		tvSportPlay.setOnClickListener(new View.OnClickListener() {@Override
			public void onClick(View v) {
				if(bStart) {
					// 记录本次锻炼数据
					switch (sport_mode) {
					case 1:
					case 2:
					case 3:
						//总统计次数
						saveSportHistory(count, 0, steps, 0, speed, 1);
						break;
					case 4:
					case 5:
						//运动距离（公里）/（英里）
						int distance = BleFragmentActivity.calcDistance(steps);
						saveSportHistory(count, distance, steps, 0, speed, 1);
						break;
					default:
						break;
					}
					
					startExcercise(sport_mode, false);
				}else{
					// The session is reset before the start request, so the first count message
					// re-baselines and the speed window starts empty.
					speed = 0;
					steps = 0;
					count = 0;
					firstStepCount = true;
					// 记录初始步数
					stpesstart = steps;
					
					queueWorkoutItem.clear();
	
					// 计时清零
					times.setText(DateUtil.getTime(count));
					//速度+运动距离
					DecimalFormat df2 = new DecimalFormat(",##0.00");
					// For modes 4 and 5, ",##0.00" shows the zeros as 0.00; modes 1–3 show plain
					// integers.
					switch (sport_mode) {
					case 1:
					case 2:
					case 3:
						//速度
						tvSportSpeed.setText(String.valueOf(speed));
						
						//运动时间
						tvSportCount.setText(String.valueOf(count));
						break;
					case 4:
					case 5:
						//速度
						tvSportSpeed.setText(df2.format(speed));
						
						//运动距离（公里）/（英里）
						tvSportCount.setText(df2.format(count));
						break;
					default:
						break;
					}
					
					startExcercise(sport_mode, true);
				}
			}
		});
		
		
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("sport9.ACTION_NOTIFY_SWITCH_SPORT_MODE_SUCCESS");
		mFilter.addAction("sport9.ACTION_NOTIFY_SWITCH_SPORT_MODE_ERROR");
		mFilter.addAction("sport9.ACTION_NOTIFY_SPORT_DATA");
		registerReceiver(receiver, mFilter);
	}
	
	/**
	 * Sends a start (1) or stop (0) request and shows a LoadingDialog that an outside touch cannot
	 * close. The receiver's success or error branch dismisses it. Each call replaces the previous
	 * operatingDialog reference.
	 */
	protected void startExcercise(int sportmode, boolean bstart) {
		MainActivity.startSport(getActivity(), sportmode, bstart ? 1 : 0);
		operatingDialog = new LoadingDialog(this);
		operatingDialog.setTips(getResources().getString(R.string.action_switch_sport_mode_prepaire));
		operatingDialog.setCanceledOnTouchOutside(false);
		operatingDialog.show();
	}
}
