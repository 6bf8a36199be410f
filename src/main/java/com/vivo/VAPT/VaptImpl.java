/*
 * Wraps the VturboManager singleton for a Unity game as static calls. vaptInit starts the native
 * side only when the permission check and the support check both pass; services are then started
 * and stopped by integer type, and vaptStartService records each type it sees. Callbacks of two
 * types are forwarded to Unity through UnitySendMessage, using the object and method names that
 * callbackInit stores before it registers. The local-socket helpers run blocking I/O on a new
 * thread and join it, so each caller waits for the result. A screen receiver stops every recorded
 * type on screen off and starts them again on screen on.
 */
package com.vivo.VAPT;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SharedMemory;
import android.system.ErrnoException;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.vivo.vturbo.CallBack;
import com.vivo.vturbo.VturboManager;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All state is static, so every caller in the process shares one socket set, one Unity target and
 * one list of started types.
 */
public class VaptImpl
{
	private static String TAG = "VaptImpl";
	/**
	 * Passed to VturboManager.checkPermission by checkPermission, and through it by vaptInit.
	 */
	private static String permissionCode = "YOUR_PERMISSION_CODE";
	/**
	 * The three name fields are null until callbackInit runs, and the callback reads them on each
	 * message.
	 */
	private static String mGameObjectName;
	private static String mVAPTFunctionName;
	private static String mGAMEFunctionName;
	/**
	 * The values are distinct powers of two so they can be ORed into a mask. Only the two final
	 * ones are constant expressions, which is why only they can serve as switch case labels in the
	 * callback.
	 */
	public static int  FLAG_CALLBACK_NET_RATE = 1;
	public static final int  FLAG_CALLBACK_GAME = 2;
	public static int  FLAG_CALLBACK_TEMP_LEVEL = 4;
	public static final int  FLAG_CALLBACK_VAPT = 8;
	public static int  FLAG_CALLBACK_SUPER_RESOLUTION = 16;
	public static int  FLAG_CALLBACK_INTERPOLATION_FRAME = 32;
	public static int  FLAG_CALLBACK_UNALLOCATED_KEY1 = 64;
	public static int  FLAG_CALLBACK_UNALLOCATED_KEY2 = 128;
	public static int  NET_OPT_FLAG = 256;

	/**
	 * When true, checkPermission and vaptInit call VturboManager twice, once for the log line and
	 * once for the return value.
	 */
	private static boolean isdebug = false;
	/**
	 * Cached by vaptSupported and read by IsSupport.
	 */
	private static boolean isSupported = false;

	/**
	 * Iteration works on a snapshot, so the screen receiver's loops cannot throw
	 * ConcurrentModificationException if another thread adds a type mid-loop.
	 */
	static List<Integer> startedServiceTypes = new CopyOnWriteArrayList<>();

	public static boolean checkPermission(){
		if(isdebug)
		{
			Log.d(TAG, " ,checkPermission:" + VturboManager.getInstance().checkPermission(permissionCode) );
		}
		return VturboManager.getInstance().checkPermission(permissionCode);
	}

	public static boolean vaptSupported(){
		isSupported = VturboManager.getInstance().vapt_isSupported();
		if(isdebug){
			Log.d(TAG," ,vaptSupported:" + isSupported);
		}
		return isSupported;
	}

	/**
	 * Returns false until vaptSupported has run at least once, whatever the device supports.
	 */
	public static boolean IsSupport(){
		return isSupported;
	}

	/**
	 * The names are stored before registering, so a callback that arrives right after registration
	 * finds them set.
	 */
	public static void callbackInit(String gameObjectName,String VaptCallBackFunctionName,String GameToVaptCallBackFunctionName) {
		mGameObjectName = gameObjectName;
		mVAPTFunctionName = VaptCallBackFunctionName;
		mGAMEFunctionName = GameToVaptCallBackFunctionName;
		registerVaptCallback();
		if(isdebug){
			Log.d(TAG," ,callbackInit gameObjectName:" + gameObjectName + " ,mVAPTFunctionName:" +
					mVAPTFunctionName + " ,mGAMEFunctionName:" + mGAMEFunctionName);
		}
	}

