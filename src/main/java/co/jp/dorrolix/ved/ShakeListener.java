/*
 * Watches the accelerometer and reports a shake to an OnShakeListener: onShake(true) for a drop
 * along z, onShake(false) for a sideways shake along x and y. The constructor registers at once
 * through resume, and pause unregisters. G.ShPg sets sensitivity through thres; a value below 1
 * ignores all events. Each event is compared with the last sample that got past the timing checks,
 * and a shake starts a one-second quiet period.
 */
package co.jp.dorrolix.ved;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.List;

public class ShakeListener extends Activity implements SensorEventListener  {
 
	/**
	 * Events are ignored for this many milliseconds after a reported shake.
	 */
	public static final int SHAKE_DURATION = 1000; // ミリ秒
	private static final int FORCE_THRESHOLD = 70;
	/**
	 * Samples within 100 ms of the last kept one are dropped without updating it, so deltaT is
	 * always over 100.
	 */
	private static final int TIME_THRESHOLD = 100;
	
	public interface OnShakeListener {
		public void onShake(boolean t);
	}
	private long mLastTime;
	private long mLastShake;
	private SensorManager mSensorManager;
	/**
	 * The first sample is compared with -1 values and a last time of 0, so deltaT equals the whole
	 * uptime and the speeds come out near zero.
	 */
	private float mLastX=-1.0f, mLastY=-1.0f, mLastZ=-1.0f;
	private OnShakeListener mShakeListener;
	private Context mContext;
	/**
	 * G.ShPg 1, 2 and 3 give limits of 98, 70 and 49 after multiplying by FORCE_THRESHOLD; a lower
	 * limit means more sensitive.
	 */
	private float[] thres = {1.4f, 1.0f, 0.7f};
	
	public ShakeListener(Context context) {
		mContext = context;
		resume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void onAccuracyChanged(Sensor sensor,int accuracy){
	}
	
	public void onSensorChanged(SensorEvent event) {
		if(G.ShPg<1){return;}
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)return;
			long now = SystemClock.uptimeMillis();
			if ((now - mLastShake) < SHAKE_DURATION) return;
			if ((now - mLastTime) <= TIME_THRESHOLD) return;
			// z is negated, so only a falling z gives a positive vz.
			float zf = -(event.values[2] - mLastZ);
			float deltaT = now - mLastTime;
		// Change per millisecond times 10000: z dropping by 1.0 over 125 ms gives 80, which passes
		// the ShPg 2 limit of 70 if vx stays under 210.
		float vz = zf/deltaT * 10000;
		float vx = Math.abs((event.values[0] + event.values[1]) 
									- (mLastX + mLastY))/deltaT * 10000;
		float max = thres[G.ShPg-1]*FORCE_THRESHOLD;
		if ((vz > max) && (vx < max+max+max)) {
			mLastShake = now;
			if (mShakeListener != null) mShakeListener.onShake(true);
		} else if ((vx > max+max) && (Math.abs(vz) < max)) {
			mLastShake = now;
			if (mShakeListener != null) mShakeListener.onShake(false);
		}
		// The last values are updated for every sample that passes the timing checks, shake or
		// not.
		mLastTime = now;
		mLastX = event.values[0];
		mLastY = event.values[1];
		mLastZ = event.values[2];
	}
	
	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}
	
	public void resume(){
		//ここで加速度センサの機能が有効化デバイスに存在するか否かの判定を行う
		mSensorManager=(SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);//センサーの機能を取得
		// No sensor service throws UnsupportedOperationException; a device with no accelerometer
		// returns without registering anything.
		if(mSensorManager==null)throw new UnsupportedOperationException("Sensor not suported");//センサーが無かったとき用の処理
		List<Sensor> sensors =
			mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);//加速度センサーを取得
		if (sensors.size() < 1) return;//加速度センサーが存在し無いとき処理を終了
		Sensor s = sensors.get(0);
		mSensorManager.registerListener(this,s,SensorManager.SENSOR_DELAY_UI);//加速度センサーを監視する
	}
	/**
	 * Setting the manager to null makes a second pause do nothing, and resume fetches the manager
	 * again.
	 */
	public void pause() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(this);
			mSensorManager = null;
		}
	}
}
