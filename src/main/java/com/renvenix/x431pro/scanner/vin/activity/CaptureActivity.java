/*
 * Runs a camera scanner screen that recognizes text either from the live preview or from a picked
 * photo, lets the user edit the recognized text, and returns the confirmed text to the caller
 * through setResult. onCreate binds the OCR RecogService, and each resume creates a fresh
 * CameraManager. The camera opens once the SurfaceView exists, which creates a
 * CaptureActivityHandler that feeds results back into handleDecode. Photo and history results go
 * through mHandler instead. mLastOperationRecord and isGetPhotoOCRResult are the shared state that
 * decide whether back, repeat and resume restart the camera or keep a shown result.
 */
package com.renvenix.x431pro.scanner.vin.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvenix.x431pro.scanner.vin.AmbientLightManager;
import com.renvenix.x431pro.scanner.vin.AppCrashHandler;
import com.renvenix.x431pro.scanner.vin.BeepManager;
import com.renvenix.x431pro.scanner.vin.CaptureActivityHandler;
import com.renvenix.x431pro.scanner.vin.DecodeUtils;
import com.renvenix.x431pro.scanner.vin.DeviceLog;
import com.renvenix.x431pro.scanner.vin.FileChooser;
import com.renvenix.x431pro.scanner.vin.FinishListener;
import com.renvenix.x431pro.scanner.vin.IntentSource;
import com.renvenix.x431pro.scanner.vin.R;
import com.renvenix.x431pro.scanner.vin.ViewfinderView;
import com.renvenix.x431pro.scanner.vin.camera.CameraManager;
import com.renvenix.x431pro.scanner.vin.history.HistoryActivity;
import com.renvenix.x431pro.scanner.vin.history.HistoryItem;
import com.renvenix.x431pro.scanner.vin.history.HistoryManager;
import com.renvenix.x431pro.scanner.vin.result.ResultHandler;
import com.renvenix.x431pro.scanner.vin.result.ResultHandlerFactory;
import com.renvenix.x431pro.scanner.vin.softkeyboard.CustomSoftkeyboardEditText;
import com.renvenix.x431pro.scanner.vin.softkeyboard.PlateKeyboardUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.kernal.smartvisionocr.RecogService;
import com.kernal.smartvisionocr.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * Implements the surface callback so the camera opens only after the preview surface exists, the
 * click listener for every button in the layout, and the viewfinder's pinch-zoom callback.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		View.OnClickListener, ViewfinderView.GestureChangedListener {
	private static final String TAG = CaptureActivity.class.getSimpleName();

	/**
	 * Request code for HistoryActivity; onActivityResult matches on it to replay the chosen
	 * history entry.
	 */
	public static final int HISTORY_REQUEST_CODE = 0x0000bacc;

	/**
	 * Wait before the next live frame in bulk mode: 1000 ms, enough for the toast to be read.
	 */
	private static final long BULK_MODE_SCAN_DELAY_MS = 1000L;

	/**
	 * Request code for the system image picker; its result is decoded on a worker thread.
	 */
	private static final int PHOTO_REQUEST_CODE = 0x0000bacd;

	/**
	 * Reset to NONE in onCreate and on every resume; the back key, onCamera, onPhoto and the
	 * bulk-mode branch in handleDecode act only on NONE.
	 */
	private IntentSource source;

	private ViewfinderView viewfinderView;

	/**
	 * Created in initCamera only when null, and quit and set to null in onPauseAction, so callers
	 * must check for null.
	 */
	private CaptureActivityHandler handler;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed and on rotation; it decides whether
	 * surfaceViewInit opens the camera at once or waits for the callback.
	 */
	private boolean hasSurface;

	private InactivityTimer inactivityTimer;
	private BeepManager beepManager;
	private AmbientLightManager ambientLightManager;

	/**
	 * Null until the first resume, then replaced by a new instance on each resume or rotation.
	 */
	private CameraManager cameraManager;

	private HistoryManager historyManager;

	/**
	 * These three decode options are passed to CaptureActivityHandler and reset to null on each
	 * resume.
	 */
	private Collection<BarcodeFormat> decodeFormats;
	private Map<DecodeHintType, ?> decodeHints;
	private String characterSet;

	/**
	 * Null until initCamera succeeds; photo decoding receives it as it stands, so it can still be
	 * null if no camera was ever opened.
	 */
	private Point cameraResolution;

	private boolean copyToClipboard;

	private String mPhotoPath;

	/**
	 * True while a picked photo or history entry is being handled instead of the live camera;
	 * while set, surfaceCreated and the resume path do not open the camera.
	 */
	private boolean isGetPhotoOCRResult;
	/**
	 * Holds the last shown result, its saved image path and its history row id, shared by confirm,
	 * back, repeat and reset.
	 */
	private LastOperationRecord mLastOperationRecord;

	private Context mContext;
	/**
	 * Tracks the torch state for the flashlight button toggle.
	 */
	private boolean isflashlightTurn;
	/**
	 * Read and written only through the synchronized accessors; while true, starting the camera
	 * waits for the app_load_finish message.
	 */
	private boolean isInitalAppLoad;
	private OrientationEventListener mOrientationEventListener;
	/**
	 * Display rotation the current layout was built for; onConfigurationChanged rebuilds only when
	 * the rotation differs.
	 */
	private int mTempUiRot;
	Animation zoomINAnimation;
	Animation zoomOUTAnimation;

	PlateKeyboardUtil mPlateKeyboardUtil;

	private View actionView;
	private View resultView;
	private View loadingView;
	private ImageButton moreButton;
	private ImageButton photoButton;
	private ImageButton historyButton;
	private ImageButton shutterButton;
	private ImageButton flashlightButton;
	private ImageButton handInputButton;

	private CustomSoftkeyboardEditText resultContent;
	private ImageView imageSample;

	private Button resultConfirm;
	private Button resultRepeat;

	// OCR recognition service binder
	public RecogService.MyBinder recogBinder;

	/**
	 * Stays -1 until the service connects; 0 means the OCR SDK initialized.
	 */
	private int iTH_InitSmartVisionSDK = -1;

	/**
	 * Main-thread handler for load-state messages and for decode results from photo decoding,
	 * history replay and the hand-input button.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// The start message needs no action.
			if (msg.what == R.id.app_load_start) {

			}else if (msg.what == R.id.app_load_finish) {
				// arg1 0 means the libraries loaded, so the action panel replaces the loading
				// panel and the camera starts; any other value leaves the loading panel up with
				// the lost-library text.
				if (msg.arg1 == 0x00000000) {// necessary library ok
					CaptureActivity.this.showActionView(true);
					CaptureActivity.this.showLoadingView(false);
					onResumInitalAfterAPPLoading();
				} else {
					setLoadingViewState(true);
				}
				// Clearing the flag lets later onResume calls start the camera directly.
				setInitalAppLoadState(false);
			} else if (msg.what == R.id.vin_decode_succeeded) {
				CaptureActivity.this.showLoadingView(false);
				// The loading panel is hidden before the shared success processing so the result
				// panel is not covered.
				CaptureActivityHandler.decodeSucceededProcess(msg, CaptureActivity.this, false);
			} else if (msg.what == R.id.vin_decode_failed) {
				CaptureActivity.this.showLoadingView(false);
				// Also reached from the hand-input button with an empty bundle, so the user can
				// type the text themselves.
				CaptureActivityHandler.decodeFailedProcessForOCR(msg, CaptureActivity.this, false);
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mContext = this;

		AppCrashHandler crashHandler = AppCrashHandler.getInstance();
		crashHandler.init();

		// With false, defaults are written only the first time and never overwrite the user's
		// changes.
		PreferenceManager.setDefaultValues(this, R.xml.vin_preferences, false);

		// Recorded here so that onConfigurationChanged can tell a real rotation from other
		// configuration changes.
		mTempUiRot = this.getWindowManager().getDefaultDisplay().getRotation();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		SharedPreferences mPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		if (mPreferences.getBoolean("preferences_enable_debug", false)) {
			DeviceLog.setLogSwitch(true);
		} else {
			DeviceLog.setLogSwitch(false);
		}

		source = IntentSource.NONE;
		Intent intent = getIntent();
		// Example: the preference is on (default true) and the intent has no SAVE_HISTORY extra,
		// so the result is true; with SAVE_HISTORY=false it becomes false.
		copyToClipboard = mPreferences.getBoolean(
				"preferences_copy_to_clipboard", true)
				&& (intent == null || intent.getBooleanExtra(
						"SAVE_HISTORY", true));

		setContentView(R.layout.vin_activity_capture);
		hasSurface = false;

		inactivityTimer = new InactivityTimer(this);
		beepManager = new BeepManager(this);
		historyManager = new HistoryManager(this);
		historyManager.trimHistory();

		ambientLightManager = new AmbientLightManager(this);

		isGetPhotoOCRResult = false;
		zoomINAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.zoom_in);
		zoomOUTAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.zoom_out);

		mPlateKeyboardUtil = new PlateKeyboardUtil(this);

		// Must follow setContentView, because it looks up the views that showActionView and the
		// other panel methods use.
		reOriente();

		cameraResolution = null;
		mLastOperationRecord = new LastOperationRecord();

		isflashlightTurn = false;
		isInitalAppLoad = true;

		showActionView(true);
		showLoadingView(false);
		// The flag is set and then cleared before onResume, so the first onResume starts the
		// camera directly.
		setInitalAppLoadState(false);

		// Only logs the reported angle; rotation handling is done in onConfigurationChanged.
		mOrientationEventListener = new OrientationEventListener(mContext) {
			@Override
			public void onOrientationChanged(int orientation) {
				DeviceLog.d(TAG, "OrientationEventListener orientation="
						+ orientation);
			}
		};

		DeviceLog.d(TAG, "onCreate mTempUiRot=" + mTempUiRot);

		Utils.copyFile(this);

		// The service connection initializes the OCR SDK when it connects, and closes the screen
		// through a dialog if initialization fails.
		if (recogBinder == null) {
			Intent recogIntent = new Intent(this, RecogService.class);
			bindService(recogIntent, recogConn, Context.BIND_AUTO_CREATE);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// While the load state is set, the app_load_finish message starts the camera instead.
		if (!getInitalAppLoadState()) {
			onResumInitalAfterAPPLoading();
		}
	}

	/**
	 * Opens the camera now if the surface already exists; otherwise it registers this activity so
	 * surfaceCreated opens it.
	 */
	private void surfaceViewInit() {

		DeviceLog.d(TAG, " surfaceViewInit");

		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {

			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
		}
	}

	/**
	 * Maps the configuration's orientation to ActivityInfo constants; any value other than
	 * landscape or portrait gives SCREEN_ORIENTATION_SENSOR.
	 */
	private int getCurrentOrientation() {
		Configuration mConfiguration = this.getResources().getConfiguration(); // 获取设置的配置信息
		int ori = mConfiguration.orientation; // 获取屏幕方向
		ori = ori == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
				ori == Configuration.ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
						ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		return ori;
	}

	@Override
	protected void onPause() {
		DeviceLog.d(TAG, " onPause ");
		// Camera and handler teardown runs before super.onPause.
		onPauseAction();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		DeviceLog.d(TAG, " onDestroy ");
		inactivityTimer.shutdown();
		// recogConn is set to null when the service disconnects, and unbinding is skipped in that
		// case.
		if (recogConn != null) {
			unbindService(recogConn);
		}
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// With a result shown, back returns to scanning: it reopens the camera after a photo
			// or history result, otherwise restarts the preview, then resets the panels. With no
			// result it finishes, returning the field's text, or RESULT_CANCELED if the field is
			// empty.
			if (source == IntentSource.NONE) {
				if ( mLastOperationRecord.lastResult != null) {
					if ( isGetPhotoOCRResult) {
						isGetPhotoOCRResult = false;
						surfaceViewInit();
					} else if (cameraManager != null) {
						cameraManager.startPreview();
					}
					restartPreviewAfterDelay(0L);

				}else {
					String resultString = "";
					if (resultContent != null) {
						resultString = resultContent.getText().toString();
					}
					onResultHandler(resultString, true);

				}
				return true;
			}
			break;
			// The volume keys drive the torch directly, without changing isflashlightTurn or the
			// flashlight button icon.
			case KeyEvent.KEYCODE_VOLUME_UP:
				cameraManager.setTorch(true);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				cameraManager.setTorch(false);
				return true;
			// Focus and camera keys are consumed so the system does not act on them.
			case KeyEvent.KEYCODE_FOCUS:
			case KeyEvent.KEYCODE_CAMERA:
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		int itemId = item.getItemId();
		// History is started for a result so that the chosen entry comes back to onActivityResult.
		if (itemId == R.id.menu_history) {
			intent.setClassName(this, HistoryActivity.class.getName());
			startActivityForResult(intent, HISTORY_REQUEST_CODE);
		} else if (itemId == R.id.menu_settings) {
			intent.setClassName(this, PreferencesActivity.class.getName());
			startActivity(intent);
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		// Both surfaceViewInit and surfaceCreated can reach this method, so a second call with the
		// camera already open returns early.
		if (surfaceHolder == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}
		if (cameraManager.isOpen()) {
			DeviceLog
					.w(TAG,
							"initCamera() while already open -- late SurfaceView callback?");
			return;
		}

		
		try {
			cameraManager.openDriver(surfaceHolder);
			
			// One handler per camera session; onPauseAction sets it back to null.
			if (handler == null) {
				handler = new CaptureActivityHandler(this, decodeFormats,
						decodeHints, characterSet, cameraManager);
			}
			// Read only after openDriver, once the camera configuration exists; any failure above
			// shows a dialog that ends the activity.
			cameraResolution = cameraManager.getCameraConfigurationManager()
					.getCameraResolution();
		} catch (IOException ioe) {
			DeviceLog.w(TAG, ioe);
			displayFrameworkBugMessageAndExit();
		} catch (RuntimeException e) {
			DeviceLog.w(TAG, "Unexpected error initializing camera"
					+ e.getMessage());
			displayFrameworkBugMessageAndExit();
		}
	}

	public void displayFrameworkBugMessageAndExit() {
		// Both the OK button and cancelling the dialog finish the activity through FinishListener.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.vin_app_name));
		builder.setMessage(getString(R.string.vin_msg_camera_framework_bug));
		builder.setPositiveButton(R.string.vin_button_ok, new FinishListener(
				this));
		builder.setOnCancelListener(new FinishListener(this));
		builder.show();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		DeviceLog.d(TAG, " surfaceCreated ");
		// Only the first callback after a destroy opens the camera, and not while a photo or
		// history result is shown; surfaceViewInit opens it later.
		if (!hasSurface) {
			hasSurface = true;
			if (!isGetPhotoOCRResult) {
				initCamera(holder);
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		DeviceLog.d(TAG, " surfaceDestroyed ");
		// The camera itself is closed in onPauseAction, not here.
		hasSurface = false;
	}

	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	public Handler getHandler() {
		return handler;
	}

	public void drawViewfinder() {

		viewfinderView.drawViewfinder();

	}

	public CameraManager getCameraManager() {
		return cameraManager;
	}

	// returns the confirmed result to the calling activity and finishes
	private void onResultHandler(String resultString, Boolean isCancelled) {
		// Splits at the first colon: "blue:AB12" gives resultColor "blue" and result "AB12",
		// "a:b:c" gives "a" and "b:c", and text without a colon gives an empty color. The result,
		// the color and the saved image path go back with RESULT_OK, and the activity always
		// finishes.
		if (!resultString.isEmpty()) {
			Intent resultIntent = new Intent("vin_scan_result");
			Bundle bundle = new Bundle();
			String result = "";
			String resultColor = "";
			int colorIndex = resultString.indexOf(":");
			if (colorIndex != -1) {
				result = resultString.substring(colorIndex + 1);
				resultColor = resultString.substring(0, colorIndex);
			} else {
				result = resultString;
			}
			bundle.putString("result", result);
			bundle.putString("resultColor", resultColor);
			if(mLastOperationRecord.lastBarcodeFilePath == null){
				bundle.putString("resultPath", "");
			}else {
				bundle.putString("resultPath", mLastOperationRecord.lastBarcodeFilePath);
			}

			if (DeviceLog.MYLOG_SWITCH) DeviceLog.d(TAG, "confirm plate result= " + resultString + " resultColor=" + resultColor
					+ " resultPath=" +  mLastOperationRecord.lastBarcodeFilePath);
			
			// Input such as ":" leaves the result empty, so nothing is written to history, but the
			// empty values are still returned.
			if (!result.isEmpty()) {
				String dsplayString = result;
				if (!resultColor.isEmpty()) {
					dsplayString = resultColor + ":" + dsplayString;
				}
				// After a live success a history row already exists, so the edited text updates
				// that row; otherwise a new row is built from a Result made from the text and its
				// id is kept.
				if ( mLastOperationRecord.lastSuccessFlag) {
					historyManager.addHistoryItemDetails(
							mLastOperationRecord.lastRecordID,
							dsplayString, dsplayString,
									new Date().getTime());
				} else {
					Result fakeResult = new Result(dsplayString,
							null, null, null, new Date().getTime());
					ResultHandler fakeResultHandler = ResultHandlerFactory
							.makeResultHandler(this, fakeResult);
					mLastOperationRecord.lastRecordID = historyManager
							.addHistoryItem(fakeResult, fakeResultHandler,
									null);
				}

			}
			resultIntent.putExtras(bundle);
			this.setResult(RESULT_OK, resultIntent);
		} else {
			// Cancelling with an empty field gives RESULT_CANCELED; confirming an empty field
			// gives RESULT_OK with empty extras.
			if (isCancelled) {
				this.setResult(RESULT_CANCELED);
			} else {
				Intent resultIntent = new Intent("vin_scan_result");
				Bundle bundle = new Bundle();
				bundle.putString("result", "");
				bundle.putString("resultColor", "");
				bundle.putString("resultPath", "");
				resultIntent.putExtras(bundle);
				this.setResult(RESULT_OK, resultIntent);
			}
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case HISTORY_REQUEST_CODE:
				// -1 means no item was chosen. A chosen item is rebuilt and replayed as a
				// succeeded decode, and isGetPhotoOCRResult stays set so the resume that follows
				// does not reopen the camera.
				long itemNumber = intent.getLongExtra(
						"ITEM_NUMBER", -1);
				if (itemNumber >= 0) {
					mLastOperationRecord.lastRecordID = itemNumber;
					HistoryItem historyItem = historyManager
							.buildHistoryItem(itemNumber);
					byte[] jepgByte = historyItem.getJepgBytes();
					Bitmap barcode = null;
					if (jepgByte != null) {
						barcode = BitmapFactory.decodeByteArray(jepgByte, 0,
								jepgByte.length, null);
					}
					decodeOrStoreSavedBitmap(barcode, historyItem.getResult());
				} else {
					mLastOperationRecord.lastRecordID = -1;
					isGetPhotoOCRResult = false;
				}
				break;
			case PHOTO_REQUEST_CODE:
				Uri uri = intent.getData();
				mPhotoPath = FileChooser.getPath(mContext, uri);
				// The camera is closed because the picked photo replaces the preview; the decode
				// result arrives later through mHandler.
				if (cameraManager != null){
					cameraManager.closeDriver();
				}
				showActionView(false);
				showLoadingView(true);
				new Thread(new Runnable(){
					@Override
					public void run() {
						DecodeUtils.decode(mPhotoPath, mHandler, cameraResolution);
					}
				}).start();
				break;
			}
		} else {
			switch (requestCode) {
			case HISTORY_REQUEST_CODE:
			case PHOTO_REQUEST_CODE:
				// On cancel the flag is cleared, and since this runs before onResume, the resume
				// that follows reopens the camera.
				isGetPhotoOCRResult = false;
				break;
			default:
				break;
			}
		}
	}

	public void handleDecode(ScanResult result) {

		// Stores the result and its image path for confirm, back and reset, then fills or clears
		// the edit field and preview image depending on success.
		inactivityTimer.onActivity();

		mLastOperationRecord.lastResult = result.rawResult;
		mLastOperationRecord.lastBarcodeFilePath = result.barcodeFilePath;
		if (result.isSuccessed) {
			mLastOperationRecord.lastSuccessFlag = true;
			if (resultContent != null) {
				resultContent.setText(result.rawResult.getText());
			}
			if (imageSample != null) {
				if (result.barcode != null) {
					imageSample.setVisibility(View.VISIBLE);
					imageSample.setImageBitmap(result.barcode);
				} else {
					imageSample.setVisibility(View.GONE);
					imageSample.setImageBitmap(null);
				}
			}
		} else {
			mLastOperationRecord.lastSuccessFlag = false;
			if (resultContent != null) {
				resultContent.setText("");
			}
			if (imageSample != null) {
				imageSample.setVisibility(View.GONE);
				imageSample.setImageBitmap(null);
			}

		}
		ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(
				this, result.rawResult);
		SharedPreferences mPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		DeviceLog.d(TAG, "fromLiveScan=" + result.fromLiveScan + " isBarcodeScan="
				+ result.isBarcodeScan);

		// A live success stops the preview and stores a JPEG thumbnail in history, keeping the row
		// id so that confirm updates that row. Any live result beeps.
		if (result.fromLiveScan) {
			if (result.isSuccessed) {
				if (cameraManager != null) {
					cameraManager.stopPreview();
				}
				byte[] Jpegbyte = null;
				if (result.barcode != null) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Example: an 800x600 bitmap with scaleFactor 0.25 gives a 200x150 thumbnail,
					// compressed at quality 50.
					Bitmap smaller = Bitmap.createScaledBitmap(result.barcode,
							(int) (result.scaleFactor * result.barcode
									.getWidth()), (int) (result.scaleFactor
									* result.barcode.getHeight()), false);
					smaller.compress(Bitmap.CompressFormat.JPEG, 50, baos);
					Jpegbyte = baos.toByteArray();
					try {
						baos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				mLastOperationRecord.lastRecordID = historyManager.addHistoryItem(result.rawResult,
						resultHandler, Jpegbyte);
			}
			beepManager.playBeepSoundAndVibrate();
			// Points are drawn after the thumbnail was compressed, so they never appear in the
			// history image.
			if (result.isBarcodeScan) {
				drawResultPoints(result.barcode, result.scaleFactor,
						result.rawResult);
			}

		}

		switch (source) {
		case NONE:
			// In bulk mode each live result only shows a toast and scanning continues; otherwise
			// the result panel is shown.
			if (result.fromLiveScan
					&& mPreferences.getBoolean(
							"preferences_bulk_mode", false)) {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(
								R.string.vin_msg_bulk_mode_scanned)
								+ " (" + result.rawResult.getText() + ')',
						Toast.LENGTH_SHORT).show();
				// The live result stopped the preview, which has to run again for the next frame.
				if (cameraManager != null) {
					cameraManager.startPreview();
				}
				restartPreviewAfterDelay(BULK_MODE_SCAN_DELAY_MS);
			} else {
				handleDecodeInternally(result.rawResult, resultHandler,
						result.barcode);
			}
			break;
		default:
			break;
		}
	}

	private void drawResultPoints(Bitmap barcode, float scaleFactor,
			Result rawResult) {
		// Decoder coordinates are multiplied by scaleFactor to land on the bitmap. Two points give
		// a 4-pixel line, four points on UPC-A or EAN-13 give two lines, and anything else gives
		// 10-pixel dots.
		ResultPoint[] points = rawResult.getResultPoints();
		if (points != null && points.length > 0) {
			Canvas canvas = new Canvas(barcode);
			Paint paint = new Paint();
			paint.setColor(getResources().getColor(R.color.vin_result_points));
			if (points.length == 2) {
				paint.setStrokeWidth(4.0f);
				drawLine(canvas, paint, points[0], points[1], scaleFactor);
			} else if (points.length == 4
					&& (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A || rawResult
							.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
				// Hacky special case -- draw two lines, for the barcode and
				// metadata
				drawLine(canvas, paint, points[0], points[1], scaleFactor);
				drawLine(canvas, paint, points[2], points[3], scaleFactor);
			} else {
				paint.setStrokeWidth(10.0f);
				for (ResultPoint point : points) {
					if (point != null) {
						canvas.drawPoint(scaleFactor * point.getX(),
								scaleFactor * point.getY(), paint);
					}
				}
			}
		}
	}

	private static void drawLine(Canvas canvas, Paint paint, ResultPoint a,
			ResultPoint b, float scaleFactor) {
		// A missing endpoint skips the line instead of failing.
		if (a != null && b != null) {
			canvas.drawLine(scaleFactor * a.getX(), scaleFactor * a.getY(),
					scaleFactor * b.getX(), scaleFactor * b.getY(), paint);
		}
	}

	private void handleDecodeInternally(Result rawResult,
			ResultHandler resultHandler, Bitmap barcode) {
		
		// Only swaps the action panel for the result panel; handleDecode has already filled in the
		// text and image.
		showActionView(false);
		showResultView(true);
	}

	public void restartPreviewAfterDelay(long delayMS) {
		if (handler != null) {
			// Posts the restart to the capture handler, which exists only during a camera session,
			// while the panels are reset at once rather than after the delay.
			handler.sendEmptyMessageDelayed(R.id.vin_restart_preview, delayMS);
		}
		resetStatusView();
	}

	private void resetStatusView() {
		DeviceLog.d(TAG, " resetStatusView ");

		showResultView(false);
		DeviceLog.d(TAG, "showActionView true ");
		showActionView(true);
		if (resultContent != null) {
			resultContent.setText("");
		}
		if (imageSample != null) {
			imageSample.setImageBitmap(null);
		}

		// The last result's saved image is deleted here. lastResult is cleared so onCamera,
		// onPhoto and back treat the screen as scanning again, while lastRecordID and
		// lastSuccessFlag keep their values.
		if (mLastOperationRecord.lastBarcodeFilePath != null
				&& mLastOperationRecord.lastBarcodeFilePath.length() != 0) {
			File oldFile = new File(mLastOperationRecord.lastBarcodeFilePath);
			if (oldFile.exists()) {
				oldFile.delete();
			}
		}
		mLastOperationRecord.lastBarcodeFilePath = null;
		mLastOperationRecord.lastResult = null;
		isGetPhotoOCRResult = false;
	}

	private void decodeOrStoreSavedBitmap(Bitmap bitmap, Result result) {
		if (mHandler != null) {
			// Replays a stored history result as a succeeded message, with scan_mode 0, the image
			// re-encoded as JPEG at quality 50, and a scale factor of 0.25 (1.0f / 4).
			Message message = Message.obtain(mHandler,
					R.id.vin_decode_succeeded, result);
			Bundle bundle = new Bundle();
			bundle.putInt("scan_mode", 0);
			if (bitmap != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
				bundle.putByteArray(
						"barcode_bitmap",
						baos.toByteArray());
				bundle.putFloat("barcode_scaled_factor",
						1.0f / 4);
			}
			message.setData(bundle);
			mHandler.sendMessage(message);
		}
	}

	public void onClick(View view) {

		// Confirm returns the edited text as not cancelled, so an empty field still gives
		// RESULT_OK.
		if (view.getId() == R.id.btn_result_confirm) {
			showResultView(false);
			String resultString = "";
			if (resultContent != null) {
				resultString = resultContent.getText().toString();
			}
			onResultHandler(resultString, false);

		} else if (view.getId() == R.id.btn_result_repeat) {
			// Repeat works like back with a result shown, but restarts the preview after 500 ms.
			if ( isGetPhotoOCRResult) {
				isGetPhotoOCRResult = false;
				surfaceViewInit();
			} else if (cameraManager != null) {
				cameraManager.startPreview();
			}
			restartPreviewAfterDelay(500L);

		} else if (view.getId() == R.id.shutter_button) {
			onCamera();
		} else if (view.getId() == R.id.history_button) {
			// Set before starting history so the pause and resume around it leave the camera
			// closed.
			isGetPhotoOCRResult = true;// keeps the camera from being initialized when returning from the history screen
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.setClassName(mContext, HistoryActivity.class.getName());
			startActivityForResult(intent, HISTORY_REQUEST_CODE);
		} else if (view.getId() == R.id.photo_button) {
			onPhoto();
		} else if (view.getId() == R.id.flashlight_button) {
			// The icon and the flag are toggled together, then the torch is set to match.
			if (!isflashlightTurn) {
				if (flashlightButton != null){
					flashlightButton
					.setImageResource(R.drawable.selector_operation_flashlight_light);
				}
				isflashlightTurn = true;
				onFlashlight(isflashlightTurn);
			} else {
				if (flashlightButton != null){
					flashlightButton
					.setImageResource(R.drawable.selector_operation_flashlight);
				}
				isflashlightTurn = false;
				onFlashlight(isflashlightTurn);
			}
		} else if (view.getId() == R.id.more_button) {
			onMore(view);
		} else if (view.getId() == R.id.hand_input_button) {
			// Sends a failed decode with no data, which opens the result path for typing the text
			// by hand.
			if (mHandler != null) {
				Message message = Message.obtain(mHandler,
						R.id.vin_decode_failed);
				Bundle bundle = new Bundle();
				message.setData(bundle);
				mHandler.sendMessage(message);
			}
		}
	}

	private boolean onCamera() {
		// Ignored while a result is shown; otherwise asks the capture handler to take a picture,
		// and does nothing when no camera session exists.
		if (source == IntentSource.NONE
				&&  mLastOperationRecord.lastResult != null) {
			return true;
		} else if (handler != null) {
			handler.obtainMessage(R.id.vin_take_picture).sendToTarget();
		}

		return false;

	}

	private boolean onPhoto() {
		if (source == IntentSource.NONE
				&& mLastOperationRecord.lastResult != null) {
			return true;
		}

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		Intent wrapperIntent = Intent.createChooser(intent, getResources()
				.getString(R.string.vin_recognition_bitmap_select));
		// Set before the picker starts so the onResume after it does not reopen the camera.
		isGetPhotoOCRResult = true;
		startActivityForResult(wrapperIntent, PHOTO_REQUEST_CODE);

		return false;
	}

	private boolean onFlashlight(boolean flash) {
		cameraManager.setTorch(flash);
		return true;
	}

	private boolean onMore(View view) {
		// Anchored on moreButton rather than the clicked view; it offers the same history and
		// settings entries as the options menu.
		PopupMenu popup = new PopupMenu(this, moreButton);
		popup.getMenuInflater().inflate(R.menu.vin_capture, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				int itemId = item.getItemId();
				if (itemId == R.id.menu_history) {
					intent.setClassName(mContext, HistoryActivity.class.getName());
					startActivityForResult(intent, HISTORY_REQUEST_CODE);
				} else if (itemId == R.id.menu_settings) {
					intent.setClassName(mContext, PreferencesActivity.class.getName());
					startActivity(intent);
				}
				return true;
			}
		});
		popup.show();
		return true;
	}

	public void showActionView(boolean show) {
		if (show) {
			// When showing, the view becomes visible before the zoom-in starts; when hiding, the
			// zoom-out starts before the view is gone.
			actionView.setVisibility(View.VISIBLE);
			actionView.startAnimation(zoomINAnimation);
		} else {
			actionView.startAnimation(zoomOUTAnimation);
			actionView.setVisibility(View.GONE);
		}
	}

	public void showResultView(boolean show) {
		if (show) {
			resultView.setVisibility(View.VISIBLE);
			resultView.startAnimation(zoomINAnimation);
		} else {
			resultView.startAnimation(zoomOUTAnimation);
			resultView.setVisibility(View.GONE);
		}

	}

	public void showLoadingView(boolean show) {
		if (show) {
			// Unlike the other panels, the loading panel starts its animation before it becomes
			// visible.
			loadingView.startAnimation(zoomINAnimation);
			loadingView.setVisibility(View.VISIBLE);
		} else {
			loadingView.startAnimation(zoomOUTAnimation);
			loadingView.setVisibility(View.GONE);
		}
	}

	private void onResumInitalAfterAPPLoading() {
		// A new CameraManager is given to the viewfinder before any camera opens. The old handler
		// was already quit in onPauseAction, so dropping the reference is enough.
		setLoadingViewState(false);
		cameraManager = null;
		handler = null;
		cameraManager = new CameraManager(getApplication());
		viewfinderView.setCameraManager(cameraManager);
		DeviceLog.d(TAG, "onResume isGetPhotoOCRResult=" + isGetPhotoOCRResult);
		// The surface is not touched while a photo or history result is shown, which keeps the
		// camera closed.
		if (isGetPhotoOCRResult == false) {
			surfaceViewInit();
		}
		
		ambientLightManager.stop();
		// Ambient light monitoring is restarted so that it uses the new camera manager.
		ambientLightManager.start(cameraManager);
		inactivityTimer.onResume();
		source = IntentSource.NONE;
		decodeFormats = null;
		decodeHints = null;
		characterSet = null;
	}

	/**
	 * Synchronized, like its setter, so the flag is read and written under the activity's lock.
	 */
	private synchronized boolean getInitalAppLoadState() {
		return isInitalAppLoad;
	}

	private synchronized void setInitalAppLoadState(boolean state) {
		isInitalAppLoad = state;
	}

	private void setLoadingViewState(boolean finishFailed) {
		View progress = this.findViewById(R.id.loading_view_progressbar);
		TextView tips = (TextView) this.findViewById(R.id.loading_view_tips);
		// true hides the spinner and shows the lost-library message; false brings back the spinner
		// and the processing text.
		if (finishFailed) {
			if (progress != null)
				progress.setVisibility(View.GONE);
			if (tips != null) {
				tips.setText(R.string.vin_msg_load_state_necessary_library_lost);
			}
		} else {
			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
			if (tips != null) {
				tips.setText(R.string.vin_msg_scan_state_processing);
			}
		}
	}

	/**
	 * One decode outcome handed to handleDecode. scaleFactor scales both the thumbnail size and
	 * the decoder's point coordinates onto the bitmap.
	 */
	public static class ScanResult {
		public boolean isSuccessed;
		public Result rawResult;
		public Bitmap barcode;
		public String barcodeFilePath;
		public float scaleFactor;
		public boolean fromLiveScan;
		public boolean isBarcodeScan;
	}
	
	
	/**
	 * lastRecordID -1 means no history row belongs to the shown result.
	 */
	private class LastOperationRecord {
		public Result lastResult;
		public boolean lastSuccessFlag;
		public long lastRecordID;
		public String lastBarcodeFilePath;
		public LastOperationRecord() {
			reset();
		}
		public void reset() {
			lastResult = null;
			lastSuccessFlag = false;
			lastRecordID = -1;
			lastBarcodeFilePath = null;
		}
		
	}
	

	@Override
	public double onGestureChanged(double aimRatio) {
		// Returns the zoom value that setZoom reports, or 0 when no camera manager exists yet.
		if (cameraManager != null) {
			return cameraManager.setZoom(aimRatio);
		}
		return 0;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int uiRot = this.getWindowManager().getDefaultDisplay().getRotation();
		// Only a real rotation rebuilds the screen, including a 180-degree flip, because the
		// rotation value changes. The camera is torn down, the layout is inflated again and its
		// views are rebound, and startup runs as on resume. A shown photo result is dropped
		// because the flag is cleared.
		if (uiRot != mTempUiRot) {
			mPlateKeyboardUtil.onlyHideKeyboard();
			// The new layout has a new SurfaceView whose surface does not exist yet.
			hasSurface = false;
			isGetPhotoOCRResult = false;
			onPauseAction();
			setContentView(R.layout.vin_activity_capture);
			reOriente();
			mPlateKeyboardUtil.reOriente();
			showActionView(true);
			showLoadingView(false);
			onResumInitalAfterAPPLoading();
			// Updated last so that the next comparison uses the layout just built.
			mTempUiRot = uiRot;
		}
	}

	private void onPauseAction() {
		// The handler is quit before the camera driver closes, so no decode runs on a closed
		// camera.
		if (handler != null) {
			handler.quitSynchronously();
			handler = null;
		}
		inactivityTimer.onPause();
		ambientLightManager.stop();
		beepManager.close();
		if (cameraManager != null) {
			cameraManager.closeDriver();
		}

		// If the surface never appeared, the pending callback is removed so that a late
		// surfaceCreated cannot open the camera while paused.
		if (!hasSurface) {
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
	}

	private void reOriente() {
		// Buttons are null-checked, but resultContent and viewfinderView are used directly and
		// must exist in the layout.
		resultConfirm = (Button) findViewById(R.id.btn_result_confirm);
		if (resultConfirm != null){
			resultConfirm.setOnClickListener(this);
		}
		resultRepeat = (Button) findViewById(R.id.btn_result_repeat);
		if (resultRepeat != null){
			resultRepeat.setOnClickListener(this);
		}
		moreButton = (ImageButton) findViewById(R.id.more_button);
		if (moreButton != null){
			moreButton.setOnClickListener(this);
		}
		photoButton = (ImageButton) findViewById(R.id.photo_button);
		if (photoButton != null){
			photoButton.setOnClickListener(this);
		}
		shutterButton = (ImageButton) findViewById(R.id.shutter_button);
		if (shutterButton != null){
			shutterButton.setOnClickListener(this);
		}
		flashlightButton = (ImageButton) findViewById(R.id.flashlight_button);
		if (flashlightButton != null){
			flashlightButton.setOnClickListener(this);
		}
		historyButton = (ImageButton) findViewById(R.id.history_button);
		if (historyButton != null){
			historyButton.setOnClickListener(this);
		}

		handInputButton = (ImageButton) findViewById(R.id.hand_input_button);
		if (handInputButton != null){
			handInputButton.setOnClickListener(this);
		}
		resultContent = (CustomSoftkeyboardEditText) findViewById(R.id.tv_result_content);
		resultContent.setOnFocusListener(new CustomSoftkeyboardEditText.OnFocusListener() {
			public void onFocus(View v, MotionEvent event) {
				// Touching the result field hides the system keyboard and shows the plate
				// keyboard; losing focus hides the plate keyboard.
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				mPlateKeyboardUtil.showKeyboard();
			}
		});
		resultContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					mPlateKeyboardUtil.hideKeyboard();
				}
			}
		});
		imageSample = (ImageView) findViewById(R.id.image_sample);

		viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
		viewfinderView.setGestureChangedListener(this);
		resultView = this.findViewById(R.id.result_view);
		loadingView = this.findViewById(R.id.loading_view);
		actionView = this.findViewById(R.id.action_view);
	}

	public ServiceConnection recogConn = new ServiceConnection() {

		// Setting this to null makes onDestroy skip unbinding.
		public void onServiceDisconnected(ComponentName name) {
			recogConn = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			recogBinder = (RecogService.MyBinder) service;
			iTH_InitSmartVisionSDK = recogBinder.getInitSmartVisionOcrSDK();
			// Init code 0 loads the templates and selects DecodeUtils.OCR_ID; any other code shows
			// a dialog that finishes the activity.
			if (iTH_InitSmartVisionSDK == 0) {
				recogBinder.AddTemplateFile();
				recogBinder.SetCurrentTemplate(DecodeUtils.OCR_ID);
			} else {
				displayRecogBinderFrameworkBugMessageAndExit();
			}
		}
	};

	public void displayRecogBinderFrameworkBugMessageAndExit() {
		// Same finishing dialog as the camera failure, with the SDK-init message.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.vin_app_name));
		builder.setMessage(getString(R.string.vin_wentong_failed_noInit_function));
		builder.setPositiveButton(R.string.vin_button_ok, new FinishListener(
				this));
		builder.setOnCancelListener(new FinishListener(this));
		builder.show();

	}

	public RecogService.MyBinder getRecogBinder() {
		// Null until the service connects.
		return recogBinder;
	}

}