	/**
	 * The checks short-circuit: if permission fails, support is not queried and isSupported keeps
	 * its earlier value. Returns 0 when either check fails, otherwise the result of vapt_init.
	 */
	public static int vaptInit(){
		if(!checkPermission() || !vaptSupported())
		{
			return 0;
		}
		if(isdebug){
			Log.d(TAG," ,vaptInit:" + VturboManager.getInstance().vapt_init());
		}
		return VturboManager.getInstance().vapt_init();
	}

	/**
	 * The type is recorded before vapt_start runs, even if the start then fails, so the next
	 * screen-on event starts it again.
	 */
	public static int vaptStartService(int type){
		if (!startedServiceTypes.contains(type)) {
			startedServiceTypes.add(type);
		}
		int ret = VturboManager.getInstance().vapt_start(type);
		// The info string is used only for logging. For example, type 7 returning r gives
		// "startService SERVICE_TYPE_BATTERY r", while an unmapped type leaves the name empty.
		String info = "startService " + getServiceName(type) + " " + ret;
		if(isdebug){
			Log.d(TAG," ,vaptStartService result:" + ret + " ,info:" + info);
		}
		return ret;
	}

	public static int vaptStopService(int type){
		int ret = VturboManager.getInstance().vapt_stop(type);
		if(isdebug){
			Log.d(TAG, " ,vaptStopService:" + ret);
		}
		return ret;
	}

	public static int vaptRelease(){
		int ret = VturboManager.getInstance().vapt_release();
		if(isdebug){
			Log.d(TAG," ,vaptRelease:" + ret);
		}
		return ret;
	}

	public static int getApiVersion()
	{
		int ret = VturboManager.getInstance().getApiVersion();

		if(isdebug)
		{
			Log.d(TAG," ,getApiVersion:" + ret);
		}
		return ret;
	}

	public static void vaptSetVaptConfigCpuGpuMonitorPeriod(int time)
	{
		VturboManager.getInstance().vapt_cpuGpuBaseMonitorPeriod(time);
	}

	/**
	 * Does nothing when the API version is below 200. The version is queried on every call, and
	 * the registration result is only logged.
	 */
	public static void vaptRegisterThread(int v,int[] ids)
	{
		int api_version = getApiVersion();
		if(api_version >= 200)
		{
			int ret = VturboManager.getInstance().registerCriticalThreads(v, ids);
			if(isdebug)
			{
				Log.d(TAG," ,vaptRegisterThread result:" + ids + " ,result:" + ret);
			}
		}
	}
	/**
	 * Uses the same version gate of 200 as vaptRegisterThread.
	 */
	public static void vaptUnRegisterThread(int[] ids)
	{
		int api_version = getApiVersion();
		if(api_version >= 200)
		{
			int ret = VturboManager.getInstance().unRegisterCriticalThreads(ids);
			if(isdebug)
			{
				Log.d(TAG," ,vaptUnRegisterThread result:" + ret);
			}
		}
	}

	public  static  void vaptTestShareMemory()
	{
		ParcelFileDescriptor parcelFileDescriptor = VturboManager.getInstance().vapt_getAshmem();
		testReadShareMemoryData(parcelFileDescriptor);
	}

	/**
	 * Reads only on API 33 and later. A non-null descriptor on an older release produces nothing
	 * beyond the first log line.
	 */
	private static void testReadShareMemoryData(ParcelFileDescriptor parcelFileDescriptor)
	{
		Log.d(TAG, "testReadShareMemoryData parcelFileDescriptor " + parcelFileDescriptor);
		if (parcelFileDescriptor != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				SharedMemory sharedMemory = SharedMemory.fromFileDescriptor(parcelFileDescriptor);
				try
				{
					// Maps read-only and reads one int at offset 0 in native byte order. The
					// finally block closes the SharedMemory even when mapping throws, and an
					// ErrnoException is then rethrown unchecked.
					ByteBuffer byteBuffer = sharedMemory.mapReadOnly();
					byteBuffer.order(ByteOrder.nativeOrder());

					// 读取第一个int数据
					int firstDataInt = byteBuffer.getInt(0);
					Log.d(TAG, "testReadShareMemoryData firstDataInt = " + firstDataInt);
					SharedMemory.unmap(byteBuffer);
				}
				catch (ErrnoException e)
				{
					throw new RuntimeException(e);
				}
				finally
				{
					sharedMemory.close();
				}
			}
		}
		else
		{
			Log.d(TAG, "vaptTestShareMemory parcelFileDescriptor = null");
		}
	}
	public static String vaptQueryShareMemoryConfig()
	{
		// Passes an empty int array and true, and returns VturboManager's config string as is.
		String ret =  VturboManager.getInstance().vapt_getAshmemConfig(new int[]{},true);
		if(isdebug)
		{
			Log.d(TAG," ,vaptQueryShareMemoryConfig result:" + ret);
		}
		return ret;
	}

	/**
	 * Each call registers a new CallBack with the mask 8|2 = 10.
	 */
	public static void registerVaptCallback(){
		if(isdebug){
			Log.d(TAG," ,registerVaptCallback");
		}
		VturboManager.getInstance().registerCallBack(new CallBack() {
			@Override
			public void onCallBack(int type, Bundle bundle) {
				// Types other than 8 and 2 fall to the default case and are dropped. For the two
				// handled types, the Bundle's "value" string goes unchanged to the matching Unity
				// method.
				String valueStr = bundle.getString("value");
				switch (type)
				{
					case FLAG_CALLBACK_VAPT:{
						if(isdebug){
							Log.d(TAG," ,FLAG_CALLBACK_VAPT:"+ FLAG_CALLBACK_VAPT +" valueStr = " + valueStr);
						}
						UnityPlayer.UnitySendMessage(mGameObjectName, mVAPTFunctionName, valueStr);
					}break;
					case FLAG_CALLBACK_GAME:{
						if(isdebug){
							Log.d(TAG," ,FLAG_CALLBACK_GAME:"+ FLAG_CALLBACK_GAME +" valueStr = " + valueStr);
						}
						UnityPlayer.UnitySendMessage(mGameObjectName, mGAMEFunctionName, valueStr);
					}break;
					default:
						break;
				}

			}
		}, FLAG_CALLBACK_VAPT|FLAG_CALLBACK_GAME);
	}

	/**
	 * SOCKET_ADDRESS is updated even when the socket is already connected. In that case no
	 * reconnect happens and true is returned. A failed connect is logged on the worker thread, and
	 * the caller sees false.
	 */
	public static boolean ConnectLocalSocket(String socketname){
    	Thread thread = new Thread(() -> {
			try {
				SOCKET_ADDRESS = socketname;
				if (localSocket.isConnected()) {
					return;
				}

				localSocket.connect(new LocalSocketAddress(SOCKET_ADDRESS));
				if (isdebug) {
					Log.d(TAG, " ,ConnectLocalSocket isConnected");
				}
			} catch (IOException e) {
				Log.e(TAG, "localSocket:ConnectLocalSocket,error" + e.toString());
			}
        });

    	thread.start();

    	try {
    		thread.join();
    	}
    	catch (InterruptedException e) {
    		Log.e(TAG, "Thread interrupted: " + e.toString());
    		return false;
    	}
		return localSocket.isConnected();
    }

	public static boolean WriteLocalSocket(String str){
		// A one-element array lets the lambda report its outcome, because captured locals must be
		// effectively final.
		boolean[] written = {false};
		Thread thread = new Thread(() -> {
			try {
				if (isdebug) {
					Log.d(TAG, " ,WriteLocalSocket isConnected:" + localSocket.isConnected());
				}

				if (!localSocket.isConnected()) {
					return;
				}

				if (isdebug) {
					Log.d(TAG, " ,WriteLocalSocket message:" + str);
				}

				OutputStream outputStream = localSocket.getOutputStream();
				// getBytes uses the platform default charset, so the peer must decode with the
				// same one.
				outputStream.write(str.getBytes());
				outputStream.flush();
				written[0] = true;
			} catch (IOException e) {
				Log.e(TAG, "localSocket:writeLocalSocket,error" + e.toString());
			}
		});

		thread.start();

		try {
			thread.join();
			// False when the socket was not connected or the write failed.
			return written[0];
		}
		catch (InterruptedException e) {
			Log.e(TAG, "Thread interrupted: " + e.toString());
			return false;
		}
	}

	/**
	 * After the join, localSocket refers to a fresh unconnected socket unless close threw.
	 */
	public static void CloseLocalSocket(String str){
		Thread thread = new Thread(() -> {
			try {
				if(localSocket == null)
					return;
				localSocket.close();
				// A closed socket cannot connect again, so the next ConnectLocalSocket gets a new one.
				localSocket = new LocalSocket();
			} catch (IOException e) {
				Log.e(TAG, "localSocket:closeLocalSocket,error" + e.toString());
			}
		});

		thread.start();

		try {
			thread.join();
		}
		catch (InterruptedException e) {
			Log.e(TAG, "Thread interrupted: " + e.toString());
		}
	}

	/**
	 * Null until ConnectServerSocket first binds.
	 */
	static LocalServerSocket serverSocket;
	/**
	 * The client side used by the Connect, Write and Close helpers.
	 */
	static LocalSocket localSocket = new LocalSocket();
	/**
	 * Holds the connection accepted by serverSocket.
	 */
	static LocalSocket receiveSocket = new LocalSocket();
	static String SOCKET_ADDRESS = "perfsdkmon";
	/**
	 * Applied as both receive and send buffer size of each accepted socket.
	 */
	static int LOCALSERVER_BUFFER_SIZE = 2048;

	/**
	 * accept blocks until a client connects, and join makes the caller wait that long too. If
	 * binding fails, the thread returns early and the result reflects whatever receiveSocket held
	 * before.
	 */
	public static boolean ConnectServerSocket(String socketname){
		Thread thread = new Thread(() -> {
			SOCKET_ADDRESS = socketname;
			try {
				// The earlier server socket still holds its name, so it is closed before the new bind.
				if (serverSocket != null) {
					serverSocket.close();
				}
				serverSocket = new LocalServerSocket(SOCKET_ADDRESS);
			} catch (IOException e) {
				Log.e(TAG, "localSocket:ConnectServerSocket2,error" + e.toString());
				return;
			}

			try {
				receiveSocket = serverSocket.accept();
				receiveSocket.setReceiveBufferSize(LOCALSERVER_BUFFER_SIZE);
				receiveSocket.setSendBufferSize(LOCALSERVER_BUFFER_SIZE);
			} catch (IOException e) {
				Log.e(TAG, "localSocket:ConnectServerSocket4,error" + e.toString());
			}
		});

		thread.start();

		try {
			thread.join();
		}
		catch (InterruptedException e) {
			Log.e(TAG, "Thread interrupted: " + e.toString());
			return false;
		}

		return receiveSocket != null && receiveSocket.isConnected();
	}

	/**
	 * Registers a new receiver on the given activity for screen on and off on each call. The
	 * receiver is not stored here.
	 */
	public static void RegisterScreenReceiver(Activity activity){
		BroadcastReceiver screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
					if(isdebug) {
						Log.d(TAG, "屏幕关闭");
					}
					// Screen off stops every type ever started, including ones stopped since by
					// vaptStopService, since nothing removes entries from startedServiceTypes.
					for (int type: startedServiceTypes){
						vaptStopService(type);
					}
				}
				else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
					if(isdebug) {
						Log.d(TAG, "屏幕打开");
					}
					// vaptStartService adds only types not already listed, so calling it while
					// iterating never changes startedServiceTypes.
					for (int type: startedServiceTypes){
						vaptStartService(type);
					}
				}
			}

		};

		//创建IntentFilter对象
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		activity.registerReceiver(screenReceiver,filter);
	}

	/**
	 * Maps types 1, 7 and 8 to names and every other type to the empty string. Its only use is the
	 * log text in vaptStartService.
	 */
	private static String getServiceName(int type) {
		String name;

		switch(type) {
			case 1:
				name = "SERVICE_TYPE_CPU_GPU_BASE";
				break;
			case 7:
				name = "SERVICE_TYPE_BATTERY";
				break;
			case 8:
				name = "SERVICE_TYPE_THERMAL";
				break;
			default:
				name = "";
				break;
		}

		return name;
	}
}
